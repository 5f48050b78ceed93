/*
 * Builds the e-mail step of sign-in and picks the next step from the server's answer. addContent
 * fills the address from the arguments or the remembered user name and adds the remember-me box
 * and the next button. It also adds a fingerprint button when the preferences show fingerprint
 * sign-in is on for this user and the device has enrolled fingerprints. The next button, or an
 * auto-login argument, runs verifyUsername, which starts a VerifyUsernameTask; its onPostExecute
 * shows an error or opens the MFA or password step through showStep. The fingerprint path decrypts
 * the stored password with KeystoreCipher and passes it to LoginStepFragment.signIn.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.KeystoreCipher;
import com.evremex.systems.rentcafe.resident.utils.Translator;
import com.evremex.systems.rentcafe.resident.webservices.LoginVerifyUsernameWs;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * Sign-in screen asking for the e-mail address (tag and back stack entry "login_email"). The
 * server tells which sign-in methods the account has (VerifyUsername): any multi-factor or
 * single sign-on method opens LoginMFAFragment, else the password step follows. Once biometric
 * sign-in is on (FingerprintActivity) and not hidden, a fingerprint signs its user in instead.
 */
public class LoginEmailFragment extends LoginStepFragment {
    /**
     * Name used as this fragment's tag and back-stack entry by code that shows or pops this step.
     */
    public static final String FRAGMENT_NAME = "login_email";

    private static final String BUNDLE_KEY_AUTO_LOGIN = "bundle_key_auto_login";
    private static final String BUNDLE_KEY_USERNAME = "bundle_key_username";
    /**
     * Read in onResume and changed by setHideBiometric, so the choice can change after the
     * fragment is created.
     */
    private static final String BUNDLE_KEY_HIDE_BIOMETRIC = "flag_key_hide_biometric";

    private EditText mEmail;
    private CheckBox mRememberMe;
    /**
     * Latest verification request; starting a new one cancels it, and a cancelled AsyncTask never
     * reaches onPostExecute, so only one result is acted on.
     */
    private VerifyUsernameTask mVerifyUsernameTask;
    private Button mBiometric;
    /**
     * Set only once a fingerprint scan starts; onPause uses it to stop a scan still waiting.
     */
    private CancellationSignal mCancellationSignal;

    /**
     * @param autoLogin     whether the sign-in starts at once with the given username
     * @param username      the e-mail address to start with, or empty
     * @param hideBiometric whether biometric sign-in is not offered
     */
    public static LoginEmailFragment newInstance(boolean autoLogin, String username, boolean hideBiometric) {
        LoginEmailFragment fragment = new LoginEmailFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_AUTO_LOGIN, autoLogin);
        args.putString(BUNDLE_KEY_USERNAME, username);
        args.putBoolean(BUNDLE_KEY_HIDE_BIOMETRIC, hideBiometric);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes into the existing arguments so the next onResume applies it; does nothing when the
     * fragment has no arguments.
     */
    public void setHideBiometric(boolean hideBiometric) {
        if (getArguments() != null)
            getArguments().putBoolean(BUNDLE_KEY_HIDE_BIOMETRIC, hideBiometric);
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.sign_in;
    }

    @Override
    protected void addContent(LinearLayout content) {
        // Private preferences shared by the sign-in steps: remember-me, the saved user name and
        // the fingerprint settings are all read from here.
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Activity.MODE_PRIVATE);
        boolean rememberMe = prefs.getBoolean(getString(R.string.pref_key_remember_me), false);
        // A user name in the arguments wins; the saved one is used only when the arguments give
        // none and remember-me is on.
        String username = getArguments() != null ? getArguments().getString(BUNDLE_KEY_USERNAME) : null;
        // A remembered user finds the e-mail address filled in.
        if ((username == null || username.isEmpty()) && rememberMe)
            username = prefs.getString(getString(R.string.pref_key_username), "");

