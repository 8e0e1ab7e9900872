package unnamed;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Holds a length and a byte source. kind records which constructor was used, 0 for BufferedSource
 * and 1 for Buffer, and source() casts back to that type.
 */
public final class SizedValueNode extends ResponseBody
{
    public final int kind;
    public final long byteCount;
    public final BufferedSource bodySource;

    public SizedValueNode(long length, BufferedSource source) {
        this.kind = 0;
        byteCount = length;
        bodySource = source;
    }

    public SizedValueNode(Buffer buffer, long length) {
        this.kind = 1;
        bodySource = buffer;
        byteCount = length;
    }

    @Override
    public MediaType contentType() {
        // No media type is kept with the body.
        return null;
    }

    @Override
    public long contentLength() {
        switch (this.kind) {
            case 0:
                return byteCount;
        }
        return byteCount;
    }

    @Override
    public BufferedSource source() {
        switch (this.kind) {
            case 0:
                return bodySource;
        }
        return (Buffer) bodySource;
    }
}
