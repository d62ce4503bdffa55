/*
 * Gives subclasses an options menu with one update item, which calls the abstract checkUpdates
 * with manual set to true. It also provides a helper that accepts or rejects a download address
 * and one that reads the installed version name.
 */
package net.pelrerex.charge;

import android.app.Activity;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseActivity extends Activity {
    private static final String UPDATE_HOST = "updates.example";
    private static final int CHECK_UPDATES = 1;

    protected abstract void checkUpdates(boolean manual);

    // Only the update server itself, over HTTPS, may serve updates.
    protected boolean trusted(Uri uri) {
        // Both comparisons are exact and case-sensitive and put the known value first, so a null
        // scheme or host, or an uppercase scheme, yields false.
        return "https".equals(uri.getScheme()) && UPDATE_HOST.equals(uri.getHost());
    }

    protected String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) { return ""; }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, CHECK_UPDATES, Menu.NONE, "Проверить обновления");
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != CHECK_UPDATES) return super.onOptionsItemSelected(item);
        checkUpdates(true);
        return true;
    }
}
