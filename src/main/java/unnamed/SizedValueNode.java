package unnamed;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Holds a length and a byte source. kind2 records which constructor was used, 0 for BufferedSource
 * and 1 for Buffer, and source() casts back to that type.
 */
public final class SizedValueNode extends ResponseBody
{
    public final int kind2;
    public final long value;
    public final BufferedSource ref;

    public SizedValueNode(long length, BufferedSource source) {
        this.kind2 = 0;
        value = length;
        ref = source;
    }

    public SizedValueNode(Buffer buffer, long length) {
        this.kind2 = 1;
        ref = buffer;
        value = length;
    }

    @Override
    public MediaType contentType() {
        // No media type is kept with the body.
        return null;
    }

    @Override
    public long contentLength() {
        switch (this.kind2) {
            case 0:
                return value;
        }
        return value;
    }

    @Override
    public BufferedSource source() {
        switch (this.kind2) {
            case 0:
                return (BufferedSource) ref;
        }
        return (Buffer) ref;
    }
}
