package unnamed;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class ConnectionPool {
    public final long keepAliveNanos;
    public final TaskDescriptor routeDatabase;
    public final PoolTask cleanupTask;
    public final ConcurrentLinkedQueue connections;

    public ConnectionPool(BackgroundRunner runner) {
        // Five minutes of keep-alive, stored in nanoseconds.
        keepAliveNanos = TimeUnit.MINUTES.toNanos(5);
        routeDatabase = runner.newQueue();
        cleanupTask = new PoolTask(1, this, ByteUtil.clientName + " ConnectionPool");
        connections = new ConcurrentLinkedQueue();
    }

    public final boolean acquire(Scheduler scheduler, Call call, ArrayList list, boolean z) {
        Iterator it = connections.iterator();
        while (it.hasNext()) {
            PooledConnection connection = (PooledConnection) it.next();
            // Each connection is checked under its own lock, so the eligibility test and attach
            // see the same state.
            synchronized (connection) {
                // When z is set, only connections with an http2Session qualify.
                if (!z || connection.http2Session != null) {
                    if (connection.isEligible(scheduler, list)) {
                        call.attach(connection);
                        return true;
                    }
                }
            }
        }
        // The first eligible connection in queue order wins; false means none matched.
        return false;
    }

    // Remove all leaked references from connection. Returns the number of remaining calls.
    public final int pruneLeaks(PooledConnection connection, long j) {
        ArrayList arrayList = connection.calls;
        int i = 0;
        while (i < arrayList.size()) {
            Reference reference = (Reference) arrayList.get(i);
            if (reference.get() != null) {
                // i advances only on live entries, because remove(i) shifts the next entry into
                // slot i.
                i++;
            } else {
                CallReference callReference = (CallReference) reference;
                StringBuilder sb = new StringBuilder("A connection to ");
                sb.append(connection.route.address.url);
                sb.append(" was leaked. Did you forget to close a response body?");
                String sb2 = sb.toString();
                TrustPlatform platform = TrustPlatform.current;
                platform.logLeak(callReference.callStackTrace, sb2);
                arrayList.remove(i);
                // A leaked call stops the connection from taking new exchanges.
                connection.noNewExchanges = true;
                if (arrayList.isEmpty()) {
                    // Backdating by keepAliveNanos makes the connection look already expired. With
                    // j = 10 s, idleAtNanos becomes 10 s minus 5 min.
                    connection.idleAtNanos = j - keepAliveNanos;
                    return 0;
                }
            }
        }
        return arrayList.size();
    }
}
