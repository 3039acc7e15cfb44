package app.listener;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens: shows the screen's layout, then lets the screen set up its views.
 */
public abstract class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
    }

    /**
     * The screen's layout.
     *
     * @return layout resource id
     */
    public abstract int getLayoutId();

    /**
     * Sets up the views once the layout is shown.
     */
    public abstract void initViews();
}
