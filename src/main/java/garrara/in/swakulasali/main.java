/*
 * Hosts one screen fragment at a time in content_frame. On a first start it shows profile, and
 * each options menu item swaps in a new fragment for its screen. Each swap goes on the back stack,
 * so Back returns to the previous screen.
 */
package garrara.in.swakulasali;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class main extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start; after a rebuild the fragment manager restores the fragment that
        // was showing, and replacing it here would throw that state away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new profile()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment f;
        switch (item.getItemId()) {
            case R.id.nav_profile: f = new profile(); break;
            case R.id.nav_family_member: f = new profile_family_member(); break;
            case R.id.nav_census: f = new census(); break;
            case R.id.nav_report: f = new report(); break;
            case R.id.nav_feedback: f = new feedback(); break;
            case R.id.nav_contact: f = new contact(); break;
            // Items not listed above are left to the superclass instead of being reported as
            // handled.
            default: return super.onOptionsItemSelected(item);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, f);
        // Without this, Back would leave the activity instead of returning to the previous screen.
        // The profile added in onCreate is not on the back stack, so Back from it ends main.
        ft.addToBackStack(null);
        ft.commit();
        return true;
    }
}
