package com.bradator.badbunnynewsongs;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view the subclass names, shows the action bar with
 * an up button when a parent screen is reachable, then hands the subclass the toolbar colour and
 * the delayed ad load.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Calls setContentView with the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the app's screens, relative to the package. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** Once the subclass has built its views, the toolbar's colour and the ads reach it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** handled is true when the subclass has built the whole menu itself. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return handled || super.onCreateOptionsMenu(menu);
    }

    /** Runs after the first frame, so ads load once the screen shows. */
    public void onDelayedAdLoad() {
        AdManager.refresh();
    }

    /** swatchColor is the toolbar's colour; -1 stands for no colour. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
    }

    /** Up navigation is offered when another of the app's screens exists to go up to. */
    public static class ReachabilityChecker {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String own = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (!className.equals(own)) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this build.
                    }
                }
            }
            return false;
        }
    }
}
