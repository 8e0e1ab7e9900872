/*
 * Iterates a doubly linked run of EntryNode values and stays valid while nodes are removed: as a
 * TaskListener it gets onEvent for each removed node and moves next and end off it. Direction 0
 * walks forward through next links; any other value walks backward through previous links. When
 * next reaches end, that node is returned and iteration stops.
 */
package unnamed;

import java.util.Iterator;

/**
 * Walks EntryNodes from next to end inclusive; removal events keep next and end pointing at live
 * nodes.
 */
public final class NodeRangeIterator extends TaskListener implements Iterator {

    public final int direction;

    public EntryNode end;

    public EntryNode next;

    public NodeRangeIterator(EntryNode nextNode, EntryNode endSentinel, int direction) {
        this.direction = direction;
        this.end = endSentinel;
        this.next = nextNode;
    }

    @Override
    public final void onEvent(EntryNode removedNode) {
        EntryNode newNext = null;

        // Removing the only node left ends the iteration.
        if (this.end == removedNode && removedNode == this.next) {
            // Both are cleared; the checks below then see null and leave them null.
            this.next = null;
            this.end = null;
        }

        // The end moves one step back toward next, opposite to the direction nextAfter steps.
        if (this.end == removedNode) {
            EntryNode updatedEnd;
            switch (this.direction) {
                case 0:
                    updatedEnd = this.end.previous;
                    break;
                default:
                    updatedEnd = this.end.next;
                    break;
            }
            this.end = updatedEnd;
        }

        // Advances past a removed next unless it was the last node.
        if (this.next == removedNode) {
            // end has already been moved above; if the removed next was also the end, or end is
            // gone, nothing remains after it.
            if (this.next == this.end || this.end == null) {
                newNext = null;
            } else {
                newNext = nextAfter(this.next);
            }
            this.next = newNext;
        }
    }

    // Steps one node further in the iteration direction.
    public final EntryNode nextAfter(EntryNode node) {
        switch (this.direction) {
            case 0:
                return node.next;
            default:
                return node.previous;
        }
    }

    @Override
    public final boolean hasNext() {
        // Null next means exhausted; calling next() afterwards returns null rather than throwing.
        return this.next != null;
    }

    @Override
    public final Object next() {
        EntryNode current = this.next;
        // end is inclusive: returning it empties the iterator.
        if (this.next == this.end || this.end == null) {
            this.next = null;
        } else {
            this.next = nextAfter(this.next);
        }
        return current;
    }
}
