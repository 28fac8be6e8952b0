/*
 * Shows a profile form, checks on open whether the server already holds this user's data, and
 * submits the entered profile to the server. onCreateView binds the fields, wires the gender group
 * and the date-of-birth picker, and sends a check request keyed by the stored "personEmail" value.
 * onViewCreated registers the required-field rules, and the submit button leads through onClick to
 * Profile_Validation. That method validates the form, posts every field as a URL query string, and
 * saves a "profile" flag in the "user_data" preferences when the server accepts it. Both request
 * paths share one progress dialog and one animated dialog builder, and both move on through
 * open_fragment.
 */
package garrara.in.swakulasali;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also the click listener for its own submit button; onClick reacts only to that
 * button.
 */
public class profile extends Fragment implements View.OnClickListener {

    /**
     * Form inputs bound in onCreateView; Profile_Validation reads all of them when it builds the
     * request URL, even the ones that have no validation rule.
     */
    EditText f_name, l_name, surname, gothra, qualification, occupation,
            add1, add2, add3, pincode, city, state, country, dob, mobile;
    Button btn_profile_submit;
    AwesomeValidation awesomeValidation;
    RadioGroup rg_gender;
    RadioButton rb_gender;
    /**
     * Single dialog builder reused for every popup here, so each use sets its title, message,
     * buttons and click handlers again before show().
     */
    NiftyDialogBuilder materialDesignAnimatedDialog;
    Config config;
    ProgressDialog progressDialog;
    /**
     * Handle on the "user_data" preferences file, where a successful submit records "profile" =
     * "Created"; the editor below writes to this same file.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferences_editor;
    private long lastClickTime = 0;
    /**
     * Starts at the current date and, once the user picks a date, keeps that date, so the picker
     * reopens on the last chosen day.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * "0" means no gender has been chosen; the gender group's listener replaces it with the
     * checked button's text, and Profile_Validation refuses to submit while it is still "0".
     */
    String str_gender = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is final so the anonymous gender listener below can look up the
        // checked radio button through it.
        final View view = inflater.inflate(R.layout.fragment_profile, container, false);
        config = new Config();
        progressDialog = new ProgressDialog(getActivity());
        materialDesignAnimatedDialog = NiftyDialogBuilder.getInstance(getActivity());
        // Opens the private "user_data" preferences; onCreateView and Profile_Validation open the
        // same file again later and replace both fields with fresh handles.
        preferences = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        preferences_editor = preferences.edit();

        f_name = (EditText) view.findViewById(R.id.et_fname);
        l_name = (EditText) view.findViewById(R.id.et_lname);
        dob = (EditText) view.findViewById(R.id.et_dob);

        surname = (EditText) view.findViewById(R.id.et_surname);
        gothra = (EditText) view.findViewById(R.id.et_gothra);

        add1 = (EditText) view.findViewById(R.id.et_add1);
        add2 = (EditText) view.findViewById(R.id.et_add2);
        add3 = (EditText) view.findViewById(R.id.et_add3);

        pincode = (EditText) view.findViewById(R.id.et_pincode);
        city = (EditText) view.findViewById(R.id.et_city);
        state = (EditText) view.findViewById(R.id.et_state);
        country = (EditText) view.findViewById(R.id.et_country);
        mobile = (EditText) view.findViewById(R.id.et_mobile);

        qualification = (EditText) view.findViewById(R.id.et_education);
        occupation = (EditText) view.findViewById(R.id.et_occupation);

