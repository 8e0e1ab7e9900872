package unnamed;

import org.json.JSONObject;

/** Plain Runnable: load older chat history off the main thread. */
public final class ChatHistoryLoader implements Runnable {
    public final ChatPanel owner;
    public final long before;
    public ChatHistoryLoader(ChatPanel owner, long before) { this.owner = owner; this.before = before; }
    @Override public final void run() {
        ChatPanel panel = owner;
        long id = before;
        JSONObject obj = null;
        try {
            // Requests at most 50 messages older than the given id.
            obj = panel.auth.requestAuthed("GET", "/api/forum/chat/messages?before=" + id + "&limit=50", null);
        } catch (Throwable e) {
            // Any failure posts null, so the dispatch task runs whether or not the request
            // succeeded.
            obj = null;
        }
        panel.handler.post(new MessageDispatchTask(panel, obj, 1));
    }
}
