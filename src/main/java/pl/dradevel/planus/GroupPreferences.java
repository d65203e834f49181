/*
 * Keeps the student's group number in private preferences. setGroup writes only what normalize
 * accepts, so an invalid entry throws and leaves the old value. getGroup returns "" when nothing
 * is saved. ZONE is the zone used elsewhere for "today" and for shown times.
 */
package pl.dradevel.planus;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.ZoneId;

/** The student's own group, kept in the "plan_us_settings" preferences. */
public final class GroupPreferences {
    public static final ZoneId ZONE = ZoneId.of("Europe/Warsaw");

    private GroupPreferences() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("plan_us_settings", Context.MODE_PRIVATE);
    }

    /** The selected group, or "" when none is chosen. */
    public static String getGroup(Context context) {
        return prefs(context).getString("group", "");
    }

    public static void setGroup(Context context, String group) {
        prefs(context).edit().putString("group", normalize(group)).apply();
    }

    /** A group or album number without white space; anything else is refused. */
    public static String normalize(String value) {
        String number = value == null ? "" : value.replaceAll("\\s+", "");
        // Null or empty input also fails here, since "" has no digit, while " 12 345 " passes as
        // "12345".
        if (!number.matches("\\d+")) {
            throw new IllegalArgumentException("Podaj numer grupy lub albumu (same cyfry).");
        }
        return number;
    }
}
