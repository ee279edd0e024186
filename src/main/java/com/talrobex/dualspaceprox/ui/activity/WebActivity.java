/*
 * Hosts a single web page in a WebView, taking the URL and title from intent extras, with a
 * toolbar, an edge-to-edge white window and a HintView that shows loading and network error
 * states. onCreate runs its steps in a fixed order: read extras, set up the window, bind views,
 * build the toolbar, configure the WebView, then start loading. Loading arms a 10 second timeout
 * runnable on ThreadUtils, and the WebViewClient callbacks and that runnable share the timedOut
 * and hasError flags to decide whether the hint stays visible. Tapping the error hint retries with
 * both flags reset.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.i_2;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.elrozo.virtual.helper.utils.Reflect;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ui.widget.HintView;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.NetworkUtils;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.Logger;

/**
 * Web页面承载容器
 * 增加沉浸式模式的处理。
 */
public class WebActivity extends AppCompatActivity {
    /**
     * Compared against the incoming URL in readArguments to report a show event for the privacy
     * and terms pages; any other URL loads without a report.
     */
    public static final String PRIVACY_URL = "https://web.example/cms/guoji/html/privilege.html";
    public static final String TERMS_URL = "https://web.example/cms/guoji/html/terms-of-service.html";
    /**
     * Extra keys written by newIntent and read back in readArguments, so both sides must use these
     * constants.
     */
    public static final String EXTRA_TITLE = "ARG_TITLE";
    public static final String EXTRA_URL = "ARG_URL";

    private static final String TAG = "WebActivity";
    /**
     * Set from the intent in readArguments; url is reused by the retry click, and title becomes
     * the toolbar title.
     */
    public String url;
    public String title;
    /**
     * Bound in bindViews, so it is null until onCreate reaches that step, which is why the
     * lifecycle methods below check it.
     */
    protected WebView webView;
    private HintView hintView;

    /**
     * 是否已经超时了。
     */
    public boolean timedOut = false;

    /**
     * 是否发生了错误。
     */
    public boolean hasError = false;

    /**
     * 页面加载的最长时间。
     */
    private static final int LOAD_TIMEOUT_MS = 10000;

    /**
     * Public entry to the inset padding used by the listener in setupWindow; it only forwards to
     * applyInsetPadding.
     */
    public static WindowInsetsCompat applyWindowInsets(int paddingLeft, int paddingTop, int paddingRight,
                                                        int paddingBottom, View view, WindowInsetsCompat insets) {
        return applyInsetPadding(paddingLeft, paddingTop, paddingRight, paddingBottom, view, insets);
    }

