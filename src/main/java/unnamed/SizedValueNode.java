package unnamed;

/**
 * Holds a length and a byte source. kind2 records which constructor was used, 0 for BufferedSource
 * and 1 for Buffer2, and getSink casts back to that type.
 */
public final class SizedValueNode extends StreamResource
{
    public final int kind2;
    public final long value;
    public final ByteSource ref;

    public SizedValueNode(long length, BufferedSource source) {
        super(0);
        this.kind2 = 0;
        value = length;
        ref = source;
    }

    public SizedValueNode(Buffer2 buffer, long length) {
        super(0);
        this.kind2 = 1;
        ref = buffer;
        value = length;
    }

    @Override
    public long getLength() {
        switch (this.kind2) {
            case 0:
                return value;
        }
        return value;
    }

    @Override
    public ByteSource getSink() {
        switch (this.kind2) {
            case 0:
                return (BufferedSource) ref;
        }
        return (Buffer2) ref;
    }
}
