package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The keyword list, the membership and the alert history ("alert_history") kept in "elveren_preferences". */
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

    /** A list preference (exclude keywords, group filter, block lists) split as the keywords are. */
    public static List<String> loadList(Context context, String key) {
        String text = context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getString(key, "");
        List<String> items = new ArrayList<>();
        for (String part : (text == null ? "" : text).split("[\\n,，、;；]")) {
            String item = part.trim();
            if (!item.isEmpty() && !items.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /** The alert records, newest first; a history that cannot be read counts as empty. */
    public static synchronized List<AlertRecord> loadAlerts(Context context) {
        List<AlertRecord> records = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getString("alert_history", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                List<String> keywords = new ArrayList<>();
                JSONArray matched = item.optJSONArray("matchedKeywords");
                for (int k = 0; matched != null && k < matched.length(); k++) {
                    keywords.add(matched.optString(k));
                }
                records.add(new AlertRecord(item.getString("id"), item.optString("groupName"), item.optString("preview"), keywords,
                        Instant.parse(item.getString("createdAt")), item.optBoolean("read"), item.optBoolean("favorite"),
                        item.optString("senderName"), item.optString("senderPhone")));
            }
        } catch (JSONException | RuntimeException e) {
            records.clear();
        }
        return records;
    }

    /** Puts a new record first; the history keeps the newest 300. */
    public static synchronized void addAlert(Context context, AlertRecord record) {
        List<AlertRecord> records = loadAlerts(context);
        records.add(0, record);
        saveAlerts(context, records.subList(0, Math.min(records.size(), 300)));
    }

    /** Flag 4 sets the record's favorite mark to value; flag 8 marks it read. */
    public static synchronized void applyFlag(Context context, String recordId, Boolean value, int flag) {
        List<AlertRecord> records = loadAlerts(context);
        for (int i = 0; i < records.size(); i++) {
            AlertRecord record = records.get(i);
            if (record.recordId.equals(recordId)) {
                boolean favorite = flag == 4 ? Boolean.TRUE.equals(value) : record.favorite;
                boolean read = flag == 8 || record.read;
                records.set(i, new AlertRecord(record.recordId, record.groupName, record.preview, record.matchedKeywords, record.createdAt, read, favorite,
                        record.senderName, record.senderPhone));
            }
        }
        saveAlerts(context, records);
    }

    private static void saveAlerts(Context context, List<AlertRecord> records) {
        JSONArray array = new JSONArray();
        try {
            for (AlertRecord record : records) {
                array.put(new JSONObject().put("id", record.recordId).put("groupName", record.groupName).put("preview", record.preview)
                        .put("matchedKeywords", new JSONArray(record.matchedKeywords)).put("createdAt", record.createdAt.toString())
                        .put("read", record.read).put("favorite", record.favorite).put("senderName", record.senderName).put("senderPhone", record.senderPhone));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putString("alert_history", array.toString()).apply();
    }
}
