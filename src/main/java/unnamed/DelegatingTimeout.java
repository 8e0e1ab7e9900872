/*
 * Passes each overridden okio Timeout call straight to the delegate field, so reassigning delegate
 * redirects later deadline and timeout reads and writes to another Timeout.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.Timeout;

public final class DelegatingTimeout extends Timeout {
	/**
	 * Must be set before any overridden method runs, because each one dereferences it.
	 */
	public Timeout delegate;

	@Override
	public final Timeout clearTimeout() {
		return this.delegate.clearTimeout();
	}

	@Override
	public final Timeout clearDeadline() {
		return this.delegate.clearDeadline();
	}

	@Override
	public final long deadlineNanoTime() {
		return this.delegate.deadlineNanoTime();
	}

	@Override
	public final Timeout deadlineNanoTime(long deadlineNanoTime) {
		return this.delegate.deadlineNanoTime(deadlineNanoTime);
	}

	@Override
	public final boolean hasDeadline() {
		return this.delegate.hasDeadline();
	}

	@Override
	public final void throwIfReached() throws IOException {
		this.delegate.throwIfReached();
	}

	@Override
	public final Timeout timeout(long timeout, TimeUnit timeUnit) {
		// Null check: a null unit throws NullPointerException here, before the delegate is
		// reached.
		timeUnit.getClass();
		return this.delegate.timeout(timeout, timeUnit);
	}

	@Override
	public final long timeoutNanos() {
		return this.delegate.timeoutNanos();
	}
}
