/*
 * Renders a bundled HTML asset as styled text in a scrolling TextView rather than a WebView.
 * startWebActivity is the entry point and passes the page name as the web_page_path extra.
 * initViews resolves that name through TermsUtils, reads the asset bytes as UTF-8 and converts
 * them with Html.fromHtml, using DrawableGetter for images and HtmlTagHandler for tags it handles.
 * parseTagValue reads a numeric suffix from a tag string.
 */
package com.huawei.hwremotedesktop.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.device.CommonUtils;
import app.device.TermsUtils;
import app.listener.BaseActivity;
import app.listener.DrawableGetter;
import app.listener.HtmlTagHandler;
import app.listener.NavigationBackListener;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.R;

import java.nio.charset.StandardCharsets;
import java.util.regex.PatternSyntaxException;

/**
 * RD服务协议、隐私声明、第三方SDK列表webview 使用scrollView做外层容器，textView放在scrollView内作为内容展示，textView通过Html加载html网页
 *
 */
public class PrivacyWebActivity extends BaseActivity {
    /**
     * Returned by parseTagValue whenever no number can be read.
     */
    public static final int DEFAULT_TAG_VALUE = 0;

    private static final String TAG = "PrivacyWebActivity";

    public TextView textView;

    public ScrollView scrollView;

    public int extraIntA = DEFAULT_TAG_VALUE;

    public int extraIntB = DEFAULT_TAG_VALUE;

    public int extraIntC = DEFAULT_TAG_VALUE;

    public int extraIntD = DEFAULT_TAG_VALUE;

    /**
     * 跳转至Web界面
     *
     * @param context 上下文环境
     * @param webPagePath 网页路径
     */
    public static void startWebActivity(Context context, String webPagePath) {
        // PrivacyNoticeActivity calls this for its links. A missing target activity is logged
        // instead of letting the exception escape.
        Intent intent = new Intent(context, PrivacyWebActivity.class);
        intent.putExtra("web_page_path", webPagePath);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // 找不到可以启动的页面
            DeviceUtils.logRdError("PrivacyWebActivity", "Activity not found");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_web;
    }

    @Override
    public void initViews() {
        ViewStub viewStub = findViewById(R.id.hwappbarpattern_navigation_icon_container);
        View stubView = viewStub.inflate();
        ImageView imageView = stubView.findViewById(R.id.hwappbarpattern_navigation_icon);
        imageView.setImageResource(R.drawable.ic_public_back);
        imageView.setOnClickListener(new NavigationBackListener(this));
        imageView.setVisibility(View.VISIBLE);
        scrollView = findViewById(R.id.web_scroll_view);
        textView = findViewById(R.id.text_web);
        // LinkMovementMethod makes the links in the converted HTML respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String webPagePath = CommonUtils.getStringExtra(getIntent(), "web_page_path").orElse(null);
        String path = TermsUtils.getTermsPagePath(webPagePath);
        // When no path resolves, the text stays empty and only an error is logged.
        if (TextUtils.isEmpty(path)) {
            DeviceUtils.logRdError(TAG, "web page path is null");
        } else {
            // Legacy mode separates block elements with blank lines. Image sources go to
            // DrawableGetter, and tags the converter does not handle go to HtmlTagHandler.
            Spanned text = Html.fromHtml(new String(DeviceUtils.readAssets(path), StandardCharsets.UTF_8), Html.FROM_HTML_MODE_LEGACY, new DrawableGetter(this), new HtmlTagHandler(this));
            textView.setText(text);
        }
    }

    /**
     * 解析htmlTag域中api里面的参数值
     *
     * @param htmlTag 显示不同图片的ID
     * @return 解析出来的第二个参数
     */
    public final int parseTagValue(String htmlTag) {
        // Splits on underscores and parses the second piece. For example, "icon_3" and "icon_3_5"
        // give 3, "icon" gives 0 because there is only one piece, and "icon_x" gives 0 after the
        // NumberFormatException is logged.
        int result = DEFAULT_TAG_VALUE;
        try {
            String[] tagArray = htmlTag.split("_");
            if (tagArray.length > 1) {
                result = Integer.parseInt(tagArray[1]);
            }
        } catch (PatternSyntaxException | NumberFormatException exception) {
            DeviceUtils.logRdError(TAG, "get tag value fail");
        }
        return result;
    }
}