        rg_gender = (RadioGroup) view.findViewById(R.id.rg_gender);
        // Each time the checked button changes, the id in i is resolved to its RadioButton and
        // that button's label becomes the gender value that is sent.
        rg_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton rb = (RadioButton) view.findViewById(i);
                str_gender = rb.getText().toString();
            }
        });
        // Tapping the date field opens a DatePickerDialog seeded from myCalendar, which is today
        // at first; datePickerListener writes the chosen date back into the field.
        dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), datePickerListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        btn_profile_submit = (Button) view.findViewById(R.id.btn_profile_submit);
        // Routes submit taps to this fragment's onClick, which passes them to Profile_Validation.
        btn_profile_submit.setOnClickListener(this);
        //==============check whether the user's data was already submitted===============
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().
                getApplicationContext());
        // The user id comes from prefs, the app's default preferences (key "personEmail"), while
        // these handles point at the separate "user_data" file.
        preferences = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        preferences_editor = preferences.edit();
        // When online, a blocking progress dialog is shown and the existing-data check is sent;
        // when offline, the connection-lost dialog is shown instead and no request is made.
        if (config.isOnline(getActivity())) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // With a delay of 0 the runnable still goes onto the main thread's message queue, so
            // it runs after onCreateView has returned the view and not inside it.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    RequestQueue queue = Volley.newRequestQueue(getActivity());
                    // The email goes into the query string URL-encoded by the one-argument
                    // URLEncoder.encode, which uses the platform default charset, so for example a
                    // space becomes "+" and "@" becomes "%40".
                    String url = Config.server() + "/android/sali_data_check.ashx?user_id="
                            + URLEncoder.encode(prefs.getString("personEmail", ""));
                    StringRequest myReq = new StringRequest(Request.Method.POST,
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Each request builds its own Volley queue, so the queue is
                                    // stopped as soon as its single reply arrives; after that,
                                    // isAdded() guards the UI work, because the fragment may
                                    // already be detached.
                                    queue.stop();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    try {
                                        // A JSON array of objects is expected; any element whose
                                        // "label" equals "Yes" (case-sensitive) means the data is
                                        // already on the server and raises the thank-you dialog.
                                        JSONArray jsonArray = new JSONArray(response);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject itemObj = jsonArray.getJSONObject(i);
                                            // If the array is empty or no label is "Yes", no
                                            // dialog appears and the user stays on the empty form.
                                            if (itemObj.getString("label").equals("Yes")) {
                                                materialDesignAnimatedDialog
                                                        .withTitle(getString(R.string.thankyou))
                                                        .withMessage(getString(R.string.we_already_received_the_data))
                                                        .withDialogColor("#B79891")
                                                        .withButton1Text(getString(R.string.add_family_member))
                                                        .withButton2Text(getString(R.string.not_now))
                                                        .withDuration(500)
                                                        .withIcon(R.mipmap.ic_launcher)
                                                        .isCancelableOnTouchOutside(false)

                                                        .withEffect(Effectstype.Fall)
                                                        .setButton1Click(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // First button opens the family-member screen
                                                                // through open_fragment, which puts it on the back
                                                                // stack above this form.
                                                                open_fragment(new profile_family_member());
                                                                materialDesignAnimatedDialog.dismiss();
                                                            }
                                                        })
                                                        .setButton2Click(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                // Second button ("not now") opens the report screen.
                                                                open_fragment(new report());
                                                                materialDesignAnimatedDialog.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        }
                                        // The progress dialog closes after the loop ends, whether
                                        // or not a match was found.
                                        progressDialog.dismiss();
                                    } catch (JSONException e) {
                                        // A reply that is not a JSON array, or an element without
                                        // "label", lands here; the spinner is closed and nothing
                                        // else is shown to the user.
                                        progressDialog.dismiss();
                                        System.out.println("End of content");
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Network or server errors are only logged; the spinner closes
                                    // and the form stays open with no message to the user.
                                    Log.d("ERROR", "error => " + error.toString());
                                    progressDialog.dismiss();
                                    queue.stop();
                                }
                            }
                    );
                    queue.add(myReq);
                }
            }, 0);
        } else {
            // Offline on open: the first button only closes the dialog, and the second ("retry")
            // opens the report screen; no check request is sent.
            materialDesignAnimatedDialog.withIcon(R.mipmap.ic_launcher)
                    .withTitle(getString(R.string.opps))
                    .withMessage(R.string.connection_lost)
                    .withDialogColor("#B79891")
                    .withButton1Text(getString(R.string.ok))
                    .withButton2Text(getString(R.string.retry))
                    .withDuration(500)
                    .withEffect(Effectstype.Fall)
                    .setButton1Click(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            materialDesignAnimatedDialog.dismiss();
                        }
                    })
                    .setButton2Click(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            open_fragment(new report());
                            materialDesignAnimatedDialog.dismiss();
                        }
                    })
                    .show();
        }
        // The view is returned at once, before the check reply comes back.
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Validation rules are added here and not in onCreateView, because the field ids are read
        // from the views bound there.
        getActivity().setTitle(getString(R.string.profile));
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // The pattern accepts any text with at least one non-whitespace character, so "" and "   "
        // fail while " a" or "x\n" pass; the same rule goes on the first name, last name, date of
        // birth, surname, pincode, city and state fields.
        awesomeValidation.addValidation(getActivity(), f_name.getId(), "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_msg);
        awesomeValidation.addValidation(getActivity(), l_name.getId(), "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_msg);
        awesomeValidation.addValidation(getActivity(), dob.getId(), "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_msg);
        awesomeValidation.addValidation(getActivity(), surname.getId(), "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_msg);
        awesomeValidation.addValidation(getActivity(), pincode.getId(), "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_msg);
        awesomeValidation.addValidation(getActivity(), city.getId(), "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_msg);
        awesomeValidation.addValidation(getActivity(), state.getId(), "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_msg);
    }


    @Override
    public void onClick(View view) {
        // view is compared by identity with the stored button; other views sent to this listener
        // are ignored.
        if (view == btn_profile_submit) {
            Profile_Validation();
        }

    }

    private void Profile_Validation() {
        // Checks run in a fixed order: required fields first, then a chosen gender, then
        // connectivity, and only then the request; a failure at any step stops the ones after it.
        if (awesomeValidation.validate()) {
            // Field errors are shown by the validation library; the gender check has its own toast
            // in the else branch below.
            if (!str_gender.equals("0")) {
                if (config.isOnline(getActivity())) {
                    // The user id again comes from "personEmail" in the default preferences; an
                    // empty string is sent if that key is missing.
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().
                            getApplicationContext());
                    preferences = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
                    preferences_editor = preferences.edit();
                    progressDialog.setMessage(getString(R.string.data_submit));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    // A fresh queue for this one submit; both reply handlers stop it.
                    RequestQueue queue = Volley.newRequestQueue(getActivity());
                    // All fields travel URL-encoded in the query string of a POST with no body, in
                    // a fixed order starting with user_id; optional fields that are left empty are
                    // sent as empty values, e.g. "&add2=&add3=".
                    String url = Config.server() + "/android/sali_profile?"
                            + "user_id=" + URLEncoder.encode(prefs.getString("personEmail", ""))
                            + "&fname=" + URLEncoder.encode(f_name.getText().toString())
                            + "&lname=" + URLEncoder.encode(l_name.getText().toString())
                            + "&gender=" + URLEncoder.encode(str_gender)
                            + "&dob=" + URLEncoder.encode(dob.getText().toString())
                            + "&mobile=" + URLEncoder.encode(mobile.getText().toString())
                            + "&surname=" + URLEncoder.encode(surname.getText().toString())
                            + "&gothra=" + URLEncoder.encode(gothra.getText().toString())
                            + "&qualification=" + URLEncoder.encode(qualification.getText().toString())
                            + "&occupation=" + URLEncoder.encode(occupation.getText().toString())
                            + "&add1=" + URLEncoder.encode(add1.getText().toString())
                            + "&add2=" + URLEncoder.encode(add2.getText().toString())
                            + "&add3=" + URLEncoder.encode(add3.getText().toString())
                            + "&pincode=" + URLEncoder.encode(pincode.getText().toString())
                            + "&city=" + URLEncoder.encode(city.getText().toString())
                            + "&state=" + URLEncoder.encode(state.getText().toString())
                            + "&country=" + URLEncoder.encode(country.getText().toString());
                    // The reply body is a plain string compared word for word; handling branches
                    // on "Sucess", "Exists" or anything else.
                    StringRequest myReq = new StringRequest(Request.Method.POST,
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The spinner is closed before any branch runs, so it never
                                    // stays up after a reply.
                                    progressDialog.dismiss();
                                    queue.stop();
                                    // The comparison ignores case, so "sucess" or "SUCESS" also
                                    // count as a successful submit.
                                    if (response.equalsIgnoreCase("Sucess")) {
                                        // The flag is written and committed before the isAdded()
                                        // check, so it is saved even when the fragment has been
                                        // detached and no dialog can be shown.
                                        preferences_editor.putString("profile", "Created");
                                        preferences_editor.commit();
                                        // The success dialog needs getString and a live activity,
                                        // so it is skipped once the fragment is no longer
                                        // attached.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        materialDesignAnimatedDialog
                                                .withTitle(getString(R.string.thankyou))
                                                .withMessage(f_name.getText() + " " + getString(R.string.data_submitted))
                                                .withDialogColor("#B79891")
                                                .withButton1Text(getString(R.string.add_family_member))
                                                .withButton2Text(getString(R.string.not_now))
                                                .withDuration(500)
                                                .withEffect(Effectstype.Fall)
                                                .setButton1Click(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        open_fragment(new profile_family_member());
                                                        materialDesignAnimatedDialog.dismiss();
                                                    }
                                                })
                                                .setButton2Click(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        open_fragment(new report());
                                                        materialDesignAnimatedDialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    } else if (!isAdded()) {
                                        // Leaves early for every other reply when detached, so
                                        // neither the "Exists" dialog nor the toast runs without
                                        // an activity.
                                        return;
                                    } else if (response.equalsIgnoreCase("Exists")) {
                                        // The server reports a matching record; the message
                                        // repeats the entered first name and date of birth so the
                                        // user can see which record clashed.
                                        materialDesignAnimatedDialog
                                                .withTitle(getString(R.string.data_exists))
                                                .withMessage(f_name.getText() + " " + getString(R.string.with_date_of_birth) + dob.getText() + " " + getString(R.string.data_already_exists))
                                                .withDialogColor("#B79891")
                                                .withButton1Text(getString(R.string.edit))
                                                .withButton2Text(getString(R.string.not_now))
                                                .withDuration(500)
                                                .withEffect(Effectstype.Fall)
                                                .setButton1Click(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // "Edit" only closes the dialog, leaving the filled
                                                        // form open for changes and another submit.
                                                        materialDesignAnimatedDialog.dismiss();
                                                    }
                                                })
                                                .setButton2Click(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        materialDesignAnimatedDialog.dismiss();
                                                        // "Not now" closes the dialog, then moves to the
                                                        // report screen.
                                                        open_fragment(new report());
                                                    }
                                                })
                                                .show();
                                    } else {
                                        // Any other reply text is shown to the user exactly as the
                                        // server returned it.
                                        Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On failure the spinner and queue are closed first, so
                                    // neither is left open when the fragment is detached.
                                    progressDialog.dismiss();
                                    queue.stop();
                                    // The toast needs the activity, so it is skipped when the
                                    // fragment is detached; the error is then also not logged.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                                    Log.d("ERROR", "error => " + error.toString());
                                }
                            }
                    );
                    queue.add(myReq);
                } else {
                    // Offline at submit time: nothing is sent and the entered data stays in the
                    // form; here "retry" opens the census screen.
                    materialDesignAnimatedDialog.withIcon(R.mipmap.ic_launcher)
                            .withTitle(getString(R.string.opps))
                            .withMessage(R.string.connection_lost)
                            .withDialogColor("#B79891")
                            .withButton1Text(getString(R.string.ok))
                            .withButton2Text(getString(R.string.retry))
                            .withDuration(500)
                            .withEffect(Effectstype.Fall)
                            .setButton1Click(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    materialDesignAnimatedDialog.dismiss();
                                }
                            })
                            .setButton2Click(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Replaces this form with the census screen and keeps this
                                    // form on the back stack.
                                    open_fragment(new census());
                                    materialDesignAnimatedDialog.dismiss();
                                }
                            })
                            .show();
                }
            } else
                Toast.makeText(getActivity(), getString(R.string.select_gender), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the user confirms a date in the picker opened from the date-of-birth field.
     */
    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            // The month passed in is zero-based, matching Calendar.MONTH, so it is stored as
            // given: selectedMonth 0 is January.
            myCalendar.set(Calendar.YEAR, selectedYear);
            myCalendar.set(Calendar.MONTH, selectedMonth);
            myCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
            // Gives two-digit day, short month name and four-digit year; with Locale.US, year
            // 1990, month 0 and day 5 format as "05-Jan-1990", and this text is what the submit
            // sends as dob.
            String myFormat = "dd-MMM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
            dob.setText(sdf.format(myCalendar.getTime()));
        }
    };

    /**
     * Shared by every dialog button that moves away from this form; it swaps the fragment shown in
     * R.id.content_frame.
     */
    public void open_fragment(Fragment f) {
        // A null fragment is ignored and no transaction is started.
        if (f != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, f);
            // Because the transaction goes on the back stack, pressing Back after a switch brings
            // this profile form back.
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
