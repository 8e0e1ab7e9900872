/*
 * Growable sequence of bits packed into an int array, filling each word from its least significant
 * bit. appendBit and appendBits grow the storage through ensureCapacity before setting any bits,
 * and size counts the bits appended so far. Equality, hashing and the grouped text form are built
 * from size and the raw words. clone copies the word array into a vector made by the constructor
 * that sets no fields.
 */
package unnamed;

import java.util.Arrays;

public final class BitVector implements Cloneable
{
    public static final int[] EMPTY_WORDS = new int[0];
    /**
     * Bit i is stored in words[i / 32] at bit position i & 31. For example, bit 37 is bit 5 of
     * word 1. The methods here only ever set bits, never clear them.
     */
    public int[] words;
    public int size;
    public BitVector() {
        size = 0;
        words = EMPTY_WORDS;
    }

    public void appendBit(boolean bit) {
        ensureCapacity(size + 1);
        // Only set bits are written. A false bit relies on the newly allocated word already being
        // zero and just advances size.
        if (bit) {
            int wordIndex = size / 32;
            int[] arr = this.words;
            int word = arr[wordIndex];
            int bitIndex = size & 0x1f;
            arr[wordIndex] = word | (1 << bitIndex);
        }
        size++;
    }

    /**
     * Appends the low numBits bits of value, most significant first. For example,
     * appendBits(0b101, 3) appends 1, 0, 1. Counts outside 0..32 are rejected.
     */
    public void appendBits(int value, int numBits) {
        if (numBits >= 0 && numBits <= 32) {
            int nextSize = size;
            int targetSize = nextSize + numBits;
            ensureCapacity(targetSize);
            // Scans from the highest requested bit down, so the first bit appended is the most
            // significant one. Bits of value above numBits are ignored.
            int highestBit = numBits - 1;
            for (int shift = highestBit; shift >= 0; shift--) {
                int mask = 1 << shift;
                int masked = value & mask;
                boolean bit = masked != 0;
                if (bit) {
                    int wordIndex = nextSize / 32;
                    int[] arr = this.words;
                    int word = arr[wordIndex];
                    int bitIndex = nextSize & 0x1f;
                    arr[wordIndex] = word | (1 << bitIndex);
                }
                nextSize++;
            }
            size = nextSize;
            return;
        }
        Preconditions.throwIllegalArgumentMessage("Num bits must be between 0 and 32");
    }

    /**
     * Grows to minBits / 0.75 bits, rounded up to whole words. Example: minBits = 33 gives 44 bits,
     * which is 2 words.
     */
    public void ensureCapacity(int minBits) {
        int cap = words.length * 32;
        if (minBits <= cap) {
            return;
        }
        // Leave headroom beyond the requested size
        float grown = minBits / 0.75f;
        double ceil = Math.ceil(grown);
        int grownBits = (int) ceil;
        // Converts the bit count to whole words, rounding up. The old words are copied to the
        // front, and the rest start as zero.
        cap = (grownBits + 31) / 32;
        int[] newBuf = new int[cap];
        int[] oldBuf = words;
        System.arraycopy(oldBuf, 0, newBuf, 0, oldBuf.length);
        words = newBuf;
    }

    @Override
    public Object clone() {
        // Copying the array keeps the clone unaffected by later appends to this vector.
        int[] copy = words.clone();
        BitVector vector = new BitVector(0);
        vector.words = copy;
        vector.size = this.size;
        return vector;
    }

    public boolean getBit(int i) {
        int wordIndex = i / 32;
        int bitMask = 1 << (i & 0x1f);
        int value = words[wordIndex] & bitMask;
        return value != 0;
    }

    public int byteLength() {
        // Rounds up to whole bytes: 9 bits need 2 bytes, and 0 bits need 0.
        return (size + 7) / 8;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BitVector)) {
            return false;
        }
        BitVector other = (BitVector) obj;

        int size = this.size;
        int otherSize = other.size;
        if (size != otherSize) {
            return false;
        }

        return Arrays.equals(words, other.words);
    }

    @Override
    public int hashCode() {
        return (size * 31) + Arrays.hashCode(words);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(1 + size + (size / 8));
        for (int i = 0; i < size; i++) {
            // Prints X for a set bit and . for a clear one, with a space before each group of 8.
            // For example, bits 1, 0, 1 print as " X.X".
            if ((i & 0x7) == 0) {
                builder.append(' ');
            }
            builder.append(getBit(i) ? 'X' : '.');
        }
        return builder.toString();
    }

    // Leaves the fields unset for clone() to fill in
    public BitVector(int ignored) {
    }
}
