/*
 * Gives the sign-in steps shared view builders and the sign-in request they all end in. Subclasses
 * build their column in addContent with addField and addButton, then call signIn. signIn cancels
 * any earlier LoginTask and starts a new one, which calls LoginWs.loginWithMFA in the background.
 * Back on the main thread the task shows a certificate, error or profile dialog, or saves
 * remember-me and the encrypted token and calls LoginActivity.onSuccessfulLogin.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.utils.KeystoreCipher;
import com.evremex.systems.rentcafe.resident.utils.Translator;
import com.evremex.systems.rentcafe.resident.webservices.LoginWs;

import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;

/**
 * A sign-in step of LoginActivity: a column with fields and a button, and the sign-in with a method
 * and its proof (password or one-time code) through LoginWs, handed to
 * LoginActivity.onSuccessfulLogin.
 */
public abstract class LoginStepFragment extends PlainScreenFragment {

    /**
     * Only the latest sign-in request; a cancelled one never reaches onPostExecute.
     */
    private LoginTask mLoginTask;

    /**
     * Adds a full-width single-line field; the id lets Android keep its text when the view is
     * recreated.
     */
    protected EditText addField(LinearLayout content, int id, int hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setId(id);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        content.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    protected Button addButton(LinearLayout content, int id, int text) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Combines the text class with the e-mail or password variation, e.g. true gives a masked
     * password field.
     */
    protected static int textInput(boolean password) {
        return InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    /** Signs in; remember-me is stored once the server accepted the sign-in. */
    protected void signIn(String username, String method, String payload, boolean rememberMe) {
        Common.hideSoftKeyboard(getActivity());
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
        }
        mLoginTask = new LoginTask(username, method, payload, rememberMe);
        mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoginTask extends AsyncTask<Void, Void, Void> {
        private final LoginWs mWebService = new LoginWs();
        private final String mUsername;
        private final String mMethod;
        private final String mPayload;
        private final boolean mRememberMe;

        LoginTask(String username, String method, String payload, boolean rememberMe) {
            mUsername = username;
            mMethod = method;
            mPayload = payload;
            mRememberMe = rememberMe;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Every failure below becomes an error code or message on mWebService, so
                // onPostExecute decides from that object alone.
                mWebService.loginWithMFA(getActivity(), mUsername, mMethod, mPayload);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            } catch (SocketTimeoutException e) {
                // Timeouts get their own message; this catch must come before the general one,
                // since SocketTimeoutException is also an Exception.
                mWebService.setErrorMessage(getString(R.string.login_timeout));
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Activity activity = getActivity();
            Common.hideProgressDialog(activity);
            // Stops when the activity is gone or finishing; the progress dialog was hidden just
            // before.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                // The retry repeats the same request through signIn, which starts a fresh
                // LoginTask.
                Common.getInvalidCertificateAlertDialog(activity, () -> signIn(mUsername, mMethod, mPayload, mRememberMe)).show();
                return;
            }
            if (!mWebService.getErrorMessage().isEmpty()) {
                Common.logAnalyticCustom(activity, Common.AnalyticsEvent.SignInFailure.name());
                Common.createInformationDialog(activity, "", Translator.translateErrorMessage(activity, mWebService.getErrorMessage()));
                return;
            }
            // Starts true and ANDs in each profile; with no profiles it stays true, which is why
            // the empty list is tested before it.
            boolean allInactive = true;
            for (ResidentProfile profile : mWebService.getResidentProfiles()) {
                allInactive &= profile.isInactive();
            }
            if (mWebService.getResidentProfiles().isEmpty()) {
                Common.createInformationDialog(activity, "", getString(R.string.login_no_active_profile));
            } else if (allInactive) {
                Common.createInformationDialog(activity, "", getString(R.string.login_accounts_locked));
            } else if (activity instanceof LoginActivity) {
                // What biometric sign-in keeps when it is turned on (FingerprintActivity), encrypted.
                String token = "";
                // Only a password is encrypted for later biometric use; code-based methods store
                // an empty token, replacing any earlier one.
                if ("password".equals(mMethod)) {
                    try {
                        // An encryption failure is logged and leaves the token empty, so the
                        // sign-in still goes on.
                        token = KeystoreCipher.encrypt(KeystoreCipher.forEncryption(KeystoreCipher.TOKEN_KEY, false), mPayload);
                    } catch (GeneralSecurityException e) {
                        Common.logException(e);
                    }
                }
                // commit writes at once, so remember-me and the token are stored before
                // onSuccessfulLogin runs.
                activity.getSharedPreferences(getString(R.string.pref_key), Activity.MODE_PRIVATE).edit()
                        .putBoolean(getString(R.string.pref_key_remember_me), mRememberMe)
                        .putString(getString(R.string.pref_key_token), token)
                        .commit();
                Common.logAnalyticCustom(activity, Common.AnalyticsEvent.SignInUsernamePassword.name());
                ((LoginActivity) activity).onSuccessfulLogin(mWebService.getResidentProfiles(),
                        Formatter.fromStringToLoginMethodType(activity, mMethod));
            }
        }
    }
}
