package unnamed;

import kotlin.jvm.internal.Lambda;

/**
 * Kotlin's Lambda base (arity) merged with Result.exceptionOrNull for results kept as Object,
 * where a failed result is a Failure.
 */
public abstract class AbstractResult extends Lambda {
    public AbstractResult(int arity) {
        super(arity);
    }

    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
