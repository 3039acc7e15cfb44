/*
 * Handles the custom tags that Html passes on while it builds PrivacyWebActivity's terms text.
 * Depending on the tag, it styles the enclosed text, drops it or replaces it. Each tag arrives
 * twice. On open, the current output length is saved into a field on the activity. On close, the
 * length is read again, so the two offsets bound the text the tag enclosed. Size, height and
 * content tags share extraIntA and extraIntB, so a nested tag of those kinds would overwrite the
 * saved start. The mode tags use extraIntC and extraIntD instead. Replacement text comes from
 * DeviceUtils, the country bean selected in TermsUtils, and string resources.
 */
package app.listener;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;
import com.huawei.hwremotedesktop.bean.LocaleBean;

import app.device.TermsUtils;
import app.util.DeviceUtils;

import org.xml.sax.XMLReader;

/**
 * 处理Html标签内容概述。
 * <p>在这里单独处理Html中的自定义标签，替换文本或设置样式。</p>
 */
public final class HtmlTagHandler implements Html.TagHandler {
    /**
     * The activity owns the offset fields this handler writes. It also supplies resources, the
     * theme and parseTagValue.
     */
    private final PrivacyWebActivity activity;

    public HtmlTagHandler(PrivacyWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleTag(boolean isStart, String tag, Editable output, XMLReader xmlReader) {
        // Prefixed tags carry their value in the tag name itself. The activity's parseTagValue
        // reads that value.
        if (tag.startsWith("size_")) {
            handleSizeTag(isStart, tag, output);
        } else if (tag.startsWith("height_")) {
            handleHeightTag(isStart, tag, output);
        } else if (output != null && !TextUtils.isEmpty(tag)) {
            // Mode tags keep or drop their enclosed text by brand. A customized brand loses the hw
            // block, and any other brand loses the odm block, so one variant stays in the text.
            if ("tag_mode_hw".equals(tag) || "tag_mode_odm".equals(tag)) {
                if (isStart) {
                    activity.extraIntC = output.length();
                } else {
                    activity.extraIntD = output.length();
                    if ((DeviceUtils.isBrandCustomized() && "tag_mode_hw".equals(tag))
                            || (!DeviceUtils.isBrandCustomized() && "tag_mode_odm".equals(tag))) {
                        // The whole enclosed text is deleted at close. Offsets saved later are
                        // read from the shortened output, so they still match the text.
                        output.delete(activity.extraIntC, activity.extraIntD);
                    }
                }
            } else {
                handleContentTag(isStart, tag, output);
            }
        }
    }

    /**
     * Sets an absolute text size on the enclosed text. The value from the tag name is converted
     * from sp to pixels first.
     */
    private void handleSizeTag(boolean isStart, String tag, Editable output) {
        if (isStart) {
            activity.extraIntA = output.length();
            return;
        }

        int size = app.device.DeviceUtils.spToPx(activity, activity.parseTagValue(tag));
        activity.extraIntB = output.length();
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size);
        // With EXCLUSIVE_EXCLUSIVE, text inserted later at either edge falls outside the size
        // span.
        output.setSpan(sizeSpan, activity.extraIntA, activity.extraIntB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Uses the same offset scheme as size tags. It attaches a HeightImageSpan built from a
     * transparent drawable and the pixel size.
     */
    private void handleHeightTag(boolean isStart, String tag, Editable output) {
        if (isStart) {
            activity.extraIntA = output.length();
            return;
        }

        int size = app.device.DeviceUtils.spToPx(activity, activity.parseTagValue(tag));
        activity.extraIntB = output.length();
        HeightImageSpan heightImageSpan = new HeightImageSpan(activity, new ColorDrawable(Color.TRANSPARENT), size);
        output.setSpan(heightImageSpan, activity.extraIntA, activity.extraIntB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Either replaces the enclosed text with a device- or country-specific value, or covers it
     * with one of the custom spans. The data center, complaint and address cases keep the text
     * written in the HTML when no value is found.
     */
    private void handleContentTag(boolean isStart, String tag, Editable output) {
        if (isStart) {
            activity.extraIntA = output.length();
            return;
        }

        activity.extraIntB = output.length();
        Object span;
        String str;
        switch (tag) {
            case "tag_short_name":
            case "tag_full_name":
                // The full name comes first from the device manufacturer full name. If that is
                // empty, it falls back to the country bean's data controller.
                if ("tag_full_name".equals(tag)) {
                    str = DeviceUtils.getManufactureFullName(activity);
                    if (TextUtils.isEmpty(str)) {
                        LocaleBean.SupportCountryBean countryBean = TermsUtils.getSupportCountryBean();
                        if (countryBean != null) {
                            str = countryBean.getDataController();
                        }
                        // For country code cn, the localized manufacture_full string overrides the
                        // data controller taken just above.
                        if (TermsUtils.getCountryCode().equals("cn")) {
                            str = TermsUtils.getLocalizedString(R.string.manufacture_full);
                        }
                    }
                } else {
                    // The short name uses the manufactureCust resource, but only on a customized
                    // brand. Otherwise it falls back to the localized manufacture string, and then
                    // to the activity's own.
                    if (DeviceUtils.isBrandCustomized()) {
                        str = DeviceUtils.getStringResourceByName(activity, "manufactureCust");
                    } else {
                        str = "";
                    }
                    if (TextUtils.isEmpty(str)) {
                        str = TermsUtils.getLocalizedString(R.string.manufacture);
                        if (TextUtils.isEmpty(str)) {
                            str = activity.getString(R.string.manufacture);
                        }
                    }
                }
                // The replacement may differ in length from the enclosed text. The saved offsets
                // are used only within this close event.
                output.replace(activity.extraIntA, activity.extraIntB, str);
                break;
            case "tag_connection":
                span = new ConnectionSpan(activity);
                output.setSpan(span, activity.extraIntA, activity.extraIntB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "tag_content_connection":
                // The enclosed text is copied out first, so ContentConnectionSpan receives the
                // text it covers.
                str = output.subSequence(activity.extraIntA, activity.extraIntB).toString();
                span = new ContentConnectionSpan(activity, str);
                output.setSpan(span, activity.extraIntA, activity.extraIntB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "tag_collection_information":
                span = new CollectionInfoSpan(activity);
                output.setSpan(span, activity.extraIntA, activity.extraIntB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "tag_third_sdk":
                span = new ThirdSdkSpan(activity);
                output.setSpan(span, activity.extraIntA, activity.extraIntB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "tag_data_center":
                // Maps the country bean's domain to a localized name. For example, Singapore
                // becomes policy_global_domain_singapore. Any other domain, a missing bean or an
                // empty string leaves the text as written.
                LocaleBean.SupportCountryBean countryBean = TermsUtils.getSupportCountryBean();
                if (countryBean == null) {
                    break;
                }
                String dataCenter = countryBean.getDomain();
                if (TextUtils.isEmpty(dataCenter)) {
                    break;
                }
                String dataCenterStr = null;
                switch (dataCenter) {
                    case "Russia":
                        dataCenterStr = TermsUtils.getLocalizedString(R.string.policy_global_domain_russia);
                        break;
                    case "Singapore":
                        dataCenterStr = TermsUtils.getLocalizedString(R.string.policy_global_domain_singapore);
                        break;
                    case "Europe":
                        dataCenterStr = TermsUtils.getLocalizedString(R.string.policy_global_domain_europe);
                        break;
                    default:
                        break;
                }
                if (TextUtils.isEmpty(dataCenterStr)) {
                    break;
                }
                output.replace(activity.extraIntA, activity.extraIntB, dataCenterStr);
                break;
            case "tag_odm_tel":
                // The enclosed text becomes the brand service telephone from DeviceUtils.
                output.replace(activity.extraIntA, activity.extraIntB, DeviceUtils.getBrandServiceTel());
                break;
            case "tag_complaint_name":
                // Uses the organization from the selected country bean. The text stays as written
                // when the bean or the value is missing.
                LocaleBean.SupportCountryBean supportCountryBean = TermsUtils.getSupportCountryBean();
                if (supportCountryBean == null) {
                    break;
                }
                String complaint = supportCountryBean.getOrganization();
                if (TextUtils.isEmpty(complaint)) {
                    break;
                }
                output.replace(activity.extraIntA, activity.extraIntB, complaint);
                break;
            case "tag_address":
                // China takes the address from resources: manufactureAddressCust on a customized
                // brand, otherwise the localized manufacture_address, and finally the activity
                // string. Other countries use the country bean's address.
                if (TermsUtils.getCountryCode().equals("cn")) {
                    if (DeviceUtils.isBrandCustomized()) {
                        str = DeviceUtils.getStringResourceByName(activity, "manufactureAddressCust");
                    } else {
                        str = TermsUtils.getLocalizedString(R.string.manufacture_address);
                    }
                    if (TextUtils.isEmpty(str)) {
                        str = activity.getString(R.string.manufacture_address);
                    }
                } else {
                    LocaleBean.SupportCountryBean supportCountryBeans = TermsUtils.getSupportCountryBean();
                    if (supportCountryBeans == null) {
                        break;
                    }
                    str = supportCountryBeans.getAddress();
                }
                // An empty address leaves the enclosed text unchanged.
                if (TextUtils.isEmpty(str)) {
                    break;
                }
                output.replace(activity.extraIntA, activity.extraIntB, str);
                break;
            default:
                break;
        }
    }

}
