/*
 * Drives the app end to end under Robolectric against a CensusServer on a free localhost port,
 * whose address goes into the swakulasali.server property before any test runs. Each test stores a
 * personEmail, builds main, clicks its menu and forms, and checks the fragment shown, the title,
 * dialogs and what the server received. Server answers arrive off the main thread, so waitFor and
 * waitForDialog pump the main looper in 25 ms steps until a condition holds. Each test uses its
 * own email because the server keeps every user's data for the whole class.
 */
package garrara.in.swakulasali;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.CensusServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static CensusServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; start returns the address with the port
        // actually bound.
        server = new CensusServer(0);
        // Set before any activity is built; Config.server reads the property on every call, so all
        // screens reach this server.
        System.setProperty("swakulasali.server", server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // ---- launch, sign in, main, contact, report ----

    @Test
    public void launcherOpensSignInAfterTwoSeconds() {
        sc launcher = Robolectric.buildActivity(sc.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(splashscreen.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.anim.fadein, shadowOf(launcher).getPendingTransitionEnterAnimationResourceId());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void signInSavesAValidEmailAndOpensMain() {
        splashscreen signIn = Robolectric.buildActivity(splashscreen.class).setup().get();
        EditText email = signIn.findViewById(R.id.et_email);
        // Both an empty address and one with no @ must be refused, leaving error_msg on the field
        // and starting nothing.
        for (String bad : new String[]{"", "asha"}) {
            email.setText(bad);
            signIn.findViewById(R.id.btn_sign_in).performClick();
            assertEquals(signIn.getString(R.string.error_msg), String.valueOf(email.getError()));
            assertNull(shadowOf(signIn).getNextStartedActivity());
        }
        email.setText("asha@mail.example");
        signIn.findViewById(R.id.btn_sign_in).performClick();
        assertEquals("asha@mail.example", PreferenceManager.getDefaultSharedPreferences(signIn).getString("personEmail", ""));
        assertEquals(main.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

        // signed in already: straight on to main
        splashscreen again = Robolectric.buildActivity(splashscreen.class).setup().get();
        // A second sign-in screen built after the address was stored skips its form and goes
        // straight to main.
        assertEquals(main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void mainOpensProfileAndEachScreenFromItsMenu() {
        main m = openMain("menu@mail.example");
        assertNotNull(m.getActionBar());
        assertTrue(screen(m) instanceof profile);
        assertEquals(m.getString(R.string.profile), m.getTitle().toString());
        Menu menu = shadowOf(m).getOptionsMenu();
        // Each row holds a menu id, the fragment class it must show and the title that fragment
        // must set. Profile comes last, so the loop ends back on the start screen.
        Object[][] items = {{R.id.nav_family_member, profile_family_member.class, R.string.family_data},
                {R.id.nav_census, census.class, R.string.census_data}, {R.id.nav_report, report.class, R.string.report},
                {R.id.nav_feedback, feedback.class, R.string.feedback}, {R.id.nav_contact, contact.class, R.string.contact_us},
                {R.id.nav_profile, profile.class, R.string.profile}};
        // The menu must hold exactly these six items, no more.
        assertEquals(items.length, menu.size());
        for (Object[] item : items) {
            assertTrue(menu.performIdentifierAction((Integer) item[0], 0));
            // Fragment transactions commit asynchronously, so the looper is drained before the
            // shown fragment is read.
            idle();
            assertEquals(item[1], screen(m).getClass());
            assertEquals(m.getString((Integer) item[2]), m.getTitle().toString());
        }
    }

    @Test
    public void contactShowsItsMailAndPhoneLinks() {
        main m = openMain("contact@mail.example");
        shadowOf(m).clickMenuItem(R.id.nav_contact);
        idle();
        CharSequence text = ((TextView) m.findViewById(R.id.tv4)).getText();
        assertTrue(text.toString().contains(m.getString(R.string.contact_2)));
        List<String> links = new ArrayList<>();
        // Collects the link targets in the order they appear in the text.
        for (URLSpan span : ((Spanned) text).getSpans(0, text.length(), URLSpan.class)) {
            links.add(span.getURL());
        }
        assertEquals(List.of("mailto:census.office@mail.example", "tel:+910000000001",
                "mailto:app.support@mail.example", "tel:+910000000002"), links);
    }

    @Test
    public void reportShowsTheEmailAndWhetherTheProfileWasCreated() {
        main m = openMain("report@mail.example");
        shadowOf(m).clickMenuItem(R.id.nav_report);
        idle();
        assertEquals(m.getString(R.string.signed_in_as, "report@mail.example"), text(m, R.id.tv_email));
        assertEquals(m.getString(R.string.profile_not_created), text(m, R.id.tv_profile));
        // The report reads the flag when its view is built, so setting the flag and opening the
        // screen again must switch the text to profile_created.
        m.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("profile", "Created").commit();
        shadowOf(m).clickMenuItem(R.id.nav_report);
        idle();
        assertEquals(m.getString(R.string.profile_created), text(m, R.id.tv_profile));
    }

    // ---- the screens that talk to the server ----

    @Test
    public void profileSubmitKeepsThePersonAndMarksTheProfileCreated() {
        main m = openMain("profile@mail.example");
        // Month 0 in the picker is January, so the date field must read 15-Jan-1990.
        fill(m, "Asha", 1990, 0, 15);
        m.findViewById(R.id.rb_male).performClick();
        assertEquals("15-Jan-1990", text(m, R.id.et_dob));
        m.findViewById(R.id.btn_profile_submit).performClick();
        // The profile is posted in the background; the thank-you dialog shows only once the server
        // has answered.
        waitForDialog(m.getString(R.string.thankyou));
        // The server keeps the fields exactly as posted, with gender as the localized male text.
        Map<String, String> sent = server.people("profile@mail.example").get(0);
        assertEquals("Asha", sent.get("fname"));
        assertEquals(m.getString(R.string.male), sent.get("gender"));
        assertEquals("15-Jan-1990", sent.get("dob"));
        assertEquals("Created", m.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("profile", ""));
    }

    @Test
    public void profileTellsAKnownUserTheDataWasReceived() {
        // A person already stored for this user makes the data check find data, so the profile
        // screen reports at start that the data was received.
        server.people("known@mail.example").add(new HashMap<>(Map.of("fname", "Ravi", "dob", "01-Feb-1980")));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("personEmail", "known@mail.example").commit();
        main m = Robolectric.buildActivity(main.class).setup().get();
        Dialog dialog = waitForDialog(m.getString(R.string.thankyou));
        assertEquals(m.getString(R.string.we_already_received_the_data), text(dialog, R.id.message));
        // button1 is the alert's positive button; pressing it must close the dialog and move on to
        // the family member screen.
        dialog.findViewById(R.id.button1).performClick();
        idle();
        assertTrue(screen(m) instanceof profile_family_member);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void familyMemberSubmitAddsAPersonOnceAndRefusesTheSameAgain() {
        main m = openMain("family@mail.example");
        shadowOf(m).clickMenuItem(R.id.nav_family_member);
        idle();
        // Month 5 picks June, so the date sent is 01-Jun-2010.
        fill(m, "Meena", 2010, 5, 1);
        m.findViewById(R.id.rb_female).performClick();
        m.findViewById(R.id.btn_profile_submit).performClick();
        Dialog dialog = waitForDialog(m.getString(R.string.thankyou));
        assertEquals("Meena", server.people("family@mail.example").get(0).get("fname"));
        dialog.findViewById(R.id.button1).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(screen(m) instanceof profile_family_member);

        // The same first name and date of birth again: the server answers Exists, the app shows
        // data_exists, and the stored list keeps one person.
        fill(m, "Meena", 2010, 5, 1);
        m.findViewById(R.id.rb_female).performClick();
        m.findViewById(R.id.btn_profile_submit).performClick();
        waitForDialog(m.getString(R.string.data_exists));
        assertEquals(1, server.people("family@mail.example").size());
    }

    @Test
    public void censusLoadsThePageThatListsThePeopleSent() throws Exception {
        server.people("census@mail.example").add(new HashMap<>(Map.of("fname", "Kiran", "lname", "Rao", "dob", "03-Mar-1975")));
        main m = openMain("census@mail.example");
        shadowOf(m).clickMenuItem(R.id.nav_census);
        idle();
        String url = shadowOf((WebView) m.findViewById(R.id.wv)).getLastLoadedUrl();
        // The census screen loads the server's census page for this user with ln=en into its
        // WebView.
        assertEquals(Config.server() + "/android/sali_census_data?user_id=census@mail.example&ln=en", url);
        // Fetching the same URL directly must show the stored person's first and last name in the
        // table.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Kiran Rao"));
        }

        // the user goes back while the page still loads: its progress no longer touches the screen
        WebView wv = m.findViewById(R.id.wv);
        // After going back to profile, a progress callback of 100 on the old WebView must leave
        // profile's title in place.
        ShadowDialog.getLatestDialog().cancel();
        m.onBackPressed();
        idle();
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(m.getString(R.string.profile), m.getTitle().toString());
    }

    @Test
    public void feedbackIsSentAndItsOkOpensReport() {
        main m = openMain("feedback@mail.example");
        shadowOf(m).clickMenuItem(R.id.nav_feedback);
        idle();
        ((EditText) m.findViewById(R.id.et_subject)).setText("Form");
        ((EditText) m.findViewById(R.id.et_message)).setText("Works well");
        m.findViewById(R.id.btn_feedback_submit).performClick();
        Dialog dialog = waitForDialog(m.getString(R.string.thankyou));
        // The feedback list is shared by all tests, so the last entry is the one this test just
        // sent.
        assertEquals("Works well", server.feedback.get(server.feedback.size() - 1).get("message"));
        dialog.findViewById(R.id.button1).performClick();
        idle();
        assertTrue(screen(m) instanceof report);

        // the screen is rebuilt (the device turns) before the answer comes
        shadowOf(m).clickMenuItem(R.id.nav_feedback);
        idle();
        ((EditText) m.findViewById(R.id.et_subject)).setText("Again");
        ((EditText) m.findViewById(R.id.et_message)).setText("Turned");
        m.findViewById(R.id.btn_feedback_submit).performClick();
        // Right after the click, the latest dialog is the progress dialog of this send.
        Dialog progress = ShadowDialog.getLatestDialog();
        m.recreate();
        // The activity is rebuilt while the send runs. The wait ends once the old progress dialog
        // is no longer showing, and the message must still reach the server.
        waitFor(() -> !progress.isShowing());
        assertEquals("Turned", server.feedback.get(server.feedback.size() - 1).get("message"));
    }

    @Test
    public void formsRefuseEmptyFieldsAndAMissingGender() {
        main m = openMain("checks@mail.example");
        // An empty first name is refused with error_msg on that field.
        fill(m, "", 2000, 1, 2);
        m.findViewById(R.id.btn_profile_submit).performClick();
        assertEquals(m.getString(R.string.error_msg), String.valueOf(((EditText) m.findViewById(R.id.et_fname)).getError()));

        shadowOf(m).clickMenuItem(R.id.nav_family_member);
        idle();
        fill(m, "Anil", 2000, 1, 2);
        m.findViewById(R.id.btn_profile_submit).performClick();
        // A filled family form with no gender chosen is refused with a select_gender toast instead
        // of being sent.
        assertEquals(m.getString(R.string.select_gender), ShadowToast.getTextOfLatestToast());

        shadowOf(m).clickMenuItem(R.id.nav_feedback);
        idle();
        m.findViewById(R.id.btn_feedback_submit).performClick();
        assertEquals(m.getString(R.string.error_msg), String.valueOf(((EditText) m.findViewById(R.id.et_subject)).getError()));
        idle();
        // None of the refused forms may reach the server.
        assertTrue(server.people("checks@mail.example").isEmpty());
    }

    @Test
    public void offlineShowsConnectionLostAndRetryReopensCensus() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what Config.isOnline reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        main m = openMain("offline@mail.example");
        // Opening main while offline shows the connection_lost dialog at once.
        assertEquals(m.getString(R.string.connection_lost), text(ShadowDialog.getLatestDialog(), R.id.message));

        fill(m, "Uma", 1999, 3, 4);
        m.findViewById(R.id.rb_female).performClick();
        m.findViewById(R.id.btn_profile_submit).performClick();
        assertEquals(m.getString(R.string.connection_lost), text(ShadowDialog.getLatestDialog(), R.id.message));

        shadowOf(m).clickMenuItem(R.id.nav_census);
        idle();
        Fragment first = screen(m);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(m.getString(R.string.connection_lost), text(dialog, R.id.message));
        // button2 is the alert's negative button. Here it must put a new census fragment in place,
        // checked by identity against the first one.
        dialog.findViewById(R.id.button2).performClick();
        idle();
        assertTrue(screen(m) instanceof census);
        assertTrue(screen(m) != first);
        // Offline, the profile submit above must not have reached the server.
        assertTrue(server.people("offline@mail.example").isEmpty());
    }

    // ---- helpers ----

    /** main as the sign-in opens it, once profile's data check has been answered. */
    private static main openMain(String email) {
        // commit writes synchronously, so main and its profile screen see this email when built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("personEmail", email).commit();
        main m = Robolectric.buildActivity(main.class).setup().get();
        // Waits until no progress dialog is showing, meaning the data check has answered. Other
        // dialogs, such as connection_lost, do not hold the wait.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return m;
    }

    /** Fills the profile form that is showing: the required fields and a date from the picker. */
    private static void fill(main m, String firstName, int year, int month, int day) {
        // Every other required field gets a distinct non-empty text built from its id.
        int[] required = {R.id.et_lname, R.id.et_surname, R.id.et_pincode, R.id.et_city, R.id.et_state};
        ((EditText) m.findViewById(R.id.et_fname)).setText(firstName);
        for (int id : required) {
            ((EditText) m.findViewById(id)).setText("x" + id);
        }
        m.findViewById(R.id.et_dob).performClick();
        // Clicking the date field opens a DatePickerDialog, taken here as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Pressing the positive button writes the picked date to the field; idle runs the work
        // this posts.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Dialog waitForDialog(String title) {
        // Also matches the title, so an older dialog that is still showing with another title
        // keeps the wait going.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(text(ShadowDialog.getLatestDialog(), R.id.alertTitle)));
        return ShadowDialog.getLatestDialog();
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 400 rounds of about 25 ms each, roughly 10 seconds, before the final assertion
        // fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            // Draining the main looper runs callbacks that background work has posted; the sleep
            // gives that work time to finish.
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static Fragment screen(main m) {
        // The fragment now in content_frame, which each menu click replaces.
        return m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Object holder, int id) {
        // Looks the id up in a dialog or in main; a view that is not there gives null instead of
        // throwing.
        TextView view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((main) holder).findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
