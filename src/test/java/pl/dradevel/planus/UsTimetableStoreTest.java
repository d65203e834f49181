/*
 * Tests UsTimetableStore and UsPlanSearch against the local site over one fixed week. week loads
 * Monday to Sunday through the shared store with the given network, force and staleOnError flags.
 * PlanDebug reports whether the data came from the network, from the kept copy, or from the kept
 * copy after a failed fetch. The tests cover the saved group's plan, suggestions and searches for
 * each kind, the error messages, and falling back to the kept copy when the site breaks or stops.
 */
package pl.dradevel.planus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class UsTimetableStoreTest extends SiteTest {
    /** A whole teaching week of table 1 in the calendar file, without free or replacement days. */
    private static final LocalDate MONDAY = LocalDate.of(2026, 12, 7);

    /**
     * Formats each event as its start date and title, joined by ", ", so one string checks a day's
     * content and order.
     */
    private static String titles(List<PlanRepository.PlanEventRaw> events) {
        return events.stream().map(e -> e.start.substring(0, 10) + " " + e.title).collect(Collectors.joining(", "));
    }

    private static List<String> labels(List<UsPlanSearch.Suggestion> suggestions) {
        return suggestions.stream().map(s -> s.label).collect(Collectors.toList());
    }

    private Map<LocalDate, List<PlanRepository.PlanEventRaw>> week(boolean network, boolean force,
            boolean staleOnError, PlanRepository.PlanDebug debug) throws IOException {
        return UsTimetableStore.get(context).loadRange(MONDAY, MONDAY.plusDays(6), network, force, staleOnError, debug);
    }

    @Test
    public void ownPlanComesFromTheGroupPage() throws IOException {
        GroupPreferences.setGroup(context, "11101");
        PlanRepository.PlanDebug debug = new PlanRepository.PlanDebug();
        Map<LocalDate, List<PlanRepository.PlanEventRaw>> days = week(true, false, false, debug);
        assertEquals(PlanRepository.PlanDebug.NETWORK, debug.source);
        // All seven days get a list, even though Saturday and Sunday are empty.
        assertEquals(7, days.size());
        assertEquals(MONDAY + " Analiza", titles(days.get(MONDAY)));
        // Analiza at 8:15 comes before Bazy danych at 10:00.
        assertEquals(MONDAY.plusDays(1) + " Analiza, " + MONDAY.plusDays(1) + " Bazy danych", titles(days.get(MONDAY.plusDays(1))));
        assertEquals("dr Ewa Nowak", days.get(MONDAY.plusDays(1)).get(1).worker);
        assertEquals("Lab-3", days.get(MONDAY.plusDays(1)).get(1).room);
        // Saturday is empty because the data uses weekdays 1–5 only.
        assertTrue(days.get(MONDAY.plusDays(5)).isEmpty());
        // A successful fetch records a positive timestamp for the range.
        assertTrue(UsTimetableStore.get(context).getRangeTimestamp(MONDAY, MONDAY) > 0);
    }

    @Test
    public void suggestsForEachKind() throws IOException {
        UsPlanSearch search = UsPlanSearch.get(context);
        // Matching ignores case, so "kowal" finds dr Jan Kowalski.
        assertEquals(List.of("dr Jan Kowalski"), labels(search.suggest("teacher", "kowal")));
        assertEquals(List.of("Lab-3"), labels(search.suggest("room", "lab")));
        // The group suggestions list the matching known groups and then the typed text itself.
        assertEquals(List.of("11101", "11102", "111"), labels(search.suggest("group", "111")));
        // Spaces are removed from album numbers, so "123 456" becomes "123456".
        assertEquals(List.of("123456"), labels(search.suggest("album", "123 456")));
        GroupPreferences.setGroup(context, "11101");
        // Subject suggestions stay empty until the saved group's plan has been loaded; after that
        // they list each title once.
        assertEquals(List.of(), labels(search.suggest("subject", "")));
        week(true, false, false, null);
        assertEquals(List.of("Analiza", "Bazy danych"), labels(search.suggest("subject", "")));
        assertEquals(List.of("Bazy danych"), labels(search.suggest("subject", "bazy")));
    }

    @Test
    public void searchLoadsEachKindOverTheRange() throws IOException {
        UsPlanSearch search = UsPlanSearch.get(context);
        LocalDate sunday = MONDAY.plusDays(6);
        // Group 11102 has Fizyka on Wednesday of table 1, which in this week is 9 December.
        assertEquals(MONDAY.plusDays(2) + " Fizyka", titles(search.load("group", "11102", MONDAY, sunday, false, null).events));
        // An album query with spaces leads to the same group, 11102.
        assertEquals(MONDAY.plusDays(2) + " Fizyka", titles(search.load("album", " 111 02", MONDAY, sunday, false, null).events));
        GroupPreferences.setGroup(context, "11101");
        // A subject search filters the saved group's plan by a fragment of the title.
        assertEquals(MONDAY.plusDays(1) + " Bazy danych",
                titles(search.load("subject", "baz", MONDAY, sunday, false, null).events));
        UsPlanSearch.Result room = search.load("room", "Lab-3", MONDAY, sunday, false, null);
        assertEquals(MONDAY.plusDays(1) + " Bazy danych", titles(room.events));
        // In a room plan, the group name carries the subgroup taken from the form code "lab 2".
        assertEquals("11101 · 2", room.events.get(0).groupName);
        assertTrue(room.timestamp > 0);
        // The search uses the suggestion's query rather than the typed name; a name that matches
        // no suggestion fails in searchErrorsEndInTheCodesMessages.
        String teacher = search.suggest("teacher", "nowak").get(0).query;
        assertEquals(MONDAY.plusDays(1) + " Bazy danych, " + MONDAY.plusDays(2) + " Fizyka",
                titles(search.load("teacher", teacher, MONDAY, sunday, false, null).events));
    }

    @Test
    public void searchErrorsEndInTheCodesMessages() throws Exception {
        UsPlanSearch search = UsPlanSearch.get(context);
        // A catalog page without buttons, with nothing kept, is a failed fetch.
        write(List.of());
        assertEquals("Brak listy podpowiedzi US.", assertThrows(IOException.class,
                () -> search.suggest("room", "lab")).getMessage());
        write(lessons());
        assertThrows(IllegalArgumentException.class, () -> search.load("group", " ", MONDAY, MONDAY, false, null));
        assertThrows(IllegalArgumentException.class, () -> search.load("album", "12a", MONDAY, MONDAY, false, null));
        assertEquals("Nie znaleziono grupy 99999. Sprawdź numer na stronie planów US.", assertThrows(IOException.class,
                () -> search.load("group", "99999", MONDAY, MONDAY, false, null)).getMessage());
        // "dr Nieznany" matches no teacher in the catalog, so the message asks the user to pick
        // from the suggestions.
        assertEquals("Wybierz prowadzącego z podpowiedzi.", assertThrows(IOException.class,
                () -> search.load("teacher", "dr Nieznany", MONDAY, MONDAY, false, null)).getMessage());
    }

    @Test
    public void keptCopyServesWhenTheSiteFailsOrBreaks() throws Exception {
        GroupPreferences.setGroup(context, "11101");
        week(true, false, false, null);
        // An unreadable page (no such group any more) never replaces the kept copy.
        write(List.of("11102|1|3|12:00|13:30|Fizyka|ćw|30|dr Ewa Nowak|B-12|"));
        // force makes the store fetch, and the page no longer lists group 11101, so the fetch
        // throws.
        assertThrows(IOException.class, () -> week(true, true, false, null));
        PlanRepository.PlanDebug debug = new PlanRepository.PlanDebug();
        // With network off, the kept week is served: 5 Analiza plus 1 Bazy danych (a table 1 week
        // has the lab only on Tuesday) gives 6.
        assertEquals(6, week(false, true, false, debug).values().stream().mapToInt(List::size).sum());
        assertEquals(PlanRepository.PlanDebug.STORED, debug.source);
        // Once the server stops, a fetch fails. Without staleOnError the error reaches the caller;
        // with it the kept copy comes back marked STORED_AFTER_ERROR.
        server.stop(0);
        assertThrows(IOException.class, () -> week(true, true, false, null));
        assertEquals(6, week(true, true, true, debug).values().stream().mapToInt(List::size).sum());
        assertEquals(PlanRepository.PlanDebug.STORED_AFTER_ERROR, debug.source);
        // Nothing kept: a failed fetch reaches the caller even with staleOnError.
        GroupPreferences.setGroup(context, "11102");
        assertThrows(IOException.class, () -> week(true, false, true, null));
    }
}
