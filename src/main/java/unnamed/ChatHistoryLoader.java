/*
 * Fetches up to 50 chat messages older than `before` on a worker thread and hands the JSON result
 * to the chat panel's handler.
 */
package unnamed;

import org.json.JSONObject;

/** Plain Runnable: load older chat history off the main thread. */
public final class ChatHistoryLoader implements Runnable {
    public final ChatPanel owner;
    public final long before;
    public ChatHistoryLoader(ChatPanel owner, long before) { this.owner = owner; this.before = before; }
    @Override public final void run() {
        JSONObject response = null;
        try {
            response = owner.auth.requestAuthed("GET", "/api/forum/chat/messages?before=" + before + "&limit=50", null);
        } catch (Throwable e) {
            response = null;
        }
        // Posted even when the request threw, so the handler always receives a result, null on
        // failure.
        owner.handler.post(new MessageDispatchTask(owner, response, 1));
    }
}
