/*
 * Turns two versions of a plan into lists of moved, updated, cancelled, removed and added classes.
 * buildSnapshot flattens dated events into a map keyed by sourceId, and diff walks the old map
 * against the new one. Keys found in both are classified, and keys found on only one side become
 * removed or added. Two snapshots must cover the same date range, or classes outside one of the
 * ranges show up as removed or added.
 */
package pl.dradevel.planus;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Compares two expanded plans class by class, keyed by the event's sourceId. */
final class PlanNotificationDiffEngine {
    static final class Event {
        final String title;
        final LocalDate date;
        final int startMin;
        final int endMin;
        final String room;
        final String group;
        final String teacher;
        final String typeLabel;
        final boolean cancelled;

        Event(PlanRepository.PlanEventRaw raw) {
            // start and end must be ISO local date-times; anything else throws
            // DateTimeParseException.
            LocalDateTime start = LocalDateTime.parse(raw.start);
            LocalDateTime end = LocalDateTime.parse(raw.end);
            title = raw.title;
            date = start.toLocalDate();
            // Minutes since midnight: 10:30 becomes 630.
            startMin = start.getHour() * 60 + start.getMinute();
            endMin = end.getHour() * 60 + end.getMinute();
            room = raw.room;
            group = raw.groupName;
            teacher = raw.worker;
            typeLabel = raw.lessonForm;
            // A class counts as cancelled when its title or description contains that stem in any
            // letter case. A null description adds the text "null" and does not throw.
            cancelled = (raw.title + " " + raw.description).toLowerCase(Locale.ROOT).contains("odwołan");
        }
    }

    static final class Move {
        final Event from;
        final Event to;

        Move(Event from, Event to) {
            this.from = from;
            this.to = to;
        }
    }

    static final class Update {
        final Event from;
        final Event to;

        Update(Event from, Event to) {
            this.from = from;
            this.to = to;
        }
    }

    static final class Diff {
        final List<Move> moved = new ArrayList<>();
        final List<Update> updated = new ArrayList<>();
        final List<Event> cancelled = new ArrayList<>();
        final List<Event> removed = new ArrayList<>();
        final List<Event> added = new ArrayList<>();
    }

    private PlanNotificationDiffEngine() {}

    /**
     * The events dated from..to by sourceId. The same id twice on one day (a class held in two
     * time rows) gets "#2", "#3" and so on, in plan order.
     */
    static Map<String, Event> buildSnapshot(LocalDate from, LocalDate to,
                                            Map<LocalDate, List<PlanRepository.PlanEventRaw>> days) {
        Map<String, Event> snapshot = new LinkedHashMap<>();
        for (Map.Entry<LocalDate, List<PlanRepository.PlanEventRaw>> day : days.entrySet()) {
            if (day.getKey().isBefore(from) || day.getKey().isAfter(to)) continue;
            for (PlanRepository.PlanEventRaw raw : day.getValue()) {
                String key = raw.sourceId;
                // Any repeat of an id in the snapshot gets the next free suffix, whatever day it
                // falls on: "A" three times gives "A", "A#2" and "A#3". The numbers follow the
                // iteration order of days, so both snapshots need the same order for their keys to
                // line up.
                for (int n = 2; snapshot.containsKey(key); n++) key = raw.sourceId + "#" + n;
                snapshot.put(key, new Event(raw));
            }
        }
        return snapshot;
    }

    static Diff diff(Map<String, Event> oldSnapshot, Map<String, Event> newSnapshot) {
        Diff diff = new Diff();
        // The checks run in this order and the first match wins, so a class whose time and teacher
        // both changed counts only as a move.
        for (Map.Entry<String, Event> entry : oldSnapshot.entrySet()) {
            Event before = entry.getValue();
            Event after = newSnapshot.get(entry.getKey());
            if (after == null) {
                diff.removed.add(before);
            } else if (after.cancelled && !before.cancelled) {
                // Only a newly cancelled class is reported; a class cancelled in both versions
                // falls through to the other checks.
                diff.cancelled.add(before);
            } else if (before.startMin != after.startMin || before.endMin != after.endMin
                    || !Objects.equals(before.room, after.room)) {
                // Reached when start, end or room differ; the event's date is not part of this
                // test.
                diff.moved.add(new Move(before, after));
            } else if (!Objects.equals(before.title, after.title) || !Objects.equals(before.group, after.group)
                    || !Objects.equals(before.teacher, after.teacher)
                    || !Objects.equals(before.typeLabel, after.typeLabel)) {
                diff.updated.add(new Update(before, after));
            }
        }
        for (Map.Entry<String, Event> entry : newSnapshot.entrySet()) {
            if (!oldSnapshot.containsKey(entry.getKey())) diff.added.add(entry.getValue());
        }
        return diff;
    }
}
