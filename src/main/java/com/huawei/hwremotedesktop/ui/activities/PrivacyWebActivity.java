/*
 * Shows one of three fixed documents in a WebView that it creates in code and adds to a container
 * from the layout. The document is chosen by the content type extra sent by PrivacyNoticeActivity.
 * Two of the documents get their URL from a helper call and one is loaded from the bundled assets.
 * The back key first steps back through the WebView's history before the default handling runs.
 * onDestroy detaches and destroys the WebView when the activity ends.
 */
package com.huawei.hwremotedesktop.ui.activities;

import a.b.a.z;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import client.remote.app.ui.base.BaseActivity;

import com.huawei.hwremotedesktop.R;

/**
 * 基于WebView，获取解析html的WebActivity
 */
public class PrivacyWebActivity extends BaseActivity {
    // 保存WebView对象的引用
    public WebView webView;

    // 默认放置WebView的容器
    public FrameLayout webViewContainer;

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_web;
    }

    @Override
    public void setupViews() {
        ImageView backView = findViewById(R.id.back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(v -> finish());
        webViewContainer = findViewById(R.id.web_view_container);

        // The WebView is created here rather than inflated, so onDestroy can remove and destroy it
        // itself.
        webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView.setFadingEdgeLength(0);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        webViewContainer.addView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setDisplayZoomControls(false);
        // Pages are fetched without the cache each time. File and content access stay off while
        // JavaScript stays on.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app, which is also what gives onKeyDown a history to step back through.
        webView.setWebViewClient(new WebViewClient());

        String contentType = (String) z.a(getIntent(), "web_view_content_type").orElse(null);
        // Without the extra the page stays blank; the log records why.
        if (contentType == null) {
            z.g("PrivacyWebActivity", "web type is null");
            return;
        }

        char c;
        // When an equals check fails, control falls into the next case, whose equals also fails
        // for that string. Any unknown type therefore ends at default.
        switch (contentType.hashCode()) {
            case -887741480: {
                if (contentType.equals("about_agreement")) {
                    c = 1;
                    break;
                }
            }
            case 101453310: {
                if (contentType.equals("about_open_source")) {
                    c = 2;
                    break;
                }
            }
            case -1417305786: {
                if (contentType.equals("about_privacy_statement")) {
                    c = 0;
                    break;
                }
            }
            default: {
                c = 65535;
                break;
            }
        }

        String url;
        // Case 0 is the privacy statement and case 1 the user agreement, the two tags
        // PrivacyNoticeActivity sends. Case 2 is reached only with the open source tag.
        switch (c) {
            case 0:
                url = z.h("remote_privacy.html", "cn");
                // An empty URL leaves the WebView without loading anything.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                break;
            case 1:
                url = z.h("remote_user_protocol.html", "cn");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                break;
            case 2:
                url = "file:///android_asset/remote_open_source_software_notice.html";
                break;
            default:
                return;
        }

        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        // The WebView is detached from the container before it is destroyed, so it is no longer in
        // the view tree at that point.
        webViewContainer.removeAllViews();
        if (webView != null) {
            webView.clearHistory();
            webView.destroy();
            // Clearing the field drops this activity's reference to the destroyed WebView.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the loaded pages while there is history. Only on the first page does
        // it fall through to the superclass handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
