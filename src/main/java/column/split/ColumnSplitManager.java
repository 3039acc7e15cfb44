/*
 * Computes a column grid (column count, margin, gutter, column widths and overall widths) for the
 * current window. A strategy picked at construction supplies the column counts and a ColumnRect
 * for each mode. refresh first reads display metrics, then uses the window width when a reflective
 * platform check reports split mode; otherwise it picks a rect by mMode. calculateColumns does the
 * same work from a width and density the caller passes. Every path writes mWidth, mHeightPixel,
 * density, mColumns and mColumnRect and then ends in updateLayoutInfo, which derives the widths
 * that getWidth and getHeight return.
 */
package column.split;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import app.ui.column.screen.ScreenUtils;
import app.uimode.UiModeUtils;

public class ColumnSplitManager {
    public Context context;
    /**
     * While this is true, getRealWidth re-reads the display rotation on every call.
     */
    public boolean dirty;
    public float density;
    public boolean portrait;
    /**
     * Overwritten by the strategy in calculate and refresh.
     */
    public int mColumns = 4;
    public ColumnRect mColumnRect;
    public int mHeightPixel;
    public LayoutInfo mLayoutInfo;
    /**
     * Starts at -1; refresh treats -1 and 0 alike and uses the strategy's default rect for both.
     */
    public int mMode;
    public int mWidth;
    /**
     * Width last seen by getRealWidth; the rotation is re-read whenever a different width arrives.
     */
    public int lastWidth;
    public ColumnStrategy mpStrategy;

    /**
     * context must not be null: refresh reads its resources right away. Display mode 4 picks
     * AlternateColumnStrategy and every other mode picks DefaultColumnStrategy.
     */
    public ColumnSplitManager(Context context2) {
        new ArrayList<>();
        this.mMode = -1;
        this.mColumnRect = new ColumnRect(0, 0, 0, 0);
        this.dirty = true;
        this.context = context2;
        this.mpStrategy = UiModeUtils.getDisplayMode(context2) == 4 ? new AlternateColumnStrategy(context2) : new DefaultColumnStrategy(context2);
        // Runs during construction, so mLayoutInfo exists before getWidth or getHeight can be
        // called.
        refresh();
    }

    public final void calculate(float dp, float density2) {
        // The pair's first value becomes the column count and its second value is passed on to
        // createColumnRect; both depend only on the width in dp.
        Pair<Integer, Integer> columnGapPair = this.mpStrategy.getColumnInfo(dp);
        this.mColumns = columnGapPair.first.intValue();
        int intValue = columnGapPair.second.intValue();
        int mode = this.mMode;
        // A mode the strategy does not support falls back to 0 for building the rect, while mMode
        // itself is left unchanged.
        if (!this.mpStrategy.supportsMode(mode)) {
            mode = 0;
        }
        this.mColumnRect = this.mpStrategy.createColumnRect(this.mColumns, new Pair(this.mWidth, this.mHeightPixel), mode, intValue, density2);
    }

    /**
     * Mode 12 on a DefaultColumnStrategy is first resolved to a concrete mode. Mode 19 keeps the given
     * width.
     */
    public final int getRealWidth(int input_mWidth, float density2) {
        int actualNum = this.mMode == 12 && (this.mpStrategy instanceof DefaultColumnStrategy) ? ((DefaultColumnStrategy) this.mpStrategy).resolveMode(this.mWidth, this.mHeightPixel, this.mColumns) : this.mMode;
        if (actualNum == 19) {
            return input_mWidth;
        }
        Rect contentFrame2 = ScreenUtils.getContentInsets();

        Context mcontext = this.context;
        // Otherwise the cached portrait flag from an earlier call is reused.
        if (this.dirty || this.lastWidth != input_mWidth) {
            int rotation = 0;
            if (mcontext != null) {
                // Without a window manager the rotation stays 0, which counts as portrait.
                WindowManager windowManager = (WindowManager) mcontext.getSystemService("window");
                if (windowManager != null) {
                    rotation = windowManager.getDefaultDisplay().getRotation();
                }
            }
            this.portrait = true;
            // Only rotations 0 and 2 (the platform's 0 and 180 degree values) count as portrait.
            if (rotation != 0 && rotation != 2) {
                this.portrait = false;
            }
            this.lastWidth = input_mWidth;
        }
        if (!this.portrait) {
            return input_mWidth;
        }
        if (contentFrame2.left > 0 || contentFrame2.right > 0) {
            // In portrait with a left or right inset, the width becomes the configured width in
            // dp, converted to pixels, minus both insets; for example 360 dp at density 3 gives
            // 1080, and insets of 40 and 0 leave 1040.
            input_mWidth = toPixels(this.context.getResources().getConfiguration().screenWidthDp, density2) - contentFrame2.left - contentFrame2.right;
        }
        return input_mWidth;
    }

