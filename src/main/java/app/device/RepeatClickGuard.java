/*
 * Flags a click as a repeat when it has the same id as the previous click and comes less than 1000
 * ms after it. The state is static and shared by all callers.
 */
package app.device;

public class RepeatClickGuard {
    private static final long MIN_CLICK_INTERVAL = 1000;
    public static long lastClickTime = 0;
    public static int lastClickId = 0;

    /**
     * is this click repeat
     *
     * @return boolean
     */
    public static boolean isRepeatClick() {
        return checkRepeatClick(0);
    }

    /**
     * whether repeat click
     *
     * @param clickId int
     * @return boolean
     */
    public static boolean checkRepeatClick(int clickId) {
        long clickTime = System.currentTimeMillis();
        long diffTime = clickTime - lastClickTime;
        // The time is stored even for rejected clicks, so taps on id 5 at 0, 600 and 1200 ms give
        // false, true, true.
        lastClickTime = clickTime;
        if (lastClickId == clickId && diffTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickId = clickId;
        return false;
    }
}
