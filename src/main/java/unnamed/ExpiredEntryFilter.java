package unnamed;

import java.util.Map;

public final class ExpiredEntryFilter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {

    public final long $nowMs;

    public ExpiredEntryFilter(long j) {
        super(1);
        this.$nowMs = j;
    }

    @Override
    public final Object invoke(Object obj) {
        Map.Entry<String, Long> entry = (Map.Entry) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "it");
        // True once the entry's time is more than 3000 ms before $nowMs. An entry exactly 3000 ms
        // old is kept.
        return Boolean.valueOf(this.$nowMs - ((Number) entry.getValue()).longValue() > 3000);
    }
}
