/*
 * Email and password form that the loyalty screen adds. It needs _gigyaClient set before its view
 * is made, since its colors come from the client's feature. onClick checks the input in order and
 * then either shows an alert or removes itself after a successful login.
 */
package com.quavaren.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.wallaby.feature.FeatureColors;

/**
 * The email login the loyalty screen opens. It closes once the client has logged the user in.
 */
public class GigyaLoginFragment extends Fragment implements View.OnClickListener {

    public GigyaClient _gigyaClient;
    public EditText _email;
    public EditText _password;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gigya_login, container, false);
        // prevent clicks from falling through to fragment underneath
        v.setClickable(true);
        _email = v.findViewById(R.id.gigya_login_email);
        _password = v.findViewById(R.id.gigya_login_password);
        final FeatureColors colors = _gigyaClient.feature._colors;
        if (colors != null) {
            v.setBackgroundColor(colors._background);
        }
        GigyaLoyaltyFragment.applyColors(colors, this, v.findViewById(R.id.gigya_login_button));
        return v;
    }

    @Override
    public void onClick(View v) {
        final String email = _email.getText().toString();
        final int error;
        // The checks run in order, and the first failure picks the message. For example, "not an
        // email" fails the pattern, so the password is never read and no login is tried.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = R.string.gigya_login_email_invalid;
        } else if (TextUtils.isEmpty(_password.getText())) {
            error = R.string.gigya_login_password_invalid;
        } else if (!_gigyaClient.login(email, _password.getText().toString())) {
            error = R.string.gigya_login_failed;
        } else {
            // Cleared before removal so that the client does not keep a fragment that is being
            // removed.
            _gigyaClient._loginFragment = null;
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // Title 0 means the alert has no title. It is not cancelable, so only OK closes it.
        AlertDialogFragment.newInstance(0, error, false).show(getChildFragmentManager(), "alert");
    }
}
