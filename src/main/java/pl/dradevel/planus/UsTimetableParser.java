/*
 * Turns a timetable HTML page into a Template of weekly lessons and expands it into dated events.
 * Header fields come from ".info p" lines, and the page's group can optionally be checked. The two
 * week tables "tydzien1" and "tydzien2" become parity 1 and 2. Each table row gives a time range
 * and five day cells. A cell can hold several lessons separated by <hr>, and each lesson is read
 * for its title, form, hours, teacher, room, groups, explicit dates and a time override.
 * Template.expand then walks a date range and keeps each lesson whose parity and day match what
 * the calendar reports for that date.
 */
package pl.dradevel.planus;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class UsTimetableParser {
    /**
     * Captures a row's start and end times, with "." or ":" as separator and a hyphen or en dash
     * between them, plus the row body. The lookahead stops the body before the next row header
     * without consuming it.
     */
    private static final Pattern ROW = Pattern.compile(
            "<tr[^>]*>\\s*<th[^>]*>\\s*(\\d{1,2}[.:]\\d{2})\\s*[-–]\\s*" +
                    "(\\d{1,2}[.:]\\d{2})\\s*</th>(.*?)(?=<tr[^>]*>\\s*<th|$)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Captures from a td whose id starts with "przedmiot" up to the next such td or the end of the
     * row. Closing tags and anything after the last cell stay in the captured text.
     */
    private static final Pattern CELL = Pattern.compile(
            "<td\\b[^>]*id=[\"']przedmiot[^\"']*[\"'][^>]*>(.*?)(?=<td\\b[^>]*id=[\"']przedmiot|$)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Groups are: title, form code, extra text inside the code's parentheses, hours in
     * parentheses, and the rest. For example, "Analiza (ćw gr. 2) (30) A" gives title "Analiza",
     * code "ćw", extra " gr. 2", hours "30" and rest " A".
     */
    private static final Pattern FORM = Pattern.compile(
            "^(.*?)\\s*\\((w|ćw|cw|lab|lk|s|kon|p)\\b([^)]*)\\)\\s*\\((\\d+)\\)(.*)$",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    public static final class Lesson {
        /**
         * parity is 1 or 2 (the week table), day is the 1-based column from 1 to 5, and start and
         * end are minutes since midnight.
         */
        public int parity;
        public int day;
        public int startMin;
        public int endMin;
        public String title = "";
        public String teacher = "";
        public String room = "";
        public String form = "";
        public String subgroup = "";
        public String group = "";
        public String note = "";
        public String hours = "";
        /**
         * An empty set means the lesson applies in every matching week. Otherwise it applies only
         * on the listed dates.
         */
        public final Set<LocalDate> explicitDates = new HashSet<>();
    }

    public static final class Template {
        public String group = "";
        public String course = "";
        public String academicYear = "";
        public String term = "";
        public String teacher = "";
        public String room = "";
        public final List<Lesson> lessons = new ArrayList<>();

        /**
         * Puts an entry for every date from from to to inclusive, in order, even when it is empty.
         * Dates with a non-positive calendar parity, or outside the template's year and term, get
         * an empty list.
         */
        public Map<LocalDate, List<PlanRepository.PlanEventRaw>> expand(UsAcademicCalendar calendar,
                                                                         LocalDate from, LocalDate to) {
            Map<LocalDate, List<PlanRepository.PlanEventRaw>> days = new LinkedHashMap<>();
            for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
                List<PlanRepository.PlanEventRaw> events = new ArrayList<>();
                if (calendar.parity(date) > 0 && matchesYear(date, calendar)) {
                    for (Lesson lesson : lessons) {
                        if (lesson.parity != calendar.parity(date)
                                || lesson.day != calendar.scheduleDay(date)) continue;
                        // Lessons with explicit dates are kept only on those dates.
                        if (!lesson.explicitDates.isEmpty()
                                && !lesson.explicitDates.contains(date)) continue;
                        var event = new PlanRepository.PlanEventRaw();
                        event.title = lesson.title;
                        event.subject = lesson.title;
                        event.worker = lesson.teacher;
                        event.workerTitle = "";
                        event.room = lesson.room;
                        event.lessonForm = lesson.form;
                        event.lessonFormShort = lesson.form;
                        // The lesson's own group list takes precedence over the page's group, and
                        // a subgroup is appended after " · ".
                        event.groupName = (lesson.group.isEmpty() ? group : lesson.group)
                                + (lesson.subgroup.isEmpty() ? "" : " · " + lesson.subgroup);
                        event.hours = lesson.hours;
                        // LocalTime.toString omits zero seconds, so ":00" is appended. For
                        // example, startMin 495 gives "T08:15:00".
                        event.start = date + "T" + LocalTime.of(
                                lesson.startMin / 60, lesson.startMin % 60) + ":00";
                        event.end = date + "T" + LocalTime.of(
                                lesson.endMin / 60, lesson.endMin % 60) + ":00";
                        // On replacement dates, the calendar label is added on a new line after
                        // the lesson note.
                        event.description = lesson.note + (calendar.isReplacement(date)
                                ? "\n" + calendar.label(date, false) : "");
                        event.sourceType = "us";
                        // The id leaves out room and times, so a room or time change keeps the
                        // same id.
                        event.sourceId = date + "|" + lesson.parity + "|" + lesson.day + "|"
                                + lesson.title + "|" + lesson.form + "|" + lesson.subgroup
                                + "|" + lesson.teacher;
                        events.add(event);
                    }
                }
                days.put(date, events);
            }
            return days;
        }

        /**
         * Takes the start year from the first four characters of academicYear and keeps dates from
         * 1 October of that year up to, but not including, 1 October of the next. A term
         * containing "zim" is further limited to dates before 1 March, and one containing "let" to
         * dates from 1 March on. A value not starting with four digits throws.
         */
        private boolean matchesYear(LocalDate date, UsAcademicCalendar calendar) {
            if (academicYear.isEmpty()) return true;
            int start = Integer.parseInt(academicYear.substring(0, 4));
            if (date.isBefore(LocalDate.of(start, 10, 1))
                    || !date.isBefore(LocalDate.of(start + 1, 10, 1))) return false;
            if (term.toLowerCase(Locale.ROOT).contains("zim")) return date.isBefore(LocalDate.of(start + 1, 3, 1));
            if (term.toLowerCase(Locale.ROOT).contains("let")) return !date.isBefore(LocalDate.of(start + 1, 3, 1));
            return true;
        }
    }

    public static Template parse(String html, String expectedGroup) throws IOException {
        var template = new Template();
        // Each header line is split at its first colon, and the label prefix decides which field
        // receives the trimmed value.
        for (Element info : Jsoup.parse(html).select(".info p")) {
            String text = info.text();
            int separator = text.indexOf(':');
            if (separator < 0) continue;
            String value = text.substring(separator + 1).trim();
            if (text.startsWith("Grupa:")) template.group = value;
            if (text.startsWith("Kierunek:")) template.course = value;
            if (text.startsWith("Rok Akademicki:")) template.academicYear = value;
            if (text.startsWith("Semestr:")) template.term = value;
            if (text.startsWith("Wykładowca:")) template.teacher = value;
            if (text.startsWith("Sala:")) template.room = value;
        }
        // The group check is skipped when expectedGroup is null or empty, and the comparison
        // ignores case.
        if (expectedGroup != null && !expectedGroup.isEmpty()
                && !expectedGroup.equalsIgnoreCase(template.group)) {
            throw new IOException("Nie znaleziono grupy " + expectedGroup
                    + ". Sprawdź numer na stronie planów US.");
        }

        int timeRows = 0;
        for (int parity = 1; parity <= 2; parity++) {
            // Each week table runs from its div to the next "tydzien" div or the end of the page.
            // Without both tables, the page is rejected.
            Matcher week = Pattern.compile(
                    "<div\\s+class=[\"']tydzien" + parity + "[\"'][^>]*>(.*?)"
                            + "(?=<div\\s+class=[\"']tydzien|$)",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
            if (!week.find()) throw new IOException(
                    "US zmienił format planu: brak tabeli tygodnia " + parity + ".");
            Matcher row = ROW.matcher(week.group(1));
            while (row.find()) {
                timeRows++;
                int start = time(row.group(1));
                int end = time(row.group(2));
                Matcher cell = CELL.matcher(row.group(3));
                int day = 0;
                // The day counter advances for every cell found, including skipped room-button
                // cells, so columns stay aligned with weekdays. Cells after the fifth are ignored.
                while (cell.find() && day < 5) {
                    ++day;
                    String raw = cell.group(1);
                    if (raw.contains("classroomsPlanButton")) continue;
                    // <hr> separates several lessons within one cell.
                    for (String part : raw.split("(?i)<hr\\b[^>]*>")) {
                        // Table tags are stripped so that stray tags left from the regex split
                        // don't shape the fragment's parse.
                        String withoutTableTags = part.replaceAll(
                                "(?i)</?(?:table|td|tr|th)\\b[^>]*>", "");
                        Document doc = Jsoup.parseBodyFragment(withoutTableTags);
                        Element teacherField = doc.selectFirst(
                                "form[action=planNaucz] input[type=submit]");
                        Element roomField = doc.selectFirst("form[action=planSal] input[type=submit]");
                        // The title is the text before the first <br> or <form>, and the whole
                        // fragment text is used as a fallback. Fragments without text are skipped.
                        String title = Jsoup.parseBodyFragment(
                                part.split("(?i)<br\\s*/?>|<form\\b", 2)[0]).text().trim();
                        if (title.isEmpty()) title = doc.text().trim();
                        if (title.isEmpty()) continue;
                        var lesson = new Lesson();
                        lesson.parity = parity;
                        lesson.day = day;
                        lesson.startMin = start;
                        lesson.endMin = end;
                        // Without a teacher or room form, the page's header values apply, as on a
                        // teacher's or room's own plan.
                        lesson.teacher = teacherField == null ? template.teacher
                                : teacherField.attr("value");
                        lesson.room = roomField == null ? template.room : roomField.attr("value");
                        List<String> groups = new ArrayList<>();
                        // Group numbers from planGrup forms are kept in order without duplicates
                        // and joined with ", ".
                        for (Element groupField : doc.select("form[action=planGrup]")) {
                            Element number = groupField.selectFirst("input[name=numerGrupy]");
                            if (number != null && !groups.contains(number.attr("value"))) {
                                groups.add(number.attr("value"));
                            }
                        }
                        lesson.group = String.join(", ", groups);
                        Matcher formMatcher = FORM.matcher(title);
                        if (formMatcher.matches()) {
                            lesson.title = formMatcher.group(1).trim();
                            lesson.form = formName(formMatcher.group(2));
                            lesson.hours = formMatcher.group(4);
                            lesson.subgroup = formMatcher.group(5).trim();
                            // Extra text inside the code's parentheses is placed before the rest;
                            // the earlier example gives subgroup "gr. 2 A".
                            if (!formMatcher.group(3).trim().isEmpty()) {
                                lesson.subgroup = (formMatcher.group(3).trim() + " "
                                        + lesson.subgroup).trim();
                            }
                        } else {
                            // Text without the expected pattern becomes an "Informacja" entry with
                            // whitespace collapsed.
                            lesson.title = title.replaceAll("\\s+", " ");
                            lesson.form = "Informacja";
                        }
                        lesson.note = doc.text();
                        if (lesson.room.isEmpty() && doc.text().toLowerCase(Locale.ROOT).contains("online")) {
                            lesson.room = "Online";
                        }
                        // Every d.m.yyyy string in the cell text restricts the lesson. Impossible
                        // dates such as 31.02 make LocalDate.of throw and are skipped.
                        Matcher explicitDate = Pattern.compile(
                                "\\b(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})\\b").matcher(doc.text());
                        while (explicitDate.find()) {
                            try {
                                lesson.explicitDates.add(LocalDate.of(
                                        Integer.parseInt(explicitDate.group(3)),
                                        Integer.parseInt(explicitDate.group(2)),
                                        Integer.parseInt(explicitDate.group(1))));
                            } catch (RuntimeException ignored) {
                            }
                        }
                        // The first time range in the cell text overrides the row's hours; for
                        // example, "godz. 9.45-11.15" gives 585 to 675.
                        Matcher time = Pattern.compile(
                                "(?:godz\\.?\\s*)?(\\d{1,2})[.:](\\d{2})\\s*[-–]\\s*"
                                        + "(\\d{1,2})[.:](\\d{2})").matcher(doc.text());
                        if (time.find()) {
                            lesson.startMin = Integer.parseInt(time.group(1)) * 60
                                    + Integer.parseInt(time.group(2));
                            lesson.endMin = Integer.parseInt(time.group(3)) * 60
                                    + Integer.parseInt(time.group(4));
                        }
                        template.lessons.add(lesson);
                    }
                }
                // A row with fewer than five day cells rejects the whole page.
                if (day != 5) throw new IOException("Niepełny wiersz w tabeli planu US.");
            }
        }
        // The count covers both week tables, so a page needs at least two time rows in total.
        if (timeRows < 2) throw new IOException("Nie udało się odczytać godzin planu US.");
        return template;
    }

    /**
     * Converts "8.15" or "8:15" into 8*60+15 = 495 minutes.
     */
    private static int time(String value) {
        String[] parts = value.split("[.:]");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static String formName(String code) {
        // The code is lowercased before lookup, so case differences in the page map to the same
        // name.
        return switch (code.toLowerCase(Locale.ROOT)) {
            case "w" -> "Wykład";
            case "ćw", "cw" -> "Ćwiczenia";
            case "lab" -> "Laboratorium";
            case "lk" -> "Lektorat";
            case "kon" -> "Konwersatorium";
            case "s" -> "Seminarium dyplomowe";
            case "p" -> "Projekt";
            default -> code;
        };
    }
}
