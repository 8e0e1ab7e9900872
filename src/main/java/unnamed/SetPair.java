/*
 * Value pair of a set and an optional CertificateChainCleaner, compared by set equality and by
 * Intrinsics.areEqual on the cleaner, which accepts nulls. EMPTY is built in the static block from
 * a newly created list, which is empty, so it holds Collections.emptySet() and a null cleaner.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.internal.tls.CertificateChainCleaner;

public final class SetPair
{
	public static final SetPair EMPTY;
	
	static {
		// Sizing chooses emptySet, singleton or a LinkedHashSet; for 4 elements the capacity is
		// (int)(4 / 0.75 + 1) = 6, which keeps the set under its 0.75 load factor.
		final ArrayList list = new ArrayList();
		final int size = list.size();
		Object singleton;
		if (size == 0) {
			singleton = Collections.emptySet();
		}
		else if (size != 1) {
			int capacity = size;
			if (size >= 0) {
				if (size < 3) {
					capacity = size + 1;
				}
				else if (size < 1073741824) {
					capacity = (int)(size / 0.75f + 1.0f);
				}
				else {
					capacity = Integer.MAX_VALUE;
				}
			}
			final LinkedHashSet set = new LinkedHashSet(capacity);
			final Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				set.add(iterator.next());
			}
			singleton = set;
		}
		else {
			singleton = Collections.singleton(list.get(0));
		}
		EMPTY = new SetPair((Set)singleton, null);
	}
	
	public final Set elements;
	public final CertificateChainCleaner extra;
	
	public SetPair(Set elements, CertificateChainCleaner extra) {
		this.elements = elements;
		this.extra = extra;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if (o instanceof SetPair) {
			final SetPair other = (SetPair)o;
			if (other.elements.equals(this.elements)) {
				if (kotlin.jvm.internal.Intrinsics.areEqual(other.extra, this.extra)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		final Set elements = this.elements;
		int extraHash = 0;
		final int hashCode = elements.hashCode();
		final CertificateChainCleaner extra = this.extra;
		if (extra != null) {
			extraHash = extra.hashCode();
		}
		// A null cleaner contributes 0, consistent with equals treating two null cleaners as
		// equal.
		return (hashCode + 1517) * 41 + extraHash;
	}
}
