/*
 * Builds a day-by-day view of the academic year from a plain text resource. For any date it
 * answers which week table applies and which weekday column to use. The constructor fills three
 * lookups from the lines. parity and scheduleDay check replacements first, then free days, then
 * the week tables, and label turns the answer into Polish text. read parses the resource anew on
 * each call; UsTimetableStore keeps one shared instance.
 */
package pl.dradevel.planus;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The academic year's calendar, read from res/raw/us_calendar_2026_2027.txt: which week table
 * applies on a day, the days without classes and the replacement days.
 */
public final class UsAcademicCalendar {
    private static final String[] WEEKDAYS = {"poniedziałek", "wtorek", "środę", "czwartek", "piątek"};
    private final Map<LocalDate, Integer> tables = new HashMap<>();
    private final Set<LocalDate> freeDays = new HashSet<>();
    /** Replacement day: the weekday (1 to 5) and the table that it follows. */
    private final Map<LocalDate, int[]> replacements = new HashMap<>();
    /**
     * Stays LocalDate.MIN when no year line is present.
     */
    private LocalDate end = LocalDate.MIN;

    UsAcademicCalendar(List<String> lines) {
        for (String line : lines) {
            // Line forms, by first word: "year" with its end date as the third field, "week start
            // end table", "free date" and "replace date weekday table". Other first words and
            // blank lines are ignored. Dates are ISO, and bad ones throw.
            String[] field = line.trim().split("\\s+");
            switch (field[0]) {
                case "year" -> end = LocalDate.parse(field[2]);
                case "week" -> {
                    for (LocalDate date = LocalDate.parse(field[1]); !date.isAfter(LocalDate.parse(field[2]));
                         date = date.plusDays(1)) {
                        // Only Monday to Friday get a table, so weekends stay unmapped and read as
                        // 0. A later week line overwrites the dates of an earlier one.
                        if (date.getDayOfWeek().getValue() <= 5) tables.put(date, Integer.parseInt(field[3]));
                    }
                }
                case "free" -> freeDays.add(LocalDate.parse(field[1]));
                case "replace" -> replacements.put(LocalDate.parse(field[1]),
                        new int[]{Integer.parseInt(field[2]), Integer.parseInt(field[3])});
                default -> { }
            }
        }
    }

    static UsAcademicCalendar read(Context context) {
        return new UsAcademicCalendar(rawLines(context, R.raw.us_calendar_2026_2027));
    }

    static List<String> rawLines(Context context, int id) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(id), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) lines.add(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lines;
    }

    /** The week table (1 or 2) that applies on date, 0 on a day without classes. */
    public int parity(LocalDate date) {
        // A replacement wins even on a date that is also listed as free.
        if (replacements.containsKey(date)) return replacements.get(date)[1];
        // Free days, and any date outside the week lines, give 0.
        return freeDays.contains(date) ? 0 : tables.getOrDefault(date, 0);
    }

    /** The weekday (1 = Monday) whose column applies on date. */
    public int scheduleDay(LocalDate date) {
        return isReplacement(date) ? replacements.get(date)[0] : date.getDayOfWeek().getValue();
    }

    public boolean isReplacement(LocalDate date) {
        return replacements.containsKey(date);
    }

    /** Polish text for the day: a full sentence, or with shortForm a short one. */
    public String label(LocalDate date, boolean shortForm) {
        int parity = parity(date);
        // The weekday must be 1 to 5 to index WEEKDAYS. A replacement with weekday 3 and table 2
        // gives "jak w środę (tydz. 2)" in short form.
        return isReplacement(date)
                ? (shortForm ? "jak w " + WEEKDAYS[scheduleDay(date) - 1] + " (tydz. " + parity + ")"
                : "Dzień zamienny: zajęcia jak w " + WEEKDAYS[scheduleDay(date) - 1] + ", tydzień " + parity + ".")
                : parity == 0 ? (shortForm ? "wolne" : "Dzień bez zajęć.")
                : shortForm ? "tydz. " + parity : "Zajęcia według tygodnia " + parity + ".";
    }

    /** The last date that the calendar covers. */
    public LocalDate end() {
        return end;
    }
}
