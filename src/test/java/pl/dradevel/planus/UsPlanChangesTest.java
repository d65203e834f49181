/*
 * Checks plan-change detection at two levels. End to end, it refreshes a group from the site,
 * edits the data file, refreshes again, and then inspects PlanChangeHistoryStore, the posted
 * notification and PlanChangeHistoryActivity. Directly, it feeds PlanNotificationDiffEngine
 * snapshots built from hand-made events. The expected records cover several weekdays and both
 * tables, even though refresh requests only today.
 */
package pl.dradevel.planus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UsPlanChangesTest extends SiteTest {
    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void refresh(String group) throws IOException {
        LocalDate today = LocalDate.now(GroupPreferences.ZONE);
        // Loads today with network and force on and staleOnError off, so a site error is thrown
        // rather than covered by a kept copy; no PlanDebug is collected.
        UsTimetableStore.forGroup(context, group).loadRange(today, today, true, true, false, null);
    }

    @Test
    public void refreshWithAChangedPageRecordsNotifiesAndListsTheChanges() throws Exception {
        // Granted before the refreshes so that posting the change notification is permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GroupPreferences.setGroup(context, "11101");
        refresh("11101");
        List<String> lines = lessons();
        // Entry 0 is table 1 Monday Analiza; its slot moves from 8:15–9:45 to 12:00–13:30.
        lines.set(0, lines.get(0).replace("8:15|9:45", "12:00|13:30"));
        // Entry 5 is table 2 Monday Analiza; only its room changes, from A-101 to C-5.
        lines.set(5, lines.get(5).replace("A-101", "C-5"));
        // Entry 10 is table 1 Tuesday Bazy danych. The Sieci line added next is a table 2
        // Wednesday lesson.
        lines.remove(10);
        lines.add("11101|2|3|14:00|15:30|Sieci|w|15|dr Jan Kowalski|A-101|");
        write(lines);
        refresh("11101");

        List<PlanChangeHistoryStore.ChangeRecord> records = PlanChangeHistoryStore.readAll(context);
        // Both Analiza edits, a time change and a room change, count as "moved", so exactly three
        // distinct types are expected.
        assertEquals(Set.of("moved", "removed", "added"), records.stream().map(r -> r.type).collect(Collectors.toSet()));
        // All changes of the refresh are expected in the first posted notification.
        Notification notification = notifications().get(0);
        assertEquals("Plan US · zmiana planu", notification.extras.getString(Notification.EXTRA_TITLE));
        // The history screen is built from the notification's saved intent, the one a tap would
        // start.
        PlanChangeHistoryActivity history = Robolectric.buildActivity(PlanChangeHistoryActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Wykryto zmiany w planie grupy 11101. Otwórz historię zmian.",
                ((TextView) history.findViewById(R.id.tvHistorySummary)).getText().toString());
        // Passes whether the unread key was cleared or removed, since the default is an empty
        // string.
        assertTrue(context.getSharedPreferences("plan_us_settings", 0).getString("unread_changes_11101", "").isEmpty());
        LinearLayout list = history.findViewById(R.id.historyContainer);
        // The history shows one row per stored record.
        assertEquals(records.size(), list.getChildCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        // A time move lists the old and new slot, each with the room, joined by an arrow; a
        // removal has no arrow.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Przeniesiono: Analiza") && t.contains("8:15–9:45, A-101")
                && t.contains(" → ") && t.contains("12:00–13:30, A-101")));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Przeniesiono: Analiza") && t.contains("A-101") && t.contains("C-5")));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Usunięto: Bazy danych") && !t.contains(" → ")));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Dodano: Sieci") && t.contains("14:00–15:30")));
    }

    @Test
    public void onlyRealChangesOfTheOwnGroupAreRecordedAndNotifiedAsSet() throws Exception {
        GroupPreferences.setGroup(context, "11101");
        // Both groups get a kept copy before any edit, and refreshing 11102 in between must not
        // count as a change of 11101.
        refresh("11101");
        refresh("11102");
        refresh("11101");
        List<String> lines = lessons();
        // Entry 12 is 11102's Fizyka. Moving it and refreshing 11102, which is not the saved
        // group, must leave the history empty.
        lines.set(12, lines.get(12).replace("12:00|13:30", "14:00|15:30"));
        write(lines);
        refresh("11102");
        assertTrue(PlanChangeHistoryStore.readAll(context).isEmpty());
        // Entry 11 is 11101's table 2 Tuesday Bazy danych, so the next refresh of the own group
        // finds a removal.
        lines.remove(11);
        write(lines);
        // The click is expected to switch notifications off. The removal is then recorded but not
        // posted, even though the permission is granted afterwards.
        Robolectric.buildActivity(PlanUsActivity.class).setup().get().findViewById(R.id.notificationsSwitch).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        refresh("11101");
        assertEquals("removed", PlanChangeHistoryStore.readAll(context).get(0).type);
        assertTrue(notifications().isEmpty());
    }

    /**
     * Builds an event for group 11101 that ends at 23:00 on its start date. substring(0, 11) keeps
     * "yyyy-MM-ddT", so "2026-12-14T08:15:00" ends at "2026-12-14T23:00:00".
     */
    private static PlanRepository.PlanEventRaw event(String id, String start, String room, String title, String note) {
        PlanRepository.PlanEventRaw event = new PlanRepository.PlanEventRaw();
        event.sourceId = id;
        event.start = start;
        event.end = start.substring(0, 11) + "23:00:00";
        event.room = room;
        event.title = title;
        event.description = note;
        event.groupName = "11101";
        event.worker = "dr Nowak";
        event.lessonForm = "Wykład";
        return event;
    }

    /**
     * Groups events by the date in the first ten characters of start, keeping input order, and
     * snapshots 14–20 December 2026. An event on 21 December lies outside that range.
     */
    private static Map<String, PlanNotificationDiffEngine.Event> snapshot(PlanRepository.PlanEventRaw... events) {
        Map<LocalDate, List<PlanRepository.PlanEventRaw>> days = new LinkedHashMap<>();
        for (PlanRepository.PlanEventRaw e : events) {
            days.computeIfAbsent(LocalDate.parse(e.start.substring(0, 10)), d -> new ArrayList<>()).add(e);
        }
        return PlanNotificationDiffEngine.buildSnapshot(LocalDate.of(2026, 12, 14), LocalDate.of(2026, 12, 20), days);
    }

    private static String titles(List<PlanNotificationDiffEngine.Event> events) {
        return events.stream().map(e -> e.title).collect(Collectors.joining(" "));
    }

    @Test
    public void diffEngineTellsEachKindOfChange() {
        Map<String, PlanNotificationDiffEngine.Event> before = snapshot(
                event("a", "2026-12-14T08:15:00", "1", "A", ""), event("b", "2026-12-14T10:00:00", "1", "B", ""),
                event("c", "2026-12-15T08:15:00", "1", "C", ""), event("d", "2026-12-15T10:00:00", "1", "D", ""),
                event("e", "2026-12-16T08:15:00", "1", "E", ""), event("f", "2026-12-16T10:00:00", "1", "F", ""),
                event("g", "2026-12-21T08:15:00", "1", "G", ""));
        Map<String, PlanNotificationDiffEngine.Event> after = snapshot(
                event("a", "2026-12-14T09:00:00", "1", "A", ""), event("b", "2026-12-14T10:00:00", "2", "B", ""),
                event("c", "2026-12-15T08:15:00", "1", "C2", ""), event("e", "2026-12-16T08:15:00", "1", "E", "Zajęcia odwołane"),
                event("f", "2026-12-16T10:00:00", "1", "F", ""), event("h", "2026-12-17T08:15:00", "1", "H", ""),
                event("g", "2026-12-21T11:00:00", "3", "G", ""));
        // a moves from 8:15 to 9:00 (9 × 60 = 540 minutes), and b keeps its time but changes room
        // from 1 to 2; both count as moved. c changes only its title and counts as updated. d
        // disappears and counts as removed. e gains a cancellation note and counts as cancelled. h
        // is new and counts as added. f is unchanged.
        PlanNotificationDiffEngine.Diff diff = PlanNotificationDiffEngine.diff(before, after);
        assertEquals("A B", diff.moved.stream().map(m -> m.from.title).collect(Collectors.joining(" ")));
        assertEquals(540, diff.moved.get(0).to.startMin);
        assertEquals("2", diff.moved.get(1).to.room);
        assertEquals("C2", diff.updated.get(0).to.title);
        assertEquals(1, diff.updated.size());
        // G, changed on a date after the snapshot's range, is not among them.
        assertEquals("E|D|H", titles(diff.cancelled) + "|" + titles(diff.removed) + "|" + titles(diff.added));
        // Diffing a snapshot with itself leaves every list empty.
        PlanNotificationDiffEngine.Diff none = PlanNotificationDiffEngine.diff(before, before);
        assertEquals(0, none.moved.size() + none.updated.size() + none.cancelled.size() + none.removed.size() + none.added.size());
    }
}
