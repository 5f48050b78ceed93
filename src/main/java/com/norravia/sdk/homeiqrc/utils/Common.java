package com.norravia.sdk.homeiqrc.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.norravia.sdk.R;
import com.norravia.sdk.utils.Logger;

import java.net.URI;

/**
 * Utility class for common operations and database name management.
 * Provides environment-aware database naming for SDK operations.
 */
public class Common {

    // Environment flags - can be set via setEnvironmentFlags
    public static boolean IS_DEV = false;
    /**
     * QA stays on until setEnvironmentFlags runs, so getCurrentEnvironment returns "QA" and
     * dialogs get QA content descriptions by default.
     */
    public static boolean IS_QA = true;
    public static boolean IS_UAT = false;

    // App-specific properties
    private static final String BASE_DB_NAME = "HomeIQRCResData";

    /**
     * Generates a database name with unit code and environment suffix.
     * This ensures data isolation between different units and environments.
     *
     * @param appBaseUrl the application base URL to determine environment
     * @param unitCode the unit code to include in the database name
     * @return the dynamic database name
     */
    public static String getDynamicDatabaseName(String appBaseUrl, String unitCode) {
        // Example: unit code "A-12 b" with a host containing "homeiqappqa" gives
        // "HomeIQRCResData_A_12_b_QA".
        StringBuilder dbName = new StringBuilder(BASE_DB_NAME);

        // Add unit code suffix if provided
        if (unitCode != null && !unitCode.isEmpty()) {
            // Sanitize unit code to replace special characters
            String sanitizedUnitCode = unitCode.replaceAll("[^a-zA-Z0-9]", "_");
            dbName.append("_").append(sanitizedUnitCode);
        }

        // Add environment suffix based on URL
        if (appBaseUrl != null && !appBaseUrl.isEmpty()) {
            try {
                // URI.create throws IllegalArgumentException on malformed input; the catch below
                // then leaves the name without an environment suffix.
                URI uri = URI.create(appBaseUrl);
                String host = uri.getHost();
                // A string with no scheme, such as a bare host, parses with a null host and also
                // gets no suffix.
                if (host != null) {
                    // Order matters: "homeiqapp" is contained in every other marker, so it must be
                    // tested last or every host would map to _Prod. A host matching none gets no
                    // suffix.
                    if (host.contains("homeiqappdev")) {
                        dbName.append("_Dev");
                    } else if (host.contains("homeiqappqa")) {
                        dbName.append("_QA");
                    } else if (host.contains("homeiqappstaging")) {
                        dbName.append("_Staging");
                    } else if (host.contains("homeiqapp")) {
                        dbName.append("_Prod");
                    }
                }
            } catch (Exception e) {
                // If URI parsing fails, just use the base name with unit code
            }
        }

        return dbName.toString();
    }

    /**
     * Generates a database name with just environment suffix.
     *
     * @param appBaseUrl the application base URL to determine environment
     * @return the dynamic database name with environment suffix only
     */
    @Deprecated
    public static String getDynamicDatabaseName(String appBaseUrl) {
        // Same as passing a null unit code: the base name plus the environment suffix only.
        return getDynamicDatabaseName(appBaseUrl, null);
    }

    /**
     * Enum for web view types
     */
    public enum WebViewType {
        WebChat,
        General
    }

    /**
     * Enum for web service error codes
     */
    public enum WebServiceErrorCode {
        OK,
        LOGIN_ERROR,
        TIMEOUT_ERROR,
        CERTIFICATE_ERROR,
        APPLICATION_ERROR,
        VALIDATION_ERROR,
        INVALID_PARAMETER,
        PERMISSION_ERROR,
        TOKEN_ERROR_INVALID,
        TOKEN_ERROR_EXPIRED,
        TOKEN_ERROR_GENERAL,
        CONNECTION_ERROR_TIMED_OUT
    }

    /**
     * Enum for analytics content types
     */
    public enum AnalyticsContentType {
        CustomPage
    }

    /**
     * Logs an analytics content view event to the debug log.
     *
     * @param activity the current activity
     * @param contentName the name of the content
     * @param contentType the type of content
     */
    public static void logAnalyticContentView(Activity activity, String contentName, String contentType) {
        Logger.d("HomeIQSDK", "Content view: " + contentName + " type: " + contentType);
    }

