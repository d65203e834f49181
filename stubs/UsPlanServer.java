/*
 * Serves HTML plan pages built from a pipe-separated lesson file on the loopback interface. start
 * registers one handler for every path. The handler rereads the file on each request and sends
 * page's result with status 200, or a fixed text with 404 for an unknown path. page decodes the
 * query and dispatches on the path, to the group, teacher and room plans built by plan or to the
 * teacher and room catalogs. plan makes one row per distinct start–end pair, keyed as start
 * minutes × 2000 plus end minutes so that rows sort by start and then by end, and repeats those
 * rows in both week tables.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Stand-in for the university's timetable site, which cannot be reached here: a small HTTP server
 * on 127.0.0.1 that renders the pages the app reads (group, teacher and room plans, the teacher
 * and room catalogs) from a data file of lessons, read again on every request.
 *
 * Run: java stubs/UsPlanServer.java PORT stubs/lessons.txt
 * and point the app at it with the system property planus.origin=http://127.0.0.1:PORT.
 *
 * A data line: group|table|weekday|start|end|title|form|hours|teacher|room|note
 * (table 1 or 2, weekday 1 = Monday to 5 = Friday, times as 8:15, form a code such as w, ćw, lab,
 * note optional); blank lines and lines starting with # are skipped.
 */
public final class UsPlanServer {
    private record Lesson(String group, int table, int day, String start, String end, String title,
                          String form, String hours, String teacher, String room, String note) {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in timetable site on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String page = page(exchange.getRequestURI(), lessons(data));
            byte[] body = (page == null ? "Nie ma takiej strony." : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static List<Lesson> lessons(Path data) throws IOException {
        List<Lesson> lessons = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = (line + "| ").split("\\|");
            lessons.add(new Lesson(f[0].trim(), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
                    f[3].trim(), f[4].trim(), f[5].trim(), f[6].trim(), f[7].trim(), f[8].trim(),
                    f[9].trim(), f[10].trim()));
        }
        return lessons;
    }

    private static String page(URI uri, List<Lesson> lessons) {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        List<String> teachers = new ArrayList<>(new TreeSet<>(lessons.stream().map(Lesson::teacher).toList()));
        switch (uri.getPath()) {
            case "/planGrup": {
                String group = query.getOrDefault("numerGrupy", "");
                boolean known = lessons.stream().anyMatch(l -> l.group.equals(group));
                return plan("Grupa: " + (known ? group : ""), lessons, l -> l.group.equals(group), teachers, true, false);
            }
            case "/planNaucz": {
                String teacher = query.getOrDefault("imie", "");
                return plan("Wykładowca: " + teacher, lessons, l -> l.teacher.equals(teacher), null, true, true);
            }
            case "/planSal": {
                String room = query.getOrDefault("sala", "");
                return plan("Sala: " + room, lessons, l -> l.room.equals(room), teachers, false, true);
            }
            case "/wykList": {
                StringBuilder html = new StringBuilder("<html><body>");
                for (String teacher : teachers) html.append(teacherForm(teachers, teacher, true)).append('\n');
                return html.append("</body></html>").toString();
            }
            case "/salList": {
                StringBuilder html = new StringBuilder("<html><body>");
                for (String room : new TreeSet<>(lessons.stream().map(Lesson::room).toList())) {
                    html.append("<form action=\"planSal\">").append(roomForm(room)).append("</form>\n");
                }
                return html.append("</body></html>").toString();
            }
            default:
                return null;
        }
    }

    /**
     * A plan page: the header lines, then tables tydzien1 and tydzien2, one row per time range. It
     * holds one plan for the whole academic year, so it prints no "Semestr:" line.
     */
    private static String plan(String header, List<Lesson> all, Predicate<Lesson> shown,
                               List<String> teachers, boolean roomForm, boolean groupForm) {
        LocalDate today = LocalDate.now();
        int year = today.getMonthValue() >= 10 ? today.getYear() : today.getYear() - 1;
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>")
                .append("<div class=\"info\"><p>").append(escape(header)).append("</p>")
                .append("<p>Kierunek: Informatyka</p><p>Rok Akademicki: ").append(year).append('/')
                .append(year + 1).append("</p></div>\n");
        List<Lesson> lessons = all.stream().filter(shown).toList();
        Map<Integer, String[]> slots = new TreeMap<>();
        for (Lesson l : lessons) slots.put(minutes(l.start) * 2000 + minutes(l.end), new String[]{l.start, l.end});
        for (int table = 1; table <= 2; table++) {
            html.append("<div class=\"tydzien").append(table).append("\"><table>")
                    .append("<tr><th></th><th>Pn</th><th>Wt</th><th>Śr</th><th>Cz</th><th>Pt</th></tr>\n");
            for (String[] slot : slots.values()) {
                html.append("<tr><th>").append(slot[0].replace(':', '.')).append('-')
                        .append(slot[1].replace(':', '.')).append("</th>");
                for (int day = 1; day <= 5; day++) {
                    List<String> cell = new ArrayList<>();
                    for (Lesson l : lessons) {
                        if (l.table != table || l.day != day || !l.start.equals(slot[0]) || !l.end.equals(slot[1])) continue;
                        cell.add(escape(l.title) + " (" + l.form + ") (" + l.hours + ")"
                                + (l.note.isEmpty() ? "" : "<br>" + escape(l.note))
                                + (teachers != null ? teacherForm(teachers, l.teacher, false) : "")
                                + (roomForm ? "<form action=\"planSal\">" + roomForm(l.room) + "</form>" : "")
                                + (groupForm ? "<form action=\"planGrup\"><input type=\"hidden\" name=\"numerGrupy\" value=\""
                                + escape(l.group) + "\"><input type=\"submit\" value=\"" + escape(l.group) + "\"></form>" : ""));
                    }
                    html.append("<td id=\"przedmiot").append(table).append('_').append(day).append("\">")
                            .append(String.join("<hr>", cell)).append("</td>");
                }
                html.append("</tr>\n");
            }
            html.append("</table></div>\n");
        }
        return html.append("</body></html>").toString();
    }

    /** A teacher's form; its button reads "N: Name" in the catalog and the name in a plan. */
    private static String teacherForm(List<String> teachers, String teacher, boolean numbered) {
        int id = teachers.indexOf(teacher) + 1;
        return "<form action=\"planNaucz\"><input type=\"hidden\" name=\"naucz\" value=\"" + id
                + "\"><input type=\"hidden\" name=\"imie\" value=\"" + escape(teacher)
                + "\"><input type=\"submit\" value=\"" + (numbered ? id + ": " : "") + escape(teacher) + "\"></form>";
    }

    private static String roomForm(String room) {
        return "<input type=\"hidden\" name=\"sala\" value=\"" + escape(room)
                + "\"><input type=\"submit\" value=\"" + escape(room) + "\">";
    }

    private static int minutes(String time) {
        String[] parts = time.split("[:.]");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
