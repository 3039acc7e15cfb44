/*
 * Returns a Uri's decoded query string, or null when it has none. It keeps no state, so one
 * INSTANCE is shared.
 */
package app.listener;

import android.net.Uri;

import java.util.function.Function;

/**
 * 从Uri中提取查询参数。
 */
public final class QueryExtractor implements Function<Uri, String> {
    public static final QueryExtractor INSTANCE = new QueryExtractor();

    private QueryExtractor() {
    }

    @Override
    public String apply(Uri uri) {
        return uri.getQuery();
    }
}
