/*
 * Runs a full-screen WebView that loads a site from a base URL kept in the "zcai" preferences,
 * only lets it navigate under an allow-list of URL prefixes, and keeps its login cookies in a
 * second preferences file keyed by URL so they outlive restarts. onCreate sets up the WebView and
 * the saved rotation, then checks the network up to four times before restoring cookies and
 * loading the page two seconds later. Remote-control keys and touches show a 30-second overlay: OK
 * cycles the rotation through 270, 90 and 0, and Down wipes cookies, refreshes the allow-list and
 * preferred server on background threads, then relaunches the process. The preference keys "Url",
 * "Url1", "URL_arr", "Rotation" and "Rotation_text" are shared by all of these paths.
 */
package com.example.zcai;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    WebView webView;
    Button btn, btn3;
    TextView btn_text, textView;

    /**
     * Read once in onCreate; for 90 and 270 degree rotations the WebView gets these two values
     * swapped, so that after turning it covers the display.
     */
    int screenWidth, screenHeight; // 获取屏幕的宽度和高度
    /**
     * Application context held statically so that the static checkNetwork and the delayed restart
     * runnable can reach it; it must be set before DelayExecution runs.
     */
    static private Context context;
    /**
     * Default comma-separated allow-list, used whenever "URL_arr" has not been saved yet; both
     * shouldOverrideUrlLoading and get_url_ok split it on commas.
     */
    static String URL_arr = "https://www.site.example";

    /**
     * Current base URL; onCreate replaces it with the saved "Url", and get_url_ok replaces it when
     * a server answers with the marker. It is also the key under which cookies are saved and
     * restored.
     */
    static String url_zcai = "https://www.site.example";
    /**
     * Fixed when the class is initialized, so later reassignments of url_zcai do not reach this
     * constant.
     */
    private static final String BASE_URL = url_zcai;
    SharedPreferences preferences;
    /**
     * Separate preferences file for cookies; each entry's key is KEY_PREFIX followed by the full
     * base URL.
     */
    private static final String PREFS_NAME = "zcai_cookies";
    private static final String KEY_PREFIX = "cookie_";

    /**
     * Written on the get_url_ok worker thread and reset to zero before each URL is probed.
     */
    long requestTime = 0;
    /**
     * One shared handler, so timer30 can drop the pending hide before it posts a new one; it is
     * created on the UI thread with the activity, so its runnables touch views on that thread.
     */
    Handler handler30 = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole activity, and webView.setKeepScreenOn below does
        // the same for the view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.text_WebView);
        webView.setBackgroundColor(Color.rgb(240, 240, 240));

        btn = findViewById(R.id.button_xz);
        btn3 = findViewById(R.id.button_ykq);
        textView = findViewById(R.id.tv_main_desc);
        btn_text = findViewById(R.id.button_text);

        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // 获取WebSettings对象
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed for delete_data's call to the page's
        // clearCookiesALL function and for the site's own login state.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setSavePassword(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setAppCacheEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存
        settings.setTextZoom(100);//系统页面文字大小保持原样的大小不变不缩放

        webView.setKeepScreenOn(true);
        settings.setDatabaseEnabled(true);//启用或禁用web存储
        settings.setLoadWithOverviewMode(true);

        // The app cache path is only set below API 18; any exception while setting it is ignored
        // and loading goes on without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                settings.setAppCacheEnabled(true);
                settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            } catch (Exception e) {

            }
        }
        settings.setLoadsImagesAutomatically(true);
        //硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Must run before DelayExecution, because checkNetwork reads this static context.
        context = getApplicationContext();
        preferences = this.getSharedPreferences("zcai", Context.MODE_PRIVATE);
        // A saved "Url" takes priority over the compiled default, so a server picked earlier by
        // get_url_ok is still used after a restart.
        url_zcai = preferences.getString("Url", url_zcai);
        // 设置WebView的WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 检查是否是子链接

                String state = "ok";
                    String[] URL_arry = preferences.getString("URL_arr", URL_arr).split(",");
                    for (String str : URL_arry) {
                        //判断链接是否在允许网站范围内
                        if (isUnderPrefix(url, str)) {
                            state = "ok";
                            break;
                        } else {
                            state = "no";
                        }
                    }

                if (state.equals("no")) {
                    // Returning true cancels this navigation and shows nothing, so the current
                    // page stays.
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (url.indexOf("/xbzst?") != -1 && url.indexOf("/xbzst?") < 30) {
                    // For https://www.site.example/xbzst?a=1, reUrl is "/xbzst?a=1". loadUrl_url
                    // later appends it to the saved base URL.
                    String reUrl = url.substring(url.indexOf("/xbzst?"), url.length());

                    // 保存数据
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("Url1", reUrl);
                    editor.commit();
                    // Cookies are saved under url_zcai, not under the page URL, because
                    // hf_Cookie_url restores them under that same key.
                    save_restore_Cookies(url_zcai, "保存");
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误时取消加载
                handler.cancel();
            }
        });

        // With nothing saved, 90 is used. View.setRotation turns the view about its centre without
        // changing its layout size, so for 90 and 270 the width and height are swapped beforehand
        // to fit the screen after turning.
        int rotation = preferences.getInt("Rotation", 90);
        //设置layoutParams 属性值
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webView.getLayoutParams();
        if (rotation == 90 || rotation == 270) {
            layoutParams.width = screenHeight;
            layoutParams.height = screenWidth;
        } else {
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
        }
        webView.setRotation(rotation);//按保存的角度旋转
        layoutParams.setMargins(0, 0, 0, 0);
        webView.setLayoutParams(layoutParams);//设置新的布局到wv中

        // Starts the first page load, either now or after the network retries.
        DelayExecution();

        // DelayExecution may have just hidden this text when the network is up; it is shown again
        // here so the hint stays on screen.
        btn_text.setVisibility(View.VISIBLE);
        btn_text.setText("提示：打开软件30秒内  摇控器【按(下)键-重新登陆】【按(OK)键-旋转屏幕】 "+"本机系统API:"+Build.VERSION.SDK_INT);

        // Depending on btn3's initial visibility from the layout, this either shows all three
        // views and starts the 30 s hide timer, or hides them.
        SanAnJian();

        // 加载数据
        btn.setText(preferences.getString("Rotation_text", "按(OK)旋转270度"));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XuanZhuan(preferences, screenWidth, screenHeight);
            }
        });

        // Returning false lets the WebView still handle the touch; each ACTION_DOWN toggles the
        // overlay.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SanAnJian();
                }
                return false;
            }
        });
        // Any press on btn3 starts delete_data on ACTION_DOWN; returning false leaves the normal
        // click handling in place.
        btn3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    delete_data();
                }
                return false;
            }
        });
    }

    private static boolean isUnderPrefix(String url, String prefix) {
        if (url == null || TextUtils.isEmpty(prefix) || !url.startsWith(prefix)) {
            return false;
        }
        if (url.length() == prefix.length() || prefix.endsWith("/")) {
            return true;
        }
        char next = url.charAt(prefix.length());
        return next == '/' || next == '?' || next == '#';
    }

    //恢复Cookies，2秒后加载网址
    public void hf_Cookie_url() {
        // Any exception from the cookie restore is ignored so that the delayed load below still
        // runs.
        try {
            save_restore_Cookies(url_zcai, "恢复");
        } catch (Exception e) {

        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadUrl_url();
            }
        }, 2000);
    }

    public void loadUrl_url() {
        String url = preferences.getString("Url", url_zcai);
        String reUrl = preferences.getString("Url1", "");

        if (reUrl.contains("/xbzst?") && reUrl.contains("app=true")) {
            url = url + reUrl;
        } else {
            url = url + "/wode?xbzst=true&app=true";
        }
        webView.loadUrl(url);
    }

    /**
     * 保存或恢复cookies
     */
    private void save_restore_Cookies(String url, String state) {
        // state "保存" saves the live cookies; any other value restores them. Both paths re-inject
        // the cookies with a fresh lifetime.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // 关键：设置接受第三方Cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            // API < 21处理
            CookieSyncManager.createInstance(getApplicationContext());
        }

        // 从本地存储获取Cookies
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A restore takes the stored cookie string, and live cookies only when nothing is stored
        // for this URL. A save always takes the live cookies.
        String cookies = "保存".equals(state) ? null : prefs.getString(KEY_PREFIX + url, null);

        if (TextUtils.isEmpty(cookies)) {
            // 第一次访问，获取当前Cookies
            cookies = cookieManager.getCookie(url);
        }

        // 注入Cookies
        if (!TextUtils.isEmpty(cookies)) {
            String[] cookieArray = cookies.split(";");
            // The URL must contain at least two dots, because urlParts[1] and urlParts[2] are read
            // below.
            String[] urlParts = url.split("\\.");

            for (String cookie : cookieArray) {
                if (!TextUtils.isEmpty(cookie)) {
                    // 每个cookie设置30天有效期
                    cookieManager.setCookie(url,
                            cookie.trim() + "; Max-Age=2592000; Path=/; Domain=." + urlParts[1] + "." + urlParts[2]);
                }
            }

            // 同步到持久存储
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // flush writes cookies to disk at once; the restart in delete_data kills the
                // process, so without it the cookies could be lost.
                cookieManager.flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }

            // 保存当前Cookies
            if ("保存".equals(state)) {
                // Only the "保存" call writes. It stores the live cookies that were just injected.
                prefs.edit().putString(KEY_PREFIX + url, cookies).commit();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reads the static context, so it must not be called before onCreate sets it. Returns true
     * only when an active network reports itself connected.
     */
    public static boolean checkNetwork() {
        boolean network_status = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                network_status = true;
            }
        }
        return network_status;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are taken over only while the overlay shows and only on ACTION_DOWN; every other
        // key, and all keys while the overlay is hidden, go to super, so D-pad navigation inside
        // the page keeps working.
        if (btn3.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    XuanZhuan(preferences, screenWidth, screenHeight);
                    return true;//无论如何拦截
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    delete_data();
                    return true;//无论如何拦截
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        // webView is not set to null, so after finish has destroyed it this repeats the same calls
        // on the same instance.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.finish();
    }

    /**
     * This toggles the buttons. Showing them starts a 30 s hide timer in place of any earlier one,
     * and calling it while they are shown hides them at once.
     */
    public void SanAnJian() {
        // btn3's visibility stands for all three overlay views, which are always shown or hidden
        // together.
        if (btn3.getVisibility() == View.GONE) {
            btn.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.VISIBLE);
            btn_text.setVisibility(View.VISIBLE);
            timer30();
        } else {
            SanAnJian_yc();
        }
    }

    public void SanAnJian_yc() {
        btn.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn_text.setVisibility(View.GONE);
    }

    private void timer30() {
        // A null token removes every pending runnable on handler30, so only the latest 30000 ms
        // hide timer fires.
        handler30.removeCallbacksAndMessages(null);
        handler30.postDelayed(new Runnable() {
            public void run() {
                SanAnJian_yc();
            }
        }, 30000);
    }


    /**
     * A three-state cycle keyed on the button label: "旋转270度" turns to 270, "旋转90度" to 90, "不旋转"
     * to 0, and each state writes the next state's label. If the label matches none of these,
     * rotation and preferences stay as they are, but the layout is reapplied and the page still
     * reloads. The parameters shadow the fields of the same names.
     */
    public void XuanZhuan(SharedPreferences preferences, int screenWidth, int screenHeight) {
        String bt_value = btn.getText().toString();
        //设置layoutParams 属性值
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webView.getLayoutParams();

        // 获取编辑对象
        SharedPreferences.Editor editor = preferences.edit();
        // 保存数据
        if (bt_value.equals("按(OK)旋转270度")) {
            btn.setText("按(OK)旋转90度");
            webView.setRotation(270);//旋转270度
            textView.setRotation(270);//logo
            editor.putInt("Rotation", 270);
            editor.putString("Rotation_text", "按(OK)旋转90度");
            layoutParams.width = screenHeight;
            layoutParams.height = screenWidth;

        } else if (bt_value.equals("按(OK)旋转90度")) {
            btn.setText("按(OK)不旋转");
            webView.setRotation(90);//旋转90度
            textView.setRotation(90);//logo
            editor.putInt("Rotation", 90);
            editor.putString("Rotation_text", "按(OK)不旋转");
            layoutParams.width = screenHeight;
            layoutParams.height = screenWidth;

        } else if (bt_value.equals("按(OK)不旋转")) {
            btn.setText("按(OK)旋转270度");
            webView.setRotation(0);//不旋转
            textView.setRotation(0);//logo
            editor.putInt("Rotation", 0);
            editor.putString("Rotation_text", "按(OK)旋转270度");
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;

        }
        // The layout params are applied after the rotation so the size matches the new angle;
        // commit writes synchronously before the reload starts.
        webView.setLayoutParams(layoutParams);//设置新的布局到wv中
        editor.commit();//提交修改

        // Reloads the page with restored cookies so it lays out again at the new size.
        hf_Cookie_url();
    }

    //网络不可用时，分别在5秒、再10秒、再15秒后重新检测
    private void DelayExecution() {
        // Checks happen at 0 s and then at about 5, 15 and 30 s. The first success hides the text
        // and loads the page; after the last failure the message stays and no further retry is
        // scheduled.
        if (checkNetwork()) {
            btn_text.setVisibility(View.GONE);
            hf_Cookie_url();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (checkNetwork()) {
                        btn_text.setVisibility(View.GONE);
                        hf_Cookie_url();
                    } else {
                        btn_text.setVisibility(View.VISIBLE);
                        btn_text.setText("网络不正常，重新请求第1次！");

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (checkNetwork()) {
                                    btn_text.setVisibility(View.GONE);
                                    hf_Cookie_url();
                                } else {
                                    btn_text.setVisibility(View.VISIBLE);
                                    btn_text.setText("网络不正常，重新请求第2次！");

                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if (checkNetwork()) {
                                                btn_text.setVisibility(View.GONE);
                                                hf_Cookie_url();
                                            } else {
                                                if (!checkNetwork()) {
                                                    btn_text.setVisibility(View.VISIBLE);
                                                    btn_text.setText("网络不正常,请检查网络、确保网络正常后重新打开软件或重启设备！");
                                                }
                                            }
                                        }
                                    }, 15000);//间隔15秒
                                }
                            }
                        }, 10000);//间隔10秒
                    }
                }
            }, 5000);//延迟5秒，检测网络


        }
    }

    public void delete_data() {
        // Order matters: stored and live cookies are cleared first, then the page's
        // clearCookiesALL function is called if the page defines it. get_URL_arr starts at once,
        // get_url_ok runs after 3 s and reads whatever list has been committed by then, and after
        // 10 s the activity is relaunched. If the update fetch has not finished by 3 s, the probe
        // uses the old list.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().commit();
        CookieManager.getInstance().removeAllCookie();
        // js 方法
        webView.loadUrl("javascript:clearCookiesALL()");
        btn_text.setVisibility(View.VISIBLE);
        btn_text.setText("正在清理缓存，请不要关闭APP...");
        get_URL_arr();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                get_url_ok();
            }
        }, 3000);//延迟3秒，检测网络
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from an activity. Killing the process right after means
                // the new instance reads "Url" and "URL_arr" fresh from preferences.
                Intent intent = new Intent(MainActivity.context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // 必须添加
                MainActivity.context.startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());//获取PID
                System.exit(1);
            }
        }, 10000);//延迟10秒
    }

    public void get_url_ok() {
        // Runs on a worker thread and probes the allow-list entries in order; the first one whose
        // body contains the fixed marker string becomes the preferred server.
        new Thread(new Runnable() {
            public void run() {
                StringBuilder sb = new StringBuilder();

                String[] URL_arry = preferences.getString("URL_arr", MainActivity.URL_arr).split(",");// 获取所有允许访问的链接

                SharedPreferences.Editor editor = preferences.edit();//获取编辑对象

                // 循环所有链接
                for (int i = 0; i < URL_arry.length; i++) {
                    requestTime = 0;
                    //获取服务器的网址
                    String httpurl = URL_arry[i];

                    HttpURLConnection connection = null;
                    BufferedReader br = null;
                    try {
                        URL url = new URL(httpurl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(10000);//10秒
                        connection.setReadTimeout(10000);//10秒
                        long startTime = System.currentTimeMillis();    //获取开始时间
                        connection.getResponseCode();
                        long endTime = System.currentTimeMillis();    //获取结束时间
                        requestTime = endTime - startTime;// 获得请求时间,如果超过10秒则结束
                        // return ends the whole thread, so after one slow response no later URL is
                        // tried.
                        if (requestTime > 10000) {
                            return;
                        }
                        InputStream inputStream = connection.getInputStream();
                        br = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        // 如果返回的数据包含指定字符串，则表示该链接有效，将其移到首位并保存
                        if (sb.toString().contains("12345678900重要不要删除")) {
                            // Moves the match to the front. Example: [A, B, C] with C at 2 shifts
                            // to [A, A, B], then [0] = C gives [C, A, B]; Arrays.toString gives
                            // "[C, A, B]", which becomes "C,A,B" once spaces and brackets are
                            // removed.
                            int position = Arrays.asList(URL_arry).indexOf(httpurl);
                            for (int j = position; j > 0; j--) {
                                URL_arry[j] = URL_arry[j - 1];
                            }
                            URL_arry[0] = httpurl;

                            String settings = Arrays.toString(URL_arry).replace(" ", "").replace("[", "").replace("]", "");
                            // Updated both in memory and under "Url", so the relaunched process
                            // loads from this server.
                            url_zcai = httpurl;
                            editor.putString("URL_arr", settings);
                            editor.putString("Url", url_zcai);
                            editor.commit();//提交修改
                            return;
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                        // A failing URL is logged and the loop moves on to the next entry; finally
                        // still disconnects and closes the reader.
                        e.printStackTrace();
                    } finally {
                        if (connection!=null) {
                            connection.disconnect();
                        }
                        if (br!=null) {
                            try {
                                br.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        }).start();
    }


    public void get_URL_arr() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 依次尝试两个更新地址
                for (int i = 0; i < 2; i++) {
                    String httpurl = null;

                    if (i == 0) {
                        httpurl = "https://update.site.example/update2025.txt";
                    } else if (i == 1) {
                        httpurl = "https://update.mirror.example/update2025.txt";
                    }

                    InputStream inputStream = null;
                    BufferedReader bufferedReader = null;
                    try {
                        URL url = new URL(httpurl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        inputStream = conn.getInputStream();
                        // 将字节流转换成字符流
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                        String line;
                        StringBuffer buffer = new StringBuffer();
                        // 按行读取
                        while ((line = bufferedReader.readLine()) != null) {
                            buffer.append(line);
                        }
                        String jsonString = buffer.toString();
                        if (jsonString.contains("tvapp")) {
                            get_result(jsonString);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the get_URL_arr worker thread. The JSON "url" field replaces "URL_arr" as a whole
     * and should be a comma-separated prefix list; if the field is missing or the JSON is invalid,
     * the exception is logged and the list stays unchanged.
     */
    public void get_result(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String url = jsonObject.getString("url");

            // 获取编辑对象
            SharedPreferences.Editor editor = preferences.edit();

            // 保存数据
            editor.putString("URL_arr", url);
            editor.commit();//提交修改
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
