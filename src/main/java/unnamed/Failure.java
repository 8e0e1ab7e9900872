/*
 * Wraps a Throwable as a serializable value whose equality, hash and text all come from that
 * exception, so two wrappers are equal when their exceptions are.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof Failure) && this.exception.equals(((Failure) obj).exception);
    }

    public final int hashCode() {
        return this.exception.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.exception + ")";
    }
}
