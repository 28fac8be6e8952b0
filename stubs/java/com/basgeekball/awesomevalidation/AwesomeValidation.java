// Stand-in for the AwesomeValidation library, which no registry here serves: only what the app calls.
// BASIC style: each field whose whole text does not match its regex gets the error message set on it.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {
    private final List<EditText> fields = new ArrayList<>();
    private final List<Pattern> patterns = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, String regex, int errMsgId) {
        fields.add((EditText) activity.findViewById(viewId));
        patterns.add(Pattern.compile(regex));
        messages.add(activity.getString(errMsgId));
    }

    public boolean validate() {
        boolean valid = true;
        for (int i = 0; i < fields.size(); i++) {
            EditText field = fields.get(i);
            boolean matches = patterns.get(i).matcher(field.getText()).matches();
            field.setError(matches ? null : messages.get(i));
            valid &= matches;
        }
        return valid;
    }
}
