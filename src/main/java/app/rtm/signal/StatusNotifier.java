/*
 * RtmAdapter2.notifyStatus posts this to the main thread. It delivers one status to each non-null
 * status listener, always with -1 as the extra value.
 */
package app.rtm.signal;

public final class StatusNotifier implements Runnable {

    public final RtmAdapter2 adapter;
    public final int state;

    public StatusNotifier(RtmAdapter2 outer, int status) {
        adapter = outer;
        state = status;
    }

    @Override
    public final void run() {
        RtmAdapter2 o = adapter;
        int s = state;

        for (RtmAdapter.StatusListener l : o.statusListeners) {
            if (l != null) {
                l.onStatusChanged(s, -1);
            }
        }
    }
}
