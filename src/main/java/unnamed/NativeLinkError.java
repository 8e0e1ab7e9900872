/*
 * An UnsatisfiedLinkError subtype that only passes a caller-supplied message to its parent.
 */
package unnamed;

public final class NativeLinkError extends UnsatisfiedLinkError {
  public NativeLinkError(String message) {
    super(message);
  }
}
