/*
 * Supplies rows for the sectioned region list. Each row is a map whose value is shown as the
 * region name, and the row at selectedPosition gets a pressed text style while the others get the
 * normal style. The list and context are handed to SectionedListAdapter and also kept here, and
 * getView reads them directly.
 */
package app.ui.region;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sidebar.index.SectionedListAdapter;

import com.huawei.hwremotedesktop.R;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * description Adapter for region select.
 *
 */
public class RegionListAdapter extends SectionedListAdapter {
    public Context context;

    public List<HashMap<String, String>> regions;

    /**
     * -1 matches no position, so no row is highlighted until a caller sets an index.
     */
    public int selectedPosition = -1;

    /**
     * Constructs RegionListAdapter instance.
     *
     * @param context instance of Context.
     * @param resourceIdentifier resource id.
     * @param sectionResourceIdentifier section id.
     * @param indexedStrings list of country.
     * @param field local field country letter.
     */
    public RegionListAdapter(Context context, int resourceIdentifier, int sectionResourceIdentifier,
        List<HashMap<String, String>> indexedStrings, String field) {
        super(context, resourceIdentifier, sectionResourceIdentifier, indexedStrings, field);
        this.context = context;
        this.regions = indexedStrings;
    }

    @Override
    public int getCount() {
        return regions == null ? 0 : regions.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items: getItem returns an empty Optional for every position, and
        // getItemId returns 0.
        return Optional.empty();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_region_select_item, null);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
            viewHolder.textView = (HwTextView) convertView.findViewById(R.id.list_view_item_text);
        } else if (convertView.getTag() instanceof ViewHolder) {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled view whose tag is not a ViewHolder leaves the holder null, so that view is
        // returned unbound.
        if (viewHolder == null) {
            return convertView;
        }

        // selectedPosition is compared on every bind, so a change restyles a row only when that
        // row is bound again.
        if (selectedPosition == position) {
            viewHolder.textView.setTextAppearance(R.style.country_press_select_style);
        } else {
            viewHolder.textView.setTextAppearance(R.style.country_normal_select_style);
        }

        if (regions == null) {
            return convertView;
        }

        Map<String, String> codeMap = regions.get(position);
        // Each entry's value overwrites the text, so the row shows the last value visited; for a
        // one-entry map that is its only value.
        for (Map.Entry<String, String> entry : codeMap.entrySet()) {
            viewHolder.textView.setText(entry.getValue());
        }
        return convertView;
    }

    public static class ViewHolder {
        public HwTextView textView;
    }
}
