/*
 * Lets the signed-in resident turn on fingerprint sign-in from a screen built in code: a title, a
 * status label, and Turn on and Not now buttons. Turn on runs authenticate, which checks for a
 * sensor and enrolled fingerprints, gets an encryption cipher for FINGERPRINT_KEY and hands it to
 * FingerprintManager.authenticate. On success, the stored token is decrypted with TOKEN_KEY,
 * re-encrypted with the cipher the finger unlocked, and saved with the username and flags before
 * the screen finishes with RESULT_OK. authenticate and onPause share mCancellationSignal, so a
 * scan still pending is stopped when the screen leaves the foreground.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.KeystoreCipher;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Setup of biometric sign-in, titled by bundle_key_fragment_title when given. Turn on asks for a
 * fingerprint; once the sensor recognizes one, biometric sign-in is on for the signed-in user (the
 * password kept under the key that the finger unlocked, KeystoreCipher) and the screen closes with
 * RESULT_OK. Not now leaves it off.
 */
public class FingerprintActivity extends AppCompatActivity {
    /**
     * Set by each authenticate call and cancelled and cleared in onPause; null before the first
     * Turn on and after a pause.
     */
    private CancellationSignal mCancellationSignal;
    private TextView mStatusLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the intent has no extras or no such key; a null or empty title falls back to
        // menu_biometric_setup below.
        String title = getIntent().getExtras() != null ? getIntent().getExtras().getString("bundle_key_fragment_title") : null;

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, truncated: at density 1.5 this is 24px, at 2.625 it is 42px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        TextView titleLabel = new TextView(this);
        titleLabel.setText(title != null && !title.isEmpty() ? title : getString(R.string.menu_biometric_setup));
        content.addView(titleLabel);

        mStatusLabel = new TextView(this);
        content.addView(mStatusLabel);

        Button turnOn = new Button(this);
        turnOn.setText(R.string.biometric_turn_on);
        turnOn.setOnClickListener(v -> authenticate());
        content.addView(turnOn);

        Button notNow = new Button(this);
        notNow.setText(R.string.biometric_not_now);
        notNow.setOnClickListener(v -> finish());
        content.addView(notNow);

        setContentView(content);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pending scan is stopped whenever the screen pauses, so after coming back the resident
        // has to tap Turn on again.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    private void authenticate() {
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        // If any of the three checks fails, the status shows not recognized and no scan starts.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
            mStatusLabel.setText(R.string.biometric_not_recognized);
            return;
        }
        Cipher cipher;
        try {
            // If no cipher can be made for the fingerprint key, the attempt ends with the same
            // status text and the prefs are left untouched.
            cipher = KeystoreCipher.forEncryption(KeystoreCipher.FINGERPRINT_KEY, true);
        } catch (GeneralSecurityException e) {
            Common.logException(e);
            mStatusLabel.setText(R.string.biometric_not_recognized);
            return;
        }
        mStatusLabel.setText(R.string.biometric_touch_sensor);
        mCancellationSignal = new CancellationSignal();
        // Wrapping the cipher in a CryptoObject means it can be used only after a finger is
        // recognized. With a null handler, the callbacks run on the main thread, so they can touch
        // the views directly.
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                // The password of the sign-in is kept under the key that the recognized finger unlocked.
                String token = prefs.getString(getString(R.string.pref_key_token), "");
                String password;
                try {
                    // A missing token pref yields "". Any crypto or IO failure returns before the
                    // edit below, so the flags stay as they were.
                    password = KeystoreCipher.encrypt(result.getCryptoObject().getCipher(),
                            KeystoreCipher.decrypt(KeystoreCipher.forDecryption(KeystoreCipher.TOKEN_KEY, token), token));
                } catch (GeneralSecurityException | IOException e) {
                    Common.logException(e);
                    mStatusLabel.setText(R.string.biometric_not_recognized);
                    return;
                }
                // commit writes synchronously, so the using-fingerprint flag, the cleared disabled
                // flag, the copied username and the encrypted value are all stored before
                // RESULT_OK reaches the caller.
                prefs.edit()
                        .putBoolean(getString(R.string.pref_key_is_using_fingerprint), true)
                        .putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false)
                        .putString(getString(R.string.pref_key_username_for_fingerprint_sign_in), prefs.getString(getString(R.string.pref_key_username), ""))
                        .putString(getString(R.string.pref_key_password_for_fingerprint_sign_in), password)
                        .commit();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match only updates the status; the scan keeps listening,
                // so the resident can try again without tapping Turn on.
                mStatusLabel.setText(R.string.biometric_not_recognized);
            }
        }, null);
    }
}
