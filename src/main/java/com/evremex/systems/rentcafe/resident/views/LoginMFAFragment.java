/*
 * Shows the multi-factor sign-in choices for a username the server has already checked, and starts
 * whichever one the user taps. Code-by-SMS, code-by-email, per-phone SMS and email-link choices go
 * through ProcessMFARequestTask, which asks the server to send the code or link and then pushes
 * the code-entry or link-waiting screen. Google, Microsoft and Apple choices open a WebView
 * dialog, or for Google outside white-label builds the Credential Manager sheet, and then run
 * LoginTask, which calls the login service and hands the returned resident profiles to
 * LoginActivity. A random state value ties each external attempt to its redirect, and only the
 * newest task of each kind is kept and the older one cancelled. A code-request timestamp in shared
 * preferences drives a 30-second resend lockout, refreshed by a one-second Timer and by a
 * back-stack listener.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.acsbendi.requestinspectorwebview.RequestInspectorWebViewClient;
import com.acsbendi.requestinspectorwebview.WebViewRequest;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.LoginMFAProcessRequestWs;
import com.evremex.systems.rentcafe.resident.webservices.LoginVerifyUsernameWs;
import com.evremex.systems.rentcafe.resident.webservices.LoginWs;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Must live in an AppCompatActivity, because onResume casts the host to set up its action bar.
 * Follow-up screens are added to R.id.container_activity_login on top of this one, so a back press
 * returns here and the back-stack listener refreshes the lockout.
 */
public class LoginMFAFragment extends Fragment {

    public static final String FRAGMENT_NAME = "login_mfa";

    /**
     * Argument keys written by newInstance and read back in onCreate. Despite its text, the
     * username key holds whatever username newInstance was given, and that value is shown and sent
     * to both services unchanged.
     */
    private static final String BUNDLE_KEY_USERNAME = "bundle_key_masked_username";
    private static final String BUNDLE_KEY_IS_USING_LINK = "bundle_key_is_using_link";
    private static final String BUNDLE_KEY_IS_USING_OTP_SMS = "bundle_key_is_using_otp_sms";
    private static final String BUNDLE_KEY_IS_USING_OTP_SMS_NEW =
            "bundle_key_is_using_otp_sms_new";
    private static final String BUNDLE_KEY_IS_USING_OTP_EMAIL = "bundle_key_is_using_otp_email";
    private static final String BUNDLE_KEY_IS_USING_GOOGLE = "bundle_key_is_using_google";
    private static final String BUNDLE_KEY_IS_USING_MS = "bundle_key_is_using_ms";
    private static final String BUNDLE_KEY_IS_USING_APPLE = "bundle_key_is_using_apple";
    private static final String BUNDLE_KEY_MASKED_PHONE = "bundle_key_masked_phone";
    private static final String BUNDLE_KEY_PHONES = "bundle_key_phones";
    private static final String BUNDLE_KEY_SUPPORT_MESSAGE = "bundle_key_support_message";
    private static final String BUNDLE_KEY_REMEMBER_ME = "bundle_key_remember_me";

    /**
     * Which verification methods the server allows. onCreateView uses each flag to set its
     * button's visibility, and most click handlers check the flag again before doing anything.
     */
    private boolean mIsUsingLink;
    private boolean mIsUsingOTPSMS;
    private boolean mIsUsingOTPEmail;
    private boolean mIsUsingOTPSMSNew;
    private boolean mIsUsingGoogle;
    private boolean mIsUsingMS;
    private boolean mIsUsingApple;
    /**
     * Only forwarded to LoginMFACodeFragment. LoginTask's success path writes the remember-me
     * preference as false no matter what this holds.
     */
    private boolean mRememberMe;

    private String mUsername;
    private String mMaskedPhoneNumber;
    /**
     * Defaults to an empty string so that onActivityCreated hides the support bar when no message
     * was supplied.
     */
    private String mSupportMessage = "";

    /**
     * One entry per phone the server offers for the newer SMS flow. It is never null after
     * onCreate has read non-null arguments, because a missing list becomes an empty one.
     */
    private ArrayList<LoginVerifyUsernameWs.PhoneInfo> mPhones;

    /**
     * At most one countdown runs at a time. updateResendStatus creates it while the lockout is
     * active and cancels it once sending is allowed again, and onDestroy cancels it as well.
     */
    private Timer mCountdownTimer;

    /**
     * Kept so the same listener can be removed before a new one is added and again in onDestroy,
     * which stops listeners from piling up when the activity is recreated.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener;

    private View mNextButton;

    /**
     * Only the most recent task of each kind is referenced. Every tap cancels the earlier task
     * before replacing it, so at most one result per kind is expected to reach the UI.
     */
    private LoginTask mLoginTask;
    private ProcessMFARequestTask mProcessMFARequestTask;

    /**
     * Dialog for the external sign-in attempt in progress. It is replaced on every provider tap
     * and dismissed by whichever redirect hook accepts the result.
     */
    private Dialog mOpenIdLoginDialog;
    /**
     * Holds only the Google WebView built by GetGoogleWebView. The Microsoft and Apple handlers
     * declare local variables of the same name, so onPause, onResume and onDestroy act on the
     * Google view alone.
     */
    private WebView mWebView;
    /**
     * A fresh random UUID is stored on every external provider tap, and a redirect is accepted
     * only when its state parameter equals this value. A late redirect from an earlier dialog
     * therefore cannot start a login.
     */
    private String mOpenIdState;

    /**
     * The only way to supply this fragment's arguments. onCreate reads them back, so a fragment
     * built with the bare constructor has a null username and no methods enabled.
     */
    public static LoginMFAFragment newInstance(String username, boolean isUsingLink,
                                               boolean isUsingOTPSMS, boolean isUsingOTPSMSNew,
                                               boolean isUsingOTPEmail, boolean isUsingGoogle,
                                               boolean isUsingMS, boolean isUsingApple,
                                               String maskedPhone, String supportMessage,
                                               ArrayList<LoginVerifyUsernameWs.PhoneInfo> phones,
                                               boolean rememberMe) {
        LoginMFAFragment fragment = new LoginMFAFragment();

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_USERNAME, username);
        bundle.putBoolean(BUNDLE_KEY_IS_USING_LINK, isUsingLink);
        bundle.putBoolean(BUNDLE_KEY_IS_USING_OTP_SMS, isUsingOTPSMS);
        bundle.putBoolean(BUNDLE_KEY_IS_USING_OTP_SMS_NEW, isUsingOTPSMSNew);
        bundle.putBoolean(BUNDLE_KEY_IS_USING_OTP_EMAIL, isUsingOTPEmail);
        bundle.putBoolean(BUNDLE_KEY_IS_USING_GOOGLE, isUsingGoogle);
        bundle.putBoolean(BUNDLE_KEY_IS_USING_MS, isUsingMS);
        bundle.putBoolean(BUNDLE_KEY_IS_USING_APPLE, isUsingApple);
        bundle.putString(BUNDLE_KEY_MASKED_PHONE, maskedPhone);
        bundle.putString(BUNDLE_KEY_SUPPORT_MESSAGE, supportMessage);
        bundle.putBoolean(BUNDLE_KEY_REMEMBER_ME, rememberMe);

