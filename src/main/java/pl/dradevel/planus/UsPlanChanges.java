/*
 * Compares an old and a new timetable for one group over the days from today to the later of the
 * two calendar ends and records what differs. Both templates are expanded over that same window,
 * snapshotted and handed to PlanNotificationDiffEngine.diff. Each reported difference becomes a
 * ChangeRecord, and the records are appended to PlanChangeHistoryStore. After that the code stores
 * an unread summary for the group, sends an in-app broadcast and, if allowed, posts a notification
 * that opens PlanChangeHistoryActivity. The group is checked against the value from
 * GroupPreferences.getGroup both before the diff and again before anything is written.
 */
package pl.dradevel.planus;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class UsPlanChanges {
    static final String ACTION = "pl.dradevel.planus.PLAN_CHANGED";
    static final String CHANNEL = "plan_us_changes";

    static void record(Context context, String group,
                       UsTimetableParser.Template oldTemplate, UsAcademicCalendar oldCalendar,
                       UsTimetableParser.Template newTemplate, UsAcademicCalendar newCalendar) {
        // Returns without doing any work unless the group is the one GroupPreferences.getGroup
        // returns, so changes to other groups are never recorded.
        if (!group.equals(GroupPreferences.getGroup(context))) return;
        LocalDate today = LocalDate.now(GroupPreferences.ZONE);
        // The window ends at the later of the two calendar ends, so lessons beyond the shorter
        // calendar are still compared; for example, if the old end is in June and the new end is
        // in September, the window runs to September.
        LocalDate end = oldCalendar.end().isAfter(newCalendar.end())
                ? oldCalendar.end() : newCalendar.end();
        // When both calendar ends are before today, there is nothing from today onward to compare.
        if (end.isBefore(today)) return;
        // Both sides use the same today..end range, so the diff reflects changes to the plan, not
        // a difference in expanded ranges.
        PlanNotificationDiffEngine.Diff diff = PlanNotificationDiffEngine.diff(
                PlanNotificationDiffEngine.buildSnapshot(today, end,
                        oldTemplate.expand(oldCalendar, today, end)),
                PlanNotificationDiffEngine.buildSnapshot(today, end,
                        newTemplate.expand(newCalendar, today, end)));
        List<PlanChangeHistoryStore.ChangeRecord> records = new ArrayList<>();
        // Records are built in the order moved, updated, removed, added, cancelled, and they are
        // appended in that order.
        for (PlanNotificationDiffEngine.Move move : diff.moved) records.add(record("moved", move.from, move.to));
        for (PlanNotificationDiffEngine.Update update : diff.updated) records.add(record("updated", update.from, update.to));
        for (PlanNotificationDiffEngine.Event event : diff.removed) records.add(record("removed", event, null));
        for (PlanNotificationDiffEngine.Event event : diff.added) records.add(record("added", null, event));
        for (PlanNotificationDiffEngine.Event event : diff.cancelled) records.add(record("cancelled", event, null));
        // When there are no differences, nothing is stored, broadcast or notified.
        if (records.isEmpty()) return;
        // The group is checked again after the diff. If GroupPreferences.getGroup now returns a
        // different group, the computed records are discarded.
        if (!group.equals(GroupPreferences.getGroup(context))) return;
        PlanChangeHistoryStore.append(context, records);
        String summary = "Wykryto zmiany w planie grupy " + group + ". Otwórz historię zmian.";
        // There is one unread summary per group, keyed "unread_changes_" + group, and each new
        // detection overwrites the previous summary.
        context.getSharedPreferences("plan_us_settings", Context.MODE_PRIVATE).edit()
                .putString("unread_changes_" + group, summary).apply();
        // setPackage limits delivery of the broadcast to this app's own receivers.
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()));
        // Notifying needs the "notifications" setting, which defaults to true. On API 33 and above
        // it also needs the runtime POST_NOTIFICATIONS permission; older versions have no such
        // runtime permission.
        boolean allowed = context.getSharedPreferences("plan_us_settings", Context.MODE_PRIVATE)
                .getBoolean("notifications", true) && (Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
        if (!allowed) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating the channel on every call is allowed; re-creating an existing channel id keeps
        // the user's settings for that channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Zmiany planu",
                NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, PlanChangeHistoryActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification id comes from group.hashCode(), so a later change for the same group
        // replaces its earlier notification instead of adding another.
        manager.notify(group.hashCode(),
                new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_calendar)
                        .setContentTitle("Plan US · zmiana planu")
                        .setContentText(summary).setContentIntent(intent).setAutoCancel(true).build());
    }

    /**
     * The title comes from the after event when there is one, otherwise from the before event.
     * Fields for a missing side are filled with "" or 0. "removed" and "cancelled" share the final
     * description.
     */
    private static PlanChangeHistoryStore.ChangeRecord record(
            String type, PlanNotificationDiffEngine.Event before,
            PlanNotificationDiffEngine.Event after) {
        PlanNotificationDiffEngine.Event ref = after != null ? after : before;
        String description = type.equals("moved") ? "Zmieniono termin lub salę zajęć"
                : type.equals("updated") ? "Zmieniono dane zajęć"
                : type.equals("added") ? "Dodano zajęcia" : "Usunięto lub odwołano zajęcia";
        return new PlanChangeHistoryStore.ChangeRecord(type, ref.title, description,
                System.currentTimeMillis(), before == null ? "" : before.date.toString(),
                before == null ? 0 : before.startMin, before == null ? 0 : before.endMin,
                before == null ? "" : before.room, before == null ? "" : before.group,
                before == null ? "" : before.teacher, before == null ? "" : before.typeLabel,
                after == null ? "" : after.date.toString(), after == null ? 0 : after.startMin,
                after == null ? 0 : after.endMin, after == null ? "" : after.room,
                after == null ? "" : after.group, after == null ? "" : after.teacher,
                after == null ? "" : after.typeLabel);
    }
}
