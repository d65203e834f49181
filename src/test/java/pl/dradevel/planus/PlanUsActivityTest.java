/*
 * Drives PlanUsActivity under Robolectric against the local site that SiteTest starts. One test
 * saves a group number and waits for its plan; the other picks a teacher suggestion and runs a
 * search. Both compare the shown lines with the lesson text from expected. Both use waitFor,
 * because the data arrives later and waitFor polls while it runs the main looper.
 */
package pl.dradevel.planus;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlanUsActivityTest extends SiteTest {
    private PlanUsActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins the text of every child of the view group, each followed by a newline, so that a
     * lesson line can be found with contains. Every child must be a TextView, or the cast throws
     * ClassCastException.
     */
    private String lines(int id) {
        ViewGroup list = activity.findViewById(id);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) text.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        return text.toString();
    }

    /** What a list of the seven days from today shows when the lesson runs on every weekday. */
    private String expected(String lesson) {
        // Group 11101 has this lesson on all five weekdays of both tables. The list therefore
        // shows it when any of the next seven days has a nonzero parity. If all seven days have
        // parity 0, it shows the "no classes" text instead.
        UsAcademicCalendar calendar = UsTimetableStore.get(context).calendar();
        LocalDate today = LocalDate.now(GroupPreferences.ZONE);
        return IntStream.range(0, 7).anyMatch(i -> calendar.parity(today.plusDays(i)) > 0) ? lesson : "Brak zajęć";
    }

    @Test
    public void chooseGroupAndSeeItsPlan() throws Exception {
        activity = Robolectric.buildActivity(PlanUsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.groupInput)).setText("11a01");
        // "11a01" contains a letter, so saving is refused with the digits-only hint and no group
        // is set.
        activity.findViewById(R.id.saveGroup).performClick();
        assertEquals("Podaj numer grupy lub albumu (same cyfry).", text(R.id.groupStatus));
        assertEquals("Nie wybrano grupy.", text(R.id.currentGroup));
        ((EditText) activity.findViewById(R.id.groupInput)).setText(" 11101 ");
        // The surrounding spaces are trimmed, so " 11101 " is saved as 11101.
        activity.findViewById(R.id.saveGroup).performClick();
        assertEquals("Twoja grupa: 11101", text(R.id.currentGroup));
        String lesson = expected("08:15–09:45 Analiza · Wykład · A-101 · dr Jan Kowalski · 11101");
        // The timestamp check makes the wait also cover the store recording a fetch, not only the
        // rendered line.
        waitFor(() -> lines(R.id.usPlanContainer).contains(lesson) && UsTimetableStore.get(context)
                .getRangeTimestamp(null, null) > 0);
    }

    @Test
    public void searchWithAPickedSuggestion() throws Exception {
        activity = Robolectric.buildActivity(PlanUsActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.planFilterType)).setSelection(2);
        ((EditText) activity.findViewById(R.id.editQuery)).setText("kowal");
        // The test relies on position 2 of the filter spinner meaning teachers. Only dr Jan
        // Kowalski in the data file matches "kowal", so exactly one suggestion appears.
        ViewGroup suggestions = activity.findViewById(R.id.suggestionsRecycler);
        waitFor(() -> suggestions.getChildCount() == 1);
        // Clicking the suggestion replaces the typed fragment with the full label.
        suggestions.getChildAt(0).performClick();
        assertEquals("dr Jan Kowalski", text(R.id.editQuery));
        activity.findViewById(R.id.btnSearch).performClick();
        String lesson = expected("08:15–09:45 Analiza · Wykład · A-101 · dr Jan Kowalski · 11101");
        // A tvTimestamp text that starts with "Dane pobrano " shows that the search fetched data
        // before the lesson is checked.
        waitFor(() -> text(R.id.tvTimestamp).startsWith("Dane pobrano ") && lines(R.id.detailsContainer).contains(lesson));
    }
}
