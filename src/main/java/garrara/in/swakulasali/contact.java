/*
 * Shows a static contact page: two headed sections built from string resources, each with an email
 * and a phone link, rendered as HTML into one TextView with tappable links.
 */
package garrara.in.swakulasali;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 */
public class contact extends Fragment {
    TextView tv4;
    public contact() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        tv4 = (TextView) view.findViewById(R.id.tv4);
        // Mixes translated text from string resources with fixed mailto: and tel: anchors, so
        // tapping an address opens an email or dialer app.
        String description = "<p>"+ getString(R.string.contact_1) + "</p><h3>"+getString(R.string.contact_2) + "</h3><a href='mailto:census.office@mail.example'>Email: census.office@mail.example</a><br/><br/><a href='tel:+910000000001'>Mobile: 91-000-000-0001</a><br/><br/><br/><p>"+getString(R.string.contact_3) + "</p><h3>"+getString(R.string.contact_4)+"</h3><a href='mailto:app.support@mail.example'>Email: app.support@mail.example</a><br/><br/><a href='tel:+910000000002'>Mobile: 91-000-000-0002</a><br/><br/>";
        // From API 24 the flag-taking overload of Html.fromHtml is used, and older devices fall
        // back to the single-argument form; both branches render the same markup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv4.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
            // Without LinkMovementMethod the anchors would be drawn as links but would not react
            // to taps.
            tv4.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            tv4.setText(Html.fromHtml(description));
            tv4.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*Changing Title @ title bar*/
        getActivity().setTitle(getString(R.string.contact_us));
    }

}
