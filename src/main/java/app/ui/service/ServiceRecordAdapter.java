/*
 * Binds service session records into card rows. Each bind restyles the card, shows the start date
 * as the title along with the full start date-time, and fills the end time and duration only when
 * the record has a close time. Each bound row gets a click listener that holds its record and
 * opens the detail screen through the host.
 */
package app.ui.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;


import app.device.DateUtil;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.ServiceRecordBean;
import com.huawei.uikit.phone.hwadvancedcardview.widget.HwAdvancedCardView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class ServiceRecordAdapter extends BaseListAdapter<ServiceRecordBean> {
    public Context context;

    public RecordHost<ServiceRecordBean> host;

    public ServiceRecordAdapter(Context context, List<ServiceRecordBean> items){
        super(null);
        this.context = context;
        if (this.layoutIds==null) {
            this.layoutIds = new SparseArray<>();
        }
        // Type 0 maps to the record item layout, and the items come from the empty base list
        // created by super(null).
        this.layoutIds.put(0, R.layout.item_service_record);
    }

    @Override
    public void bindItem(ServiceViewHolder holder, ServiceRecordBean item) {
        ServiceRecordBean data = item;
        if (holder.getItemViewType()==0) {
            View cardView = holder.findCachedView(R.id.service_record_card_view);
            // Card colour, padding and corner radius are reapplied on every bind, and only when
            // the view is an HwAdvancedCardView.
            if (cardView instanceof HwAdvancedCardView) {
                HwAdvancedCardView advancedCardView = (HwAdvancedCardView)cardView;
                advancedCardView.setCardBackgroundColor(context.getColor(R.color.emui_card_bg));
                int startPadding = (int)context.getResources().getDimension(R.dimen.emui_dimens_notification_start);
                int endPadding = (int)context.getResources().getDimension(R.dimen.emui_dimens_notification_end);
                advancedCardView.setContentPadding(startPadding, 0, endPadding, 0);
                advancedCardView.setRadius(context.getResources().getDimension(R.dimen.emui_corner_radius_card));
            }
            long mStartTime = DateUtil.parseDateTime(data.getStartTime());
            holder.setTextOf(R.id.tv_record_title, DateUtil.formatDate(mStartTime));
            String startTime = DateFormat.getDateTimeInstance().format((new Date(mStartTime)));
            holder.setTextOf(R.id.tv_start_time, context.getString(R.string.start_time, startTime));
            String closeTime = data.getCloseTime();
            String closeTimeString = "";
            // The last three characters are removed only to test whether anything remains, so a
            // close time of three characters or fewer counts as absent; for example, "abcd" leaves
            // "a", while "abc" leaves "".
            if (!TextUtils.isEmpty(closeTime) && closeTime.length() >= 3) {
                closeTimeString = closeTime.substring(0, closeTime.length() - 3);
            }
            if (!TextUtils.isEmpty(closeTimeString)) {
                // The full close time, not the shortened one, is parsed for display.
                holder.setTextOf(R.id.tv_close_time, context.getString(R.string.end_time, DateFormat.getDateTimeInstance().format((new Date(DateUtil.parseDateTime(data.getCloseTime()))))));
                holder.setTextOf(R.id.tv_cost_time, context.getString(R.string.service_time, data.getCostTime()));
            } else {
                holder.setTextOf(R.id.tv_close_time, context.getString(R.string.end_time, ""));
                holder.setTextOf(R.id.tv_cost_time, context.getString(R.string.service_time, ""));
            }
            // A new listener is set on each bind, so a recycled row opens the record it currently
            // shows.
            holder.itemView.setOnClickListener(new ServiceRecordClickListener(this, data));
        }
    }
}
