/*
 * Gives a group's plan for a date range, from the kept page or a fresh fetch, and expands the
 * parsed template over those dates with the academic calendar. Pages and fetch times live in one
 * preferences file keyed by group number. When a new fetch differs from the kept page, both
 * versions go to UsPlanChanges. The calendar is read once and shared by every store instance.
 */
package pl.dradevel.planus;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * One group's timetable page, kept with its fetch time for offline use and expanded over dates
 * with the academic calendar.
 */
public final class UsTimetableStore {
    /**
     * Shared across instances and filled lazily under the class lock in calendar().
     */
    private static UsAcademicCalendar calendar;
    private final Context context;
    private final String group;

    private UsTimetableStore(Context context, String group) {
        // Holding the application context keeps a store from tying up the activity that created
        // it.
        this.context = context.getApplicationContext();
        this.group = group;
    }

    /** The store of the selected group. */
    public static UsTimetableStore get(Context context) {
        // The group is read once, here; after a group change, a new store is needed.
        return forGroup(context, GroupPreferences.getGroup(context));
    }

    public static UsTimetableStore forGroup(Context context, String group) {
        return new UsTimetableStore(context, group);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("us_timetable_pages", Context.MODE_PRIVATE);
    }

    /**
     * The kept page is fetched again when there is none, when it is 30 minutes (1800000 ms) old,
     * or when forceRefresh is set, but only with allowNetwork. A fetched page is parsed before it
     * is kept, so an unreadable page never replaces the kept one.
     */
    public Map<LocalDate, List<PlanRepository.PlanEventRaw>> loadRange(
            LocalDate from, LocalDate to, boolean allowNetwork, boolean forceRefresh,
            boolean staleOnError, PlanRepository.PlanDebug debug) throws IOException {
        // With no group there is nothing to fetch, so an empty template is expanded without
        // touching preferences or the network.
        if (group.isEmpty()) return new UsTimetableParser.Template().expand(calendar(), from, to);
        String html = prefs().getString(group, "");
        UsTimetableParser.Template template = null;
        String source = PlanRepository.PlanDebug.STORED;
        // Age test: a page fetched 31 minutes ago is 1860000 ms old, which is at least 1800000, so
        // it is fetched again.
        if (allowNetwork && (html.isEmpty() || forceRefresh
                || System.currentTimeMillis() - getRangeTimestamp(from, to) >= 30L * 60_000L)) {
            try {
                String fetched = UsNetwork.html(
                        "https://planyzajec-efz.usz.edu.pl/planGrup?numerGrupy=" + group);
                template = UsTimetableParser.parse(fetched, group);
                // The page and its fetch time are written together, and only after the parse above
                // succeeded.
                prefs().edit().putString(group, fetched)
                        .putLong(group + "_ts", System.currentTimeMillis()).apply();
                if (!html.isEmpty() && !html.equals(fetched)) {
                    UsPlanChanges.record(context, group, UsTimetableParser.parse(html, group), calendar(),
                            template, calendar());
                }
                source = PlanRepository.PlanDebug.NETWORK;
            } catch (IOException e) {
                // Any IOException from the fetch or the parse lands here. With staleOnError set
                // and a kept page, the old page is used instead.
                if (!staleOnError || html.isEmpty()) throw e;
                source = PlanRepository.PlanDebug.STORED_AFTER_ERROR;
            }
        }
        if (debug != null) debug.source = source;
        return (template == null ? storedTemplate() : template).expand(calendar(), from, to);
    }

    /** The kept page's template, without network; empty when nothing is kept. */
    UsTimetableParser.Template storedTemplate() throws IOException {
        String html = group.isEmpty() ? "" : prefs().getString(group, "");
        return html.isEmpty() ? new UsTimetableParser.Template() : UsTimetableParser.parse(html, group);
    }

    /** When the kept page was fetched, 0 when nothing is kept. */
    public long getRangeTimestamp(LocalDate from, LocalDate to) {
        // The stamp is per group; from and to do not affect it.
        return prefs().getLong(group + "_ts", 0L);
    }

    public UsAcademicCalendar calendar() {
        synchronized (UsTimetableStore.class) {
            if (calendar == null) calendar = UsAcademicCalendar.read(context);
            return calendar;
        }
    }
}
