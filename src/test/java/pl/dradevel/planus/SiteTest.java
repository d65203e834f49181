/*
 * Sets up the Robolectric tests that need the site. Before each test it writes lessons() to a
 * temporary file, starts UsPlanServer on a free loopback port and sets UsNetwork.ORIGIN_PROPERTY
 * to that address. After each test it stops the server and clears the property. Subclasses may
 * rewrite the file with write between calls, because the server reads the file again on every
 * request.
 */
package pl.dradevel.planus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UsPlanServer;

/** Starts the stand-in site from stubs/ on 127.0.0.1 with a small data file, and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Context context;
    HttpServer server;
    Path data;

    /** Group 11101 has "Analiza" on every weekday of both tables. */
    static List<String> lessons() {
        // Two tables times five weekdays give ten Analiza entries at indices 0–9. Indices 10 and
        // 11 are the Tuesday labs in tables 1 and 2, and 12 is group 11102's Wednesday Fizyka.
        // UsPlanChangesTest edits entries by these indices.
        List<String> lines = new ArrayList<>();
        for (int table = 1; table <= 2; table++) {
            for (int day = 1; day <= 5; day++) {
                lines.add("11101|" + table + "|" + day + "|8:15|9:45|Analiza|w|30|dr Jan Kowalski|A-101|");
            }
        }
        lines.add("11101|1|2|10:00|11:30|Bazy danych|lab 2|30|dr Ewa Nowak|Lab-3|");
        lines.add("11101|2|2|10:00|11:30|Bazy danych|lab 2|30|dr Ewa Nowak|Lab-3|");
        lines.add("11102|1|3|12:00|13:30|Fizyka|ćw|30|dr Ewa Nowak|B-12|");
        return lines;
    }

    @Before
    public void startSite() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = folder.newFile("lessons.txt").toPath();
        write(lessons());
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // origin.
        server = UsPlanServer.start(0, data);
        System.setProperty(UsNetwork.ORIGIN_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // UsPlanSearch is a singleton that would keep the previous test's context.
        Field instance = UsPlanSearch.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopSite() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        System.clearProperty(UsNetwork.ORIGIN_PROPERTY);
    }

    void write(List<String> lines) throws Exception {
        Files.write(data, lines);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times with a 25 ms sleep, about ten seconds in all, and idles the main
        // looper after each sleep so that posted work runs. The final assertTrue fails the test if
        // the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
