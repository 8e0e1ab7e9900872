/*
 * A background Runnable that posts the chosen role to the server. On success it hands a
 * LoadHallTask for that role to the controller's handler, and on any failure it posts an ErrorTask
 * of kind 4.
 */
package unnamed;

import org.json.JSONObject;

/** Sends the chosen role (background thread); the switch is applied on the main thread once the server took it. */
public final class RoleUpdateTask implements Runnable {
    public final DispatchController controller;
    public final JSONObject body;
    public final String role;
    public final int kind;

    public RoleUpdateTask(DispatchController controller, JSONObject body, String role, int kind) {
        this.controller = controller;
        this.body = body;
        this.role = role;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            // The response is ignored. Any throw here skips the hall load entirely.
            controller.apiClient.requestAuthed("POST", "/api/load/role", body);
            // Posting to handler moves the role switch off this worker thread.
            controller.handler.post(new LoadHallTask(controller, role, 0));
        } catch (Throwable error) {
            controller.handler.post(new ErrorTask(controller, error, 4));
        }
    }
}