        // A null phone list is replaced with an empty one, so the serialized argument is always an
        // ArrayList and onCreate's cast and emptiness checks never see a missing entry.
        if (phones == null) {
            phones = new ArrayList<>();
        }
        bundle.putSerializable(BUNDLE_KEY_PHONES, phones);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every flag stays false and mUsername and mPhones stay null, so
        // onCreateView hides all method buttons and skips the phone section.
        if (getArguments() != null) {
            mUsername = getArguments().getString(BUNDLE_KEY_USERNAME, "");
            mIsUsingLink = getArguments().getBoolean(BUNDLE_KEY_IS_USING_LINK);
            mIsUsingOTPSMS = getArguments().getBoolean(BUNDLE_KEY_IS_USING_OTP_SMS);
            mIsUsingOTPSMSNew = getArguments().getBoolean(BUNDLE_KEY_IS_USING_OTP_SMS_NEW);
            mIsUsingOTPEmail = getArguments().getBoolean(BUNDLE_KEY_IS_USING_OTP_EMAIL);
            mIsUsingGoogle = getArguments().getBoolean(BUNDLE_KEY_IS_USING_GOOGLE);
            mIsUsingMS = getArguments().getBoolean(BUNDLE_KEY_IS_USING_MS);
            mIsUsingApple = getArguments().getBoolean(BUNDLE_KEY_IS_USING_APPLE);
            mMaskedPhoneNumber = getArguments().getString(BUNDLE_KEY_MASKED_PHONE, "");
            mSupportMessage =
                    getArguments().getString(BUNDLE_KEY_SUPPORT_MESSAGE, "");
            mRememberMe = getArguments().getBoolean(BUNDLE_KEY_REMEMBER_ME, false);

            // Unchecked cast of the Serializable stored by newInstance. The null check below
            // covers a bundle that lacks the key.
            mPhones =
                    (ArrayList<LoginVerifyUsernameWs.PhoneInfo>) getArguments()
                            .getSerializable(BUNDLE_KEY_PHONES);
            if (mPhones == null) {
                mPhones = new ArrayList<>();
            }
        }
    }

    /**
     * Builds the label for a per-phone button from the server's masked number by keeping only its
     * last four digits. For example, "***-***-5678" strips to digits "5678" and gives "To (XXX)
     * XXX-5678". A value with two digits, such as "**12", gives "To (XXX) XXX-12", and a null or
     * empty value gives "".
     */
    private static String formatMaskedPhoneForDisplay(String phoneMasked) {
        if (phoneMasked == null || phoneMasked.isEmpty()) return "";
        // \D matches every non-digit, so the mask characters, spaces and punctuation are all
        // removed before the last four digits are taken.
        String digits = phoneMasked.replaceAll("\\D", "");
        String last4 = digits.length() >= 4 ? digits.substring(digits.length() - 4) : digits;
        return "To (XXX) XXX-" + last4;
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds every method button from the flags read in onCreate. Handlers that start a task
        // take their values from fields when tapped, but the per-phone buttons capture their
        // PhoneInfo at inflation time.
        View view = inflater.inflate(R.layout.fragment_login_mfa, container, false);

        ((ImageView) view.findViewById(R.id.img_fragment_login_mfa_background)).setImageDrawable(
                ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

        ((ImageView) view.findViewById(R.id.img_fragment_login_mfa_logo)).setImageDrawable(
                ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

        ((TextView) view.findViewById(R.id.lbl_fragment_login_mfa_username)).setText(mUsername);


        // The single-number SMS button appears only when SMS is allowed and the per-phone flow is
        // not. When both flags are set, the per-phone section replaces it.
        View btnOTPSMS = view.findViewById(R.id.btn_fragment_login_mfa_otp_sms);
        btnOTPSMS.setVisibility(mIsUsingOTPSMS && !mIsUsingOTPSMSNew
                ? View.VISIBLE : View.GONE);

        TextView lblOTPSMS =
                btnOTPSMS.findViewById(R.id.lbl_fragment_login_mfa_otp_sms_code);
        lblOTPSMS.setText("To mobile");
        btnOTPSMS.setContentDescription(
                String.format(this.getString(R.string.login_mfa_otp) + " to mobile"));
        // A tap cancels any pending request and starts a new one with method "otpSms". Building
        // the task also stamps the lockout time, because the method name contains "otp".
        btnOTPSMS.setOnClickListener(view1 -> {

            if (!mIsUsingOTPSMS) {
                return;
            }

            if (mProcessMFARequestTask != null) {
                mProcessMFARequestTask.cancel(true);
            }

            mProcessMFARequestTask = new ProcessMFARequestTask("otpSms");
            mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        ViewGroup phonesContainer =
                view.findViewById(R.id.section_fragment_login_mfa_otp_sms_new);
        // The section stays hidden even with the new-SMS flag on if the server sent no phones, so
        // the user is never shown an empty section.
        boolean showNewPhonesSection =
                mIsUsingOTPSMSNew
                        && mPhones != null
                        && !mPhones.isEmpty();
        phonesContainer.setVisibility(showNewPhonesSection ? View.VISIBLE : View.GONE);

        if (showNewPhonesSection) {
            // Starts from an empty container, so the only children are the buttons inflated below.
            // updateResendStatus later walks these children to enable or grey them out.
            phonesContainer.removeAllViews();

            for (LoginVerifyUsernameWs.PhoneInfo phoneInfo : mPhones) {
                View phoneButton =
                        inflater.inflate(
                                R.layout.view_login_mfa_otp_phone_button,
                                phonesContainer,
                                false);

                TextView lblPhone =
                        phoneButton.findViewById(R.id.lbl_login_mfa_otp_phone_code);
                // The visible text comes from the masked number, while the tap sends the encrypted
                // value as the payload. The two fields of one PhoneInfo serve different purposes.
                String formattedPhone = formatMaskedPhoneForDisplay(phoneInfo.phoneMasked);
                lblPhone.setText(formattedPhone);
                phoneButton.setContentDescription(
                        this.getString(R.string.login_mfa_otp) + " " + formattedPhone);

                // mutate gives this button its own drawable state, so the white tint does not
                // change other views that share the same background resource.
                Drawable background = phoneButton.getBackground().mutate();
                background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                phoneButton.setOnClickListener(
                        view1 -> {
                            if (mProcessMFARequestTask != null) {
                                mProcessMFARequestTask.cancel(true);
                            }

                            // Sends method "otpSmsNew" with the chosen phone's encrypted value as
                            // payload. The lambda captures the loop's phoneInfo, so each button
                            // keeps its own phone.
                            mProcessMFARequestTask =
                                    new ProcessMFARequestTask("otpSmsNew",
                                            phoneInfo.phoneEncrypted);
                            mProcessMFARequestTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        });

                phonesContainer.addView(phoneButton);
            }
        }

        View sectionOTPEmail = view.findViewById(R.id.btn_fragment_login_mfa_otp_email);
        sectionOTPEmail.setVisibility(mIsUsingOTPEmail ? View.VISIBLE : View.GONE);

        TextView lblOTPEmail = sectionOTPEmail.findViewById(R.id.lbl_fragment_login_mfa_otp_email_code);
        lblOTPEmail.setText("To email");
        sectionOTPEmail.setContentDescription(
                String.format(this.getString(R.string.login_mfa_otp) + " to email"));
        // Same cancel-then-start pattern as the SMS button, with method "otpEmail". The method
        // name also contains "otp", so it starts the shared resend lockout.
        sectionOTPEmail.setOnClickListener(v -> {
            if (!mIsUsingOTPEmail) {
                return;
            }
            if (mProcessMFARequestTask != null) {
                mProcessMFARequestTask.cancel(true);
            }
            mProcessMFARequestTask = new ProcessMFARequestTask("otpEmail");
            mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // Only the section's visibility depends on mIsUsingLink. The button inside is wired either
        // way, and its handler checks the flag again.
        if (mIsUsingLink) {
            view.findViewById(R.id.section_fragment_login_mfa_link).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.section_fragment_login_mfa_link).setVisibility(View.GONE);
        }

        View linkButton = view.findViewById(R.id.btn_fragment_login_mfa_link);
        linkButton.setContentDescription(getString(R.string.login_mfa_link));
        Drawable background = linkButton.getBackground().mutate();
        background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Method "link" does not contain "otp", so it does not stamp the lockout. On success,
        // ProcessMFARequestTask opens the email-link screen instead of the code screen.
        linkButton.setOnClickListener(view1 -> {
            if (!mIsUsingLink) {
                return;
            }

            if (mProcessMFARequestTask != null) {
                mProcessMFARequestTask.cancel(true);
            }

            mProcessMFARequestTask = new ProcessMFARequestTask("link");
            mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });


        View googleBtnView = view.findViewById(R.id.btn_fragment_login_mfa_google);
        googleBtnView.setVisibility(mIsUsingGoogle ? View.VISIBLE : View.GONE);
        // Tints a mutated copy of the background white, for the same reason as the link button
        // above.
        googleBtnView.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        googleBtnView.setContentDescription(getString(R.string.login_mfa_google));
        googleBtnView.setOnClickListener(v -> {
            if (!mIsUsingGoogle) {
                return;
            }
            // White-label builds sign in through the browser OAuth flow instead of the Credential Manager
            if (Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0) {
                // A new state is generated before each browser attempt, so only the redirect from
                // this dialog can pass isExpectedOpenIdState.
                mOpenIdState = UUID.randomUUID().toString();
                // Asks for an authorization code that is delivered back to the redirect address in
                // its query string, where the Google WebView client picks it up. The username is
                // URL-encoded as the login hint.
                String url = "https://accounts.google.com/o/oauth2/auth?response_type=code" +
                        "&client_id=GOOGLE_WEB_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com" +
                        "&scope=openid profile email" +
                        "&state=" + mOpenIdState +
                        "&redirect_uri=https://www.resident-portal.example/residentservices/apartmentsforrent/googleloginredirect.aspx" +
                        "&login_hint=" + Uri.encode(mUsername);

                // A new dialog for every tap. The WebView client's redirect handler dismisses it
                // once a matching code arrives.
                mOpenIdLoginDialog = new Dialog(getActivity());
                // GetGoogleWebView tears down any earlier stored WebView and stores a new one in
                // the field, so this local and mWebView refer to the same instance.
                WebView mWebView = GetGoogleWebView();

                // JavaScript is enabled because the provider's sign-in pages need it to work
                // inside the dialog.
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                mWebView.loadUrl(url);

                // Replaces the WebView's default user agent with the JVM's http.agent system
                // property.
                webSettings.setUserAgentString(System.getProperty("http.agent"));
                mOpenIdLoginDialog.setContentView(mWebView);
                mOpenIdLoginDialog.show();

            } else {
                // Non-white-label builds use the Credential Manager "Sign in with Google" option
                // and receive an ID token directly, with no WebView or state value involved.
                GetSignInWithGoogleOption getSignInWithGoogleOption =
                        new GetSignInWithGoogleOption.Builder("GOOGLE_SERVER_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com").build();

                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(getSignInWithGoogleOption)
                        .build();

                CredentialManager credentialManager = CredentialManager.create(getActivity());

                // The callback runs on a newly created single-thread executor, not the main
                // thread, so onError posts its dialog through runOnUiThread.
                credentialManager.getCredentialAsync(getActivity(), request, null,
                        Executors.newSingleThreadExecutor(),
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onError(@NonNull GetCredentialException e) {
                                getActivity().runOnUiThread(() -> Common.createInformationDialog(getActivity(), "", getString(R.string.login_mfa_sso_invalid)));
                            }

                            @Override
                            public void onResult(GetCredentialResponse result) {

                                // A null response ends the flow silently, with no dialog or login
                                // attempt.
                                if (result == null)
                                    return;

                                Credential credential = result.getCredential();

                                // Only a custom credential whose type is the Google ID token type
                                // is handled. Any other credential, and any exception while
                                // parsing it, produces no dialog or login.
                                if (credential instanceof CustomCredential) {

                                    try {

                                        if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {

                                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());

                                            String idToken = googleIdTokenCredential.getIdToken();

                                            if (idToken.isEmpty()) {
                                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_mfa_sso_invalid));
                                            }

                                            if (mLoginTask != null) {
                                                mLoginTask.cancel(true);
                                            }

                                            // Uses the two-argument LoginTask constructor, so the
                                            // ID token travels as the payload with method
                                            // "google", and code, state and id token are empty
                                            // strings.
                                            mLoginTask = new LoginTask("google", idToken);
                                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        });

        View microsoftBtn = view.findViewById(R.id.btn_fragment_login_mfa_microsoft);
        microsoftBtn.setVisibility(mIsUsingMS ? View.VISIBLE : View.GONE);
        microsoftBtn.setContentDescription(getString(R.string.login_mfa_microsoft));
        microsoftBtn.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        microsoftBtn.setOnClickListener(v -> {
            // Returns without effect if the fragment has no activity, because both the dialog and
            // the WebView need an activity context.
            if (!mIsUsingMS || getActivity() == null)
                return;

            mOpenIdState = UUID.randomUUID().toString();
            // response_mode=query sends the code and state back as query parameters on the
            // redirect address, which is why both hooks below parse the URL.
            String url = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?" +
                    "response_type=code" +
                    "&response_mode=query" +
                    "&client_id=MICROSOFT_CLIENT_ID_PLACEHOLDER" +
                    "&scope=openid profile email" +
                    "&state=" + mOpenIdState +
                    "&redirect_uri=https://www.resident-portal-qa.example/residentservices/apartmentsforrent/microsoftloginredirect.aspx" +
                    "&login_hint=" + mUsername;

            mOpenIdLoginDialog = new Dialog(getActivity());
            WebView mWebView = new WebView(getActivity());
            mWebView.isVerticalFadingEdgeEnabled();
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            // RequestInspectorWebViewClient comes from a library. It passes each request to the
            // overridden shouldInterceptRequest as a WebViewRequest, which exposes the method, URL
            // and form parameters.
            mWebView.setWebViewClient(new RequestInspectorWebViewClient(mWebView) {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                    String code = "";
                    String state = "";
                    String token = "";
                    if (urlString.startsWith("https://www.resident-portal-qa.example/residentservices/apartmentsforrent/microsoftloginredirect.aspx")) {

                        Uri url = Uri.parse(urlString);
                        url.getQueryParameterNames();

                        code = url.getQueryParameter("code");
                        state = url.getQueryParameter("state");
                        token = url.getQueryParameter("id_token");
                    }

                    // Since && binds tighter than ||, this reads: reject when the state does not
                    // match, or when both code and id_token are missing. For example, a matching
                    // state with code "abc" and no id_token passes.
                    if (!isExpectedOpenIdState(state) || (code == null || code.isEmpty()) && (token == null || token.isEmpty())) {
                        return false;
                    }

                    mOpenIdLoginDialog.dismiss();

                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }

                    // Method "microsoft" with the code, the echoed state and any id_token.
                    // Cancelling first means that if both hooks see the same redirect, only the
                    // second task is kept.
                    mLoginTask = new LoginTask("microsoft", code, state, token);
                    mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Returning true stops the WebView from loading the redirect page after its
                    // values have been taken.
                    return true;
                }

                @Nullable
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {

                    String code = "";
                    String state = "";
                    String token = "";
                    if (request.getMethod().equalsIgnoreCase("GET") && request.getUrl().startsWith("https://www.resident-portal-qa.example/residentservices/apartmentsforrent/microsoftloginredirect.aspx")) {

                        Uri url = Uri.parse(request.getUrl());
                        url.getQueryParameterNames();

                        code = request.getFormParameters().get("code");
                        state = request.getFormParameters().get("state");
                        token = request.getFormParameters().get("id_token");
                    }

                    if (!isExpectedOpenIdState(state) || (code == null || code.isEmpty()) && (token == null || token.isEmpty())) {
                        return super.shouldInterceptRequest(view, request);
                    }

                    mOpenIdLoginDialog.dismiss();

                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }

                    mLoginTask = new LoginTask("microsoft", code, state, token);
                    mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    return super.shouldInterceptRequest(view, request);
                }
            });

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            mWebView.loadUrl(url);

            mOpenIdLoginDialog.setContentView(mWebView);
            mOpenIdLoginDialog.show();
        });


        View appleBtn = view.findViewById(R.id.btn_fragment_login_mfa_apple);
        appleBtn.setVisibility(mIsUsingApple ? View.VISIBLE : View.GONE);
        appleBtn.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        appleBtn.setContentDescription(getString(R.string.login_mfa_apple));
        ImageView appleImageView = appleBtn.findViewById(R.id.img_fragment_login_mfa_apple);
        appleImageView.setColorFilter(Color.BLACK);

        appleBtn.setOnClickListener(v -> {
            if (!mIsUsingApple || getActivity() == null)
                return;

            // A fresh state for this attempt, matched against the state field Apple posts back.
            mOpenIdState = UUID.randomUUID().toString();

            // response_mode=form_post makes Apple deliver code, id_token and state in a POST body
            // to the redirect address. That is why only shouldInterceptRequest, which can see form
            // parameters, handles this provider.
            String url = "https://appleid.apple.com/auth/authorize?" +
                    "response_type=code id_token" +
                    "&response_mode=form_post" +
                    "&client_id=APPLE_SERVICE_ID_PLACEHOLDER" +
                    "&scope=openid%20email%20name" +
                    "&state=" + mOpenIdState +
                    "&redirect_uri=https://www.resident-portal-qa.example/residentservices/apartmentsforrent/appleloginredirect.aspx";

            mOpenIdLoginDialog = new Dialog(getActivity());
            WebView mWebView = new WebView(getActivity());
            mWebView.isVerticalFadingEdgeEnabled();
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setWebViewClient(new RequestInspectorWebViewClient(mWebView) {
                @Nullable
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {

                    String code = "";
                    String state = "";
                    String token = "";

                    // Only a POST whose URL contains the redirect address and that has a non-empty
                    // form body counts. Anything else leaves the values empty and fails the state
                    // check below.
                    if (request.getMethod().equalsIgnoreCase("POST")
                            && request.getUrl().contains("https://www.resident-portal-qa.example/residentservices/apartmentsforrent/appleloginredirect.aspx")
                            && !request.getFormParameters().isEmpty()) {
                        code = request.getFormParameters().get("code");
                        state = request.getFormParameters().get("state");
                        token = request.getFormParameters().get("id_token");
                    }

                    if (!isExpectedOpenIdState(state) || (code == null || code.isEmpty()) && (token == null || token.isEmpty())) {
                        return super.shouldInterceptRequest(view, request);
                    }

                    mOpenIdLoginDialog.dismiss();

                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }

                    // Method "apple" with the posted code, state and id_token. Any earlier login
                    // task is cancelled first.
                    mLoginTask = new LoginTask("apple", code, state, token);
                    mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    return super.shouldInterceptRequest(view, request);
                }
            });
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            mWebView.loadUrl(url);

            mOpenIdLoginDialog.setContentView(mWebView);
            mOpenIdLoginDialog.show();
        });

        // The separator between the code options and the external providers appears only when at
        // least one provider button is visible.
        boolean isUsingExternalLogin = (mIsUsingGoogle || mIsUsingMS || mIsUsingApple);
        view.findViewById(R.id.section_fragment_login_mfa_ext_separator).setVisibility(isUsingExternalLogin ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * False when no external attempt has started yet (mOpenIdState is null) and when the redirect
     * carries no state, so a null on either side never counts as a match.
     */
    private boolean isExpectedOpenIdState(String state) {
        return state != null && mOpenIdState != null && mOpenIdState.equals(state);
    }

    /**
     * Destroys any previously stored Google WebView, clearing its history and cache and loading a
     * blank page, before building a new one. This keeps a single live Google WebView tied to the
     * mWebView field.
     */
    private WebView GetGoogleWebView() {
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.loadUrl("about:blank");
            mWebView.onPause();
            mWebView.removeAllViews();
            mWebView.destroyDrawingCache();
            mWebView.destroy();
            mWebView = null;
        }
        mWebView = new WebView(getActivity());
        mWebView.isVerticalFadingEdgeEnabled();
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setWebViewClient(new RequestInspectorWebViewClient(mWebView) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                String code = "";
                String state = "";
                String token = "";
                // Recognises the Google redirect address. Any other URL leaves the values empty,
                // and the state check lets the WebView load it.
                if (urlString.startsWith("https://www.resident-portal.example/residentservices/apartmentsforrent/googleloginredirect.aspx")) {

                    Uri url = Uri.parse(urlString);
                    url.getQueryParameterNames();

                    code = url.getQueryParameter("code");
                    state = url.getQueryParameter("state");
                    token = url.getQueryParameter("id_token");
                }

                if (!isExpectedOpenIdState(state) || (code == null || code.isEmpty()) && (token == null || token.isEmpty())) {
                    return false;
                }

                mOpenIdLoginDialog.dismiss();

                if (mLoginTask != null) {
                    mLoginTask.cancel(true);
                }

                // Method "google2" marks the browser flow, as distinct from "google" used by the
                // Credential Manager path. The code and state go in the dedicated LoginTask
                // fields.
                mLoginTask = new LoginTask("google2", code, state, token);
                mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                return true;
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
                String code = "";
                String state = "";
                String token = "";
                // Same extraction for GET requests seen by the request inspector. If both hooks
                // fire for one redirect, the later task replaces the earlier one.
                if (request.getMethod().equalsIgnoreCase("GET") && request.getUrl().startsWith("https://www.resident-portal.example/residentservices/apartmentsforrent/googleloginredirect.aspx")) {

                    Uri url = Uri.parse(request.getUrl());
                    url.getQueryParameterNames();

                    code = url.getQueryParameter("code");
                    state = url.getQueryParameter("state");
                    token = url.getQueryParameter("id_token");
                }

                if (!isExpectedOpenIdState(state) || (code == null || code.isEmpty()) && (token == null || token.isEmpty())) {
                    return super.shouldInterceptRequest(view, request);
                }

                mOpenIdLoginDialog.dismiss();

                if (mLoginTask != null) {
                    mLoginTask.cancel(true);
                }

                mLoginTask = new LoginTask("google2", code, state, token);
                mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                return super.shouldInterceptRequest(view, request);
            }
        });

        return mWebView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs a screen view for this fragment under the SignIn content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.SignIn.name());

        // The old listener is removed before a new one is added, because this callback can run
        // again for the same fragment instance when the activity is recreated.
        if (getFragmentManager() != null) {
            if (mBackStackListener != null) {
                getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
            }
            // When this fragment becomes the top of the stack again, for example after backing out
            // of the code screen, the lockout label and buttons are recomputed from the stored
            // timestamp.
            mBackStackListener = () -> {
                if (getFragmentManager() != null) {
                    Fragment topFragment = Common.getCurrentTopFragment(getFragmentManager());
                    if (topFragment != null && topFragment instanceof LoginMFAFragment) {
                        updateResendStatus();
                    }
                }
            };
            getFragmentManager().addOnBackStackChangedListener(mBackStackListener);
        }

        BottomMenuBar bottomMenuBar = null;
        if (getView() != null) {
            bottomMenuBar = getView().findViewById(R.id.bottom_menu_bar_fragment_login_mfa);
        }

        // The bottom bar is hidden entirely when there is no support message or the screen is
        // going away. Otherwise its narrative dialog opens at once with the message, and the
        // action button stays hidden in both cases.
        if (bottomMenuBar != null) {
            if (mSupportMessage == null || mSupportMessage.isEmpty()
                    || getActivity() == null || getActivity().isFinishing() || getView() == null) {
                bottomMenuBar.getActionButton().setVisibility(View.GONE);
                bottomMenuBar.setVisibility(View.GONE);
            }
            else {
                bottomMenuBar.setNarrativeHTMLText(mSupportMessage);
                bottomMenuBar.showNarrativeDialog();
                bottomMenuBar.getActionButton().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the title and shows the up arrow only while the activity is alive. The window
        // changes below still assume a non-null activity.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }

        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(),
                R.color.background_dark_content));

        // Reads the previous user's id from preferences, defaulting to "", and passes it to
        // Common.clearCookies each time the screen resumes.
        SharedPreferences prefs = getActivity().getSharedPreferences(
                getString(R.string.pref_key), Activity.MODE_PRIVATE);
        String previousUserId = prefs.getString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");

        Common.clearCookies(getActivity(), previousUserId);

        // Only the stored Google WebView is resumed, and only while an external sign-in dialog is
        // showing.
        if (mOpenIdLoginDialog != null && mOpenIdLoginDialog.isShowing()) {
            if (mWebView != null) {
                mWebView.onResume();
            }
        }

        // Recomputes the lockout on every resume, so time spent in the background is reflected
        // immediately.
        updateResendStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the stored Google WebView while its dialog is open, mirroring onResume.
        if (mOpenIdLoginDialog != null && mOpenIdLoginDialog.isShowing()) {
            if (mWebView != null) {
                mWebView.onPause();
            }
        }
    }

    /**
     * Cancelling makes AsyncTask run onCancelled instead of onPostExecute. That handler hides the
     * progress dialog, clears preferences and, if the view still exists, shows the generic login
     * error.
     */
    @Override
    public void onStop() {
        try {
            if (mLoginTask != null) { mLoginTask.cancel(true); }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    /**
     * Stops the countdown, detaches the back-stack listener and destroys the stored Google
     * WebView. Each step is guarded, and any exception is logged so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (mLoginTask != null) { mLoginTask.cancel(true); }
            if (mCountdownTimer != null) {
                mCountdownTimer.cancel();
                mCountdownTimer = null;
            }
            if (mBackStackListener != null && getFragmentManager() != null) {
                getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
                mBackStackListener = null;
            }
            if (mWebView != null) {
                mWebView.clearHistory();
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.onPause();
                mWebView.removeAllViews();
                mWebView.destroyDrawingCache();
                mWebView.destroy();
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onDestroy();
    }

    // OTP buttons stay disabled for 30 seconds after a code was requested
    private void updateResendStatus() {
        // Returns early without a live activity and view, because every step below looks up views
        // and reads preferences. Timer ticks that arrive after the view is gone stop here.
        if (getActivity() == null || getActivity().isFinishing()
                || getView() == null) {
            return;
        }

        SharedPreferences pref = getActivity().getSharedPreferences(
                getString(R.string.pref_key), Activity.MODE_PRIVATE);

        boolean enabled = false;
        int seconds = 0;
        // A stored value of 0, the default when no code has ever been requested, means sending is
        // allowed.
        long timestamp = pref.getLong(getString(R.string.pref_key_mfa_otp_dt), 0);

        if (timestamp <= 0) {
            enabled = true;
        }
        else {
            long mNow = Calendar.getInstance().getTimeInMillis();
            // For example, a code requested 10,000 ms ago is not yet allowed, and seconds = (30000
            // - 10000) / 1000 = 20. Integer division truncates, so 29,500 ms remaining shows 29.
            // At exactly 30,000 ms elapsed the strict > still keeps the lockout, showing 0.
            if (mNow > timestamp + 30000) {
                enabled = true;
            } else {
                seconds = (int) ((30000 - (mNow - timestamp)) / 1000);
            }
        }

        TextView lblStatus =
                getView().findViewById(R.id.lbl_fragment_login_mfa_otp_resend);

        View btnOTPSMS = getView().findViewById(R.id.btn_fragment_login_mfa_otp_sms);
        TextView lblOTPSMS =
                getView().findViewById(R.id.lbl_fragment_login_mfa_otp_sms);
        TextView lblOTPSMSCode =
                getView().findViewById(R.id.lbl_fragment_login_mfa_otp_sms_code);
        
        View btnOTPEmail = getView().findViewById(R.id.btn_fragment_login_mfa_otp_email);
        TextView lblOTPEmail =
                getView().findViewById(R.id.lbl_fragment_login_mfa_otp_email);
        TextView lblOTPEmailCode =
                getView().findViewById(R.id.lbl_fragment_login_mfa_otp_email_code);

        ViewGroup phonesContainer =
                getView().findViewById(R.id.section_fragment_login_mfa_otp_sms_new);
        // Per-phone buttons follow the same lock. They are tinted white when enabled and dark grey
        // when disabled, each on its own mutated drawable.
        for (int i = 0; i < phonesContainer.getChildCount(); i++) {
            View phoneButton = phonesContainer.getChildAt(i);
            phoneButton.setEnabled(enabled);
            phoneButton.getBackground().mutate().setColorFilter(
                    enabled ? Color.WHITE : Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        }

        // Text colour is black in both states. Only the enabled flag and the background tint show
        // whether sending is allowed.
        if (enabled) {
            btnOTPSMS.setEnabled(true);
            Drawable background = btnOTPSMS.getBackground().mutate();
            background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            lblOTPSMS.setTextColor(Color.BLACK);
            lblOTPSMSCode.setTextColor(Color.BLACK);
            
            btnOTPEmail.setEnabled(true);
            Drawable emailBackground = btnOTPEmail.getBackground().mutate();
            emailBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            lblOTPEmail.setTextColor(Color.BLACK);
            lblOTPEmailCode.setTextColor(Color.BLACK);

            lblStatus.setText("");
            lblStatus.setVisibility(View.GONE);

            // The countdown stops itself here once the 30 seconds have passed, because the last
            // tick lands in this branch.
            if (mCountdownTimer != null) {
                mCountdownTimer.cancel();
                mCountdownTimer = null;
            }
        } else {
            btnOTPSMS.setEnabled(false);
            Drawable background = btnOTPSMS.getBackground().mutate();
            background.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            lblOTPSMS.setTextColor(Color.BLACK);
            lblOTPSMSCode.setTextColor(Color.BLACK);
            
            btnOTPEmail.setEnabled(false);
            Drawable emailBackground = btnOTPEmail.getBackground().mutate();
            emailBackground.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            lblOTPEmail.setTextColor(Color.BLACK);
            lblOTPEmailCode.setTextColor(Color.BLACK);

            // Fills the seconds into the login_mfa_otp_available_in format string, which is
            // refreshed every tick while locked.
            lblStatus.setText(getString(R.string.login_mfa_otp_available_in,
                    Integer.toString(seconds)));
            lblStatus.setVisibility(View.VISIBLE);

            // Creates the timer only once, so repeated calls from resume, the back stack and ticks
            // do not stack timers. It first fires after 1 s and then every 1 s.
            if (mCountdownTimer == null) {
                mCountdownTimer = new Timer();
                mCountdownTimer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so each tick posts
                        // updateResendStatus to the main looper, where view changes are allowed.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            new Handler(getActivity().getMainLooper())
                                    .post(() -> updateResendStatus());
                        }
                    }
                }, 1000, 1000);
            }
        }
    }

    /**
     * Asks the server to start one verification method (send a code or an email link) and, on
     * success, opens the matching next screen. Failures are recorded on the web service object and
     * sent through cancel to onCancelled.
     */
    private class ProcessMFARequestTask extends AsyncTask<Void, Void, Void> {

        private final String mMfaMethod;
        private final String mMfaPayload;
        private final LoginMFAProcessRequestWs mWebService = new LoginMFAProcessRequestWs();

        /**
         * Used for methods that need no payload: "otpSms", "otpEmail" and "link".
         */
        ProcessMFARequestTask(@NonNull final String mfaMethod) {
            this(mfaMethod, null);
        }

        ProcessMFARequestTask(
                @NonNull final String mfaMethod,
                @Nullable final String mfaPayload) {
            mMfaMethod = mfaMethod;
            mMfaPayload = mfaPayload;

            // Any method whose lower-cased name contains "otp" stamps the lockout when the task is
            // built, before the request runs. A failed or cancelled request still starts the
            // 30-second wait, and a certificate retry restamps it.
            if (mfaMethod.toLowerCase().contains("otp")) {
                SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor =  prefs.edit();

                editor.putLong(getString(R.string.pref_key_mfa_otp_dt),
                        Calendar.getInstance().getTimeInMillis());
                // commit writes synchronously, so an updateResendStatus that follows straight
                // after already sees the new timestamp.
                editor.commit();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // Shows the shared progress dialog, which onPostExecute or onCancelled hides
                // again.
                Common.showProgressDialog(getActivity());
                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.processMFARequest(getActivity(), mUsername, mMfaMethod, mMfaPayload);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // A server-side failure carries its own message, which onCancelled shows to the
                // user.
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                // A certificate failure sets an error code instead of a message, so onCancelled
                // offers the retry dialog.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (SocketTimeoutException ex) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.login_timeout));
                }
                cancel(true);
            } catch (Exception ex) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                Common.hideProgressDialog(getActivity());

                // The progress dialog is hidden before this check, so it never stays on screen
                // even if the view is already gone.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // An empty error message means success.
                if (mWebService.getErrorMessage().isEmpty()) {
                    // "link" opens the screen that waits for the emailed link. The transaction
                    // adds rather than replaces, so this fragment stays underneath on the back
                    // stack.
                    if (mMfaMethod.equalsIgnoreCase("link")) {
                        LoginMFAEmailFragment nextFragment =
                                LoginMFAEmailFragment.newInstance(mUsername);

                        FragmentTransaction transaction =
                                getFragmentManager().beginTransaction();

                        transaction.add(R.id.container_activity_login, nextFragment, "login_mfa_email");
                        transaction.addToBackStack("login_mfa_email");
                        transaction.commit();
                    } else if (mMfaMethod.toLowerCase().contains("otp")) {
                        LoginMFACodeFragment nextFragment =
                                LoginMFACodeFragment.newInstance(mUsername, mMfaMethod, mRememberMe);

                        FragmentTransaction transaction =
                                getFragmentManager().beginTransaction();

                        transaction.add(R.id.container_activity_login, nextFragment, "login_email_mfa_code");
                        transaction.addToBackStack("login_email_mfa_code");
                        transaction.commit();
                    }
                } else {
                    Common.createInformationDialog(getActivity(),
                            "", mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());
                // Runs both after a failure and after a newer tap cancels this task, so
                // preferences are cleared in either case.
                Common.clearPreferences(getActivity());

                if (getView() != null) {
                    // The retry runs later from the dialog's callback, on a fresh task built from
                    // the same method and payload, because a cancelled AsyncTask cannot be
                    // executed again.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // On a certificate error the user may retry, which builds a new task from
                        // the same method name and payload.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mProcessMFARequestTask = new ProcessMFARequestTask(mMfaMethod, mMfaPayload);
                            mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Shows the message stored in doInBackground. That message may be empty if
                        // the fragment was detached or the cancel came from a newer tap.
                        Common.showErrorMessage(getActivity(),
                                mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Completes sign-in with the chosen method's result and routes the returned resident profiles.
     * Failures follow the same cancel-to-onCancelled pattern as ProcessMFARequestTask.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {

        private final String mMfaMethod;
        private final String mMfaPayload;
        private final String mMfaCode;
        private final String mMfaState;
        private final String mMfaIdToken;
        private final LoginWs mWebService = new LoginWs();

        /**
         * Used for the Credential Manager path, where the whole token goes in the payload and the
         * code, state and id-token fields are empty strings.
         */
        LoginTask(@NonNull final String mfaMethod, @NonNull final String mfaPayload) {
            mMfaMethod = mfaMethod;
            mMfaPayload = mfaPayload;
            mMfaCode = "";
            mMfaState = "";
            mMfaIdToken = "";
        }

        /**
         * Used by the browser redirects, which supply a code, the echoed state and an optional
         * id_token, with an empty payload.
         */
        LoginTask(@NonNull final String mfaMethod, @NonNull final String mfaCode,
                  @NonNull final String mfaState, @NonNull final String mfaIdToken) {
            mMfaMethod = mfaMethod;
            mMfaPayload = "";
            mMfaCode = mfaCode;
            mMfaState = mfaState;
            mMfaIdToken = mfaIdToken;
        }

        @Override
        protected void onPreExecute() {
            try {
                if (getActivity() != null) {
                    // Posts the progress dialog through runOnUiThread and only when an activity
                    // exists, since this task is started from WebView and Credential Manager
                    // callbacks.
                    getActivity().runOnUiThread(() -> Common.showProgressDialog(getActivity()));
                }
                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // All seven values are always non-null strings here. Whichever constructor ran,
                // the fields it did not receive hold "".
                mWebService.loginWithMFA(getActivity(), mUsername, mMfaMethod, mMfaPayload, mMfaCode, mMfaState, mMfaIdToken);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (SocketTimeoutException ex) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.login_timeout));
                }
                cancel(true);
            } catch (Exception ex) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (mWebService.getErrorMessage().isEmpty()) {

                    // Each profile is counted once for every restriction it has, so one profile
                    // can add to more than one count.
                    int inactiveCount = 0;
                    int maintenanceCount = 0;
                    int loginDisabledCount = 0;

                    for (ResidentProfile availableProfile : mWebService.getResidentProfiles()) {
                        if (availableProfile.isInactive()) inactiveCount++;
                        if (availableProfile.isPropertyInMaintenanceMode()) maintenanceCount++;
                        if (availableProfile.isAppLoginDisabled()) loginDisabledCount++;
                    }

                    // With zero profiles every count equals profileCount (0 == 0), so the blocked
                    // branch below is taken and ends at the no-active-profile message.
                    int profileCount = mWebService.getResidentProfiles().size();

                    // Login is blocked only when every profile shares the same restriction
                    if (inactiveCount == profileCount || maintenanceCount == profileCount
                            || loginDisabledCount == profileCount) {


                        if (!mWebService.getResidentProfiles().isEmpty()) {
                            // When several restrictions cover every profile, the checks run in
                            // this order: login disabled, then maintenance, then inactive. For
                            // example, two profiles that are both disabled and both in maintenance
                            // get the login-disabled message.
                            if (loginDisabledCount == mWebService.getResidentProfiles().size()) {
                                // Shows the first profile's narrative when every profile's
                                // narrative matches it, ignoring case. One mismatch switches to
                                // the generic login_disabled string, and later mismatches set the
                                // same string again.
                                String message =
                                        mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                                for (final ResidentProfile profile : mWebService.getResidentProfiles()) {
                                    if (!profile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(message)) {
                                        message = getString(R.string.login_disabled);
                                    }
                                }

                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Common.createInformationDialogForLogin(getActivity(),
                                            "", message);
                                }

                            } else if (maintenanceCount == mWebService.getResidentProfiles().size()) {
                                // Same narrative-or-generic rule for the all-in-maintenance case,
                                // with login_accounts_maintenance as the fallback.
                                String message =
                                        mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                                for (final ResidentProfile profile : mWebService.getResidentProfiles()) {
                                    if (!profile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(message)) {
                                        message = getString(R.string.login_accounts_maintenance);
                                    }
                                }

                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Common.createInformationDialogForLogin(getActivity(),
                                            "", message);
                                }

                            } else {
                                // Reached only when every profile is inactive, because the two
                                // cases above have already been ruled out.
                                Common.createInformationDialog(getActivity(), "",
                                        getString(R.string.login_accounts_locked));
                            }
                        } else {
                            // An empty profile list is logged as a sign-in failure before the
                            // no-active-profile dialog is shown.
                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Common.createInformationDialog(getActivity(), "",
                                        getString(R.string.login_no_active_profile));
                            }
                        }

                    } else {
                        // At least one profile is free of each restriction, so the login goes
                        // ahead.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getView().announceForAccessibility(getString(R.string.login_successful));

                            // The same analytics event and EmailPassword login type are recorded
                            // for every method used on this screen.
                            Common.logAnalyticCustom(getActivity(),
                                    Common.AnalyticsEvent.SignInUsernamePassword.name());

                            Bundle loginBundle = new Bundle();
                            loginBundle.putString(FirebaseAnalytics.Param.METHOD,
                                    Common.LogInType.EmailPassword.name());
                            FirebaseAnalytics.getInstance(getActivity()).logEvent(
                                    FirebaseAnalytics.Event.LOGIN, loginBundle);

                            SharedPreferences prefs = getActivity().getSharedPreferences(
                                    getString(R.string.pref_key),
                                    Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Always stores false, whatever mRememberMe was given.
                            editor.putBoolean(getString(R.string.pref_key_remember_me),
                                    false);
                            editor.commit();

                            // Sets the shared Common.HIDE_BIOMETRIC_ON_LOGIN flag to true before
                            // handing control to the activity.
                            Common.HIDE_BIOMETRIC_ON_LOGIN = true;

                            // Handed over only when the host is a LoginActivity. The method name,
                            // such as "apple" or "google2", is turned into a login type by
                            // Formatter.
                            if (getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).onSuccessfulLogin(
                                        mWebService.getResidentProfiles(),
                                        Formatter.fromStringToLoginMethodType(getActivity(), mMfaMethod));
                            }
                        }
                    }
                } else {
                    // A non-empty error message means the server rejected the login, and that
                    // message is shown.
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                    Common.createInformationDialog(getActivity(), "",
                            mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());
                // As in ProcessMFARequestTask, preferences are cleared whenever the task ends
                // cancelled, including when a newer login replaced it.
                Common.clearPreferences(getActivity());

                if (getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // Offers a retry that builds a new task from this task's method and
                        // payload, because a cancelled AsyncTask cannot be executed again.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mLoginTask = new LoginTask(mMfaMethod, mMfaPayload);
                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // For failures other than certificate errors, shows the fixed
                        // system_login_error text instead of any message stored on the web
                        // service.
                        Common.showErrorMessage(getActivity(),
                                getString(R.string.system_login_error));
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    private class AppleLoginWebView extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            try {
                Map<String, String> mapParams = getUrlValues(request.getUrl().toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            if (urlString.startsWith("https://www.resident-portal-qa.example/residentservices/apartmentsforrent/appleloginredirect.aspx")) {
                if (urlString.contains("success=")) {
                    mOpenIdLoginDialog.dismiss();
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            try {
                Map<String, String> mapParams = getUrlValues(request.getUrl().toString());

                String email = mapParams.get("email");
                String token = mapParams.get("idToken");

                if (mapParams.get("email") != null) {
                    mOpenIdLoginDialog.dismiss();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Rect rect = new Rect();

            if(getActivity() != null) {
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            }

            ViewGroup.LayoutParams params = view.getLayoutParams();

            params.height = (int) (0.90f * rect.height());

            view.setLayoutParams(params);
        }

        public Map<String, String> getUrlValues(String url) throws UnsupportedEncodingException {

            int queryStart = url.indexOf("?");
            Map<String ,String> mapParams = new HashMap<>();

            if (queryStart > -1) {

                String[] valuePairs = url.substring(url.indexOf("?") + 1).split("&");

                for (String valuePair : valuePairs) {

                    String key = valuePair.split("=")[0];
                    String value = URLDecoder.decode(valuePair.split("=")[1], "UTF-8");
                    mapParams.put(key, value);
                }
            }
            return mapParams;
        }
    }
}