    public final void refresh() {
        ColumnRect realWidth;
        boolean isTarget = false;
        // This replaces mWidth, mHeightPixel and density with the display's values, so a width set
        // earlier by calculateColumns does not carry over.
        updateDisplayMetrics();
        Context mcontext = this.context;
        Activity activity = null;
        if (mcontext != null) {
            // Unwraps ContextWrapper layers until an Activity is found or a context that is not a
            // wrapper is reached.
            while (activity == null && mcontext != null) {
                if (mcontext instanceof Activity) {
                    activity = (Activity) mcontext;
                } else if (mcontext instanceof ContextWrapper) {
                    mcontext = ((ContextWrapper) mcontext).getBaseContext();
                } else {
                    mcontext = null;
                }
            }
        }
        if (activity != null && activity.getWindow() != null && activity.getWindow().getAttributes() != null) {
            isTarget = true;
        }
        if (isTarget) {
            Activity activity2 = null;
            if (activity != null) {
                Context mcontext1 = activity;
                // Starting from an Activity, this loop ends on its first step, so activity2 is the
                // same object as activity.
                while (activity2 == null && mcontext1 != null) {
                    if (mcontext1 instanceof Activity) {
                        activity2 = (Activity) mcontext1;
                    } else if (mcontext1 instanceof ContextWrapper) {
                        mcontext1 = ((ContextWrapper) mcontext1).getBaseContext();
                    } else {
                        mcontext1 = null;
                    }
                }
            }
            boolean isSplitMode = false;
            if (activity2 != null) {
                // Ask the platform's activity splitter through reflection whether split mode is active.
                try {
                    Class<?> clazz = Class.forName("com.huawei.android.app.IHwActivitySplitterImplEx");
                    Object newInstance = clazz.getDeclaredConstructor(Activity.class, Boolean.TYPE).newInstance(activity2, true);
                    Object invoke = clazz.getMethod("isSplitMode").invoke(newInstance, new Object[0]);
                    if (invoke instanceof Boolean) {
                        isSplitMode = ((Boolean) invoke).booleanValue();
                        Log.d("HwColumnSplitManager", "isReflectSplitMode: " + isSplitMode);
                    } else {
                        Log.w("HwColumnSplitManager", "isSplitMode: object is not Boolean");
                    }
                } catch (ClassNotFoundException e) {
                    Log.w("HwColumnSplitManager", "isSplitMode: class not found");
                } catch (NoSuchMethodException e) {
                    Log.w("HwColumnSplitManager", "isSplitMode: method not found");
                } catch (IllegalAccessException e) {
                    Log.w("HwColumnSplitManager", "isSplitMode: illegal access exception");
                } catch (InstantiationException e) {
                    Log.w("HwColumnSplitManager", "isSplitMode: instantiation exception");
                } catch (InvocationTargetException e) {
                    Log.w("HwColumnSplitManager", "isSplitMode: invocation target exception");
                }
            }
            // The density check keeps the division below from running with a zero density.
            if (isSplitMode && Float.compare(this.density, 0.0f) != 0) {
                this.mWidth = activity.getWindow().getAttributes().width;
                // The window width is converted to dp before the strategy sees it; for example
                // 1200 px at density 2 gives 600 dp. This path returns before getRealWidth and the
                // mode switch run.
                calculate(((float) this.mWidth) / this.density, this.density);
                Log.d("HwColumnSystem", "split mode, mWidthPixel: " + this.mWidth);
                updateLayoutInfo();
                return;
            }
        }
        // Only API levels above 28 correct the width through getRealWidth.
        if (Build.VERSION.SDK_INT > 28) {
            this.mWidth = getRealWidth(this.mWidth, this.density);
        }
        if (this.context != null) {
            // In this path the column count comes from the strategy's default, not from the width.
            int columns = this.mpStrategy.getDefaultColumns();
            this.mColumns = columns;
            int mode = this.mMode;
            if (!(mode == -1 || mode == 0)) {
                // Modes 12, 20 and 21 receive the column count and the pixel size; every mode not
                // listed, such as 11 or 13 to 16, gets the default rect.
                switch (mode) {
                    case 1:
                        realWidth = this.mpStrategy.getRectForMode1();
                        break;
                    case 2:
                        realWidth = this.mpStrategy.getRectForMode2();
                        break;
                    case 3:
                        realWidth = this.mpStrategy.getRectForMode3();
                        break;
                    case 4:
                        realWidth = this.mpStrategy.getRectForMode4();
                        break;
                    case 5:
                        realWidth = this.mpStrategy.getRectForMode5();
                        break;
                    case 6:
                        realWidth = this.mpStrategy.getRectForMode6();
                        break;
                    case 7:
                        realWidth = this.mpStrategy.getRectForMode7();
                        break;
                    case 8:
                        realWidth = this.mpStrategy.getRectForMode8();
                        break;
                    case 9:
                        realWidth = this.mpStrategy.getRectForMode9();
                        break;
                    case 10:
                        realWidth = this.mpStrategy.getRectForMode10();
                        break;
                    case 12:
                        realWidth = this.mpStrategy.getRectForMode12(columns, this.mWidth, this.mHeightPixel);
                        break;
                    case 17:
                        realWidth = this.mpStrategy.getRectForMode17();
                        break;
                    case 18:
                        realWidth = this.mpStrategy.getRectForMode18();
                        break;
                    case 19:
                        realWidth = this.mpStrategy.getRectForMode19();
                        break;
                    case 20:
                        realWidth = this.mpStrategy.getRectForMode20(columns, this.mWidth, this.mHeightPixel);
                        break;
                    case 21:
                        realWidth = this.mpStrategy.getRectForMode21(columns, this.mWidth, this.mHeightPixel);
                        break;
                    default:
                        realWidth = this.mpStrategy.getDefaultRect();
                        break;
                }
                this.mColumnRect = realWidth;
                Log.d("HwColumnSystem", "normal mode, mWidthPixel: " + this.mWidth);
                updateLayoutInfo();
                return;
            }
            realWidth = this.mpStrategy.getDefaultRect();
            this.mColumnRect = realWidth;
            Log.d("HwColumnSystem", "normal mode, mWidthPixel: " + this.mWidth);
            updateLayoutInfo();
            return;
        }
        Log.d("HwColumnSystem", "normal mode, mWidthPixel: " + this.mWidth);
        updateLayoutInfo();
    }

