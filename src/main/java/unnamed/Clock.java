/*
 * Abstracts reading the current time as a long, so implementations can supply it.
 */
package unnamed;

public interface Clock {
    long now();
}
