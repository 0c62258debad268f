// Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7), which can't be had
// whole here: the platform's Activity and its own action bar, with the members this app calls.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    /**
     * This gives the platform ActionBar; appcompat returns its own ActionBar type.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }

    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }
}
