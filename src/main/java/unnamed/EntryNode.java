/*
 * A map entry that links a lifecycle observer to its state wrapper and carries next and previous
 * links for a doubly linked list. This class never sets those links. Equality uses the key's
 * equals but compares values by reference.
 */
package unnamed;

import java.util.Map;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;

public final class EntryNode implements Map.Entry {
    public final LifecycleObserver key;
    public final LifecycleRegistry.ObserverWithState value;
    public EntryNode next;
    public EntryNode previous;

    public EntryNode(LifecycleObserver key, LifecycleRegistry.ObserverWithState value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EntryNode)) {
            return false;
        }
        EntryNode other = (EntryNode) obj;
        // Values are compared by reference, so two entries with equal keys but distinct state
        // objects are not equal.
        if (this.key.equals(other.key) && this.value == other.value) {
            return true;
        }
        return false;
    }

    @Override
    public Object getKey() {
        return this.key;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        int hashCode = this.key.hashCode();
        // The key and value hashes are combined with XOR.
        return this.value.hashCode() ^ hashCode;
    }

    @Override
    public Object setValue(Object obj) {
        // Every call throws, because the value field is final.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public String toString() {
        return this.key + "=" + this.value;
    }
}
