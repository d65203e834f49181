/*
 * Tests UsTimetableParser on hand-built HTML, and UsAcademicCalendar read through the application
 * context. page and row build the markup the parser reads: an info block, then the tables tydzien1
 * and tydzien2, whose rows hold a time header and day cells. The tests cover expanding a parsed
 * template over calendar dates, the contents of a cell, dates and times written in the text,
 * fallbacks to the header, the parser's error messages and the calendar's parity and
 * replacement-day rules.
 */
package pl.dradevel.planus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsTimetableParserTest {
    /**
     * The date assertions below depend on the contents of this calendar.
     */
    private final UsAcademicCalendar calendar = UsAcademicCalendar.read(RuntimeEnvironment.getApplication());

    static String page(String info, String week1, String week2) {
        return "<div class=\"info\"><p>Grupa: 11101</p><p>Rok Akademicki: 2026/2027</p>" + info
                + "</div><div class=\"tydzien1\"><table>" + week1 + "</table></div>"
                + "<div class=\"tydzien2\"><table>" + week2 + "</table></div>";
    }

    /**
     * Cells are appended in weekday order, Monday first; the parser takes a lesson's day from the
     * cell's position.
     */
    static String row(String time, String... cells) {
        StringBuilder html = new StringBuilder("<tr><th>" + time + "</th>");
        for (String cell : cells) html.append("<td id=\"przedmiot\">").append(cell).append("</td>");
        return html.append("</tr>").toString();
    }

    private static List<UsTimetableParser.Lesson> lessons(String week1) throws IOException {
        // Week 2 is a single empty row because the parser rejects a page whose second table has no
        // readable hours. The null group asks for no group check.
        return UsTimetableParser.parse(page("", week1, row("8.15-9.45", "", "", "", "", "")), null).lessons;
    }

    @Test
    public void groupPageExpandsOverTheCalendar() throws IOException {
        String page = page("<p>Semestr: zimowy</p>",
                row("8.15-9.45", "Analiza (w) (30)", "", "Bazy (ćw) (30)", "", ""),
                row("8:15 – 9:45", "Fizyka (lab) (15)", "", "", "", ""));
        Map<LocalDate, List<PlanRepository.PlanEventRaw>> days = UsTimetableParser.parse(page, "11101")
                .expand(calendar, LocalDate.of(2026, 12, 14), LocalDate.of(2026, 12, 27));
        // The range 14–27 December is 14 days, and every date gets a list, empty on days without
        // lessons.
        assertEquals(14, days.size());
        // 14 December is in a table 2 week, 21 December in a table 1 week, 22 December (a Tuesday)
        // follows Wednesday of table 1 and 23 December is free.
        assertEquals("Fizyka", days.get(LocalDate.of(2026, 12, 14)).get(0).title);
        // The header "8.15-9.45" becomes an ISO start time on the event's date.
        assertEquals("2026-12-14T08:15:00", days.get(LocalDate.of(2026, 12, 14)).get(0).start);
        // 16 December is a table 2 Wednesday, and table 2 has only Monday's Fizyka.
        assertTrue(days.get(LocalDate.of(2026, 12, 16)).isEmpty());
        assertEquals("Analiza", days.get(LocalDate.of(2026, 12, 21)).get(0).title);
        // The replacement day runs table 1 Wednesday, so it gets Bazy, and its description ends
        // with the long calendar label.
        PlanRepository.PlanEventRaw replacement = days.get(LocalDate.of(2026, 12, 22)).get(0);
        assertEquals("Bazy", replacement.title);
        assertTrue(replacement.description.endsWith(calendar.label(LocalDate.of(2026, 12, 22), false)));
        assertTrue(days.get(LocalDate.of(2026, 12, 23)).isEmpty());
        // The total of 3 (Fizyka on 14, Analiza on 21, Bazy on 22) means every other day, 24–27
        // December included, is empty.
        assertEquals(3, days.values().stream().mapToInt(List::size).sum());
    }

    @Test
    public void readsFormsSubgroupsAndSeveralLessonsInOneCell() throws IOException {
        List<UsTimetableParser.Lesson> lessons = lessons(row("10.00-11.30",
                "Analiza (ćw 2) (30) gr. B<hr>Ogłoszenie  dziekana", "Sieci (lab) (15)", "", "", "<b>classroomsPlanButton</b>",
                "ignored beyond five cells"));
        // The first cell splits at <hr> into two lessons, the fifth cell's markup yields none and
        // the sixth cell lies beyond Friday, which leaves three.
        assertEquals(3, lessons.size());
        assertEquals("Analiza", lessons.get(0).title);
        assertEquals("Ćwiczenia", lessons.get(0).form);
        // The number after the form code and the text after the hours together form the subgroup,
        // joined by a space.
        assertEquals("2 gr. B", lessons.get(0).subgroup);
        assertEquals("30", lessons.get(0).hours);
        // Text with no form or hours becomes an entry of form Informacja, with its doubled space
        // collapsed.
        assertEquals("Ogłoszenie dziekana", lessons.get(1).title);
        assertEquals("Informacja", lessons.get(1).form);
        assertEquals(1, lessons.get(1).day);
        assertEquals("Laboratorium", lessons.get(2).form);
        assertEquals(2, lessons.get(2).day);
    }

    @Test
    public void textDatesAndTimesNarrowTheLesson() throws IOException {
        UsTimetableParser.Lesson lesson = lessons(row("8.15-9.45",
                "Seminarium (s) (30)<br>tylko 15.12.2026, 12.01.2027 godz. 10.00-11.30 online", "", "", "", "")).get(0);
        // The times in the text override the row's: 10 × 60 = 600 and 11 × 60 + 30 = 690 minutes.
        // "online" sets the room, and the two dates after "tylko" become explicitDates.
        assertEquals(600, lesson.startMin);
        assertEquals(690, lesson.endMin);
        assertEquals("Online", lesson.room);
        assertEquals(2, lesson.explicitDates.size());
        assertTrue(lesson.explicitDates.contains(LocalDate.of(2027, 1, 12)));
    }

    @Test
    public void teacherAndRoomFallBackToTheHeader() throws IOException {
        String cell = "Analiza (w) (30)<form action=\"planGrup\"><input name=\"numerGrupy\" value=\"11102\"></form>";
        UsTimetableParser.Template roomPlan = UsTimetableParser.parse(page("<p>Sala: A-101</p>",
                row("8.15-9.45", cell + "<form action=\"planNaucz\"><input type=\"submit\" value=\"dr Nowak\"></form>",
                        "", "", "", ""), row("8.15-9.45", "", "", "", "", "")), null);
        // The cell names no room, so the room comes from the "Sala:" header. The teacher is the
        // planNaucz button's label, and the group is the numerGrupy value.
        assertEquals("A-101", roomPlan.lessons.get(0).room);
        assertEquals("dr Nowak", roomPlan.lessons.get(0).teacher);
        assertEquals("11102", roomPlan.lessons.get(0).group);
        UsTimetableParser.Template teacherPlan = UsTimetableParser.parse(page("<p>Wykładowca: dr Kowalski</p>",
                row("8.15-9.45", cell, "", "", "", ""), row("8.15-9.45", "", "", "", "", "")), null);
        // With no teacher form in the cell, the "Wykładowca:" header supplies the teacher.
        assertEquals("dr Kowalski", teacherPlan.lessons.get(0).teacher);
    }

    @Test
    public void brokenOrForeignPagesAreRejected() {
        String row = row("8.15-9.45", "", "", "", "", "");
        // The page header says 11101, so asking for 11102 fails as an unknown group.
        assertEquals("Nie znaleziono grupy 11102. Sprawdź numer na stronie planów US.", assertThrows(IOException.class,
                () -> UsTimetableParser.parse(page("", row, row), "11102")).getMessage());
        // Only the tydzien1 table is present.
        assertEquals("US zmienił format planu: brak tabeli tygodnia 2.", assertThrows(IOException.class,
                () -> UsTimetableParser.parse("<div class=\"tydzien1\"><table>" + row + "</table></div>", null))
                .getMessage());
        // This row has three day cells instead of five.
        assertEquals("Niepełny wiersz w tabeli planu US.", assertThrows(IOException.class,
                () -> UsTimetableParser.parse(page("", row("8.15-9.45", "", "", ""), row), null)).getMessage());
        // The week 2 table is present but empty, so no hours can be read.
        assertEquals("Nie udało się odczytać godzin planu US.", assertThrows(IOException.class,
                () -> UsTimetableParser.parse(page("", row, ""), null)).getMessage());
    }

    @Test
    public void calendarRules() {
        // Parity 1 or 2 names the table for a teaching day, and 0 marks a day without classes. 19
        // December is a Saturday; 11 November and 10 February are days this calendar marks as
        // free.
        LocalDate replacement = LocalDate.of(2026, 12, 22);
        assertEquals(2, calendar.parity(LocalDate.of(2026, 12, 14)));
        assertEquals(1, calendar.parity(LocalDate.of(2026, 12, 21)));
        assertEquals(0, calendar.parity(LocalDate.of(2026, 12, 19)));
        assertEquals(0, calendar.parity(LocalDate.of(2026, 11, 11)));
        assertEquals(0, calendar.parity(LocalDate.of(2027, 2, 10)));
        assertTrue(calendar.isReplacement(replacement));
        // scheduleDay gives the weekday whose lessons run: 3 (Wednesday) on the replacement
        // Tuesday, and the real weekday 2 on an ordinary Tuesday.
        assertEquals(3, calendar.scheduleDay(replacement));
        assertEquals(1, calendar.parity(replacement));
        assertEquals(2, calendar.scheduleDay(LocalDate.of(2026, 12, 15)));
        // The boolean chooses the short form of the label.
        assertEquals("Dzień zamienny: zajęcia jak w środę, tydzień 1.", calendar.label(replacement, false));
        assertEquals("jak w środę (tydz. 1)", calendar.label(replacement, true));
        assertEquals("Dzień bez zajęć.", calendar.label(LocalDate.of(2026, 11, 11), false));
        // end gives the calendar's last date.
        assertEquals(LocalDate.of(2027, 9, 30), calendar.end());
    }
}
