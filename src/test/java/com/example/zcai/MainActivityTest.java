/*
 * Exercises MainActivity under Robolectric: each test starts the activity, advances the main
 * looper's virtual clock and checks several results. These are the web view's rotation and size,
 * the panel of buttons and hint, the last URL handed to the web view, and what lands in the "zcai"
 * and "zcai_cookies" preferences. The static helpers start, run, loaded, assertPanel and press are
 * also used by ReloginTest. Times passed to run are virtual, so no test sleeps. setUp writes BASE
 * back into the static MainActivity.url_zcai before every test.
 */
package com.example.zcai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base URL the activity is expected to start from; expected loaded URLs are built by appending
     * a path to it.
     */
    static final String BASE = "https://www.site.example";
    SharedPreferences preferences;

    @Before
    public void setUp() {
        MainActivity.url_zcai = BASE; // a new process starts from the default base URL
        // The activity keeps Url, Url1, URL_arr, Rotation and Rotation_text in this file; tests
        // seed it before start() or read it afterwards.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("zcai", Context.MODE_PRIVATE);
    }

    static MainActivity start() {
        // setup() drives the activity through create, start, resume and visible, so its views and
        // web view client exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void run(long millis) {
        // idleFor moves the paused main looper's clock forward by millis and runs every task that
        // falls due in that span, so delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String loaded(MainActivity activity) {
        // Null until the activity has called loadUrl; the shadow keeps only the most recent URL.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** The buttons and the hint show and hide together. */
    static void assertPanel(MainActivity activity, int visibility) {
        for (View view : new View[] {activity.btn, activity.btn3, activity.btn_text}) {
            assertEquals(visibility, view.getVisibility());
        }
    }

    static boolean press(MainActivity activity, int keyCode) {
        // Only a key-down is sent; the result says whether the activity consumed the key, which
        // the tests use to tell whether a key was acted on.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void startTurnsThePageShowsTheHintForThirtySecondsAndLoadsTheBasePage() {
        MainActivity activity = start();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // A 90 degree turn puts the page sideways, so the layout width takes the screen height and
        // the height takes the screen width.
        assertEquals(90f, activity.webView.getRotation(), 0);
        assertEquals(metrics.heightPixels, activity.webView.getLayoutParams().width);
        assertEquals(metrics.widthPixels, activity.webView.getLayoutParams().height);
        // The hint ends with the system API level, which this run reports as 35.
        assertTrue(activity.btn_text.getText().toString().endsWith("本机系统API:35"));
        assertEquals("按(OK)旋转270度", activity.btn.getText().toString());
        assertPanel(activity, View.VISIBLE);
        // Nothing is loaded at once: the first page comes 2000 ms after start, with the default
        // path /wode?xbzst=true&app=true appended to the base.
        assertNull(loaded(activity));
        run(2000);
        assertEquals(BASE + "/wode?xbzst=true&app=true", loaded(activity));
        // 2000 + 28000 = 30000 ms after start the whole panel is hidden.
        run(28000);
        assertPanel(activity, View.GONE);
    }

    @Test
    public void aSavedBaseGetsItsCookiesAndItsDefaultPageWhenThePathLacksAppTrue() {
        // Url holds a saved base and Url1 a saved path; "/xbzst?id=7" lacks app=true, so the
        // default page on the saved base is loaded instead of that path.
        preferences.edit().putString("Url", "https://tv2.site.example").putString("Url1", "/xbzst?id=7").commit();
        // Cookies are kept under "cookie_" + base, and start puts them back into CookieManager
        // before anything loads.
        RuntimeEnvironment.getApplication().getSharedPreferences("zcai_cookies", Context.MODE_PRIVATE).edit()
                .putString("cookie_https://tv2.site.example", "sid=7").commit();
        MainActivity activity = start();
        assertEquals("sid=7", CookieManager.getInstance().getCookie("https://tv2.site.example"));
        run(2000);
        assertEquals("https://tv2.site.example/wode?xbzst=true&app=true", loaded(activity));
    }

    @Test
    public void withoutNetworkTheStatusLineCountsTheRetriesUntilTheNetworkIsBack() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The current network is kept so it can be restored later; a null active network makes the
        // activity see no connection.
        NetworkInfo online = manager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        MainActivity activity = start();
        // Retry timing traced: first message at 5000 ms, second at 5000 + 10000 = 15000 ms, and at
        // 30000 ms the final message stays shown and still nothing has loaded.
        run(5000);
        assertEquals("网络不正常，重新请求第1次！", activity.btn_text.getText().toString());
        run(10000);
        assertEquals("网络不正常，重新请求第2次！", activity.btn_text.getText().toString());
        run(15000);
        assertEquals(View.VISIBLE, activity.btn_text.getVisibility());
        assertEquals("网络不正常,请检查网络、确保网络正常后重新打开软件或重启设备！", activity.btn_text.getText().toString());
        assertNull(loaded(activity));

        // A second start begins the retries again; the network comes back at 5000 ms, the status
        // is hidden by 15000 ms and the base page loads 2000 ms after that.
        activity = start();
        run(5000);
        connectivity.setActiveNetworkInfo(online);
        run(10000);
        assertEquals(View.GONE, activity.btn_text.getVisibility());
        run(2000);
        assertEquals(BASE + "/wode?xbzst=true&app=true", loaded(activity));
    }

    @Test
    public void okEnterAndTheButtonStepTheRotationWhichTheNextStartKeeps() {
        MainActivity activity = start();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // OK turns 90 to 270 and turns the text view with it; 270 is still sideways, so the width
        // stays the screen height.
        assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(270f, activity.webView.getRotation(), 0);
        assertEquals(270f, activity.textView.getRotation(), 0);
        assertEquals(metrics.heightPixels, activity.webView.getLayoutParams().width);
        // ENTER acts as OK: 270 goes to 90, and the button then turns 90 to 0, upright, so the
        // width becomes the screen width. Rotation 0 is saved along with the button label that
        // matches it.
        assertTrue(press(activity, KeyEvent.KEYCODE_ENTER));
        assertEquals(90f, activity.webView.getRotation(), 0);
        activity.btn.performClick();
        assertEquals(0f, activity.webView.getRotation(), 0);
        assertEquals(metrics.widthPixels, activity.webView.getLayoutParams().width);
        assertEquals(0, preferences.getInt("Rotation", -1));
        assertEquals("按(OK)旋转270度", preferences.getString("Rotation_text", null));
        // After these clicks rotation 90 is saved, which the next start restores. A click also
        // reloads from the saved base and Url1, and the load comes 2000 ms later.
        activity.btn.performClick();
        preferences.edit().putString("Url1", "/xbzst?app=true&r=1").commit();
        activity.btn.performClick();
        run(2000);
        assertEquals(BASE + "/xbzst?app=true&r=1", loaded(activity)); // reloaded

        activity = start();
        assertEquals(90f, activity.webView.getRotation(), 0);
        assertEquals("按(OK)不旋转", activity.btn.getText().toString());
        // Once the panel has hidden after 30 s, OK is not consumed and the rotation stays: remote
        // keys act only while the panel shows.
        run(30000);
        assertFalse(press(activity, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(90f, activity.webView.getRotation(), 0);
    }

    @Test
    public void onlyLinksUnderAnAllowedPrefixLoad() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false lets the web view load, true blocks it; with no URL_arr saved the base itself is
        // allowed.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, BASE + "/wode"));
        // URL_arr is a comma-separated prefix list read at each call, since it changes after the
        // client exists. tv1 allows its own query but not a longer host that merely starts with
        // it; the trailing slash on tv2 allows paths under it.
        preferences.edit().putString("URL_arr", "https://tv1.site.example,https://tv2.site.example/").commit();
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://tv1.site.example"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://tv1.site.example?a=1"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://tv2.site.example/x"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://tv1.site.example.evil/x"));
        // Once a list is saved, the base is no longer allowed unless it is in the list.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, BASE + "/wode"));
        preferences.edit().putString("URL_arr", "").commit();
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://tv1.site.example/x"));
    }

    @Test
    public void aFinishedXbzstPageIsRememberedWithItsCookiesForTheNextStart() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        CookieManager.getInstance().setCookie(BASE, "sid=42");
        // A finished /xbzst page with a query has its path and query saved as Url1, and the base's
        // current cookie is copied into zcai_cookies.
        client.onPageFinished(activity.webView, BASE + "/xbzst?app=true&id=7");
        assertEquals("/xbzst?app=true&id=7", preferences.getString("Url1", null));
        assertEquals("sid=42", activity.getSharedPreferences("zcai_cookies", Context.MODE_PRIVATE)
                .getString("cookie_" + BASE, null));
        client.onPageFinished(activity.webView, BASE + "/page1/xbzst?app=true&id=8"); // past the 30th character
        client.onPageFinished(activity.webView, BASE + "/xbzst/app=true&id=9"); // no query
        // Url1 still names the id=7 page, so neither of the two pages above replaced it.
        assertEquals("/xbzst?app=true&id=7", preferences.getString("Url1", null));
        CookieManager.getInstance().setCookie(BASE, "sid=43"); // logged in again
        // Finishing the same page again overwrites the saved cookie with the current one.
        client.onPageFinished(activity.webView, BASE + "/xbzst?app=true&id=7");
        assertEquals("sid=43", activity.getSharedPreferences("zcai_cookies", Context.MODE_PRIVATE)
                .getString("cookie_" + BASE, null));

        // With CookieManager emptied, the next start can only have sid=43 from the saved copy, and
        // it then loads the saved page.
        CookieManager.getInstance().removeAllCookie();
        activity = start();
        assertEquals("sid=43", CookieManager.getInstance().getCookie(BASE));
        run(2000);
        assertEquals(BASE + "/xbzst?app=true&id=7", loaded(activity));
    }

    @Test
    public void aTouchOnThePageTogglesTheButtonsAndTheRemoteKeysFollowThem() {
        MainActivity activity = start();
        // A touch-down on the page flips the panel; while it is hidden, OK and DOWN are not
        // consumed and the rotation does not change.
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertPanel(activity, View.GONE);
        assertFalse(press(activity, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(press(activity, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(90f, activity.webView.getRotation(), 0);
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertPanel(activity, View.VISIBLE);
        assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void anSslErrorCancelsTheLoadAndFinishOrDestroyEndsTheWebView() {
        MainActivity activity = start();
        boolean[] cancelled = {false};
        // The handler records cancel(); the test passes null as the error.
        shadowOf(activity.webView).getWebViewClient().onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        // Both finish() and a destroy driven by the controller end with the web view destroyed.
        activity.finish();
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.destroy();
        assertTrue(shadowOf(controller.get().webView).wasDestroyCalled());
    }
}