    public int getWidth() {
        return ((ColumnLayoutInfo) this.mLayoutInfo).maxWidth;
    }

    public int getHeight() {
        return ((ColumnLayoutInfo) this.mLayoutInfo).width;
    }

    public final void updateLayoutInfo() {
        // Created once and reused, so later calls overwrite the same object.
        if (this.mLayoutInfo == null) {
            this.mLayoutInfo = new ColumnLayoutInfo();
        }
        LayoutInfo layoutInfo = this.mLayoutInfo;
        // Mode, total width and the strategy flag are written even when there is no rect.
        layoutInfo.mode = this.mMode;
        layoutInfo.totalWidth = this.mWidth;
        layoutInfo.isDefaultStrategy = this.mpStrategy instanceof DefaultColumnStrategy;
        if (this.mColumnRect != null) {
            int columns = this.mColumns;
            this.mLayoutInfo.isDefaultStrategy = this.mpStrategy instanceof DefaultColumnStrategy;
            this.mLayoutInfo.margin = this.mColumnRect.margin;
            this.mLayoutInfo.gutter = this.mColumnRect.gutter;
            this.mLayoutInfo.columnCount = this.mColumnRect.columnCount;
            this.mLayoutInfo.maxColumnCount = this.mColumnRect.maxColumnCount;
            this.mLayoutInfo.totalColumns = columns;
            ColumnLayoutInfo layoutInfo2 = (ColumnLayoutInfo) this.mLayoutInfo;
            // With zero columns the method returns before dividing, leaving the width fields from
            // the previous run.
            if (layoutInfo2.totalColumns == 0) {
                Log.e("avpbg", "total column is 0");
                return;
            }
            // For example, a total width of 1080 with margin 24, gutter 12 and 4 columns gives
            // (1080 - 48 - 36) / 4 = 249.
            layoutInfo2.columnWidth = (1.0f * ((float) ((layoutInfo2.totalWidth - (layoutInfo2.margin * 2)) - ((layoutInfo2.totalColumns - 1) * layoutInfo2.gutter)))) / ((float) layoutInfo2.totalColumns);
            // Adding 0.5 before truncating rounds a non-negative width to the nearest pixel.
            layoutInfo2.contentWidth = (int) (layoutInfo2.getColumnsWidth(layoutInfo2.totalColumns) + 0.5f);
            // -2 means the width spans all columns plus both margins
            if (layoutInfo2.columnCount == -2) {
                layoutInfo2.width = (layoutInfo2.margin * 2) + layoutInfo2.contentWidth;
            } else {
                // Any other count spans that many columns plus the extra width from
                // getExtraWidth(true), rounded to the nearest pixel.
                layoutInfo2.width = (int) (layoutInfo2.getExtraWidth(true) + layoutInfo2.getColumnsWidth(layoutInfo2.columnCount) + 0.5f);
            }
            // maxColumnCount follows the same -2 rule but uses getExtraWidth(false).
            if (layoutInfo2.maxColumnCount == -2) {
                layoutInfo2.maxWidth = (layoutInfo2.margin * 2) + layoutInfo2.contentWidth;
            } else {
                layoutInfo2.maxWidth = (int) (layoutInfo2.getExtraWidth(false) + layoutInfo2.getColumnsWidth(layoutInfo2.maxColumnCount) + 0.5f);
            }
        }
    }

