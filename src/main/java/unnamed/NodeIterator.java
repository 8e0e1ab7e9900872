/*
 * Walks the EntryNode chain of a SafeIterableMap from head through next links; onEvent keeps the
 * walk valid when it is told about the node the iterator currently stands on.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends TaskListener implements Iterator {
    public EntryNode current;
    public final SafeIterableMap owner;
    public boolean atStart;

    public NodeIterator(SafeIterableMap owner) {
        this.owner = owner;
        atStart = true;
    }

    @Override
    public final void onEvent(EntryNode event) {
        if (event == current) {
            // Moving back to previous lets next() continue from the notified node's predecessor,
            // or, when there is none, restart from head.
            atStart = (this.current = current.previous) == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (atStart) {
            return owner.head != null;
        }
        return current != null && current.next != null;
    }

    @Override
    public final Object next() {
        if (atStart) {
            atStart = false;
            this.current = owner.head;
        } else {
            this.current = current != null ? current.next : null;
        }
        return this.current;
    }
}
