/*
 * Predicate over map entries whose values are Long timestamps. Each type chooses a fixed
 * threshold, in the same units as now: 0 gives 600000, 1 gives 60000, 2 gives 1800000, 3 gives
 * 45000 and any other value gives 3600000.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

/**
 * 过期键值对过滤谓词
 * <p>
 * 条目的时间戳距 now 超过所选类型的阈值时返回 true
 * </p>
 */
public final class StaleEntryFilter implements Predicate {
    // 判定类型标识
    public final int timeoutType;
    // 当前时间戳
    public final long now;

    public StaleEntryFilter(int timeoutType, long now) {
        this.timeoutType = timeoutType;
        this.now = now;
    }

    @Override
    public boolean test(Object object) {
        // Anything other than an entry holding a Long value throws ClassCastException.
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;

        switch (timeoutType) {
            case 0:
                // A difference equal to the threshold is not stale. For example, now 1000000 and
                // value 300000 give 700000 > 600000, so the result is true.
                return (now - ((Long) entry.getValue()).longValue()) > 600000;
            case 1:
                return (now - ((Long) entry.getValue()).longValue()) > 60000;
            case 2:
                return (now - ((Long) entry.getValue()).longValue()) > 1800000;
            case 3:
                return (now - ((Long) entry.getValue()).longValue()) > 45000;
            default:
                return (now - ((Long) entry.getValue()).longValue()) > 3600000;
        }
    }
}
