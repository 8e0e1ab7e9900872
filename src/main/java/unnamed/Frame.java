/*
 * Holds one frame's opcode, payload bytes and final-fragment flag, fixed at construction.
 */
package unnamed;

public final class Frame {
    public final int opcode;
    public final byte[] payload;
    public final boolean fin;

    public Frame(int opcode, byte[] payload, boolean fin) {
        this.opcode = opcode;
        this.payload = payload;
        this.fin = fin;
    }
}
