/*
 * Groups three fixed arrays of attribute ids as public constants: eight for the ring, fifteen for
 * progress and two for progress style.
 */
package ui.progress;

/**
 * progress attributes
 *
 */
public final class ProgressAttrs {
    public static final int[] ringAttrs = {2130903286, 2130903287, 2130903288, 2130903330, 2130903356, 2130903357,
            2130903358, 2130903360};

    public static final int[] progressAttrs = {2130903341, 2130903342, 2130903343, 2130903344, 2130903345,
            2130903346, 2130903347, 2130903348, 2130903349, 2130903350, 2130903351, 2130903352, 2130903353,
            2130903354, 2130903355};

    public static final int[] progressStyleAttrs = {2130903261, 2130903331};
}
