/*
 * Binds service detail records into rows: each row shows the record's current time in the default
 * time format, followed by a localized action label chosen by the record type. The constructor
 * maps view type 0 to the detail item layout, and only type-0 holders are filled; the base class
 * inflates the rows and creates the holders.
 */
package app.ui.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import app.device.AppInfoHelper;
import app.device.DateUtil;
import app.text.util.StringHelper;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.ServiceDetailBean;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * a adapter
 */
public class ServiceDetailAdapter extends BaseListAdapter<ServiceDetailBean> {
    public Context context;

    public ServiceDetailAdapter(Context context, List<ServiceDetailBean> list){
        // Passing null gives the base class an empty list of its own.
        super(null);
        this.context = context;
        if (this.layoutIds==null) {
            this.layoutIds = new SparseArray<>();
        }
        // Only type 0 is registered, which is also the base class's default view type.
        this.layoutIds.put(0, R.layout.item_service_detail);
    }

    @Override
    public void bindItem(ServiceViewHolder holder, ServiceDetailBean item) {
        ServiceDetailBean data = item;
        if (holder.getItemViewType()==0) {
            long currentTime = DateUtil.parseDateTime(data.getCurrentTime());
            String currentTimeString = DateFormat.getTimeInstance().format((new Date(currentTime)));
            String suffixString = "";
            switch (data.getRecordType()) {
                case 0:
                    // The label resource is prefixed with "%s" and formatted with a single space
                    // as the first argument, so for time T the text becomes T, then four spaces,
                    // then a space, then the label.
                    suffixString = String.format(Locale.ROOT, StringHelper.newBuilderWith("%s").append(context.getString(R.string.pause_hw_desktop)).toString(), " ");
                    suffixString = currentTimeString + "    " + suffixString;
                    break;
                case 1:
                    suffixString = String.format(Locale.ROOT, StringHelper.newBuilderWith("%s").append(context.getString(R.string.resume_hw_desktop)).toString(), " ");
                    suffixString = currentTimeString + "    " + suffixString;
                    break;
                case 2:
                    suffixString = String.format(Locale.ROOT, StringHelper.newBuilderWith("%s").append(context.getString(R.string.run_hw_desktop)).toString(), " ");
                    suffixString = currentTimeString + "    " + suffixString;
                    break;
                case 3:
                    // For type 3 the app name is looked up by package name; an empty result is
                    // replaced by "" and logged, so the format still receives a second argument.
                    String appName = AppInfoHelper.getInstance().getAppName(context, data.getAppPackageName());
                    if (!TextUtils.isEmpty(appName)) {
                        String language = Locale.getDefault().getLanguage();
                        // When the default language code is "bo" and the name ends with the first
                        // character shown, that character is replaced by the second one shown;
                        // otherwise the name is kept unchanged.
                        if (!TextUtils.isEmpty(language) && language.equals("bo") && appName.substring(appName.length() - 1).equals("\u0f0d")) {
                            appName = appName.substring(0, appName.length() - 1) + "\u0f0b";
                        } else {
                            DeviceUtils.logRdInfo("ServiceDetailAdapter", "no need to localize appName.");
                        }
                    } else {
                        appName = "";
                        DeviceUtils.logRdError("ServiceDetailAdapter", "appName is invalid.");
                    }
                    suffixString = String.format(Locale.ROOT, StringHelper.newBuilderWith("%s").append(context.getString(R.string.open_other_app)).toString(), " ", appName);
                    suffixString = currentTimeString + "    " + suffixString;
                    break;
                case 4:
                    suffixString = String.format(Locale.ROOT, StringHelper.newBuilderWith("%s").append(context.getString(R.string.close_hw_desktop)).toString(), " ");
                    suffixString = currentTimeString + "    " + suffixString;
                    break;
            }
            // A record type outside 0 to 4 matches no case, so the detail text is set to an empty
            // string.
            holder.setTextOf(R.id.service_handle_detail, suffixString);
        }
    }
}
