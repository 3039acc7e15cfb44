/*
 * Maps an Intent to its data Uri and keeps no state, so one shared INSTANCE serves every caller.
 * The result is null when the Intent has no data.
 */
package app.listener;

import android.content.Intent;
import android.net.Uri;

import java.util.function.Function;

/**
 * 从Intent中提取数据。
 */
public final class IntentDataFunction implements Function<Intent, Uri> {
    public static final IntentDataFunction INSTANCE = new IntentDataFunction();

    private IntentDataFunction() {
    }

    @Override
    public Uri apply(Intent intent) {
        return intent.getData();
    }
}
