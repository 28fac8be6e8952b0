/*
 * Follows the chain of started activities one by one, building each from the intent the previous
 * one started. Each screen's title and visible texts are printed as soon as it is set up. next
 * recurses until an activity starts nothing more. The optional sign-in step types the given email,
 * clicks sign in and follows the chain again from there.
 */
package garrara.in.swakulasali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.CensusServer;

/**
 * Starts the app as a user does, with Robolectric as its host: the server stand-in from stubs/ and the
 * launcher sc; lets the 2 s splash pass and prints what the screen it reaches shows.
 * With -Demail=ADDRESS it types that address into the sign-in screen and goes on.
 * Run: mvn -B test -Dtest=Launch [-Demail=ADDRESS]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        CensusServer server = new CensusServer(0);
        // Set before the first activity is built, so every screen reached sends its requests to
        // this server.
        System.setProperty("swakulasali.server", server.start());
        Activity screen = Robolectric.buildActivity(sc.class).setup().get();
        print(screen);
        // Runs main-looper work due within the next two seconds before next looks for a started
        // intent.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        screen = next(screen);
        String email = System.getProperty("email");
        // Only when the chain stopped on the sign-in screen; an address stored earlier in the run
        // skips that screen entirely.
        if (email != null && screen instanceof splashscreen) {
            ((EditText) screen.findViewById(R.id.et_email)).setText(email);
            screen.findViewById(R.id.btn_sign_in).performClick();
            // The result is not needed, since next prints every screen it reaches.
            next(screen);
        }
        server.stop();
    }

    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // No started intent ends the chain, returning the current screen.
        if (intent == null) {
            return from;
        }
        try {
            // The target class comes from the intent's component name. The intent is passed on to
            // buildActivity, so its extras reach the new activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return next(print(Robolectric.buildActivity(type, intent).setup().get()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        return screen;
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.length() > 0 || text.getHint() == null ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