    /**
     * Builds the launch intent with a context from ContextHolder rather than one passed in; the
     * caller is left to start it.
     */
    public static Intent newIntent(String url, String title) {
        Intent intent = new Intent(ContextHolder.getContext(), WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /**
     * 10秒超时检测
     */
    Runnable timeoutRunnable = new Runnable() {
        // Runs on ThreadUtils after LOAD_TIMEOUT_MS, or after 500 ms on a retry without network.
        // Setting timedOut first makes a later onPageFinished keep the error hint instead of
        // hiding it. Any throwable while stopping the load or updating the hint is swallowed.
        @Override
        public void run() {
            timedOut = true;
            try {
                // 加载超时，停止加载
                webView.stopLoading();
                // 显示错误提示
                hintView.setVisibility(View.VISIBLE);
                hintView.setStateWithMessages(HintView.HintState.NETWORK_ERROR, getString(R.string.network_loading_error), getString(R.string.re_load));
            } catch (Throwable ignore) {
            }
        }
    };

    /**
     * Adds the status bar top inset to the top padding and the navigation bar bottom inset to the
     * bottom padding, leaving left and right as given. Example: a captured top of 8 and a 63 px
     * status bar give a top padding of 71. Because the base values were captured once, repeated
     * inset passes do not stack. The insets are returned unconsumed, so child views still receive
     * them.
     */
    private static WindowInsetsCompat applyInsetPadding(int paddingLeft, int paddingTop, int paddingRight,
                                                        int paddingBottom, View view, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        view.setPadding(paddingLeft, paddingTop + statusBarInsets.top, paddingRight, paddingBottom + navigationBarInsets.bottom);
        return insets;
    }

    /**
     * 读取传入参数。
     */
    private void readArguments() {
        // An empty or missing URL is logged and triggers back navigation; a missing title becomes
        // an empty string so the toolbar never gets null.
        url = getIntent().getStringExtra(EXTRA_URL);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        if (TextUtils.isEmpty(url)) {
            Logger.log(TAG, "load url is empty");
            onBackPressed();
        }
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        // Only exact string matches report, so the same page with extra query parameters counts as
        // neither.
        if (TextUtils.equals(url, PRIVACY_URL)) {
            StaticsReporter2.getInstance().reportEvent("WEB_BROWSER", "web_privacy_policy_show", false);
        } else if (TextUtils.equals(url, TERMS_URL)) {
            StaticsReporter2.getInstance().reportEvent("WEB_BROWSER", "web_term_of_server_show", false);
        }
    }

    /**
     * 配置WebView。
     */
    private void configureWebView() {
        // 支持可缩放
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // Text zoom 200 draws page text at twice its normal size; the wide viewport with overview
        // mode fits wide pages to the screen width.
        webView.getSettings().setTextZoom(200);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.requestFocus(View.FOCUS_DOWN);
        // 移除系统注入的JS接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Hides the hint and cancels the timeout only after a clean load. After an error or a
            // timeout the hint stays up, and hasError is then cleared so the next load starts
            // fresh. timedOut stays set until the retry click resets it.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 无异常情况移除超时检测，并移除提示
                if (!hasError && !timedOut) {
                    ThreadUtils.removeCallbacks(timeoutRunnable);
                    hintView.setVisibility(View.GONE);
                }
                hasError = false;
            }

            // Marks the error so the following onPageFinished leaves the hint visible, and cancels
            // the timeout. It then stops and clears the view through reflective calls by method
            // name, each in its own try so a failure in the first does not skip the second.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasError = true;
                // 移除超时检测。
                ThreadUtils.removeCallbacks(timeoutRunnable);
                try {
                    Reflect.on(view).call("stopLoading");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Reflect.on(view).call("clearView");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hintView.setVisibility(View.VISIBLE);
                hintView.setStateWithMessages(HintView.HintState.NETWORK_ERROR, getString(R.string.network_loading_error), getString(R.string.re_load));
            }

            // Cancels the timeout and shows the SSL error's string form as the hint message, with
            // a blank label for the retry button.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ThreadUtils.removeCallbacks(timeoutRunnable);
                hintView.setVisibility(View.VISIBLE);
                hintView.setStateWithMessages(HintView.HintState.NETWORK_ERROR, error.toString(), "   ");
            }
        });
    }

    /**
     * Makes the window draw edge to edge with white bars and dark bar icons, then pads web_root by
     * the system bar insets so content is not hidden behind them. It returns early if either the
     * content frame or web_root is missing, so it must run after setContentView.
     */
    private void setupWindow() {
        View contentView = findViewById(android.R.id.content);
        View webRoot = findViewById(R.id.web_root);
        if (contentView == null || webRoot == null) {
            return;
        }
        // 背景设为白色
        contentView.setBackgroundColor(Color.WHITE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // With decor fitting turned off, the window no longer pads for the system bars itself; the
        // listener below supplies that padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            i_2.a(getWindow(), false);
        }
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        }
        // Captured before the listener is set, so every inset pass starts from the layout's own
        // padding.
        int initialPaddingLeft = webRoot.getPaddingLeft();
        int initialPaddingTop = webRoot.getPaddingTop();
        int initialPaddingRight = webRoot.getPaddingRight();
        int initialPaddingBottom = webRoot.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(webRoot, (v, insets) -> applyWindowInsets(initialPaddingLeft,
                initialPaddingTop, initialPaddingRight, initialPaddingBottom, v, insets));
        // Requests a pass so the padding is applied even if insets were already dispatched.
        ViewCompat.requestApplyInsets(webRoot);
    }

    /**
     * 绑定View。
     */
    private void bindViews() {
        // Must run before setupToolbar, configureWebView and startLoading, which use webView and
        // hintView without null checks.
        webView = findViewById(R.id.webview);
        hintView = findViewById(R.id.hint);
    }

    /**
     * 开始拉取页面。
     */
    private void startLoading() {
        // Retry on the error hint: it shows loading and resets both flags. When NetworkUtils
        // reports a network it reloads with a fresh 10 second timeout. Otherwise it skips loading
        // and lets the timeout fire after 500 ms, which shows the error again.
        hintView.setErrorListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintView.setVisibility(View.VISIBLE);
                hintView.setState(HintView.HintState.LOADING);
                hasError = false;
                timedOut = false;
                if (NetworkUtils.isAvailable()) {
                    webView.loadUrl(url);
                    ThreadUtils.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
                } else {
                    ThreadUtils.postDelayed(timeoutRunnable, 500);
                }
            }
        });
        // First load: the hint shows loading until onPageFinished hides it, or until the timeout
        // or an error replaces it.
        hintView.setState(HintView.HintState.LOADING);
        webView.loadUrl(url);
        ThreadUtils.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
    }

    /**
     * 设置工具栏。
     *
     * @param showUpAsBack 是否显示返回
     * @param title        标题
     */
    protected void setupToolbar(boolean showUpAsBack, CharSequence title) {
        // The layout must contain R.id.toolbar; it is used without a null check and installed as
        // the support action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.green));
        setSupportActionBar(toolbar);
        // With showUpAsBack, the back icon's click routes to onBackPressed; otherwise the
        // navigation icon is cleared.
        if (showUpAsBack) {
            toolbar.setNavigationIcon(R.drawable.icon_search_nav_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must exist before setupWindow and bindViews look up views, and
        // title must be read before setupToolbar uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        readArguments();
        setupWindow();
        bindViews();
        setupToolbar(true, title);
        configureWebView();
        startLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout so it cannot touch the WebView after it is destroyed.
        ThreadUtils.removeCallbacks(timeoutRunnable);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        // Pause and resume are forwarded to the WebView once it has been bound.
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
}
