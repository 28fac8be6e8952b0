/*
 * Shows server-side census data inside a WebView, or an offline dialog when there is no
 * connection. When online, onCreateView shows a modal progress dialog, points the WebView at a
 * server page identified by the stored email and the language resource, and lets the
 * WebChromeClient update the activity title and progress until loading reaches 100. When offline,
 * it shows an animated dialog whose retry button swaps in a new instance of this fragment, so the
 * connectivity check runs again in that instance's onCreateView.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

/**
 * A simple {@link Fragment} subclass.
 */
public class census extends Fragment {
    /**
     * Assigned only on the online path, so it stays null when the offline dialog is shown.
     */
    WebView wv;
    NiftyDialogBuilder materialDesignAnimatedDialog;
    /**
     * A new Config is built on every onCreateView and is used here only for the connectivity
     * check.
     */
    Config config;
    ProgressDialog progressDialog;
    public census() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_census, container, false);
        config = new Config();
        materialDesignAnimatedDialog = NiftyDialogBuilder.getInstance(getActivity());
        // If "personEmail" was never stored, the empty default is sent, giving an empty user_id
        // parameter.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        if(config.isOnline(getActivity())){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            wv = (WebView) view.findViewById(R.id.wv);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Page progress can be reported after the fragment has been detached;
                    // getActivity() would then be null and getString() would throw, so the
                    // callback stops here.
                    if (!isAdded()) {
                        return;
                    }
                    getActivity().setTitle(getString(R.string.loading));
                    // Activity.setProgress expects 0 to 10000, so the WebView's 0 to 100 scale is
                    // multiplied by 100, e.g. 50 becomes 5000 and 100 becomes 10000, a full bar.
                    getActivity().setProgress(newProgress * 100);
                    // Only a complete load closes the dialog and replaces the "loading" title,
                    // which is set again on every earlier progress step.
                    if(newProgress==100){
                        progressDialog.dismiss();
                        getActivity().setTitle(getString(R.string.census_data));
                    }
                }
            });
            // The stored email goes in user_id and the ln string resource goes in ln.
            wv.loadUrl(Config.server() + "/android/sali_census_data?user_id="+ prefs.getString("personEmail", "") + "&ln=" + getString(R.string.ln));
        }else {
            materialDesignAnimatedDialog
                    .withIcon(R.mipmap.ic_launcher)
                    .withTitle(getString(R.string.opps))
                    .withMessage(R.string.connection_lost)
                    .withDialogColor("#B79891")
                    .withButton1Text(getString(R.string.ok))
                    .withButton2Text(getString(R.string.retry))
                    .withDuration(500)
                    .withEffect(Effectstype.Fall)
                    .setButton1Click(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            materialDesignAnimatedDialog.dismiss();
                        }
                    }).setButton2Click(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The retry does not reload in place; the new fragment redoes the online check
                    // and, if still offline, shows this dialog again.
                    Fragment frag = new census();
                    open_fragment(frag);
                    materialDesignAnimatedDialog.dismiss();
                }
            })
                    .show();
        }
        return view;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*Changing Title @ title bar*/
        getActivity().setTitle(getString(R.string.census_data));
    }

    /**
     * Replaces whatever is in content_frame and records the swap on the back stack, so Back
     * returns to the previous screen; a null fragment is ignored, and an attached activity is
     * required.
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
