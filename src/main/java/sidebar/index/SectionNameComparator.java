/*
 * Orders section labels. The empty label goes last, then "#" when the adapter's hashSectionLast is
 * set, then shorter labels first under a Chinese default locale, and finally the remaining labels
 * by the collator.
 */
package sidebar.index;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class SectionNameComparator implements Comparator<String> {
    public final SectionedListAdapter adapter;
    public final Collator collator;

	public SectionNameComparator(SectionedListAdapter adapter,
			Collator collator) {
		this.adapter = adapter;
		this.collator = collator;
	}

	@Override
	public int compare(String name1, String name2) {
		if ("".equals(name1))
			return 1;
		if ("".equals(name2))
			return -1;
		if ((this.adapter.hashSectionLast) && ("#".equals(name1)))
			return 1;
		if ((this.adapter.hashSectionLast) && ("#".equals(name2)))
			return -1;
		// For example, "A" sorts before "AB" here regardless of how the collator ranks them.
		if ("zh".equals(Locale.getDefault().getLanguage())) {
			int n = SectionedListAdapter.compareLength(this.adapter,
					name1, name2);
			if (n != 0)
				return n;
		}
		return this.collator.compare(name1, name2);
	}
}