        mEmail = addField(content, R.id.txt_fragment_login_email, R.string.email, textInput(false));
        mEmail.setText(username);
        mRememberMe = new CheckBox(getContext());
        mRememberMe.setId(R.id.chk_fragment_login_email_remember_me);
        mRememberMe.setText(R.string.login_remember_me);
        mRememberMe.setChecked(rememberMe);
        content.addView(mRememberMe);
        addButton(content, R.id.btn_fragment_login_email_next, R.string.next).setOnClickListener(v -> verifyUsername());
        // Empty when no user set up fingerprint sign-in, which keeps the button from being added.
        String fingerprintUser = prefs.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
        FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        if (prefs.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false) && !prefs.getBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false)
                && !fingerprintUser.isEmpty() && (username == null || username.isEmpty() || username.equalsIgnoreCase(fingerprintUser))
                && fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints()) {
            mBiometric = addButton(content, R.id.btn_fragment_login_email_biometric, R.string.menu_biometric_setup);
            // The encrypted password is read from the preferences when the button is pressed, not
            // when the screen is built.
            mBiometric.setOnClickListener(v -> signInWithFingerprint(fingerprintManager, fingerprintUser,
                    prefs.getString(getString(R.string.pref_key_password_for_fingerprint_sign_in), "")));
        }

        // Auto-login fires once: the flag is cleared in the arguments before verifying, so a
        // rebuilt view, e.g. after coming back from the next step, does not verify again.
        if (getArguments() != null && getArguments().getBoolean(BUNDLE_KEY_AUTO_LOGIN) && username != null && !username.isEmpty()) {
            getArguments().putBoolean(BUNDLE_KEY_AUTO_LOGIN, false);
            verifyUsername();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The caller may hide biometric sign-in while this step waits (LoginActivity.onActivityResult).
        if (mBiometric != null)
            mBiometric.setVisibility(Common.HIDE_BIOMETRIC_ON_LOGIN || (getArguments() != null && getArguments().getBoolean(BUNDLE_KEY_HIDE_BIOMETRIC)) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a fingerprint scan still waiting when the screen leaves the foreground.
        if (mCancellationSignal != null)
            mCancellationSignal.cancel();
    }

    /**
     * A recognised fingerprint unlocks the stored password (KeystoreCipher) and signs in as the typed
     * password would; a refused one, or a key that no longer opens it (a finger was enrolled since),
     * opens the password step.
     */
    private void signInWithFingerprint(FingerprintManager fingerprintManager, String username, String storedPassword) {
        Cipher cipher;
        try {
            // Any key or input error while building the decrypting cipher skips the scan and goes
            // straight to the password step, keeping the user name and the remember-me choice.
            cipher = KeystoreCipher.forDecryption(KeystoreCipher.FINGERPRINT_KEY, storedPassword);
        } catch (GeneralSecurityException | IOException e) {
            Common.logException(e);
            showStep(LoginEmailPasswordFragment.newInstance(username, mRememberMe.isChecked()), LoginEmailPasswordFragment.FRAGMENT_NAME);
            return;
        }
        // The button prompts for the sensor while waiting; success and refusal both set its label
        // back.
        mBiometric.setText(R.string.login_biometric_touch_sensor);
        mCancellationSignal = new CancellationSignal();
        // The cipher travels in a CryptoObject and is read back from the result on success; flags
        // 0 and a null handler mean default behaviour, with callbacks on the main looper.
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                mBiometric.setText(R.string.menu_biometric_setup);
                try {
                    // The method name "password" makes LoginTask treat this like a typed password,
                    // including storing it again as the encrypted token.
                    signIn(username, "password", KeystoreCipher.decrypt(result.getCryptoObject().getCipher(), storedPassword), mRememberMe.isChecked());
                } catch (GeneralSecurityException e) {
                    Common.logException(e);
                    showStep(LoginEmailPasswordFragment.newInstance(username, mRememberMe.isChecked()), LoginEmailPasswordFragment.FRAGMENT_NAME);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // One unrecognised finger ends the scan and moves on to the password step rather
                // than waiting for another try.
                mCancellationSignal.cancel();
                mBiometric.setText(R.string.menu_biometric_setup);
                showStep(LoginEmailPasswordFragment.newInstance(username, mRememberMe.isChecked()), LoginEmailPasswordFragment.FRAGMENT_NAME);
            }
        }, null);
    }

    private void verifyUsername() {
        // Surrounding spaces are dropped before the check; an empty or malformed address only
        // marks the field and sends nothing.
        String email = mEmail.getText().toString().trim();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.invalid_email));
            return;
        }
        Common.hideSoftKeyboard(getActivity());
        // Cancelling the earlier task keeps its onPostExecute from running, so repeated taps open
        // at most one next step.
        if (mVerifyUsernameTask != null) {
            mVerifyUsernameTask.cancel(true);
        }
        mVerifyUsernameTask = new VerifyUsernameTask(email, mRememberMe.isChecked());
        mVerifyUsernameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Opens the next step on top of this one. */
    private void showStep(Fragment fragment, String name) {
        // Replaces the current step in the login container and records the transaction under the
        // step's name, so Back returns to this step.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.container_activity_login, fragment, name)
                .addToBackStack(name)
                .commit();
    }

    private class VerifyUsernameTask extends AsyncTask<Void, Void, Void> {
        private final LoginVerifyUsernameWs mWebService = new LoginVerifyUsernameWs();
        private final String mUsername;
        private final boolean mRemember;

        VerifyUsernameTask(String username, boolean rememberMe) {
            mUsername = username;
            mRemember = rememberMe;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Every failure below becomes state on the web service object, so onPostExecute
                // reads success and each error from that one place.
                mWebService.verifyUsername(getActivity(), mUsername);
            } catch (RentCafeResidentException e) {
                // The exception's message is shown to the user after Translator has translated it.
                mWebService.setErrorMessage(e.getMessage());
            } catch (RentCafeCertificateException e) {
                // A certificate problem is kept as an error code rather than a message, so
                // onPostExecute can offer the certificate dialog with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Activity activity = getActivity();
            // The dialog is hidden before the check below, so an early return does not leave it
            // showing.
            Common.hideProgressDialog(activity);
            if (activity == null || activity.isFinishing() || !isAdded()) {
                return;
            }
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                // The dialog's retry calls verifyUsername again, which reads the field anew.
                Common.getInvalidCertificateAlertDialog(activity, LoginEmailFragment.this::verifyUsername).show();
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Common.createInformationDialog(activity, "", Translator.translateErrorMessage(activity, mWebService.getErrorMessage()));
            } else if (mWebService.isUsingLink() || mWebService.isUsingOTPSMS() || mWebService.isUsingOTPEmail()
                    || (mWebService.isUsingOTPSMSNew() && !mWebService.getPhones().isEmpty())
                    || mWebService.isUsingGoogle() || mWebService.isUsingMicrosoft() || mWebService.isUsingApple()) {
                // Reached when any listed method applies; the new-style SMS counts only with at
                // least one phone. The phone list is copied into an ArrayList for newInstance.
                showStep(LoginMFAFragment.newInstance(mUsername, mWebService.isUsingLink(), mWebService.isUsingOTPSMS(),
                        mWebService.isUsingOTPSMSNew(), mWebService.isUsingOTPEmail(), mWebService.isUsingGoogle(),
                        mWebService.isUsingMicrosoft(), mWebService.isUsingApple(), mWebService.getMaskedPhoneNumber(),
                        mWebService.getSupportMessage(), new ArrayList<>(mWebService.getPhones()), mRemember),
                        LoginMFAFragment.FRAGMENT_NAME);
            } else {
                // Only when none of those methods applies does the plain password step follow.
                showStep(LoginEmailPasswordFragment.newInstance(mUsername, mRemember), LoginEmailPasswordFragment.FRAGMENT_NAME);
            }
        }
    }
}
