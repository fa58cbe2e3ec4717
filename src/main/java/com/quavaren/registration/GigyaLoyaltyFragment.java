/*
 * Shows a sign-in panel that swaps between a logged-out set of views (email login plus three
 * social-login buttons) and a logged-in set (label, email, logout and an optional legal button),
 * tinted from the registration feature's colors when a client is attached. `_gigyaClient` must be
 * set before `onCreateView`, which reads the client's feature, display email and login state.
 * `onClick` routes each button to that client, and social-login results come back to it through
 * `onActivityResult`. The fragment and the client share state: a click installs a login fragment
 * into the client's container, logout clears the client's UID and stored preferences, and
 * `onDestroy` unhooks this fragment from the client.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

public class GigyaLoyaltyFragment extends Fragment implements OnClickListener {

    /**
     * Filled in `onCreateView` in the order email, then the three social buttons; `showLoggedIn`
     * shows or hides them as one group.
     */
    public final View[] _loggedOutViews = new View[4];
    /**
     * Sized 3 or 4 in `onCreateView` so every slot is filled and `showLoggedIn` never meets a null
     * entry; slot 2 is always the logout button, which is later cast to `Button`.
     */
    public View[] _loggedInViews;
    public EventTrackerInterface _eventTracker;

    public GigyaClient _gigyaClient;
    public TextView _reasonText;
    public EditText _email;

    /**
     * Every button gets the listener whether or not colors exist; text color and background
     * drawable are replaced only when colors are given, otherwise the layout's own styling stays.
     */
    public static void applyColors(@Nullable FeatureColors colors, @NonNull OnClickListener listener, @NonNull Button ... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }
        } else {
            for (Button button : buttons) {
                button.setTextColor(colors._buttonText);
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(listener);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of a social login started by the client
        if (requestCode == 7474 && _gigyaClient != null) {
            _gigyaClient.onSocialLoginResult(resultCode, data);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws `ClassCastException` unless the host activity implements
        // `EventTrackerInterface`, so attaching to any other activity fails here.
        _eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public void onClick(View v) {
        // With no client attached every click is ignored, including event logging.
        final GigyaClient client = _gigyaClient;
        if (client == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.login_email:
                _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);

                GigyaLoginFragment loginFragment = client._loginFragment;
                int containerId = client._loginFragmentContainerId;
                // The fragment is added only when the client has a nonzero container id and no
                // login fragment yet, so repeated taps never stack fragments; a zero id, as
                // `onDestroy` leaves it, means there is nowhere to place it.
                if (containerId != 0 && loginFragment == null) {
                    loginFragment = new GigyaLoginFragment();
                    Bundle arguments = new Bundle(1);
                    arguments.putInt("com.quavaren.registration.START_WITH", 1);
                    loginFragment.setArguments(arguments);
                    // The client gets the reference before the commit, so a second tap sees a
                    // non-null fragment and skips this block.
                    client._loginFragment = loginFragment;
                    loginFragment._gigyaClient = client;
                    client.activity.getSupportFragmentManager().beginTransaction()
                            .add(containerId, loginFragment)
                            .commit();
                    client.provider.loginStarted();
                }
                break;
            case R.id.login_facebook:
                _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
                client.startSocialLogin(1);
                break;
            case R.id.login_twitter:
                _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
                client.startSocialLogin(2);
                break;
            case R.id.login_google:
                _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
                client.startSocialLogin(3);
                break;
            case R.id.gigya_common_logout:
                // Logout clears the in-memory UID, hides the logged-in views, stores an empty UID
                // and a zero RemindMe value, and only then calls `onUserLevelChanged`, after both
                // copies of the UID are cleared.
                client._uid = null;
                if (client._loyaltyFragment != null) {
                    client._loyaltyFragment.showLoggedIn(false);
                }
                client._sharedPreferences.edit()
                        .putString("UID", "")
                        .putLong("RemindMe", 0)
                        .apply();
                client.onUserLevelChanged();
                break;
            case R.id.gigya_common_disclaimer:
                // The tag holds the legal link stored in `onCreateView`; without a String tag the
                // click does nothing.
                if (v.getTag() instanceof String) {
                    final String newUrl = (String) v.getTag();
                    FeatureColors colors = client.feature._colors;
                    client.provider.showWebsite(colors._foreground, colors._background, newUrl);
                }
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gigya_loyalty, container, false);

        // prevent clicks from falling through to fragment underneath
        v.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        Button legalButton = null;
        String email = null;
        String reasonText = null;
        FeatureColors colors = null;

        // Without a client the legal button is hidden and no email, reason text or colors are
        // applied.
        if (_gigyaClient != null) {
            final Registration feature = _gigyaClient.feature;
            email = _gigyaClient._displayEmail;
            colors = feature._colors;
            final String legBtnText = feature._legalButtonText;
            final String legBtnLink = feature._legalButtonLink;
            // The legal button is shown only when both its text and link are non-empty; the link
            // rides in the view tag for `onClick`.
            if (TextUtils.isEmpty(legBtnText) || TextUtils.isEmpty(legBtnLink)) {
                v.findViewById(R.id.gigya_common_disclaimer).setVisibility(View.GONE);
            } else {
                legalButton = v.findViewById(R.id.gigya_common_disclaimer);
                legalButton.setText(legBtnText);
                legalButton.setTag(legBtnLink);
            }
            reasonText = feature._reasonText;
        } else {
            v.findViewById(R.id.gigya_common_disclaimer).setVisibility(View.GONE);
        }

        final TextView title = v.findViewById(R.id.gigya_loyalty_title);
        _reasonText = v.findViewById(R.id.gigya_loyalty_reason);
        final TextView loginLabel = v.findViewById(R.id.login_label);
        _email = v.findViewById(R.id.gigya_loyalty_email);
        if (!TextUtils.isEmpty(email)) {
            _email.setText(email);
        }

        // One extra slot only when the legal button is shown, so it is toggled with the other
        // logged-in views.
        if (legalButton != null) {
            _loggedInViews = new View[4];
        } else {
            _loggedInViews = new View[3];
        }
        _loggedInViews[0] = loginLabel;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = v.findViewById(R.id.gigya_common_logout);
        if (legalButton != null) {
            _loggedInViews[3] = legalButton;
        }

        _loggedOutViews[0] = v.findViewById(R.id.login_email);
        _loggedOutViews[1] = v.findViewById(R.id.login_facebook);
        _loggedOutViews[2] = v.findViewById(R.id.login_twitter);
        _loggedOutViews[3] = v.findViewById(R.id.login_google);

        // A null reason hides the view now; a non-null one is shown or hidden later by
        // `showLoggedIn`.
        if (reasonText == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reasonText);
        }

        if (colors != null) {
            v.setBackgroundColor(colors._background);
        }

        final TextView[] textViews = { title, _reasonText, loginLabel, _email };

        if (colors != null) {
            final int foreground = colors._foreground;
            // Hints use a color derived from the foreground by `createHintColor` rather than the
            // foreground itself.
            @ColorInt final int hint = FeatureColors.createHintColor(foreground);
            for (TextView txt : textViews) {
                txt.setTextColor(foreground);
                txt.setHintTextColor(hint);
            }
        }

        // Both calls pass the same buttons in the same order; they differ only in whether the
        // legal button is included.
        if (legalButton != null) {
            applyColors(colors, this, legalButton, (Button) _loggedInViews[2],
                    (Button) _loggedOutViews[0], (Button) _loggedOutViews[1], (Button) _loggedOutViews[2], (Button) _loggedOutViews[3]);
        } else {
            applyColors(colors, this, (Button) _loggedInViews[2],
                    (Button) _loggedOutViews[0], (Button) _loggedOutViews[1], (Button) _loggedOutViews[2], (Button) _loggedOutViews[3]);
        }

        // Sets the starting state; with no client the panel starts logged out.
        showLoggedIn(_gigyaClient != null && _gigyaClient.isLoggedIn());

        return v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clears the client's references only while this fragment is still the registered one, so
        // a newer fragment registered on the client is not unhooked. Zeroing the container id
        // stops `onClick` from adding a login fragment.
        if (_gigyaClient != null && _gigyaClient._loyaltyFragment == this) {
            _gigyaClient._loyaltyFragment = null;
            _gigyaClient._loginFragmentContainerId = 0;
        }
    }

    /**
     * When logged in the reason text is always hidden. When logged out it is made visible only if
     * it holds text, and is otherwise left as it was. A reason hidden in `onCreateView` because it
     * was null therefore stays hidden.
     */
    public final void showLoggedIn(final boolean isLoggedIn) {
        if (isLoggedIn) {
            for (View view : _loggedInViews) {
                view.setVisibility(View.VISIBLE);
            }
            for (View view : _loggedOutViews) {
                view.setVisibility(View.GONE);
            }
            _reasonText.setVisibility(View.GONE);
        } else {
            for (View view : _loggedInViews) {
                view.setVisibility(View.GONE);
            }
            for (View view : _loggedOutViews) {
                view.setVisibility(View.VISIBLE);
            }
            if (_reasonText.length() > 0) {
                _reasonText.setVisibility(View.VISIBLE);
            }
        }
    }
}
