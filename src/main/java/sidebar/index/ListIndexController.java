/*
 * Links a ListView to a SideIndexView. A tap on the index scrolls the list to that section's first
 * item, and each scroll event sets the index overlay text to the section of the top visible item.
 * atSectionEnd is set when the tapped section could not reach the top of the list. While it is
 * set, the scroll listener keeps the tapped name instead of recomputing it, until a scroll-state
 * change or the list leaving its end clears it. The adapter is captured only if the ListView
 * already holds a SectionedListAdapter when this object is built.
 */
package sidebar.index;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import lib.ui.kit.common.indexer.SideIndexView;

public class ListIndexController {
    /**
     * Set when the list could not scroll far enough and was moved to its last item instead.
     */
    public boolean atSectionEnd;
    public SectionedListAdapter adapter;

    public SideIndexView indexView;
    public ListView listView;
    public boolean scrolling;

    /**
     * sectionIndex selects the scroll target through the adapter's indexer, while sectionName is
     * only shown as overlay text.
     */
    public SideIndexView.OnIndexListener indexCallback = new SideIndexView.OnIndexListener() {
        @Override
        public void onItemClick(String section, int sectionIndex, int sectionOffset) {
            scrollToSection(section, sectionIndex, sectionOffset);
        }
    };

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            ListIndexController listIndexController = ListIndexController.this;
            if (listIndexController.adapter == null) {
                return;
            }
            // visibleEnd equal to totalItemCount means the last item is on screen.
            int visibleEnd = firstVisibleItem + visibleItemCount;
            if (visibleEnd < totalItemCount
                    || listIndexController.listView.getSelectedItemPosition() == firstVisibleItem) {
                atSectionEnd = false;
            }
            // If the last child's bottom is not flush with the list height, the list is not fully
            // scrolled to its end, so the tapped-section text is no longer kept.
            if (visibleEnd == totalItemCount) {
                ViewGroup viewgroup = listView;
                View view1 = viewgroup.getChildAt(viewgroup.getChildCount() - 1);
                if (view1 != null && view1.getBottom() != listView.getHeight()) {
                    atSectionEnd = false;
                }
            }
            // When the list is pinned at its end, the top item can belong to an earlier section
            // than the tapped one, so the overlay keeps the tapped name instead.
            if (!atSectionEnd) {
                String sectionName;
                indexView.invalidate();
                // getSectionForPosition returns -1 outside 0..itemCount-1, and getSectionName
                // turns that into an empty label.
                int sectionTitle = adapter.sectionIndexer.getSectionForPosition(firstVisibleItem);
                sectionName = getSectionName(sectionTitle);
                indexView.setOverLayInfo(sectionName);
            }
            // The overlay is shown and an accessibility scroll event is sent only while a touch or
            // fling scroll is in progress.
            if (scrolling) {
                indexView.showOverlay(indexView.overlayText);
                listView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int state) {
            // Any scroll-state change ends the pinned-at-end case. Returning to idle hides the
            // overlay.
            atSectionEnd = false;
            if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                scrolling = true;
                return;
            }
            scrolling = false;
            indexView.hideOverlay();
        }
    };

    public ListIndexController(ListView listView, SideIndexView indexView) {
        SectionedListAdapter sectionedListAdapter;
        this.listView = listView;
        this.indexView = indexView;

        indexView.setListViewAttachTo(listView);
        ListAdapter adapter = listView.getAdapter();

        if (adapter instanceof SectionedListAdapter) {
            sectionedListAdapter = (SectionedListAdapter) adapter;
            this.adapter = sectionedListAdapter;
            int firstVisibleItem = this.listView.getFirstVisiblePosition();
            SectionedListAdapter sectionedListAdapter2 = this.adapter;
            String sectionName = getSectionName(sectionedListAdapter2.sectionIndexer.getSectionForPosition(firstVisibleItem));
            this.indexView.setSectionText(sectionName);
        }
    }

    /**
     * Example: the section starts at 90, 10 rows are visible and the list has 95 items. Since 90 +
     * 10 > 95, the list jumps to item 94 and atSectionEnd is set. A position of -1 scrolls
     * nowhere.
     */
    public final void scrollToSection(String sectionName, int sectionIndex, int sectionOffset) {
        int position = adapter.sectionIndexer.getPositionForSection(sectionIndex);
        int viewCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1;
        int selectedPosition = position;

        if (selectedPosition != -1 && position + viewCount <= listView.getCount()) {
            listView.setSelection(selectedPosition);
        }

        if (position + viewCount > listView.getCount()) {
            atSectionEnd = true;
            listView.setSelection(listView.getCount() - 1);
        }

        indexView.sectionOffset = sectionOffset;
        indexView.setOverLayInfo(sectionName);
        indexView.showOverlay(sectionName);
    }

    /**
     * Returns an empty label for -1, out-of-range indexes, or non-String section entries.
     */
    public final String getSectionName(int position) {
        if (adapter.getSections().length > position && position >= 0 //
                && (adapter.getSections()[position] instanceof String)) {
            return adapter.getSections()[position].toString();
        }
        return "";
    }
}