    /**
     * Sets the environment flags based on a string value.
     *
     * @param environment the environment string (DEV, QA, UAT, PROD); null leaves all false
     */
    public static void setEnvironmentFlags(String environment) {
        // All flags are cleared first so at most one is true afterwards. "PROD", unknown values
        // and null all leave every flag false, which reads back as "PROD".
        IS_DEV = false;
        IS_QA = false;
        IS_UAT = false;
        if (environment != null) {
            // Trimmed and upper-cased, so " qa " selects QA.
            switch (environment.trim().toUpperCase()) {
                case "DEV":
                    IS_DEV = true;
                    break;
                case "QA":
                    IS_QA = true;
                    break;
                case "UAT":
                    IS_UAT = true;
                    break;
                case "PROD":
                default:
                    break;
            }
        }
    }

    /**
     * Returns the current environment name based on the active flag.
     *
     * @return the current environment string (DEV, QA, UAT, or PROD)
     */
    public static String getCurrentEnvironment() {
        // The public fields can be set directly, so if several are true the first in this order
        // wins.
        if (IS_DEV) return "DEV";
        if (IS_QA) return "QA";
        if (IS_UAT) return "UAT";
        return "PROD";
    }

    /**
     * Creates and shows an alert dialog with the specified parameters.
     *
     * @param activity          the activity context
     * @param title             optional dialog title, shown when non-empty
     * @param content           the message to display in the dialog body
     * @param positiveBtnTitle  the text to display on the positive button
     * @param negativeBtnTitle  the text to display on the negative button
     * @param positiveBtnListener the click listener for the positive button
     * @param negativeBtnListener the click listener for the negative button
     * @return the created AlertDialog, or null if activity invalid
     */
    public static AlertDialog createWarningDialog(final Activity activity, String title, String content,
                                                   String positiveBtnTitle, String negativeBtnTitle,
                                                   final DialogInterface.OnClickListener positiveBtnListener,
                                                   final DialogInterface.OnClickListener negativeBtnListener) {
        // Stays null when the activity is null or finishing, or when the builder fails before
        // create.
        AlertDialog warningDialog = null;
        if (activity != null) {
            try {
                if (!activity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RedesignBaseTheme_AlertDialog);

                    if (title != null) {
                        title = title.trim();
                        if (title.length() > 0) {
                            builder.setTitle(title);
                        }
                    }

                    if (content != null) {
                        // Turns the two-character sequence backslash-n into a real line break
                        // before trimming.
                        content = content.replace("\\n", "\n");
                        content = content.trim();
                        if (content.length() > 0)
                            builder.setMessage(content);
                    }

                    // Used for any button whose listener is null: it only dismisses, and skips
                    // that while the activity is finishing.
                    DialogInterface.OnClickListener commonBtnListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (!activity.isFinishing()) {
                                    dialog.dismiss();
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // Add positive button
                    if (positiveBtnTitle != null) {
                        positiveBtnTitle = positiveBtnTitle.trim();
                        if (positiveBtnTitle.length() > 0)
                            builder.setPositiveButton(positiveBtnTitle, positiveBtnListener != null ? positiveBtnListener : commonBtnListener);
                    }

                    // Add negative button
                    if (negativeBtnTitle != null) {
                        negativeBtnTitle = negativeBtnTitle.trim();
                        if (negativeBtnTitle.length() > 0)
                            builder.setNegativeButton(negativeBtnTitle, negativeBtnListener != null ? negativeBtnListener : commonBtnListener);
                    }

                    builder.setCancelable(true);
                    warningDialog = builder.create();
                    warningDialog.getWindow().setWindowAnimations(R.style.RedesignBaseTheme_AlertDialog);

                    // Show dialog
                    if (activity != null && !activity.isFinishing()) {
                        warningDialog.show();
                    }

                    // Set content descriptions for accessibility (QA only)
                    if (IS_QA) {
                        if (warningDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                            warningDialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
                        if (warningDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
                            warningDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));
                    }
                }
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // logException does nothing, so other failures are silently swallowed.
                logException(e);
            }
        }
        return warningDialog;
    }

    /**
     * Logs an exception. No-op.
     *
     * @param e the throwable to log
     */
    public static void logException(Throwable e) {
    }
}
