package com.huawei.hwremotedesktop.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.device.ContextHolder;
import app.device.RepeatClickGuard;
import app.presenter.connect.ConnectPresenter;
import app.ui.floatwindow.FloatViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

/**
 * Walks the app's screens as a user does: starts the launcher from the manifest, taps real views and
 * starts each screen from the intent the one before it sent.
 */
final class Screens {
    private Screens() {
    }

    /**
     * Robolectric runs the tests of a JVM in one class loader, so the app's process-wide holders keep
     * what the test before left (the first test's Application above all). A new process starts with
     * them empty: clear them and hold this test's Application, as DesktopApp does at start.
     */
    static void newProcess() {
        ContextHolder.INSTANCE.contextRef = new WeakReference<>(RuntimeEnvironment.getApplication());
        RepeatClickGuard.lastClickTime = 0;
        RepeatClickGuard.lastClickId = 0;
        FloatViewManager.instance = null;
        ConnectPresenter.INSTANCE = null;
    }

    static RegionSelectActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(RegionSelectActivity.class, launch).get();
    }

    /**
     * Starts a screen as Android does: one that finishes in onCreate is destroyed without being
     * started or resumed (Robolectric's setup() would resume it all the same).
     */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        if (controller.get().isFinishing()) {
            return controller.destroy();
        }
        return controller.start().postCreate(null).resume().visible();
    }

    /**
     * Taps a view as a user does, a second or more after the last tap: the app's repeated-tap guard
     * reads the wall clock, which a test does not wait for.
     */
    static void click(View view) {
        RepeatClickGuard.lastClickTime -= 1000;
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that {@code from} sent, checking that it is the expected one. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent).get();
    }

    /** Taps the link of a text view whose text reads {@code label}. */
    static void clickLink(TextView view, CharSequence label) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label.toString())) {
                RepeatClickGuard.lastClickTime -= 1000;
                span.onClick(view);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no link " + label + " in " + text);
    }
}
