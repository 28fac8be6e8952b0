/*
 * Signs the user in by email. A stored address skips the form and opens main at once. Otherwise
 * the email field is checked against Android's email address pattern; when it matches, the address
 * is stored under personEmail and main opens. report reads the same key, so this stored value is
 * the whole sign-in state.
 */
package garrara.in.swakulasali;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

public class splashscreen extends Activity {
    EditText et_email;
    Button btn_sign_in;
    AwesomeValidation awesomeValidation;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // a user who already signed in goes straight on
        if (!prefs.getString("personEmail", "").isEmpty()) {
            open_main();
            // Returning before setContentView means no layout, field or validator is set up for a
            // user who skips the form.
            return;
        }
        setContentView(R.layout.activity_splashscreen);
        et_email = (EditText) findViewById(R.id.et_email);
        btn_sign_in = (Button) findViewById(R.id.btn_sign_in);
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // An empty field or a bare name such as "asha" fails this check and gets error_msg set on
        // the field.
        awesomeValidation.addValidation(this, et_email.getId(), Patterns.EMAIL_ADDRESS.pattern(), R.string.error_msg);
        btn_sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (awesomeValidation.validate()) {
                    // commit writes synchronously, so the address is stored before main starts and
                    // reads it.
                    prefs.edit().putString("personEmail", et_email.getText().toString()).commit();
                    open_main();
                }
            }
        });
    }

    private void open_main() {
        startActivity(new Intent(this, main.class));
        // Finishing takes the sign-in screen off the task, so Back from main does not return to
        // it.
        finish();
    }
}
