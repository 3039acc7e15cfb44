/*
 * Holds two fixed attribute id arrays named for the spinner: twenty-one for the spinner itself and
 * two for its popup.
 */
package ui.spinner;

public final class SpinnerAttrs {
    public static final int[] spinnerAttrs = {2130903220, 2130903254, 2130903260, 2130903262, 2130903263,
        2130903264, 2130903265, 2130903266, 2130903267, 2130903327, 2130903328, 2130903329, 2130903334,
        2130903337, 2130903339, 2130903361, 2130903365, 2130903366, 2130903367, 2130903368, 2130903405};

    public static final int[] popupAttrs = {2130903214, 2130903215};
}
