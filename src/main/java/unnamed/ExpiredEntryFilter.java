package unnamed;

import java.util.Map;

public final class ExpiredEntryFilter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {

    public final long nowMs;

    public ExpiredEntryFilter(long now) {
        super(1);
        this.nowMs = now;
    }

    @Override
    public final Object invoke(Object arg) {
        Map.Entry<String, Long> entry = (Map.Entry) arg;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "it");
        // True once the entry's time is more than 3000 ms before nowMs. An entry exactly 3000 ms
        // old is kept.
        return Boolean.valueOf(this.nowMs - ((Number) entry.getValue()).longValue() > 3000);
    }
}
