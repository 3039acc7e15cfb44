package app.common.util;

import java.util.Objects;

/**
 * Checks on values handed between the Kotlin helpers and Java callers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Accepts a value that must not be null.
     *
     * @param value the value
     */
    public static void accept(Object value) {
        Objects.requireNonNull(value, "value");
    }
}
