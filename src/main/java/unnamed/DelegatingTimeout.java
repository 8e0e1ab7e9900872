package unnamed;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * Every call is forwarded to delegate, which must be set before first use. Returned Timeout
 * objects come from the delegate, not from this wrapper.
 */
public final class DelegatingTimeout extends Timeout {
	public Timeout delegate;

	@Override
	public final Timeout a() {
		return this.delegate.a();
	}

	@Override
	public final Timeout b() {
		return this.delegate.b();
	}

	@Override
	public final long c() {
		return this.delegate.c();
	}

	@Override
	public final Timeout deadlineNanoTime(long j) {
		return this.delegate.deadlineNanoTime(j);
	}

	@Override
	public final boolean hasDeadline() {
		return this.delegate.hasDeadline();
	}

	@Override
	public final void throwIfReached() throws InterruptedIOException {
		this.delegate.throwIfReached();
	}

	@Override
	public final Timeout timeout(long j, TimeUnit timeUnit) {
		// getClass() throws NullPointerException on a null unit before the call is forwarded.
		timeUnit.getClass();
		return this.delegate.timeout(j, timeUnit);
	}

	@Override
	public final long h() {
		return this.delegate.h();
	}
}
