/*
 * Abstracts reading the current time, in nanoseconds, behind a single method.
 */
package unnamed;

public interface NanoClock {
    long nowNanos();
}
