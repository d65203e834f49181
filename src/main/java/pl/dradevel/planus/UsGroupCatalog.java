/*
 * Lists the group numbers from a raw text resource, one per line, trimmed, with blank lines
 * skipped.
 */
package pl.dradevel.planus;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The group numbers offered as suggestions, from res/raw/us_group_choices.txt. */
public final class UsGroupCatalog {
    private final Context context;

    public UsGroupCatalog(Context context) {
        this.context = context;
    }

    public List<String> knownGroups() {
        List<String> groups = new ArrayList<>();
        // The resource is read again on every call; nothing is cached.
        for (String line : UsAcademicCalendar.rawLines(context, R.raw.us_group_choices)) {
            if (!line.trim().isEmpty()) groups.add(line.trim());
        }
        return groups;
    }
}
