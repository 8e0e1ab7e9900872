/*
 * Lists four error-correction levels, each with a formatBits value that differs from its ordinal.
 */
package unnamed;

public enum ErrorCorrectionLevel {
    L(1),
    M(0),
    Q(3),
    H(2);
    
    /**
     * Read this field rather than ordinal(). For example, L has ordinal 0 but formatBits 1.
     */
    public final int formatBits;

    private ErrorCorrectionLevel(int formatBits) {
        this.formatBits = formatBits;
    }
}
