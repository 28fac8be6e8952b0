/*
 * Shows a holding layout for two seconds, then starts the splashscreen activity with a fade
 * transition and finishes itself, so Back does not return here.
 */
package garrara.in.swakulasali;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class sc extends Activity {
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc);

        // start the splash screen after 2 seconds (2000 milliseconds)
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(sc.this, splashscreen.class);
                sc.this.startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending delayed runnable, so leaving within the two seconds never launches
        // splashscreen from a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