    public final void updateDisplayMetrics() {
        // context must be non-null here, since it is dereferenced without a check.
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        this.mWidth = displayMetrics.widthPixels;
        this.mHeightPixel = displayMetrics.heightPixels;
        this.density = displayMetrics.density;
        // A zero density skips the strategy update, so the division below never runs on zero.
        if (this.mpStrategy != null && this.density != 0.0f) {
            this.mpStrategy.density = this.density;
            this.mpStrategy.widthDp = ((float) this.mWidth) / this.mpStrategy.density;
            // widthClass is 0 below smallWidthLimit, 1 from smallWidthLimit up to but not
            // including largeWidthLimit, and 2 at or above largeWidthLimit.
            this.mpStrategy.widthClass = this.mpStrategy.widthDp < this.mpStrategy.smallWidthLimit ? 0 : (this.mpStrategy.widthDp < this.mpStrategy.smallWidthLimit || this.mpStrategy.widthDp >= this.mpStrategy.largeWidthLimit) ? 2 : 1;
        }
    }

    /**
     * The width spec of a column layout: as wide as the columns its mode spans on the width its parent offers.
     * An unbounded width (size 0) keeps its spec.
     */
    public int getColumnWidthSpec(Context context2, int widthMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        DisplayMetrics metrics = context2.getResources().getDisplayMetrics();
        // The parent's size is used as the width, together with the display height and density;
        // the result is the layout's width field.
        int width = calculateColumns(context2, size, metrics.heightPixels, metrics.density);
        // Only a positive width narrower than the offered size replaces the spec; for example, 720
        // offered 1080 becomes EXACTLY 720, while a result of 0 or of 1080 or more keeps the
        // original spec.
        return width > 0 && width < size ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            : widthMeasureSpec;
    }

    public int calculateColumns(Context context2, int width, int heightPixel, float density2) {
        // Input is rejected for a null context, a width of 0 or less, or a density that is
        // negative or within 1e-6 of zero; the result is then the width computed last time, and no
        // state changes.
        if (context2 == null || width <= 0 || density2 < 0.0f || Math.abs(density2 - 0.0f) < 1.0E-6f) {
            Log.w("HwColumnSystem", "width and density should not below to zero!");
            return getHeight();
        }
        // These values overwrite the shared state that updateLayoutInfo reads; the next refresh
        // replaces them with display metrics.
        this.context = context2;
        this.mWidth = width;
        this.mHeightPixel = heightPixel;
        this.density = density2;
        calculate(((float) width) / density2, density2);
        updateLayoutInfo();
        return getHeight();
    }

    public final int toPixels(int value, float density2) {
        // Rounds half up for non-negative values; for example 360 * 2.75 = 990.0 becomes 990.
        return (int) ((((float) value) * density2) + 0.5f);
    }

    public final void resetColumnRect() {
        // Only the rect is replaced; the layout widths stay the same until updateLayoutInfo runs
        // again.
        this.mColumnRect = this.mpStrategy.getDefaultRect();
    }

    public void setMode(int mode) {
        // The mode is stored in every case, but it is only applied when a context is present.
        this.mMode = mode;
        if (this.context != null) {
            refresh();
        }
    }

    public int updateWithContext(Context context2) {
        // A null context keeps all state and just returns the current width.
        if (context2 == null) {
            return getHeight();
        }
        // The strategy chosen at construction is kept; only the context changes before refresh
        // recomputes.
        this.context = context2;
        refresh();
        return getHeight();
    }
}
