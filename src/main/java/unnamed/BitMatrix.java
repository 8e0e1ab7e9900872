package unnamed;

import java.util.Arrays;

/**
 * Row-major bit grid. Cell (x, y) is bit x % 32 of bits[y * rowStride + x / 32].
 */
public final class BitMatrix implements Cloneable {
    public int width;
    public int height;
    public int rowStride;
    public int[] bits;

    @Override
    public Object clone() {
        // The bit array is copied, so the clone can change without affecting the original.
        int[] copy = this.bits.clone();
        BitMatrix matrix = new BitMatrix();
        matrix.width = this.width;
        matrix.height = this.height;
        matrix.rowStride = this.rowStride;
        matrix.bits = copy;
        return matrix;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BitMatrix)) {
            return false;
        }
        BitMatrix matrix = (BitMatrix) other;
        return this.width == matrix.width &&
                this.height == matrix.height &&
                this.rowStride == matrix.rowStride &&
                Arrays.equals(this.bits, matrix.bits);
    }

    @Override
    public int hashCode() {
        int result = this.width;
        result = 31 * result + this.width;
        result = 31 * result + this.height;
        result = 31 * result + this.rowStride;
        result = 31 * result + Arrays.hashCode(this.bits);
        return result;
    }

    @Override
    public String toString() {
        // Prints "X " for each set cell and two spaces for each clear one, with one row per line.
        StringBuilder builder = new StringBuilder((this.width + 1) * this.height);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                boolean isSet = (this.bits[(x / 32) + (y * this.rowStride)] >>> (x & 0x1f) & 1) != 0;
                builder.append(isSet ? "X " : "  ");
            }
            builder.append("\n");
        }
        return builder.toString();
    }
}
