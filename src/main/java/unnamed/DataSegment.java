/*
 * Describes one run of the encoder's text, from offset for length characters, in a given mode,
 * with eciIndex selecting a charset encoder from the owning QrEncoder. It reports how many bytes
 * the run costs and renders it for debugging. Both methods cast rawData.owner to QrEncoder, and
 * offset plus length must lie within its text, otherwise substring throws.
 */
package unnamed;

public final class DataSegment {
    public final EncodedData rawData;
    public final ElementType mode;
    public final int offset;
    public final int eciIndex;
    public final int length;

    public DataSegment(EncodedData encodedData, ElementType mode, int offset, int eciIndex, int length) {
        this.rawData = encodedData;
        this.mode = mode;
        this.offset = offset;
        this.eciIndex = eciIndex;
        this.length = length;
    }

    /**
     * BYTE runs are measured in encoded bytes, and all other modes in characters. For example, "é"
     * counts 1 character but 2 bytes when the chosen charset is UTF-8.
     */
    public final int getByteCount() {
        if (this.mode == ElementType.BYTE) {
            QrEncoder qrEncoder = (QrEncoder) this.rawData.owner;
            String substring = qrEncoder.text.substring(this.offset, this.length + this.offset);
            return substring.getBytes(qrEncoder.charsetEncoders.encoders[this.eciIndex].charset()).length;
        }
        return this.length;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        ElementType elementType = this.mode;
        sb.append(elementType);
        sb.append('(');
        QrEncoder qrEncoder = (QrEncoder) this.rawData.owner;
        // An ECI segment shows its charset's display name instead of text.
        if (elementType == ElementType.ECI) {
            sb.append(qrEncoder.charsetEncoders.encoders[this.eciIndex].charset().displayName());
        } else {
            String substring = qrEncoder.text.substring(this.offset, this.length + this.offset);
            StringBuilder sb2 = new StringBuilder();
            for (int i = 0; i < substring.length(); i++) {
                // Anything outside printable ASCII (space through tilde) is shown as '.', so
                // "a\nb" renders as "a.b".
                if (substring.charAt(i) < ' ' || substring.charAt(i) > '~') {
                    sb2.append('.');
                } else {
                    sb2.append(substring.charAt(i));
                }
            }
            String sb3 = sb2.toString();
            sb.append(sb3);
        }
        sb.append(')');
        return sb.toString();
    }
}
