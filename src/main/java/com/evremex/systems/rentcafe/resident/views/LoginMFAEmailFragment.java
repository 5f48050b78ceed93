/*
 * Shows the second step of an email sign-in. The username given to newInstance is stored in the
 * argument bundle, read back in onCreate and displayed by onCreateView. The view also holds a
 * resend sentence whose highlighted word, when tapped, pops the back stack to the entry named
 * "login_email" and so returns to the email screen beneath. onResume restyles the host's action
 * bar and status bar each time the screen comes back.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;

public class LoginMFAEmailFragment extends Fragment {

    public static final String FRAGMENT_NAME = "login_mfa_email";

    /**
     * Key under which newInstance stores the username and onCreate reads it back; keeping it in
     * the arguments lets the value survive the system recreating the fragment.
     */
    private final static String BUNDLE_KEY_LOGIN_USERNAME = "bundle_key_login_username";

    /**
     * Stays null when the fragment has no arguments; otherwise it holds the stored username, or an
     * empty string if the key is absent.
     */
    private String mUsername;

    public static LoginMFAEmailFragment newInstance(String username) {
        LoginMFAEmailFragment fragment = new LoginMFAEmailFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_LOGIN_USERNAME, username);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            mUsername = getArguments().getString(BUNDLE_KEY_LOGIN_USERNAME, "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_mfa_email, container, false);

        ImageView background = rootView.findViewById(R.id.img_fragment_login_mfa_email_background);
        background.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

        ImageView logo = rootView.findViewById(R.id.img_fragment_login_mfa_email_logo);
        logo.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

        TextView username = rootView.findViewById(R.id.lbl_fragment_login_mfa_email_username);
        username.setText(mUsername);

        // Popping to "login_email" with flag 0 removes only the entries above that named entry, so
        // the email screen stays on the stack and becomes visible; with POP_BACK_STACK_INCLUSIVE
        // it would be removed as well.
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View v) {
                getFragmentManager().popBackStack("login_email", 0);
            }
        };

        String resendDescription = getString(R.string.login_mfa_email_resend_description,
                getString(R.string.login_mfa_email_resend_description_resend));
        // The resend word is inserted as the format argument, so indexOf finds it here; for a
        // description such as "Didn't get it? Resend" the index is 15, and both spans below cover
        // 15 to 21.
        int linkStartIndex = resendDescription.indexOf(getString(R.string.login_mfa_email_resend_description_resend));

        SpannableStringBuilder ssb = new SpannableStringBuilder(resendDescription);
        ssb.setSpan(clickableSpan, linkStartIndex, linkStartIndex + getString(R.string.login_mfa_email_resend_description_resend).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(Color.rgb(153, 204, 255)), linkStartIndex, linkStartIndex + getString(R.string.login_mfa_email_resend_description_resend).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView resendTextView = rootView.findViewById(R.id.lbl_fragment_login_mfa_email_resend_description);
        resendTextView.setText(ssb);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        resendTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // In builds where Common.IS_QA is true, the logo and username also get content
        // descriptions from string resources.
        if (Common.IS_QA) {
            logo.setContentDescription(getString(R.string.img_description_activity_login_logo));
            username.setContentDescription(getString(R.string.acc_id_login_email));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs a content view for analytics under this class's simple name, with the SignIn
        // content type.
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the up arrow while hiding the title, and only while the host activity exists and
        // is not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }

        Window window = getActivity().getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect; the
        // color is resolved through ColorManager.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }
}
