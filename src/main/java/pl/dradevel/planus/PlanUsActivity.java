/*
 * Drives the main screen: saving the group, showing its plan for the next seven days, live search
 * suggestions and full search. All loading goes through inBackground, which runs jobs one at a
 * time on a single worker thread and posts results or error messages back to the main thread.
 * Because the worker is serial, jobs finish in the order they were queued, so a later result
 * always replaces an earlier one on screen.
 */
package pl.dradevel.planus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** The app's start: own group, its plan for the coming week, search and the change history. */
public final class PlanUsActivity extends Activity {
    /**
     * Indexed by spinner position, so the order must match the labels given to the spinner adapter
     * in onCreate.
     */
    private static final String[] TYPES = {"group", "album", "teacher", "room", "subject"};
    private static final DateTimeFormatter FETCHED = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
            .withZone(GroupPreferences.ZONE);
    /**
     * A single thread keeps jobs serial. It is shut down in onDestroy, after which new jobs are
     * rejected.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView status;
    private TextView searchStatus;
    private EditText query;
    private Spinner type;

    private interface Job<T> {
        T run() throws IOException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_us);
        status = findViewById(R.id.groupStatus);
        searchStatus = findViewById(R.id.tvTimestamp);
        query = findViewById(R.id.editQuery);
        type = findViewById(R.id.planFilterType);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"Grupa", "Album", "Prowadzący", "Sala", "Przedmiot"}));
        findViewById(R.id.saveGroup).setOnClickListener(v -> saveGroup());
        findViewById(R.id.btnRefresh).setOnClickListener(v -> loadPlan(true));
        findViewById(R.id.btnSearch).setOnClickListener(v -> search());
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Each edit queues a suggestion lookup; with the serial worker, the last edit's list
            // is drawn last.
            @Override public void afterTextChanged(Editable s) {
                suggest(s.toString());
            }
        });
        SharedPreferences prefs = getSharedPreferences("plan_us_settings", MODE_PRIVATE);
        Switch notifications = findViewById(R.id.notificationsSwitch);
        notifications.setChecked(prefs.getBoolean("notifications", true));
        notifications.setOnCheckedChangeListener((v, on) -> prefs.edit().putBoolean("notifications", on).apply());
        // The flag is written before asking, so the prompt appears at most once, even if the user
        // refuses.
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("notifications_asked", false)) {
            prefs.edit().putBoolean("notifications_asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        showGroup();
        loadPlan(false);
    }

    @Override
    protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /** Opens the change history; the history button's android:onClick. */
    public void openHistory(View view) {
        startActivity(new Intent(this, PlanChangeHistoryActivity.class));
    }

    private void saveGroup() {
        try {
            // normalize throws for anything but digits. The message is then shown, and neither the
            // group display nor the plan is reloaded.
            GroupPreferences.setGroup(this, ((EditText) findViewById(R.id.groupInput)).getText().toString());
        } catch (IllegalArgumentException e) {
            status.setText(e.getMessage());
            return;
        }
        showGroup();
        loadPlan(false);
    }

    private void showGroup() {
        String group = GroupPreferences.getGroup(this);
        ((TextView) findViewById(R.id.currentGroup)).setText(group.isEmpty()
                ? "Nie wybrano grupy." : "Twoja grupa: " + group);
    }

    /** The kept copy first, then the network; forceRefresh fetches the page again. */
    private void loadPlan(boolean forceRefresh) {
        // Seven days inclusive: from today in the app zone to today plus six.
        LocalDate from = LocalDate.now(GroupPreferences.ZONE);
        UsTimetableStore store = UsTimetableStore.get(this);
        if (!forceRefresh) {
            // Shows the kept copy at once, without network. It is queued before the fetch, so the
            // fetched plan replaces it when it arrives.
            inBackground(() -> store.loadRange(from, from.plusDays(6), false, false, true, null),
                    this::showPlan, status);
        }
        // A normal load fetches only when the kept page is stale and falls back to it on error. A
        // forced refresh fetches whenever a group is set and shows the error if that fails.
        inBackground(() -> store.loadRange(from, from.plusDays(6), true, forceRefresh, !forceRefresh, null),
                this::showPlan, status);
    }

    private void showPlan(Map<LocalDate, List<PlanRepository.PlanEventRaw>> days) {
        // Clears an earlier error message once a plan arrives.
        status.setText("");
        show(findViewById(R.id.usPlanContainer), UsPlanSearch.flatten(days), "Brak zajęć w najbliższych 7 dniach.");
    }

    private void suggest(String text) {
        // Read on the main thread before the job is queued, so the lookup uses the type selected
        // at the time of typing.
        String kind = TYPES[type.getSelectedItemPosition()];
        inBackground(() -> UsPlanSearch.get(this).suggest(kind, text), suggestions -> {
            LinearLayout list = findViewById(R.id.suggestionsRecycler);
            list.removeAllViews();
            for (UsPlanSearch.Suggestion suggestion : suggestions) {
                TextView item = line(suggestion.label);
                // Tapping a suggestion puts its query into the box, which in turn starts another
                // suggestion lookup.
                item.setOnClickListener(v -> query.setText(suggestion.query));
                list.addView(item);
            }
        }, searchStatus);
    }

    private void search() {
        String kind = TYPES[type.getSelectedItemPosition()];
        String text = query.getText().toString();
        LocalDate from = LocalDate.now(GroupPreferences.ZONE);
        inBackground(() -> UsPlanSearch.get(this).load(kind, text, from, from.plusDays(6), false, null),
                result -> {
                    // A timestamp of 0 is shown as having no fetched data.
                    searchStatus.setText(result.timestamp == 0 ? "Brak pobranych danych."
                            : "Dane pobrano " + FETCHED.format(Instant.ofEpochMilli(result.timestamp)));
                    show(findViewById(R.id.detailsContainer), result.events, "Brak zajęć.");
                }, searchStatus);
    }

    private void show(LinearLayout container, List<PlanRepository.PlanEventRaw> events, String empty) {
        container.removeAllViews();
        if (events.isEmpty()) container.addView(line(empty));
        for (PlanRepository.PlanEventRaw e : events) {
            // Cuts the ISO text by position: for yyyy-MM-ddTHH:mm, characters 0 to 10 are the date
            // and 11 to 16 are the hour and minute. Shorter text would throw.
            container.addView(line(e.start.substring(0, 10) + " " + e.start.substring(11, 16) + "–"
                    + e.end.substring(11, 16) + " " + PlanChangeHistoryActivity.join(" · ",
                    e.title, e.lessonForm, e.room, e.worker, e.groupName)));
        }
    }

    private TextView line(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setPadding(0, 8, 0, 8);
        return view;
    }

    /** Runs job off the main thread; its result, or its error message in errors, on the main thread. */
    private <T> void inBackground(Job<T> job, Consumer<T> done, TextView errors) {
        // Only IOException and IllegalArgumentException become messages. Results and errors are
        // both posted, so views are touched only on the main thread.
        worker.execute(() -> {
            try {
                T result = job.run();
                main.post(() -> done.accept(result));
            } catch (IOException | IllegalArgumentException e) {
                main.post(() -> errors.setText(e.getMessage()));
            }
        });
    }
}
