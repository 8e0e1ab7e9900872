package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * What state holds depends on kind: a ConnectionManager for 0, a ConnectionPool for 1, and a
 * ValueSupplier for any other value.
 */
public final class PoolTask extends QueuedTask {
   public final int kind;
   public final Object state;

   public PoolTask(String name, ConnectionManager manager) {
      super(name, true);
      this.kind = 0;
      this.state = manager;
   }

   @Override
   public final long nextDelay() {
      switch (this.kind) {
      case 0: {
         ConnectionManager manager = (ConnectionManager) this.state;
         try {
            manager.framer.sendHeader(2, 0, false);
         } catch (IOException e) {
            // Header send failures go to the manager instead of propagating.
            manager.handleFailure(2, 2, e);
         }
         return -1L;
      }
      case 1: {
         // Evicts the longest idle connection when needed; returns the wait until the next run, or -1.
         ConnectionPool pool = (ConnectionPool) this.state;
         long now = System.nanoTime();
         long delay = -1L;
         int inUseCount = 0;
         int idleCount = 0;
         long longestIdleDuration = Long.MIN_VALUE;
         PooledConnection longestIdleConnection = null;

         for (PooledConnection connection : (ConcurrentLinkedQueue<PooledConnection>) pool.connections) {
            synchronized (connection) {
               // Connections still holding allocations after leak pruning count as in use and are
               // never evicted.
               if (pool.pruneLeaks(connection, now) > 0) {
                  ++inUseCount;
               } else {
                  ++idleCount;
                  long idleDuration = now - connection.idleAtNanos;
                  if (idleDuration > longestIdleDuration) {
                     longestIdleConnection = connection;
                     longestIdleDuration = idleDuration;
                  }
               }
            }
         }

         long keepAlive = pool.keepAliveNanos;
         // Eviction happens only when the longest idle time reaches keepAlive or more than 5
         // connections are idle. For example, with keepAlive 300 s, longest idle 120 s and 3 idle,
         // the next run is in 180 s.
         if (longestIdleDuration < keepAlive && idleCount <= 5) {
            if (idleCount > 0) {
               delay = keepAlive - longestIdleDuration;
            } else if (inUseCount > 0) {
               delay = keepAlive;
            }
         } else {
            // This branch implies idleCount > 0, so the connection is non-null. If it gained
            // allocations or was reused since the scan, 0 is returned to rescan at once.
            synchronized (longestIdleConnection) {
               delay = 0L;
               if (!longestIdleConnection.allocations.isEmpty()) {
                  return delay;
               }

               if (longestIdleConnection.idleAtNanos + longestIdleDuration != now) {
                  return delay;
               }

               longestIdleConnection.noNewStreams = true;
               pool.connections.remove(longestIdleConnection);
            }

            // The socket is closed outside the lock.
            Socket socket = longestIdleConnection.socket;
            Util.closeQuietly(socket);
            if (pool.connections.isEmpty()) {
               pool.routeDatabase.cleanup();
            }
         }
         return delay;
      }
      default:
         ((ValueSupplier) this.state).get();
         return -1L;
      }
   }

   public PoolTask(int kind, Object state, String name) {
      super(name, true);
      this.kind = kind;
      this.state = state;
   }
}
