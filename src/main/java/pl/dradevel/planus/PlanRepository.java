/*
 * Holds the plain data types passed between the timetable parser, the store and the screens, plus
 * a lookup of subject names for filtering. loadSubjectsForFilter reads only the selected group's
 * kept page and never the network.
 */
package pl.dradevel.planus;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PlanRepository {
    /** One dated class, as UsTimetableParser.Template.expand gives it. */
    public static final class PlanEventRaw {
        public String title;
        public String subject;
        public String worker;
        public String workerTitle;
        public String room;
        public String lessonForm;
        public String lessonFormShort;
        public String groupName;
        public String hours;
        /**
         * start and end are ISO local date-time text. Screens cut the date and time out of them by
         * position, and the diff engine parses them.
         */
        public String start;
        public String end;
        public String description;
        public String sourceType;
        /**
         * Identifies a class across fetches; the diff engine keys its snapshots by this value.
         */
        public String sourceId;
    }

    public static final class SubjectFilterItem {
        public final String label;

        SubjectFilterItem(String label) {
            this.label = label;
        }
    }

    /** Where UsTimetableStore.loadRange took its data from. */
    public static final class PlanDebug {
        public static final String STORED = "stored";
        public static final String NETWORK = "network";
        public static final String STORED_AFTER_ERROR = "stored after error";
        public String source = "";
    }

    private final Context context;

    public PlanRepository(Context context) {
        this.context = context;
    }

    /** The distinct lesson titles of the selected group's kept plan, in plan order. */
    public List<SubjectFilterItem> loadSubjectsForFilter() throws IOException {
        // The LinkedHashSet drops repeated titles but keeps the order of first occurrence. With no
        // group, or nothing kept, the list is empty.
        Set<String> titles = new LinkedHashSet<>();
        for (UsTimetableParser.Lesson lesson : UsTimetableStore.get(context).storedTemplate().lessons) {
            titles.add(lesson.title);
        }
        List<SubjectFilterItem> items = new ArrayList<>();
        for (String title : titles) items.add(new SubjectFilterItem(title));
        return items;
    }
}
