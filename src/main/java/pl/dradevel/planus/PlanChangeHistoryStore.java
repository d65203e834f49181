/*
 * Persists detected plan changes as one JSON array string in private preferences and reads them
 * back as ChangeRecord objects. append serialises a batch, puts it ahead of the stored entries and
 * rewrites the whole string, so the array stays newest first. readAll rebuilds the records in that
 * same order. Both methods lock on the class, so within this process a read never interleaves with
 * an append. JSON problems surface as IllegalStateException.
 */
package pl.dradevel.planus;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The detected plan changes, kept as a JSON array in preferences across restarts. */
final class PlanChangeHistoryStore {
    /**
     * One detected change with its before and after state. The history screen treats a side with
     * an empty date as absent, and the start and end fields are minutes since midnight.
     */
    static final class ChangeRecord {
        final String type;
        final String title;
        final String description;
        final long timestamp;
        final String beforeDate;
        final int beforeStart;
        final int beforeEnd;
        final String beforeRoom;
        final String beforeGroup;
        final String beforeTeacher;
        final String beforeType;
        final String afterDate;
        final int afterStart;
        final int afterEnd;
        final String afterRoom;
        final String afterGroup;
        final String afterTeacher;
        final String afterType;

        ChangeRecord(String type, String title, String description, long timestamp,
                     String beforeDate, int beforeStart, int beforeEnd, String beforeRoom,
                     String beforeGroup, String beforeTeacher, String beforeType,
                     String afterDate, int afterStart, int afterEnd, String afterRoom,
                     String afterGroup, String afterTeacher, String afterType) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.timestamp = timestamp;
            this.beforeDate = beforeDate;
            this.beforeStart = beforeStart;
            this.beforeEnd = beforeEnd;
            this.beforeRoom = beforeRoom;
            this.beforeGroup = beforeGroup;
            this.beforeTeacher = beforeTeacher;
            this.beforeType = beforeType;
            this.afterDate = afterDate;
            this.afterStart = afterStart;
            this.afterEnd = afterEnd;
            this.afterRoom = afterRoom;
            this.afterGroup = afterGroup;
            this.afterTeacher = afterTeacher;
            this.afterType = afterType;
        }
    }

    /**
     * JSON field names. Their order must match the values array in append, because the two are
     * paired by index, and the names must match the getters in readAll.
     */
    private static final String[] KEYS = {"type", "title", "description", "timestamp",
            "beforeDate", "beforeStart", "beforeEnd", "beforeRoom", "beforeGroup", "beforeTeacher",
            "beforeType", "afterDate", "afterStart", "afterEnd", "afterRoom", "afterGroup",
            "afterTeacher", "afterType"};

    private PlanChangeHistoryStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("plan_change_history", Context.MODE_PRIVATE);
    }

    /** The records, newest first: each appended batch goes before the older ones. */
    private static JSONArray stored(Context context) throws JSONException {
        // With nothing saved, the default "[]" gives an empty array. A stored string that is not a
        // JSON array throws JSONException.
        return new JSONArray(prefs(context).getString("records", "[]"));
    }

    /**
     * The new batch keeps its given order at the front: appending [c, d] to stored [a, b] gives
     * [c, d, a, b].
     */
    static synchronized void append(Context context, List<ChangeRecord> records) {
        try {
            JSONArray array = new JSONArray();
            for (ChangeRecord r : records) {
                // Same order as KEYS. The timestamp goes in as a long and the minute fields as
                // ints.
                Object[] values = {r.type, r.title, r.description, r.timestamp, r.beforeDate,
                        r.beforeStart, r.beforeEnd, r.beforeRoom, r.beforeGroup, r.beforeTeacher,
                        r.beforeType, r.afterDate, r.afterStart, r.afterEnd, r.afterRoom,
                        r.afterGroup, r.afterTeacher, r.afterType};
                JSONObject object = new JSONObject();
                for (int i = 0; i < KEYS.length; i++) object.put(KEYS[i], values[i]);
                array.put(object);
            }
            JSONArray older = stored(context);
            for (int i = 0; i < older.length(); i++) array.put(older.get(i));
            // apply writes to disk in the background, but the in-memory preferences update at
            // once, so a following readAll already sees the batch.
            prefs(context).edit().putString("records", array.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every stored record, newest first. */
    static synchronized List<ChangeRecord> readAll(Context context) {
        List<ChangeRecord> records = new ArrayList<>();
        try {
            JSONArray array = stored(context);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Every key is required. A record missing any field, or holding a wrong type,
                // makes the whole read fail instead of skipping that entry.
                records.add(new ChangeRecord(o.getString("type"), o.getString("title"),
                        o.getString("description"), o.getLong("timestamp"), o.getString("beforeDate"),
                        o.getInt("beforeStart"), o.getInt("beforeEnd"), o.getString("beforeRoom"),
                        o.getString("beforeGroup"), o.getString("beforeTeacher"), o.getString("beforeType"),
                        o.getString("afterDate"), o.getInt("afterStart"), o.getInt("afterEnd"),
                        o.getString("afterRoom"), o.getString("afterGroup"), o.getString("afterTeacher"),
                        o.getString("afterType")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return records;
    }
}
