/*
 * Converts text to the user's current language. The error-message, menu-item and custom-label
 * methods share one lookup: they trim the input, compare it case-insensitively with the US English
 * text of each resource id in a fixed list, and return the current-locale text of the first match.
 * With no match they return the trimmed input, and if an exception is thrown they return the
 * original message. translateContent and translateUsingClientCustomization instead use the
 * resident profile's translation map, which is keyed by English text, and fall back to the trimmed
 * content or to the current-locale resource.
 */
package com.evremex.systems.rentcafe.resident.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;

import java.util.Locale;

public class Translator {
    /**
     * This method is used for translating error messages.
     *
     * @param context {@link Context} object.
     * @param message {@link String}
     * @return translated error message.
     */
    public static String translateErrorMessage(Context context, String message) {
        String result = message;
        try {
            // A null message becomes "", so null input gives "" rather than null. Whitespace is
            // trimmed before matching, so "  Text  " is compared as "Text".
            result = (message == null ? "" : message).trim();
            if (result.length() > 0) {
                // Resource ids whose US English wording is compared with the message. If two
                // entries had the same English text, the earlier one would win, because the loop
                // stops at the first match.
                int[] errorMessageArray = new int[] {
                        R.string.err_msg_general,
                        R.string.err_msg_general_try_again,
                        R.string.err_msg_login_invalid_verification_code,
                        R.string.err_msg_login_invalid_credentials,
                        R.string.err_msg_login_invalid_credentials_1,
                        R.string.err_msg_login_invalid_credentials_2,
                        R.string.err_msg_login_invalid_credentials_3,
                        R.string.err_msg_login_invalid_credentials_4,
                        R.string.err_msg_login_invalid_property,
                        R.string.err_msg_login_invalid_code,
                        R.string.err_msg_login_invalid_phone,
                        R.string.err_msg_login_username_password_missing,
                        R.string.err_msg_login_not_resident,
                        R.string.err_msg_login_not_configured,
                        R.string.err_msg_login_confirm_account,
                        R.string.err_msg_login_not_found,
                        R.string.err_msg_login_locked,
                        R.string.err_msg_login_max_attempt,
                        R.string.err_msg_login_unverified_account,
                        R.string.err_msg_login_maintenance,
                        R.string.err_msg_login_unavailable,
                        R.string.err_msg_login_multiple_matches,
                        R.string.err_msg_forgot_password_confirm,
                        R.string.err_msg_forgot_password_error,
                        R.string.err_msg_reset_password_invalid,
                        R.string.err_msg_forgot_password_expired,
                        R.string.err_msg_forgot_password_invalid_key,
                        R.string.err_msg_registration_record_not_found,
                        R.string.err_msg_registration_multiple_records,
                        R.string.err_msg_registration_marketing,
                        R.string.err_msg_registration_invalid_password,
                        R.string.err_msg_registration_missing_info,
                        R.string.err_msg_registration_invalid_info,
                        R.string.err_msg_registration_missing_code,
                        R.string.err_msg_registration_1,
                        R.string.err_msg_registration_2,
                        R.string.err_msg_registration_3,
                        R.string.err_msg_registration_4,
                        R.string.err_msg_registration_5,
                        R.string.err_msg_registration_6,
                        R.string.err_msg_registration_7,
                        R.string.err_msg_registration_8,
                        R.string.err_msg_registration_9,
                        R.string.err_msg_registration_10,
                        R.string.err_msg_registration_already_registered,
                        R.string.err_msg_registration_general
                };

                // The configuration is copied and forced to Locale.US, so englishContext reads
                // English wording whatever the device language is. The original context keeps its
                // locale and supplies the translated result.
                Configuration conf = new Configuration(context.getResources().getConfiguration());
                conf.setLocale(Locale.US);
                Context englishContext = context.createConfigurationContext(conf);

                if(englishContext != null) {
                    for (int i = 0; i < errorMessageArray.length; i++) {
                        // The resource text is trimmed too, so stray spaces on either side do not
                        // stop a match.
                        String errorFromResource = englishContext.getText(errorMessageArray[i]).toString().trim();

                        // Example: if the fourth entry's English text equals the message apart
                        // from letter case, result becomes context.getString of that id, in the
                        // device language. If no entry matches, the trimmed message is returned
                        // unchanged.
                        if (errorFromResource.equalsIgnoreCase(result)) {
                            result = context.getString(errorMessageArray[i]);

                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // On any failure the untrimmed original is returned, which is null if message was
            // null.
            result = message;
        }

        return result;
    }

    /**
     * This method is used for translating different unique menu items.
     *
     * @param context {@link Context} object.
     * @param message {@link String}
     * @return translated menu item.
     */
    public static String translateMenuItem(Context context, String message) {
        String result = message;
        try {
            // A null message yields "", and a blank one is returned as "" without any lookup.
            result = (message == null ? "" : message).trim();
            if (!result.isEmpty()) {
                // Menu titles matched by their US English text. Some pairs, such as the delivery
                // and key-tracking entries, appear in both singular and plural wording, so either
                // form of the incoming title can match.
                int[] menuItems = new int[] {
                        R.string.menu_payments,
                        R.string.menu_payments_one_time,
                        R.string.menu_payments_auto_pay,
                        R.string.menu_payments_account_balance,
                        R.string.menu_payments_recent_activity,
                        R.string.menu_payments_accounts,
                        R.string.menu_payments_make_a_payment,
                        R.string.menu_payments_deferral,

                        R.string.menu_wo,
                        R.string.menu_wo_new,
                        R.string.menu_wo_history,

                        R.string.menu_property,
                        R.string.menu_property_announcements,
                        R.string.menu_property_events,
                        R.string.menu_property_bulletin_board,
                        R.string.menu_property_rsvp,
                        R.string.menu_property_notifications,
                        R.string.menu_property_resident_referrals,
                        R.string.menu_property_review,

                        R.string.menu_concierge,
                        R.string.menu_concierge_authorized_guests,
                        R.string.menu_concierge_away_notices,
                        R.string.menu_concierge_package_delivery,
                        R.string.menu_concierge_package_deliveries,
                        R.string.menu_concierge_key_tracking,
                        R.string.menu_concierge_key_trackings,
                        R.string.menu_concierge_preference,
                        R.string.menu_concierge_preferences,
                        R.string.menu_concierge_reservations,
                        R.string.menu_concierge_reservation_new,
                        R.string.menu_concierge_reservation_history,

                        R.string.menu_custom_pages,

                        R.string.menu_inspection_form,
                        R.string.menu_parking_manager,
                        R.string.menu_smart_home,

                        R.string.menu_lease,
                        R.string.menu_lease_office_request_new,
                        R.string.menu_lease_office_request_history,
                        R.string.menu_lease_renewal,
                        R.string.menu_lease_renters_insurance,

                        R.string.menu_my_documents,

                        R.string.menu_doc_signing,

                        R.string.menu_settings,

                        R.string.menu_profile,
                        R.string.menu_push_notification,
                        R.string.menu_push_notifications,
                        R.string.menu_biometric_setup,
                        R.string.terms_and_conditions,

                        R.string.menu_feedback,
                        R.string.menu_contact_us,
                        R.string.menu_res_advocacy,
                        R.string.menu_rs_power
                };

                // English context built the same way as for error messages, so the comparison does
                // not depend on the device locale.
                Configuration conf = new Configuration(context.getResources().getConfiguration());
                conf.setLocale(Locale.US);
                Context englishContext = context.createConfigurationContext(conf);

                if(englishContext != null) {
                    for (int i = 0; i < menuItems.length; i++) {
                        // Holds the English menu title for this id, trimmed before the
                        // case-insensitive comparison.
                        String errorFromResource = englishContext.getText(menuItems[i]).toString().trim();

                        if (errorFromResource.equalsIgnoreCase(result)) {
                            // The first match is replaced by its current-locale text. An unmatched
                            // title comes back trimmed but otherwise untouched.
                            result = context.getString(menuItems[i]);

                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception restores the original, untrimmed title.
            result = message;
        }

        return result;
    }

    /**
     * This method is used for translating custom labels.
     *
     * @param context {@link Context} object.
     * @param message {@link String}
     * @return translated custom label.
     */
    public static String translateCustomLabel(Context context, String message) {
        String result = message;
        try {
            result = (message == null ? "" : message).trim();
            if (!result.isEmpty()) {
                // Work-order status labels, plus two payment strings, matched by their US English
                // text.
                int[] customLabels = new int[] {
                        R.string.custom_call,
                        R.string.custom_web,
                        R.string.custom_scheduled,
                        R.string.custom_in_progress,
                        R.string.custom_on_hold,
                        R.string.custom_request_reassignment,
                        R.string.custom_canceled,
                        R.string.custom_work_completed,
                        R.string.custom_pending,
                        R.string.custom_awaiting_approval,
                        R.string.custom_vendor_complete,
                        R.string.custom_reopen,
                        R.string.menu_payments_auto_pay,
                        R.string.payment_pay_disabled
                };

                Configuration conf = new Configuration(context.getResources().getConfiguration());
                conf.setLocale(Locale.US);
                // The configuration is forced to US so each label's English wording can be
                // compared whatever the current locale.
                Context englishContext = context.createConfigurationContext(conf);

                if(englishContext != null) {
                    for (int i = 0; i < customLabels.length; i++) {
                        String errorFromResource = englishContext.getText(customLabels[i]).toString().trim();

                        // Matching ignores case, so an all-uppercase label from the server still
                        // maps to its localized resource.
                        if (errorFromResource.equalsIgnoreCase(result)) {
                            result = context.getString(customLabels[i]);

                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // On failure the caller gets back exactly the label it passed in.
            result = message;
        }

        return result;
    }

    /**
     * This method is used for translating string for specified {@link Activity}.
     * If {@link Activity} object is not available or {@link String} content is not available then source {@link String} content will be returned.
     *
     * @param activity {@link Activity}
     * @param content {@link String}
     * @return translated content.
     */
    public static String translateContent(Activity activity, String content) {
        String translatedContent = content;

        // Null, empty or whitespace-only content is returned exactly as passed in, so "  " stays "
        // " and null stays null.
        if (activity == null || content == null || content.trim().isEmpty()) {
            return translatedContent;
        }

        // The trimmed text is both the lookup key and the fallback result.
        translatedContent = content.trim();

        ResidentProfile residentProfile = Common.getResidentProfile(activity);
        // Translations come from the resident profile, as a map from English text to client
        // wording. No lookup is done if the map is null or empty.
        if (residentProfile.getTranslations() != null &&
                !residentProfile.getTranslations().isEmpty()) {
            String translatedContentTmp = residentProfile.getTranslations().get(translatedContent);

            // An empty client value is ignored, so the trimmed source text is kept instead of a
            // blank.
            if (translatedContentTmp != null && !translatedContentTmp.isEmpty()) {
                translatedContent = translatedContentTmp;
            }
        }

        return translatedContent;
    }

    /**
     * This method is used for translate specified resource string using client customization translate table.
     * At first eng string is taken by using {@link Context#getText(int)}
     *
     * @param activity {@link Activity}
     * @param resourceId {@link int}
     * @return {@link String} translated string
     */
    public static String translateUsingClientCustomization(Activity activity, int resourceId) {
        // Null activity or a non-positive id gives "".
        String result = "";

        if (activity == null || resourceId <= 0) {
            return result;
        }

        ResidentProfile residentProfile = Common.getResidentProfile(activity);
        // Without client translations, the resource is simply shown in the current locale.
        if (residentProfile.getTranslations() == null ||
                residentProfile.getTranslations().isEmpty()) {
            return activity.getString(resourceId);
        }

        // The key starts as "" and is replaced below by the resource's English text.
        String key = result;
        Configuration conf = new Configuration(activity.getResources().getConfiguration());
        conf.setLocale(Locale.US);
        // The US configuration makes the key the English wording, which is what the client map is
        // keyed by, independent of the device language.
        Context englishContext = activity.createConfigurationContext(conf);
        if (englishContext != null) {
            try {
                // If getText throws, the key stays "" and the check below falls back to the
                // localized resource.
                key = englishContext.getText(resourceId).toString().trim();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A blank English key cannot be looked up, so the current-locale resource is returned.
            if (key.isEmpty()) {
                return activity.getString(resourceId);
            }
        }

        // Client wording is looked up by the trimmed English text. A missing or empty value leads
        // to the fallback below.
        String resultTmp = residentProfile.getTranslations().get(key);
        if (resultTmp != null && !resultTmp.isEmpty()) {
            return resultTmp;
        }

        // There is no client wording for this key, so the resource is shown in the current locale.
        return activity.getString(resourceId);
    }
}
