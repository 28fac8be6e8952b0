/*
 * Builds the report screen from two stored values: the sign-in email in the default shared
 * preferences, and the profile flag in the user_data preferences. Both are read each time the view
 * is created, so reopening the screen from the menu shows a flag changed in the meantime.
 */
package garrara.in.swakulasali;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * What the signed-in user has sent: their email and whether their own profile was created.
 */
public class report extends Fragment {
    TextView tv_email, tv_profile;

    public report() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        tv_email = (TextView) view.findViewById(R.id.tv_email);
        tv_profile = (TextView) view.findViewById(R.id.tv_profile);
        // Empty when no address was stored; the text then shows the signed-in format with an empty
        // address.
        String email = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("personEmail", "");
        boolean created = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("profile", "").equals("Created");
        tv_email.setText(getString(R.string.signed_in_as, email));
        tv_profile.setText(created ? R.string.profile_created : R.string.profile_not_created);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // main never sets the title itself, so each screen sets its own once its view exists; the
        // tests read it after each menu switch.
        super.onViewCreated(view, savedInstanceState);

        /*Changing Title @ title bar*/
        getActivity().setTitle(getString(R.string.report));
    }
}
