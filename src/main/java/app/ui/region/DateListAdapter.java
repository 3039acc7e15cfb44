/*
 * Feeds a list view with one row per date string. Each row inflates a layout that holds a version
 * date TextView, keeps that view in a ViewHolder stored as the row's tag, and shows the string
 * re-formatted through DateUtil.
 */
package app.ui.region;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.device.DateUtil;

import com.huawei.hwremotedesktop.R;

import java.util.List;

/**
 * description Adapter for a list of dates.
 *
 */
public class DateListAdapter extends BaseAdapter {
    public Context context;

    public List<String> dates;

    /**
     * Constructs DateListAdapter instance.
     *
     * @param context instance of Context.
     * @param dates list of dates.
     */
    public DateListAdapter(Context context, List<String> dates) {
        this.context = context;
        this.dates = dates;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an id does not follow its item if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.common_update_detail_button_layout, null);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.version_date);
            // The tag lets a recycled row skip findViewById on later binds.
            convertView.setTag(viewHolder);
        } else if (convertView.getTag() instanceof ViewHolder) {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (dates == null) {
            return convertView;
        }

        // Each entry is treated as a date without a time, so a midnight time is appended before
        // parseDateTime; the resulting millisecond value is then formatted back to a date.
        String data = dates.get(position) + " " + "00:00:00";
        long longData = DateUtil.parseDateTime(data);
        viewHolder.dateView.setText(DateUtil.formatDate(longData));
        return convertView;
    }

    public static class ViewHolder {
        public TextView dateView;
    }
}
