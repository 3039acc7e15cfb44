/*
 * Orders list items for the sectioned adapter. Each item's key text is mapped to a section label
 * through the adapter's section map. Items sort by section, with empty-label sections last, and
 * then by key using the fallback comparator.
 */
package sidebar.index;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public class ItemSectionComparator implements Comparator<Map<String, ?>> {
    public final SectionedListAdapter adapter;
    public final Comparator<? super String> fallback;

	public ItemSectionComparator(SectionedListAdapter adapter,
			Comparator<? super String> comparator) {
		this.adapter = adapter;
		this.fallback = comparator;
	}

	public int compare(Map<String, ?> item1, Map<String, ?> item2) {
		String str1 = item1.get(this.adapter.keyField).toString();
		String str2 = item2.get(this.adapter.keyField).toString();
		String section1 = this.adapter.sectionByKey.get(str1);
		String section2 = this.adapter.sectionByKey.get(str2);
		// With no fallback, every pair compares equal, so the stable sort keeps the existing
		// order.
		if (this.fallback == null)
			return 0;
		if (("".equals(section1)) && ("".equals(section2))) {
			int i = this.fallback.compare(str1, str2);
			if (i != 0)
				return i;
		}
		// An item with an empty section goes after any item with a named section.
		if (("".equals(section1)) && (!"".equals(section2)))
			return 1;
		if (("".equals(section2)) && (!"".equals(section1)))
			return -1;
		if ((this.adapter.hashSectionLast)
				&& (!((String) section1).equals(section2))) {
			if ("#".equals(section1))
				return 1;
			if ("#".equals(section2))
				return -1;
		}
		// Under a Chinese default locale, shorter section labels come first: "A" sorts before "AB"
		// before any collation is applied.
		if ("zh".equals(Locale.getDefault().getLanguage())) {
			int j = SectionedListAdapter.compareLength(this.adapter,
					(String) section1, (String) section2);
			if (j != 0)
				return j;
		}
		int k = this.fallback.compare((String) section1, (String) section2);
		if (k != 0)
			return k;
		return this.fallback.compare(str1, str2);
	}
}
