/*
 * Builds an alphabetical index over a list of maps in its constructor. Each item's key field is
 * read as text and given a section label, and the items per label are counted. The labels are then
 * sorted with SectionNameComparator into a SectionIndex. The item list is sorted in place with
 * ItemSectionComparator, so list positions line up with the section start positions. Each row
 * shows the key field of its item in a TextView; notifyDataSetChanged only notifies observers and
 * does not rebuild the sections.
 */
package sidebar.index;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import sidebar.locale.SectionNameHelper;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionedListAdapter extends BaseAdapter {// BaseAdapter implements ListAdapter, SpinnerAdapter

    /**
     * Holds the collation key for each key text; items with duplicate key text keep the last key.
     */
    public Map<String, CollationKey> collationKeys; // Map<KEY, CollationKey>
    public List<? extends Map<String, ?>> items;
    public LayoutInflater inflater;
    /**
     * This is the map key whose value, via toString(), gives each item's key text and display
     * text.
     */
    public String keyField;

    public final Object lock = new Object();

    /**
     * It is set false in the constructor, so "#" gets no special placement in the constructor's
     * sorts.
     */
    public boolean hashSectionLast;
    public int layoutId;
    /**
     * Maps each key text to its section label; items with equal key text share one entry.
     */
    public Map<String, String> sectionByKey; // Map<KEY, SECTION>
    public SectionIndex sectionIndexer;
    /**
     * A value of 0 means the inflated root view is itself the TextView.
     */
    public int textViewId = 0;

    /**
     * The layout comes from textViewResourceId, and the TextView inside it from the third
     * argument. itemList is sorted in place, so the caller's list is reordered.
     */
    public SectionedListAdapter(Context context, int textViewResourceId, int three,
            List<? extends Map<String, ?>> itemList, String keyField) {

        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        this.layoutId = textViewResourceId;
        this.textViewId = three;
        hashSectionLast = false;
        items = itemList;
        this.keyField = keyField;
        String sectionName;
        SectionNameHelper sectionNameHelper = SectionNameHelper.getInstance();
        // Counts items per label. The insertion order does not matter because the labels are
        // sorted below.
        Map<String, Integer> sections = new LinkedHashMap(16);
        sectionByKey = new HashMap(16);
        collationKeys = new HashMap(16);
        Collator collator = Collator.getInstance();
        int size = items.size();

        for (int i = 0; i < size; i++) {
            // Each item must hold a non-null value under keyField, or toString() throws.
            String name = items.get(i).get(keyField).toString();
            CollationKey collationKey = collator.getCollationKey(name);
            collationKeys.put(name, collationKey);

            // An empty key gets the empty label, which both comparators place last.
            if (TextUtils.isEmpty(name)) {
                sectionName = "";
            } else {
                char firstChar = name.charAt(0);
                if ("TW".equals(sectionNameHelper.locale.getCountry())
                        && firstChar >= '\u3105' && firstChar <= '\u3129') {
                    // Bopomofo letters are sections of their own
                    sectionName = String.valueOf(firstChar);
                } else if ("ar".equals(sectionNameHelper.locale.getLanguage())
                        && firstChar < '\u0626' && firstChar > '\u0621') {
                    // Alef variants share one section
                    sectionName = "\u0622";
                } else {
                    // Any other name takes the label of the bucket that the helper's indexer
                    // assigns to it.
                    int bucket = sectionNameHelper.indexer.getBucketIndex(name);
                    sectionName = sectionNameHelper.indexer.getBucketLabel(bucket);
                }
            }

            sectionByKey.put(name, sectionName);
            // If two keys map to label L and one to label M, the counts end as L=2 and M=1.
            if (sections.containsKey(sectionName)) {
                sections.put(sectionName, Integer.valueOf(((Integer) sections.get(sectionName)).intValue() + 1));
            } else {
                sections.put(sectionName, Integer.valueOf(1));
            }
        }

        // The sorted labels and their counts become section starts. For example, counts [2, 1]
        // give starts [0, 2] and an itemCount of 3.
        String[] sectionNames = sections.keySet().toArray(new String[0]);
        Arrays.sort(sectionNames, new SectionNameComparator(this, collator));
        int[] sectionCounts = new int[sectionNames.length];

        for (int i = 0; i < sectionNames.length; i++) {
            sectionCounts[i] = sections.get(sectionNames[i]).intValue();
        }

        sectionIndexer = new SectionIndex(sectionNames, sectionCounts);
        // The items are sorted only after sectionByKey is complete, because ItemSectionComparator
        // reads it for every comparison.
        synchronized (lock) {
            Collections.sort(items, new ItemSectionComparator(this, collator));
        }
        super.notifyDataSetChanged();
    }

    /**
     * Compares only lengths: "AB" against "C" gives 1, equal lengths give 0 so callers fall
     * through to collation, and a null argument gives 0.
     */
    public static int compareLength(SectionedListAdapter context, String sectionlist, String itemlist) {
        int result = 0;

        if (sectionlist == null || itemlist == null) {
            result = 0;
        } else {
            int sectionslength = sectionlist.length();
            int itemslength = itemlist.length();

            if (sectionslength > itemslength) {
                result = 1;
            } else if (sectionslength < itemslength) {
                result = -1;
            }
        }

        return result;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns the key field value, or an empty string for a null list or an out-of-range position.
     */
    @Override
    public Object getItem(int position) {
        if (this.items == null) {
            return "";
        }

        if (position >= 0 && position < getCount()) {
            return this.items.get(position).get(keyField);
        }

        return "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int layout = this.layoutId;
        // A recycled view is reused as is and inflated only when none is given.
        if (view == null) {
            view = this.inflater.inflate(layout, parent, false);
        }

        TextView textView = null;

        // If the found view is not a TextView, the failed cast is rethrown as
        // IllegalStateException. With id 0 and a non-TextView root, no text is set.
        try {
            int textviewId = this.textViewId;
            if (textviewId == 0) {
                if ((view instanceof TextView)) {
                    textView = (TextView) view;
                }
            } else {
                textView = (TextView) view.findViewById(textviewId);
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException(
                    "HwSortedTextListAdapter requires the resource ID to be a TextView");
        }

        Object item = getItem(position);
        if (textView != null) {
            // CharSequence values are set as they are, keeping any spans. Other values go through
            // String.valueOf, so null shows as "null".
            boolean isnotCharSequence = !(item instanceof CharSequence);
            textView.setText(isnotCharSequence ? String.valueOf(item) : ((CharSequence) item));
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Returns the SectionIndex's copy of the labels, in sorted section order.
     */
    public Object[] getSections() {
        return this.sectionIndexer.getSections();
    }
}
