package com.example.zcai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test; the default test run leaves it out): starts MainActivity under Robolectric,
 * prints its screen, then presses each remote key of -Dkeys (OK, ENTER, DOWN; comma-separated) and
 * prints the screen 5 s after each, and once more 30 s after the last.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final Map<String, Integer> KEYS = Map.of(
            "OK", KeyEvent.KEYCODE_DPAD_CENTER, "ENTER", KeyEvent.KEYCODE_ENTER, "DOWN", KeyEvent.KEYCODE_DPAD_DOWN);

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(3000);
        print("started", activity);
        for (String key : System.getProperty("keys", "").split(",")) {
            if (KEYS.containsKey(key)) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYS.get(key)));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYS.get(key)));
                run(5000);
                print("5 s after " + key, activity);
            }
        }
        run(30000);
        print("30 s later", activity);
    }

    /** Runs the main looper on with the clock in step with real time, so the app's own threads keep up. */
    static void run(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void print(String when, MainActivity activity) {
        System.out.println("== " + when);
        for (TextView view : new TextView[] {activity.btn, activity.btn3, activity.btn_text, activity.textView}) {
            System.out.println(activity.getResources().getResourceEntryName(view.getId()) + ": "
                    + (view.isShown() ? "shown" : "hidden") + ", rotation " + view.getRotation() + ", \"" + view.getText() + "\"");
        }
        ViewGroup.LayoutParams params = activity.webView.getLayoutParams();
        System.out.println("text_WebView: rotation " + activity.webView.getRotation() + ", " + params.width + "x"
                + params.height + ", loaded " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
