/*
 * Displays a terms page in a WebView that is created in code and added to a container, with file,
 * content, JavaScript and geolocation access turned off. initViews sets the toolbar back icon and
 * a title chosen from the web_page_path extra, then resolves that name through TermsUtils and
 * loads the result. onResume applies forced dark mode to match the system night setting and, when
 * an agreementUrl extra exists, loads that URL as well. Links that start with https are passed to
 * an external viewer. The back key walks the page history first, and onDestroy detaches and
 * destroys the WebView.
 */
package com.huawei.hwremotedesktop.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.device.CommonUtils;
import app.device.TermsUtils;
import app.listener.BaseActivity;
import app.listener.PolicyWebBackListener;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

/**
 * 隐私政策网页展示页面
 *
 */
public class PrivacyPolicyWebActivity extends BaseActivity {
    /**
     * Created in initViews and set to null in onDestroy; onResume checks for null before using it.
     */
    public WebView webView;

    public FrameLayout webViewContainer;

    public HwTextView titleView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_policy_web;
    }

    @Override
    public void initViews() {
        // 加载标题栏的导航图标
        ViewStub viewStub = findViewById(R.id.hwappbarpattern_navigation_icon_container);
        // The stub must be inflated before the icon inside it can be found.
        View stubView = viewStub.inflate();
        ImageView imageView = stubView.findViewById(R.id.hwappbarpattern_navigation_icon);
        imageView.setImageResource(R.drawable.ic_public_back);
        imageView.setOnClickListener(new PolicyWebBackListener(this));
        imageView.setVisibility(View.VISIBLE);
        titleView = findViewById(R.id.hwappbarpattern_title);

        webViewContainer = findViewById(R.id.web_view_container);
        webView = new WebView(this);
        // 隐藏竖直滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // 去掉边缘渐变
        webView.setFadingEdgeLength(0);
        webView.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams webParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webParams);
        // MATCH_PARENT in both directions makes the page fill the whole container.
        webViewContainer.addView(webView);

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setDisplayZoomControls(false);
        // LOAD_NO_CACHE makes each load fetch from the source instead of using a stored copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // File, file-URL, geolocation and content-provider access are all switched off for pages
        // in this WebView.
        settings.setAllowFileAccess(false);
        // 禁用JS
        settings.setJavaScriptEnabled(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setGeolocationEnabled(false);
        settings.setAllowContentAccess(false);
        // 设置自动加载图片
        settings.setLoadsImagesAutomatically(true);
        // 编码格式
        settings.setDefaultTextEncodingName("utf-8");
        // 禁止JS自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // The client is installed before any loadUrl, so links on the first page already go
        // through it.
        webView.setWebViewClient(new PrivacyPolicyWebViewClient());

        // A missing extra becomes null and gives an empty title. getTitleByPath also returns an
        // empty title for any name other than the two it knows.
        String webPagePath = CommonUtils.getStringExtra(getIntent(), "web_page_path").orElse(null);
        titleView.setText(TextUtils.isEmpty(webPagePath) ? "" : getTitleByPath(webPagePath));
        // TermsUtils maps the page name to a loadable path. An empty result is only logged, and
        // the WebView then stays blank.
        String webPagePath1 = TermsUtils.getTermsPagePath(webPagePath);
        if (TextUtils.isEmpty(webPagePath1)) {
            DeviceUtils.logRdError("PrivacyWebActivity", "web page path is null");
        } else {
            webView.loadUrl(webPagePath1);
        }
    }

    /**
     * Maps a page name to its toolbar title string; for example, remote_third_sdk.html gives the
     * third-party SDK list title.
     */
    private String getTitleByPath(String webPagePath) {
        switch (webPagePath) {
            case "remote_privacy_policy.html":
                return getString(R.string.collect_information);
            case "remote_third_sdk.html":
                return getString(R.string.third_sdk_list);
            default:
                return "";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // webView is null once onDestroy has run.
        if (webView == null) {
            return;
        }
        // 深浅色模式适配仅在Android Q及以上生效
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        // Masking uiMode keeps only the night bits. Any value other than UI_MODE_NIGHT_YES,
        // including undefined, turns forced dark off.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                // 深色模式on
                webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
                break;
            default:
                webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
                break;
        }
        // This runs on every resume after the dark setting. When the agreementUrl extra is
        // present, that URL is loaded again each time and replaces the page loaded in initViews.
        String url = CommonUtils.getStringExtra(getIntent(), "agreementUrl").orElse(null);
        if (TextUtils.isEmpty(url)) {
            DeviceUtils.logRdError("PrivacyWebActivity", "url is null");
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        // 及时移除当前WebView实例，否则会浪费内存，引起内存泄露
        webViewContainer.removeAllViews();
        // The null check and the reset to null make destroy run only once. Clearing the history
        // first drops the entries that onKeyDown would walk back through.
        if (webView != null) {
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下返回键时，网页可以后退则执行后退并拦截默认处理，否则按常规处理
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 重写webViewClient类
     *
     */
    private class PrivacyPolicyWebViewClient extends WebViewClient {
        /**
         * Returning true stops the WebView from loading the link itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A null request is left to the WebView by returning false.
            if (request == null) {
                return false;
            }

            Uri url = request.getUrl();
            // Only https links go to an external app through ACTION_VIEW. Other schemes, and https
            // links that no app can open, fall through to the default handling, which lets the
            // WebView load them.
            if (url != null && url.toString().startsWith("https://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException exception) {
                    // 没有可以打开该链接的应用
                    DeviceUtils.logRdError("PrivacyWebActivity", "activity not found");
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
