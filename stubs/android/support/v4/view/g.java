package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in (stubs/) for the support library's menu-item helper, which the app calls by this short
 * name and no registry serves: b shows a progress spinner as the item's action view, a removes it.
 */
public final class g {
    private g() {
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(com.bradator.badbunnynewsongs.R.layout.refresh_progress);
    }
}
