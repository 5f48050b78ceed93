/*
 * Shows a message handed in through its arguments, with a done button that closes the hosting
 * forgot-password activity. The text travels in the arguments bundle from newInstance to onCreate
 * and is put into the label when the view is built. While resumed, it hides the action bar, hides
 * every options-menu item, sets the status bar color, and never blocks Back.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;

/**
 * Fragment used to display the message of a reset password operation. Further it loads and initializes all UI components.
 */
public class ForgotPasswordConfirmationFragment extends Fragment implements Common.OnBackClickListener {

    public static final String FRAGMENT_NAME = "forgot_password_confirm";

    private static final String BUNDLE_MESSAGE = "bundle_key_message";

    /**
     * Stays "" when no message argument was supplied.
     */
    private String mMessage = "";

    //region Static methods

    /**
     * Static method used to create new instance of ForgotPasswordConfirmationFragment.
     *
     * @return new instance of ForgotPasswordConfirmationFragment.
     */
    public static ForgotPasswordConfirmationFragment newInstance(String message) {
        ForgotPasswordConfirmationFragment _instance = new ForgotPasswordConfirmationFragment();
        Bundle _bundle = new Bundle();
        _bundle.putString(BUNDLE_MESSAGE, message);
        _instance.setArguments(_bundle);

        return _instance;
    }

    //endregion

    //region Methods: Fragment life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The containsKey check leaves mMessage at "" when the argument is absent. A message
        // stored as null is still copied over.
        if(getArguments() != null && getArguments().containsKey(BUNDLE_MESSAGE))
            mMessage = getArguments().getString(BUNDLE_MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View parentView = inflater.inflate(R.layout.fragment_forgot_password_confirm, container, false);

        final TextView tvMessage = (TextView)parentView.findViewById(R.id.lbl_fragment_forgot_password_confirmation_message);
        tvMessage.setText(mMessage);

        // Done finishes only when the host is ForgotPasswordActivity and it is not already
        // finishing. In any other host, the button only hides the keyboard.
        parentView.findViewById(R.id.btn_fragment_forgot_password_confirmation_done).setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            if( getActivity() != null && !getActivity().isFinishing() &&
                getActivity() instanceof ForgotPasswordActivity) {
                getActivity().finish();
            }
        });
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views sharing the same background resource.
        parentView.findViewById(R.id.btn_fragment_forgot_password_confirmation_done).getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.ForgotPassword.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        //Change custom action bar's color
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(supportActionBar != null) {
            // The bar is hidden, but its color, close icon and empty title are still set, so they
            // apply if it is shown again.
            supportActionBar.hide();
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            supportActionBar.setTitle("");
        }

        //Change status bar color
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item, including the activity's country flag, instead of removing them, so
        // the activity's menu is left intact.
        for(int index = 0; index < menu.size(); index++)
            menu.getItem(index).setVisible(false);
    }

    //endregion

    //region Methods: Implementation OnBackClickListener

    @Override
    public boolean onBackClicked() {
        // Returning true never vetoes Back, so ForgotPasswordActivity.onBackPressed goes on to pop
        // the back stack or finish.
        return true;
    }

    //endregion
}
