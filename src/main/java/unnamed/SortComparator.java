/*
 * Compares in two modes. Mode 0 orders strings by their characters from index 4 onward, then
 * shorter first, ignoring the first four characters. Any other mode orders JSON orders by status
 * rank ascending, then by newest createdAt first.
 */
package unnamed;

import java.util.Comparator;

import org.json.JSONObject;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (mode) {
            case 0: {
                String key1 = (String) o1;
                String key2 = (String) o2;
                int minLength = Math.min(key1.length(), key2.length());
                int i = 4;
                while (i < minLength) {
                    char char1 = key1.charAt(i);
                    char char2 = key2.charAt(i);
                    if (char1 != char2) {
                        // Only the sign is returned: abcdX against abcdY gives -1 at index 4, and
                        // strings of four or fewer characters compare by length alone.
                        return AppHelper.compareInts(char1, char2) >= 0 ? 1 : -1;
                    }
                    i++;
                }
                int length1 = key1.length();
                int length2 = key2.length();
                if (length1 != length2) {
                    return length1 >= length2 ? 1 : -1;
                }
                return 0;
            }
            default: {
                JSONObject order1 = (JSONObject) o1;
                JSONObject order2 = (JSONObject) o2;
                int rank1 = DispatchController.statusRank(order1);
                int rank2 = DispatchController.statusRank(order2);
                if (rank1 != rank2) {
                    return rank1 - rank2;
                }
                String createdAt1 = order1.optString("createdAt", "");
                String createdAt2 = order2.optString("createdAt", "");
                // The arguments are reversed so that the later timestamp sorts first.
                return Long.compare(DispatchController.parseIsoMillis(createdAt2), DispatchController.parseIsoMillis(createdAt1));
            }
        }
    }
}
