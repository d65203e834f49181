/*
 * Lists the stored plan changes and keeps the list current while the screen is open. onCreate
 * shows and then deletes the selected group's unread summary, registers a receiver for
 * UsPlanChanges.ACTION and renders once. Every broadcast reruns show, which rebuilds the whole
 * list from PlanChangeHistoryStore. Each row shows the record's kind, title, description,
 * detection time and its before and after sides.
 */
package pl.dradevel.planus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The stored plan changes, newest first. */
public final class PlanChangeHistoryActivity extends Activity {
    private static final DateTimeFormatter FOUND = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
            .withZone(GroupPreferences.ZONE);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_change_history);
        // The unread summary of the selected group is shown once, then cleared.
        SharedPreferences prefs = getSharedPreferences("plan_us_settings", MODE_PRIVATE);
        // The summary is keyed by group, so the screen shows the summary of the group selected
        // now. Removing it right after display means it appears only on the first opening.
        String key = "unread_changes_" + GroupPreferences.getGroup(this);
        ((TextView) findViewById(R.id.tvHistorySummary)).setText(prefs.getString(key, ""));
        prefs.edit().remove(key).apply();
        IntentFilter filter = new IntentFilter(UsPlanChanges.ACTION);
        // From API 33 a runtime receiver must say whether it is exported; a receiver that is not
        // exported takes broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
        show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive this
        // activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void show() {
        List<PlanChangeHistoryStore.ChangeRecord> records = PlanChangeHistoryStore.readAll(this);
        findViewById(R.id.tvHistoryEmpty).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout container = findViewById(R.id.historyContainer);
        // Cleared first because show runs again on every broadcast; without this, rows would pile
        // up.
        container.removeAllViews();
        for (PlanChangeHistoryStore.ChangeRecord r : records) {
            String before = side(r.beforeDate, r.beforeStart, r.beforeEnd, r.beforeRoom,
                    r.beforeGroup, r.beforeTeacher, r.beforeType);
            String after = side(r.afterDate, r.afterStart, r.afterEnd, r.afterRoom,
                    r.afterGroup, r.afterTeacher, r.afterType);
            TextView item = new TextView(this);
            item.setPadding(0, 0, 0, 24);
            // join drops an empty side, so a record with no before date shows only its after side,
            // with no arrow.
            item.setText(kind(r.type) + ": " + r.title + "\n" + r.description + " · wykryto "
                    + FOUND.format(Instant.ofEpochMilli(r.timestamp)) + "\n"
                    + join(" → ", before, after));
            container.addView(item);
        }
    }

    private static String kind(String type) {
        return switch (type) {
            case "moved" -> "Przeniesiono";
            case "updated" -> "Zmieniono";
            case "removed" -> "Usunięto";
            case "added" -> "Dodano";
            case "cancelled" -> "Odwołano";
            // Unknown kinds are shown as their raw key.
            default -> type;
        };
    }

    /** One side of a change; "" when that side does not exist. */
    private static String side(String date, int start, int end, String room, String group,
                               String teacher, String type) {
        // Start and end are minutes since midnight: 495 and 585 give "8:15–9:45".
        if (date.isEmpty()) return "";
        return join(", ", date + " " + String.format(Locale.ROOT, "%d:%02d–%d:%02d",
                start / 60, start % 60, end / 60, end % 60), room, group, teacher, type);
    }

    /** The parts that are not empty, joined by separator. */
    static String join(String separator, String... parts) {
        List<String> present = new ArrayList<>();
        // Null and empty parts are both skipped, so "a", "", null, "b" joined with " · " gives "a
        // · b".
        for (String part : parts) if (part != null && !part.isEmpty()) present.add(part);
        return String.join(separator, present);
    }
}
