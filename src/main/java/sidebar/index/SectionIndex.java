package sidebar.index;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Maps flat list positions to sections; rows must be ordered section by section, in the same order
 * as sectionNames.
 */
public class SectionIndex implements SectionIndexer {
    /**
     * Total number of items in the list.
     */
    public int itemCount;
    /**
     * Section names.
     */
    public String[] sectionNames;
    /**
     * Position of the first item of each section.
     */
    public int[] sectionStarts;

    /**
     * Constructor.
     * 
     * @param sectionNames
     *            Section names.
     * @param sectionCounts
     *            Number of items in each section.
     */
    public SectionIndex(String[] sectionNames, int[] sectionCounts) {

        // Mismatched lengths leave both arrays null and itemCount 0.
        if (sectionNames.length != sectionCounts.length) {
            return;
        }

        int size = sectionNames.length;
        this.sectionNames = new String[size];
        System.arraycopy(sectionNames, 0, this.sectionNames, 0, size);
        sectionStarts = new int[size];

        int start = 0;
        for (int i = 0; i < size; i++) {
            // The trim writes to the copy, so the caller's array is left unchanged; null names
            // become "".
            if (sectionNames[i] == null) {
                this.sectionNames[i] = "";
            } else {
                this.sectionNames[i] = sectionNames[i].trim();
            }

            // Running sum, e.g. counts {3, 0, 2} give starts {0, 3, 3} and itemCount 5.
            sectionStarts[i] = start;
            start += sectionCounts[i];
        }

        itemCount = start;
    }

    public int getPositionForSection(int section) {
        if (section < 0 || section >= sectionNames.length) {
            return -1;
        }

        return sectionStarts[section];
    }

    public int getSectionForPosition(int position) {
        if (position < 0 || position >= itemCount) {
            return -1;
        }

        // Needs sectionStarts non-decreasing. Example: starts {0, 3, 5}, position 4 gives -3, so
        // -(-3) - 2 = section 1. With empty sections, equal starts may match any of them.
        int index = Arrays.binarySearch(sectionStarts, position);

        /*
         * Binary search results in two cases: the value is found, or it isn't. If found, that
         * section is returned. Otherwise, the index of where it "would" be is returned: (-(insert
         * index) - 1). Therefore, to find the section, while the value is not found, we want to
         * translate the position back to it's corresponding index (-(insert index + 1)) and return
         * the section before: (-(insert index +1) - 1).
         */
        return index < 0 ? -index - 2 : index;
    }

    public Object[] getSections() {
        if (sectionNames == null || sectionNames.length == 0) {
            return new String[0];
        }

        // A copy, so callers cannot change the stored names.
        Object[] sections = new String[sectionNames.length];
        System.arraycopy(sectionNames, 0, sections, 0, sections.length);
        return sections;
    }
}
