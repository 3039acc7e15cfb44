/*
 * Holds one row view and caches its child views by id, so repeated findCachedView and setTextOf
 * calls avoid searching the row again for ids that exist.
 */
package app.ui.service;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public final class ServiceViewHolder extends BaseViewHolder {
    public final SparseArray<View> views = new SparseArray<>();
    public ServiceViewHolder(View itemView) {
        super(itemView);
    }

    public <T extends View> T findCachedView(int id) {
        View result = views.get(id);
        // A missing id stores null, which reads back as absent, so the search repeats on each
        // call.
        if (result == null){
            result = itemView.findViewById(id);
            views.put(id, result);
        }
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        return (T)result;
    }

    public BaseViewHolder setTextOf(int viewId, String text) {
        View view = this.findCachedView(viewId);
        if (view != null && view instanceof TextView) {
            ((TextView)view).setText(text);
        }
        return this;
    }
}
