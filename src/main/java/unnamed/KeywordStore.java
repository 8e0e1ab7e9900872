package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** The keyword list and the membership kept in "elveren_preferences". */
public final class KeywordStore {
    private KeywordStore() {
    }

    /**
     * The saved keyword text split on new lines and commas, trimmed, without blanks or repeats. A
     * membership limit (member_max_keywords above 0) keeps only that many.
     */
    public static List<String> loadKeywords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("elveren_preferences", 0);
        String text = prefs.getString("keywords", "");
        int max = prefs.getInt("member_max_keywords", 0);
        List<String> keywords = new ArrayList<>();
        for (String part : (text == null ? "" : text).split("[\\n,，、;；]")) {
            String keyword = part.trim();
            if (!keyword.isEmpty() && !keywords.contains(keyword) && (max <= 0 || keywords.size() < max)) {
                keywords.add(keyword);
            }
        }
        return keywords;
    }

    /** The membership saved at login or profile refresh, or null when none (or no valid expiry) is kept. */
    public static Membership loadMembership(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("elveren_preferences", 0);
        String plan = prefs.getString("member_plan", null);
        String expiresAt = prefs.getString("member_expires_at", null);
        if (plan == null || expiresAt == null) {
            return null;
        }
        try {
            return new Membership(plan, Instant.parse(expiresAt));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
