package app.device;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The weak reference lets the context be collected, so readers must handle get() returning null.
 */
public final class ContextHolder {

    public static final ContextHolder INSTANCE = new ContextHolder();

    /**
     * hold the context to avoid memory leak
     */
    public WeakReference<Context> contextRef;
}
