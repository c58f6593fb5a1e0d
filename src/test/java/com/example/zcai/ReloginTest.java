package com.example.zcai;

import static com.example.zcai.MainActivityTest.BASE;
import static com.example.zcai.MainActivityTest.loaded;
import static com.example.zcai.MainActivityTest.press;
import static com.example.zcai.MainActivityTest.run;
import static com.example.zcai.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Re-login against stubs/server.sh, which serves what these tests write to target/stub-test-www. */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest {
    /**
     * Relative to the working directory of the test run.
     */
    static final File WWW = new File("target/stub-test-www");
    static final String LIST = "https://tv1.site.example,https://tv2.site.example";
    static Process server;
    SharedPreferences preferences;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server's output and errors both go to target/stub-test-server.log.
        server = new ProcessBuilder("bash", "stubs/server.sh", WWW.getPath()).redirectErrorStream(true)
                .redirectOutput(new File("target/stub-test-server.log")).start();
        // Up to 601 attempts 100 ms apart, about 60 s; after the last failed attempt its exception
        // is thrown and the whole class fails.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        MainActivity.url_zcai = BASE;
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("zcai", Context.MODE_PRIVATE);
        if (WWW.exists()) {
            // Reverse order puts every path after its parent's, so each directory is already empty
            // when deleted; the root goes too, and serve recreates folders with mkdirs.
            Files.walk(WWW.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
        }
    }

    static void serve(String host, String path, String body) throws Exception {
        // Lands at WWW/host/path, the layout the server reads for that host and path.
        File file = new File(WWW, host + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the step, then waits for the threads that the app started in it. */
    static void andWait(Runnable step) throws InterruptedException {
        // New threads named "Thread-", the default name of an unnamed Thread, are each joined for
        // up to 30 s. A thread that both starts and ends inside the step is not in the second
        // snapshot and is skipped.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        step.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(30000);
            }
        }
    }

    @Test
    public void downClearsTheDataTakesTheUpdateListPutsTheMarkedSiteFirstAndRestarts() throws Exception {
        // The update file names app "tvapp" and the site list; only tv2's page carries the marker
        // text.
        serve("update.site.example", "update2025.txt", "{\"app\": \"tvapp\", \"url\": \"" + LIST + "\"}");
        serve("tv1.site.example", "index.html", "tv1");
        serve("tv2.site.example", "index.html", "tv2 12345678900重要不要删除");
        MainActivity activity = start();
        run(2000);
        activity.getSharedPreferences("zcai_cookies", Context.MODE_PRIVATE).edit().putString("cookie_" + BASE, "sid=1").commit();
        CookieManager.getInstance().setCookie(BASE, "sid=1");

        // DOWN empties zcai_cookies and CookieManager and runs clearCookiesALL in the page through
        // a javascript: URL. It also shows the cleaning message and saves the fetched list as it
        // came.
        andWait(() -> assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(activity.getSharedPreferences("zcai_cookies", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertEquals("javascript:clearCookiesALL()", loaded(activity));
        assertEquals("正在清理缓存，请不要关闭APP...", activity.btn_text.getText().toString());
        assertEquals(LIST, preferences.getString("URL_arr", null));
        // 3000 ms later the marked site tv2 has moved to the front of URL_arr and become the saved
        // base.
        andWait(() -> run(3000));
        assertEquals("https://tv2.site.example,https://tv1.site.example", preferences.getString("URL_arr", null));
        assertEquals("https://tv2.site.example", preferences.getString("Url", null));

        // This manager makes System.exit throw instead of ending the JVM; checkPermission allows
        // everything, so the reset to null in finally is permitted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Within 7000 ms the activity starts a new MainActivity and then exits; fail is
            // reached only if no exit came.
            run(7000);
            fail("the restart did not end the process");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theMirrorListServesWhenTheMainHasNoneAndABadListChangesNothing() throws Exception {
        MainActivity activity = start();
        // With nothing on update.site.example, the list comes from update.mirror.example.
        serve("update.mirror.example", "update2025.txt", "{\"app\": \"tvapp\", \"url\": \"" + BASE + "\"}");
        andWait(activity::get_URL_arr);
        assertEquals(BASE, preferences.getString("URL_arr", null));

        // A file naming another app is ignored, and with the mirror file gone nothing replaces
        // BASE.
        serve("update.site.example", "update2025.txt", "{\"app\": \"other\", \"url\": \"" + LIST + "\"}");
        new File(WWW, "update.mirror.example/update2025.txt").delete();
        andWait(activity::get_URL_arr);
        assertEquals(BASE, preferences.getString("URL_arr", null));

        // A file without url also leaves URL_arr as it was.
        serve("update.site.example", "update2025.txt", "{\"app\": \"tvapp\"}");
        andWait(activity::get_URL_arr);
        assertEquals(BASE, preferences.getString("URL_arr", null));
    }

    @Test
    public void withoutAMarkedSiteTheListAndTheBaseStay() throws Exception {
        MainActivity activity = start();
        preferences.edit().putString("URL_arr", LIST).commit();
        serve("tv1.site.example", "index.html", "tv1");
        serve("tv2.site.example", "index.html", "tv2");
        // With no site carrying the marker, the list keeps its order and no base is saved.
        andWait(activity::get_url_ok);
        assertEquals(LIST, preferences.getString("URL_arr", null));
        assertNull(preferences.getString("Url", null));
    }
}
