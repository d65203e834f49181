/*
 * Serves timetable search for subjects, groups or album numbers, rooms and teachers, through a
 * single application-wide instance. suggest draws teacher and room names from catalog pages,
 * subjects from PlanRepository, and groups from UsGroupCatalog plus the normalized query. Catalog
 * pages are cached in memory and in SharedPreferences for 24 hours. load reads subject results
 * from the shared UsTimetableStore and group or album results from a per-group store. Room and
 * teacher pages are downloaded and kept for 30 minutes, parsed with UsTimetableParser and expanded
 * over the shared store's calendar.
 */
package pl.dradevel.planus;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public final class UsPlanSearch {
    /**
     * label and query always hold the same text, and complete is always true.
     */
    public static final class Suggestion {
        public final String label;
        public final String query;
        public final boolean complete;
        Suggestion(String label) {
            this.label = label;
            this.query = label;
            this.complete = true;
        }
    }

    public static final class Result {
        public final List<PlanRepository.PlanEventRaw> events;
        /**
         * The time at which the events' source data was stored or fetched; load uses 0 when
         * nothing is cached.
         */
        public final long timestamp;
        Result(List<PlanRepository.PlanEventRaw> events, long timestamp) {
            this.events = events;
            this.timestamp = timestamp;
        }
    }

    /**
     * The instance is created lazily inside the class-locked get.
     */
    private static UsPlanSearch instance;
    private final Context context;
    /**
     * Catalog HTML held in memory, keyed by "teacher" or "room", together with the time each entry
     * was put.
     */
    private final Map<String, String> catalogs = new HashMap<>();
    private final Map<String, Long> catalogTimes = new HashMap<>();

    private UsPlanSearch(Context context) {
        // Only the application context is kept, so the singleton holds no reference to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized UsPlanSearch get(Context context) {
        if (instance == null) instance = new UsPlanSearch(context);
        return instance;
    }

    /**
     * Checks three levels in order: memory younger than 24 hours (86400000 ms), then the stored
     * copy younger than 24 hours, then the network. The method is synchronized, so concurrent
     * callers wait for one download.
     */
    private synchronized String catalog(String type) throws IOException {
        long now = System.currentTimeMillis();
        if (catalogs.containsKey(type) && now - catalogTimes.getOrDefault(type, 0L) < 86400000L) {
            return catalogs.get(type);
        }
        var prefs = context.getSharedPreferences("us_search_catalogs", Context.MODE_PRIVATE);
        String html = prefs.getString(type, "");
        if (html.isEmpty() || now - prefs.getLong(type + "_ts", 0L) >= 86400000L) {
            try {
                String url = "https://planyzajec-efz.usz.edu.pl/" + (type.equals("teacher") ? "wykList" : "salList");
                String fetched = UsNetwork.html(url);
                // A downloaded page counts as a catalog only if it contains at least one form
                // submit input. Otherwise it is rejected like a network failure.
                if (Jsoup.parse(fetched).select("form input[type=submit]").isEmpty()) {
                    throw new IOException("Brak listy podpowiedzi US.");
                }
                html = fetched;
                prefs.edit().putString(type, html).putLong(type + "_ts", now).apply();
            } catch (IOException e) {
                // If the download fails, an older stored copy is used when one exists. The error
                // reaches the caller only when nothing is stored.
                if (html.isEmpty()) throw e;
            }
        }
        catalogs.put(type, html);
        // The memory timestamp is set to now even when a stale stored copy was kept after a failed
        // download, so that copy is served for another 24 hours without a new attempt.
        catalogTimes.put(type, now);
        return html;
    }

    /**
     * An empty query folds to "", which every label contains, so every known item is suggested.
     */
    public List<Suggestion> suggest(String type, String query) throws IOException {
        List<Suggestion> result = new ArrayList<>();
        String needle = fold(query);
        if (type.equals("teacher") || type.equals("room")) {
            // The raw query is passed on because catalogSuggestions folds it itself.
            return catalogSuggestions(catalog(type), query);
        }
        if (type.equals("subject")) {
            try {
                for (PlanRepository.SubjectFilterItem item : new PlanRepository(context).loadSubjectsForFilter()) {
                    // Subject labels are deduplicated by exact label. Any failure while loading
                    // subjects is rethrown as IOException.
                    if (fold(item.label).contains(needle)
                            && result.stream().noneMatch(suggestion -> suggestion.label.equals(item.label))) {
                        result.add(new Suggestion(item.label));
                    }
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        } else {
            for (String group : new UsGroupCatalog(context).knownGroups()) {
                if (fold(group).contains(needle)) result.add(new Suggestion(group));
            }
            try {
                // The normalized query is added as a final suggestion when it is not already
                // present. If normalize throws IllegalArgumentException, no extra suggestion is
                // added.
                String normalized = GroupPreferences.normalize(query);
                if (result.stream().noneMatch(suggestion -> suggestion.query.equals(normalized))) {
                    result.add(new Suggestion(normalized));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    public Result load(String type, String query, LocalDate from, LocalDate to, boolean cacheOnly,
            PlanRepository.PlanDebug debug) throws IOException {
        // For subjects, the whole stored range is loaded and then filtered. Events with a null
        // title, or whose folded title lacks the folded query, are removed.
        if (type.equals("subject")) {
            List<PlanRepository.PlanEventRaw> events = flatten(UsTimetableStore.get(context)
                    .loadRange(from, to, !cacheOnly, false, true, debug));
            String needle = fold(query);
            events.removeIf(event -> event.title == null || !fold(event.title).contains(needle));
            return new Result(events, UsTimetableStore.get(context).getRangeTimestamp(from, to));
        }
        if (type.equals("group") || type.equals("album")) {
            // normalize can throw IllegalArgumentException here, and it is not caught.
            String group = GroupPreferences.normalize(query);
            UsTimetableStore store = UsTimetableStore.forGroup(context, group);
            return new Result(flatten(store.loadRange(from, to, !cacheOnly, false, true, debug)),
                    store.getRangeTimestamp(from, to));
        }

        var prefs = context.getSharedPreferences("us_public_search", Context.MODE_PRIVATE);
        // The cache key combines the type and the raw query, so "room_" + query and "teacher_" +
        // query are stored separately.
        String key = type + "_" + query;
        String html = prefs.getString(key, "");
        long timestamp = prefs.getLong(key + "_ts", 0L);
        // A download happens only when cacheOnly is false and the stored page is missing or at
        // least 30 minutes old (1,800,000 ms). With cacheOnly, a stale page is used as is.
        if (!cacheOnly && (html.isEmpty() || System.currentTimeMillis() - timestamp >= 30L * 60_000L)) {
            String url = type.equals("room")
                    ? "https://planyzajec-efz.usz.edu.pl/planSal?sala=" + encode(query)
                    : type.equals("teacher") ? teacherUrl(catalog("teacher"), query)
                    : null;
            // Only room and teacher have a download URL; any other type fails here when a download
            // is needed.
            if (url == null) throw new IOException("Ta kategoria wyszukiwania nie jest dostępna na US.");
            html = UsNetwork.html(url);
            // The page is parsed before it is saved, so a page that fails to parse throws and
            // never replaces the stored copy.
            UsTimetableParser.parse(html, null);
            timestamp = System.currentTimeMillis();
            prefs.edit().putString(key, html).putLong(key + "_ts", timestamp).apply();
        }
        // Reached with an empty page only when cacheOnly is true and nothing was stored. The
        // result is then empty with timestamp 0.
        if (html.isEmpty()) return new Result(Collections.emptyList(), 0L);
        var template = UsTimetableParser.parse(html, null);
        return new Result(flatten(template.expand(UsTimetableStore.get(context).calendar(), from, to)), timestamp);
    }

    private static String encode(String value) {
        // UTF-8 is a charset every Java platform must support, so the catch cannot be reached.
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new AssertionError(e); }
    }

    /**
     * Lowercases the text and turns ł into l, because NFD does not split ł into a base letter and
     * a mark. It then maps no-break spaces to spaces, strips combining marks after NFD, collapses
     * whitespace and trims. For example, "  Łódź " becomes "lodz".
     */
    static String fold(String value) {
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT).replace('ł', 'l').replace('\u00A0', ' '),
                Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Looks for the first planNaucz form whose button text matches the teacher after folding. The
     * leading "number:" prefix is removed first, so "12:  X Y" compares as "X Y". A matching form
     * without both hidden inputs is skipped.
     */
    static String teacherUrl(String catalogHtml, String teacher) throws IOException {
        for (Element form : Jsoup.parse(catalogHtml).select("form[action=planNaucz]")) {
            Element button = form.selectFirst("input[type=submit]");
            if (button == null || !fold(button.attr("value").replaceFirst("^\\d+:\\s*", "")).equals(fold(teacher))) continue;
            Element naucz = form.selectFirst("input[name=naucz]");
            Element imie = form.selectFirst("input[name=imie]");
            if (naucz != null && imie != null) {
                return "https://planyzajec-efz.usz.edu.pl/planNaucz?naucz=" + encode(naucz.attr("value"))
                        + "&imie=" + encode(imie.attr("value"));
            }
        }
        throw new IOException("Wybierz prowadzącego z podpowiedzi.");
    }

    /**
     * Labels lose their "number:" prefix, are deduplicated in page order by the LinkedHashSet, and
     * are capped at 30 entries.
     */
    static List<Suggestion> catalogSuggestions(String html, String query) {
        Set<String> labels = new LinkedHashSet<>();
        String needle = fold(query);
        for (Element button : Jsoup.parse(html).select("form input[type=submit]")) {
            String label = button.attr("value").replaceFirst("^\\d+:\\s*", "").trim();
            if (!label.isEmpty() && fold(label).contains(needle)) labels.add(label);
        }
        List<Suggestion> result = new ArrayList<>();
        int count = 0;
        for (String label : labels) {
            result.add(new Suggestion(label));
            if (++count >= 30) break;
        }
        return result;
    }

    /**
     * Events are concatenated in the map's iteration order. For maps from Template.expand, that is
     * ascending date order.
     */
    static List<PlanRepository.PlanEventRaw> flatten(
            Map<LocalDate, List<PlanRepository.PlanEventRaw>> eventsByDay) {
        List<PlanRepository.PlanEventRaw> events = new ArrayList<>();
        for (List<PlanRepository.PlanEventRaw> day : eventsByDay.values()) events.addAll(day);
        return events;
    }
}
