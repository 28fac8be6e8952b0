/*
 * Collects a feedback subject and message, validates them, and sends them to the server tagged
 * with the stored user email. onCreateView finds the fields and wires the submit button, and
 * onViewCreated registers the validation rules, so awesomeValidation exists only after the view is
 * created. On submit, Feedback_Validation shows a blocking progress dialog and queues one Volley
 * POST, with all values URL-encoded into the query string. A reply equal to "Sucess", ignoring
 * case, opens a thank-you dialog whose OK button replaces this screen with the report fragment.
 * Any other reply body, or a network error, is shown as a toast. Both callbacks close the progress
 * dialog and stop the per-request queue before checking that the fragment is still attached.
 */
package garrara.in.swakulasali;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class feedback extends Fragment {
/**
 * Stays null until onViewCreated, and Feedback_Validation relies on it.
 */
AwesomeValidation awesomeValidation;
    EditText e_subject,e_message;
    Button btn_feedback_submit;
    ProgressDialog progressDialog;
    NiftyDialogBuilder materialDesignAnimatedDialog;
    public feedback() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_feedback, container, false);
        // One progress dialog per view, reused for each submission.
        progressDialog = new ProgressDialog(getActivity());
        materialDesignAnimatedDialog = NiftyDialogBuilder.getInstance(getActivity());
        e_subject = (EditText) view.findViewById(R.id.et_subject);
        e_message = (EditText) view.findViewById(R.id.et_message);
        btn_feedback_submit = (Button) view.findViewById(R.id.btn_feedback_submit);

        btn_feedback_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Feedback_Validation();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*Changing Title @ title bar*/
        getActivity().setTitle(getString(R.string.feedback));



        // Both fields must contain at least one non-whitespace character
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // Example: a subject of only spaces fails, while "  road repair" passes, because \S+ must
        // appear after optional leading whitespace at the start of some line.
        awesomeValidation.addValidation(getActivity(), e_subject.getId(), "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_msg);
        awesomeValidation.addValidation(getActivity(), e_message.getId(), "(?m)^\\s*\\S+[\\s\\S]*$", R.string.error_msg);
    }
    private void Feedback_Validation() {
        // When validation fails, the library marks the fields with R.string.error_msg and nothing
        // is sent.
        if (awesomeValidation.validate()) {
            progressDialog.setMessage(getString(R.string.data_submit));
            progressDialog.setCanceledOnTouchOutside(false);
            // Non-cancelable, so Back cannot close it while the request is pending; only the two
            // Volley callbacks dismiss it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // A fresh queue is made for each submission and stopped in whichever callback runs.
            RequestQueue queue = Volley.newRequestQueue(getActivity());
            // The single-argument URLEncoder.encode uses the platform default charset, so a
            // subject "Road work" is sent as "Road+work"; this request carries its data only in
            // the query string.
            String url = Config.server() + "/android/swakula_sali_feedback?user_id=" + URLEncoder.encode(prefs.getString("personEmail", "")) + "&subject=" + URLEncoder.encode(e_subject.getText().toString()) + "&message=" + URLEncoder.encode(e_message.getText().toString());
            StringRequest myReq = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The dialog is dismissed and the queue stopped before the isAdded
                            // check, so both happen even if the user has left the screen.
                            progressDialog.dismiss();
                            queue.stop();
                            if (!isAdded()) {
                                return;
                            }
                            // The server's success reply is compared by exact text, ignoring case;
                            // any other body is treated as a message and shown as a toast.
                            if (response.equalsIgnoreCase("Sucess")) {
                                materialDesignAnimatedDialog
                                        .withTitle(getString(R.string.thankyou))
                                        .withMessage(getString(R.string.feedback_confirm_msg))
                                        .withDialogColor("#B79891")
                                        .withButton1Text(getString(R.string.ok))
                                        .withDuration(500)
                                        .withEffect(Effectstype.Fall)
                                        .setButton1Click(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Confirming the thank-you dialog moves to the
                                                // report fragment through the back-stacked replace
                                                // below.
                                                Fragment frag = new report();
                                                open_fragment(frag);
                                                materialDesignAnimatedDialog.dismiss();
                                            }
                                        })
                                        .show();

                            } else {
                                Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            queue.stop();
                            if (!isAdded()) {
                                return;
                            }
                            // The Volley error text is shown to the user and also logged under the
                            // tag "ERROR".
                            Toast.makeText(getActivity(), error.toString(),
                                    Toast.LENGTH_SHORT).show();
                            Log.d("ERROR","error => "+error.toString());
                        }
                    }
            );
            queue.add(myReq);
        }
    }

    /**
     * Same navigation helper as in census: replaces content_frame and adds the swap to the back
     * stack, and a null fragment is ignored.
     */
    public void open_fragment(Fragment f) {
        if (f != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, f);
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
