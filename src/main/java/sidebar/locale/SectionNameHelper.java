/*
 * getInstance is synchronized and keeps one helper. It rebuilds the helper only when
 * Locale.getDefault() no longer equals the cached locale. Indexer maps a name to its bucket number
 * and maps that number back to the bucket's label.
 */
package sidebar.locale;

import android.icu.text.AlphabeticIndex;

import java.util.Locale;

/**
 * Index labels of the default locale's alphabet, e.g. "A" for "Austria" (ICU's alphabetic index);
 * made anew when the default locale changes.
 */
public class SectionNameHelper {
    public static SectionNameHelper instance;
    public final Locale locale;
    public final Indexer indexer;

    public SectionNameHelper(Locale locale) {
        this.locale = locale;
        // ICU's immutable index is a fixed, thread-safe snapshot of the locale's buckets, so one
        // instance can serve every caller of getInstance.
        this.indexer = new Indexer(new AlphabeticIndex<String>(locale).buildImmutableIndex());
    }

    public static synchronized SectionNameHelper getInstance() {
        Locale locale = Locale.getDefault();
        if (instance == null || !instance.locale.equals(locale)) {
            instance = new SectionNameHelper(locale);
        }
        return instance;
    }

    public static class Indexer {
        public final AlphabeticIndex.ImmutableIndex<String> index;

        public Indexer(AlphabeticIndex.ImmutableIndex<String> index) {
            this.index = index;
        }

        /**
         * The number returned here is the argument getBucketLabel accepts to give that bucket's
         * label.
         */
        public int getBucketIndex(String name) {
            return index.getBucketIndex(name);
        }

        public String getBucketLabel(int bucketIndex) {
            return index.getBucket(bucketIndex).getLabel();
        }
    }
}
