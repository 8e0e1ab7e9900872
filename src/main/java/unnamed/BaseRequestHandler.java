package unnamed;

public abstract class BaseRequestHandler
{
    public abstract void handle(Connection connection);

    public void onRequest(ConnectionManager connectionManager, Request request) {
        // Throws NullPointerException for a null request. The default does nothing else.
        request.getClass();
    }

    public static final SendEmptyCommand DEFAULT = new SendEmptyCommand();
}
