package com.norravia.sdk;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int dialog_slide_out;
        public static int dialog_slide_up;
        public static int rotate_loading;

        static {
            R.anim.dialog_slide_out = 2130771996;
            R.anim.dialog_slide_up = 2130771997;
            R.anim.rotate_loading = 2130772020;
        }
    }

    public static final class color {
        private color() {}

        public static int accent_color;
        public static int background_dark;
        public static int background_dark_content;
        public static int battery_good;
        public static int battery_low;
        public static int battery_medium;
        public static int black;
        public static int ble_locks_access_period_text;
        public static int ble_locks_action_button;
        public static int ble_locks_avatar_default;
        public static int ble_locks_background;
        public static int ble_locks_card_background;
        public static int ble_locks_divider;
        public static int ble_locks_favorite_active;
        public static int ble_locks_favorite_inactive;
        public static int ble_locks_golden;
        public static int ble_locks_icon_tint;
        public static int ble_locks_sync_complete;
        public static int ble_locks_tab_selected;
        public static int ble_locks_tab_selected_text;
        public static int ble_locks_tab_unselected;
        public static int ble_locks_text_primary;
        public static int ble_locks_text_secondary;
        public static int ble_locks_warning_text;
        public static int c_dark;
        public static int c_light_x3;
        public static int c_text_color_base;
        public static int lock_state_loading;
        public static int lock_state_locked;
        public static int lock_state_unknown;
        public static int lock_state_unlocked;
        public static int primary_color;
        public static int primary_color_dark;
        public static int tertiary;
        public static int white;

        static {
            R.color.accent_color = 2131099673;
            R.color.background_dark = 2131099679;
            R.color.background_dark_content = 2131099681;
            R.color.battery_good = 2131099686;
            R.color.battery_low = 2131099687;
            R.color.battery_medium = 2131099688;
            R.color.black = 2131099690;
            R.color.ble_locks_access_period_text = 2131099691;
            R.color.ble_locks_action_button = 2131099692;
            R.color.ble_locks_avatar_default = 2131099693;
            R.color.ble_locks_background = 2131099694;
            R.color.ble_locks_card_background = 2131099695;
            R.color.ble_locks_divider = 2131099696;
            R.color.ble_locks_favorite_active = 2131099697;
            R.color.ble_locks_favorite_inactive = 2131099698;
            R.color.ble_locks_golden = 2131099699;
            R.color.ble_locks_icon_tint = 2131099700;
            R.color.ble_locks_sync_complete = 2131099701;
            R.color.ble_locks_tab_selected = 2131099702;
            R.color.ble_locks_tab_selected_text = 2131099703;
            R.color.ble_locks_tab_unselected = 2131099704;
            R.color.ble_locks_text_primary = 2131099705;
            R.color.ble_locks_text_secondary = 2131099706;
            R.color.ble_locks_warning_text = 2131099707;
            R.color.c_dark = 2131099721;
            R.color.c_light_x3 = 2131099725;
            R.color.c_text_color_base = 2131099727;
            R.color.lock_state_loading = 2131099803;
            R.color.lock_state_locked = 2131099804;
            R.color.lock_state_unknown = 2131099805;
            R.color.lock_state_unlocked = 2131099806;
            R.color.primary_color = 2131100468;
            R.color.primary_color_dark = 2131100469;
            R.color.tertiary = 2131100498;
            R.color.white = 2131100504;
        }
    }

    public static final class drawable {
        private drawable() {}

        public static int battery_android_5_24;
        public static int bg_avatar_circle;
        public static int bg_button_danger;
        public static int bg_button_primary;
        public static int bg_button_secondary;
        public static int bg_edit_text;
        public static int bg_lock_card;
        public static int bg_lock_state_locked;
        public static int bg_lock_state_unknown;
        public static int bg_lock_state_unlocked;
        public static int bg_search_bar;
        public static int bg_tab_selected;
        public static int bg_tab_unselected;
        public static int ic_arrow_back;
        public static int ic_bluetooth;
        public static int ic_calendar;
        public static int ic_chevron_right;
        public static int ic_close;
        public static int ic_edit;
        public static int ic_heart_filled;
        public static int ic_heart_outline;
        public static int ic_info;
        public static int ic_lock_locked;
        public static int ic_lock_unknown;
        public static int ic_lock_unlocked;
        public static int ic_person;
        public static int ic_refresh;
        public static int ic_search;
        public static int ic_sync;
        public static int ic_sync_gray;
        public static int ic_visibility;
        public static int loading_arc_golden;
        public static int lock_24;
        public static int lock_open_right_24;
        public static int sync_alt_24;
        public static int visibility_24;
        public static int warning_24;

        static {
            R.drawable.battery_android_5_24 = 2131230859;
            R.drawable.bg_avatar_circle = 2131230860;
            R.drawable.bg_button_danger = 2131230861;
            R.drawable.bg_button_primary = 2131230862;
            R.drawable.bg_button_secondary = 2131230863;
            R.drawable.bg_edit_text = 2131230864;
            R.drawable.bg_lock_card = 2131230865;
            R.drawable.bg_lock_state_locked = 2131230866;
            R.drawable.bg_lock_state_unknown = 2131230867;
            R.drawable.bg_lock_state_unlocked = 2131230868;
            R.drawable.bg_search_bar = 2131230869;
            R.drawable.bg_tab_selected = 2131230870;
            R.drawable.bg_tab_unselected = 2131230871;
            R.drawable.ic_arrow_back = 2131231204;
            R.drawable.ic_bluetooth = 2131231211;
            R.drawable.ic_calendar = 2131231216;
            R.drawable.ic_chevron_right = 2131231230;
            R.drawable.ic_close = 2131231235;
            R.drawable.ic_edit = 2131231246;
            R.drawable.ic_heart_filled = 2131231258;
            R.drawable.ic_heart_outline = 2131231259;
            R.drawable.ic_info = 2131231262;
            R.drawable.ic_lock_locked = 2131231272;
            R.drawable.ic_lock_unknown = 2131231273;
            R.drawable.ic_lock_unlocked = 2131231274;
            R.drawable.ic_person = 2131231306;
            R.drawable.ic_refresh = 2131231313;
            R.drawable.ic_search = 2131231320;
            R.drawable.ic_sync = 2131231329;
            R.drawable.ic_sync_gray = 2131231330;
            R.drawable.ic_visibility = 2131231341;
            R.drawable.loading_arc_golden = 2131231353;
            R.drawable.lock_24 = 2131231354;
            R.drawable.lock_open_right_24 = 2131231355;
            R.drawable.sync_alt_24 = 2131231430;
            R.drawable.visibility_24 = 2131231439;
            R.drawable.warning_24 = 2131231440;
        }
    }

    public static final class id {
        private id() {}

        public static int accessRevokedBanner;
        public static int avatarBackground;
        public static int backButton;
        public static int btnEdit;
        public static int btnFavorite;
        public static int btnRefresh;
        public static int btnResendPin;
        public static int btnRevokeAccess;
        public static int btnSaveGuest;
        public static int editEmail;
        public static int editName;
        public static int editPhoneNumber;
        public static int emptyStateText;
        public static int iconCalendarFrom;
        public static int iconCalendarTo;
        public static int imgBattery;
        public static int imgBleAccess;
        public static int imgBluetooth;
        public static int imgChevron;
        public static int imgLoadingArc;
        public static int imgLockBackground;
        public static int imgLockState;
        public static int imgRevokePendingWarning;
        public static int imgSyncRequired;
        public static int layoutAccessFrom;
        public static int layoutAccessTo;
        public static int layoutBattery;
        public static int layoutRevokePendingWarning;
        public static int layoutVisitorRestrictionInfo;
        public static int loadingContainer;
        public static int lockImageContainer;
        public static int moreSection;
        public static int progress_smart_home;
        public static int radio24x7;
        public static int radioCustomSchedule;
        public static int radioGroupSchedule;
        public static int recyclerKeyholders;
        public static int recyclerLocks;
        public static int rowAccessManagement;
        public static int rowShowPin;
        public static int searchEditText;
        public static int syncRequiredBanner;
        public static int tabAddNew;
        public static int tabAll;
        public static int tabCurrentKeyholders;
        public static int tabFavorites;
        public static int tabIndicator;
        public static int tabsBar;
        public static int tabsContainer;
        public static int text_smart_home_status;
        public static int toolbar;
        public static int txtAccessFrom;
        public static int txtAccessPeriod;
        public static int txtAccessRevokedMessage;
        public static int txtAccessTo;
        public static int txtBatteryLevel;
        public static int txtInitial;
        public static int txtKeyholderName;
        public static int txtKeyholderTypeIndicator;
        public static int txtLockName;
        public static int txtLockState;
        public static int txtName;
        public static int txtPinValue;
        public static int txtRevokePendingWarning;
        public static int txtStatusMessage;
        public static int txtSyncBannerMessage;
        public static int txtTimeZone;
        public static int txtTitle;
        public static int txtVisitorRestrictionInfo;
        public static int web_fragment_progress;
        public static int web_fragment_webview;

        static {
            R.id.accessRevokedBanner = 2131296360;
            R.id.avatarBackground = 2131296453;
            R.id.backButton = 2131296454;
            R.id.btnEdit = 2131296502;
            R.id.btnFavorite = 2131296503;
            R.id.btnRefresh = 2131296504;
            R.id.btnResendPin = 2131296505;
            R.id.btnRevokeAccess = 2131296506;
            R.id.btnSaveGuest = 2131296507;
            R.id.editEmail = 2131296959;
            R.id.editName = 2131296960;
            R.id.editPhoneNumber = 2131296961;
            R.id.emptyStateText = 2131296968;
            R.id.iconCalendarFrom = 2131297044;
            R.id.iconCalendarTo = 2131297045;
            R.id.imgBattery = 2131297067;
            R.id.imgBleAccess = 2131297068;
            R.id.imgBluetooth = 2131297069;
            R.id.imgChevron = 2131297070;
            R.id.imgLoadingArc = 2131297071;
            R.id.imgLockBackground = 2131297072;
            R.id.imgLockState = 2131297073;
            R.id.imgRevokePendingWarning = 2131297074;
            R.id.imgSyncRequired = 2131297075;
            R.id.layoutAccessFrom = 2131297256;
            R.id.layoutAccessTo = 2131297257;
            R.id.layoutBattery = 2131297258;
            R.id.layoutRevokePendingWarning = 2131297259;
            R.id.layoutVisitorRestrictionInfo = 2131297260;
            R.id.loadingContainer = 2131297762;
            R.id.lockImageContainer = 2131297765;
            R.id.moreSection = 2131297804;
            R.id.progress_smart_home = 2131297892;
            R.id.radio24x7 = 2131297921;
            R.id.radioCustomSchedule = 2131297922;
            R.id.radioGroupSchedule = 2131297923;
            R.id.recyclerKeyholders = 2131297933;
            R.id.recyclerLocks = 2131297934;
            R.id.rowAccessManagement = 2131297993;
            R.id.rowShowPin = 2131297994;
            R.id.searchEditText = 2131298013;
            R.id.syncRequiredBanner = 2131298417;
            R.id.tabAddNew = 2131298418;
            R.id.tabAll = 2131298419;
            R.id.tabCurrentKeyholders = 2131298420;
            R.id.tabFavorites = 2131298421;
            R.id.tabIndicator = 2131298422;
            R.id.tabsBar = 2131298425;
            R.id.tabsContainer = 2131298426;
            R.id.text_smart_home_status = 2131298458;
            R.id.toolbar = 2131298478;
            R.id.txtAccessFrom = 2131298494;
            R.id.txtAccessPeriod = 2131298495;
            R.id.txtAccessRevokedMessage = 2131298496;
            R.id.txtAccessTo = 2131298497;
            R.id.txtBatteryLevel = 2131298498;
            R.id.txtInitial = 2131298499;
            R.id.txtKeyholderName = 2131298500;
            R.id.txtKeyholderTypeIndicator = 2131298501;
            R.id.txtLockName = 2131298502;
            R.id.txtLockState = 2131298503;
            R.id.txtName = 2131298504;
            R.id.txtPinValue = 2131298505;
            R.id.txtRevokePendingWarning = 2131298506;
            R.id.txtStatusMessage = 2131298507;
            R.id.txtSyncBannerMessage = 2131298508;
            R.id.txtTimeZone = 2131298509;
            R.id.txtTitle = 2131298510;
            R.id.txtVisitorRestrictionInfo = 2131298511;
            R.id.web_fragment_progress = 2131298765;
            R.id.web_fragment_webview = 2131298766;
        }
    }

    public static final class layout {
        private layout() {}

        public static int activity_access_management;
        public static int activity_add_keyholder;
        public static int activity_keyholder_detail;
        public static int activity_smart_home_ble_locks;
        public static int item_ble_lock_card;
        public static int item_keyholder;

        static {
            R.layout.activity_access_management = 2131492893;
            R.layout.activity_add_keyholder = 2131492894;
            R.layout.activity_keyholder_detail = 2131492903;
            R.layout.activity_smart_home_ble_locks = 2131492908;
            R.layout.item_ble_lock_card = 2131493067;
            R.layout.item_keyholder = 2131493068;
        }
    }

    public static final class string {
        private string() {}

        public static int acc_id_completion_negative_button;
        public static int acc_id_completion_positive_button;
        public static int access_denied_message;
        public static int access_denied_title;
        public static int access_from;
        public static int access_management;
        public static int access_management_subtitle;
        public static int access_processing_message_with_name;
        public static int access_revoked_message;
        public static int access_revoked_success;
        public static int access_schedule;
        public static int access_to;
        public static int add_keyholder_coming_soon;
        public static int add_keyholder_from_contacts;
        public static int add_keyholder_manual_entry;
        public static int add_keyholder_source_title;
        public static int add_keyholder_title;
        public static int add_new;
        public static int add_to_favorites;
        public static int all;
        public static int back;
        public static int battery_level;
        public static int ble_access;
        public static int ble_sync_required_message;
        public static int cancel;
        public static int close;
        public static int connecting;
        public static int contacts_permission_required;
        public static int contacts_permission_settings;
        public static int current_keyholders;
        public static int current_keyholders_simple;
        public static int edit;
        public static int edit_coming_soon;
        public static int edit_keyholder_title;
        public static int error_adding_guest;
        public static int error_email_required;
        public static int error_end_date_before_start;
        public static int error_end_date_only_required;
        public static int error_end_date_required;
        public static int error_fetch_state;
        public static int error_invalid_email;
        public static int error_invalid_phone;
        public static int error_loading_keyholders;
        public static int error_lock_operation;
        public static int error_missing_unit_user_id;
        public static int error_name_required;
        public static int error_reading_contact;
        public static int error_resending_pin;
        public static int error_revoking_access;
        public static int error_start_date_only_required;
        public static int error_start_date_required;
        public static int error_sync_lock;
        public static int error_updating_guest;
        public static int favorites;
        public static int fetching_lock_state;
        public static int guest_added_success;
        public static int guest_added_success_title;
        public static int guest_updated_success;
        public static int label_continue;
        public static int label_email;
        public static int label_name;
        public static int label_phone_number;
        public static int loading;
        public static int lock_state;
        public static int locked;
        public static int more;
        public static int no_favorites;
        public static int no_keyholders_found;
        public static int no_locks_found;
        public static int not_found;
        public static int ok;
        public static int open_settings;
        public static int pass_info_ble_not_enabled;
        public static int pass_info_ble_pass_not_available;
        public static int pass_info_title;
        public static int phone_hint;
        public static int pin_copied;
        public static int property_time_zone;
        public static int refresh;
        public static int refresh_lock_state;
        public static int request_pending;
        public static int resend_pin;
        public static int resend_pin_coming_soon;
        public static int resend_pin_success;
        public static int resending_pin;
        public static int revoke;
        public static int revoke_access;
        public static int revoke_access_confirmation;
        public static int revoke_access_title;
        public static int revoke_request_submitted;
        public static int revoking;
        public static int save_guest;
        public static int save_updated_guest;
        public static int schedule_24_7;
        public static int schedule_custom;
        public static int search;
        public static int select_date;
        public static int select_date_time;
        public static int show_pin;
        public static int smart_home;
        public static int status_key_active;
        public static int status_key_expired;
        public static int status_key_future;
        public static int success_lock;
        public static int success_unlock;
        public static int sync_locks;
        public static int sync_required;
        public static int syncing;
        public static int syncing_lock;
        public static int system_ssl;
        public static int unknown;
        public static int unlocked;
        public static int visitor_access_restricted;

        static {
            R.string.acc_id_completion_negative_button = 2131886131;
            R.string.acc_id_completion_positive_button = 2131886133;
            R.string.access_denied_message = 2131886576;
            R.string.access_denied_title = 2131886577;
            R.string.access_from = 2131886578;
            R.string.access_management = 2131886579;
            R.string.access_management_subtitle = 2131886580;
            R.string.access_processing_message_with_name = 2131886581;
            R.string.access_revoked_message = 2131886582;
            R.string.access_revoked_success = 2131886583;
            R.string.access_schedule = 2131886584;
            R.string.access_to = 2131886585;
            R.string.add_keyholder_coming_soon = 2131886691;
            R.string.add_keyholder_from_contacts = 2131886692;
            R.string.add_keyholder_manual_entry = 2131886693;
            R.string.add_keyholder_source_title = 2131886694;
            R.string.add_keyholder_title = 2131886695;
            R.string.add_new = 2131886696;
            R.string.add_to_favorites = 2131886697;
            R.string.all = 2131886699;
            R.string.back = 2131886706;
            R.string.battery_level = 2131886708;
            R.string.ble_access = 2131886732;
            R.string.ble_sync_required_message = 2131886733;
            R.string.cancel = 2131886753;
            R.string.close = 2131886835;
            R.string.connecting = 2131887055;
            R.string.contacts_permission_required = 2131887068;
            R.string.contacts_permission_settings = 2131887069;
            R.string.current_keyholders = 2131887074;
            R.string.current_keyholders_simple = 2131887075;
            R.string.edit = 2131887116;
            R.string.edit_coming_soon = 2131887117;
            R.string.edit_keyholder_title = 2131887118;
            R.string.error_adding_guest = 2131887170;
            R.string.error_email_required = 2131887171;
            R.string.error_end_date_before_start = 2131887172;
            R.string.error_end_date_only_required = 2131887173;
            R.string.error_end_date_required = 2131887174;
            R.string.error_fetch_state = 2131887175;
            R.string.error_invalid_email = 2131887177;
            R.string.error_invalid_phone = 2131887178;
            R.string.error_loading_keyholders = 2131887179;
            R.string.error_lock_operation = 2131887180;
            R.string.error_missing_unit_user_id = 2131887181;
            R.string.error_name_required = 2131887182;
            R.string.error_reading_contact = 2131887183;
            R.string.error_resending_pin = 2131887184;
            R.string.error_revoking_access = 2131887185;
            R.string.error_start_date_only_required = 2131887186;
            R.string.error_start_date_required = 2131887187;
            R.string.error_sync_lock = 2131887188;
            R.string.error_updating_guest = 2131887189;
            R.string.favorites = 2131887201;
            R.string.fetching_lock_state = 2131887218;
            R.string.guest_added_success = 2131887256;
            R.string.guest_added_success_title = 2131887257;
            R.string.guest_updated_success = 2131887258;
            R.string.label_continue = 2131887518;
            R.string.label_email = 2131887519;
            R.string.label_name = 2131887520;
            R.string.label_phone_number = 2131887521;
            R.string.loading = 2131887523;
            R.string.lock_state = 2131887528;
            R.string.locked = 2131887529;
            R.string.more = 2131887683;
            R.string.no_favorites = 2131887752;
            R.string.no_keyholders_found = 2131887753;
            R.string.no_locks_found = 2131887754;
            R.string.not_found = 2131887757;
            R.string.ok = 2131887774;
            R.string.open_settings = 2131887776;
            R.string.pass_info_ble_not_enabled = 2131887814;
            R.string.pass_info_ble_pass_not_available = 2131887815;
            R.string.pass_info_title = 2131887816;
            R.string.phone_hint = 2131888217;
            R.string.pin_copied = 2131888221;
            R.string.property_time_zone = 2131888436;
            R.string.refresh = 2131888446;
            R.string.refresh_lock_state = 2131888447;
            R.string.request_pending = 2131888499;
            R.string.resend_pin = 2131888532;
            R.string.resend_pin_coming_soon = 2131888533;
            R.string.resend_pin_success = 2131888534;
            R.string.resending_pin = 2131888535;
            R.string.revoke = 2131888538;
            R.string.revoke_access = 2131888539;
            R.string.revoke_access_confirmation = 2131888540;
            R.string.revoke_access_title = 2131888541;
            R.string.revoke_request_submitted = 2131888542;
            R.string.revoking = 2131888543;
            R.string.save_guest = 2131888549;
            R.string.save_updated_guest = 2131888550;
            R.string.schedule_24_7 = 2131888551;
            R.string.schedule_custom = 2131888552;
            R.string.search = 2131888553;
            R.string.select_date = 2131888562;
            R.string.select_date_time = 2131888563;
            R.string.show_pin = 2131888568;
            R.string.smart_home = 2131888576;
            R.string.status_key_active = 2131888583;
            R.string.status_key_expired = 2131888584;
            R.string.status_key_future = 2131888585;
            R.string.success_lock = 2131888591;
            R.string.success_unlock = 2131888592;
            R.string.sync_locks = 2131888593;
            R.string.sync_required = 2131888594;
            R.string.syncing = 2131888595;
            R.string.syncing_lock = 2131888596;
            R.string.system_ssl = 2131888603;
            R.string.unknown = 2131888609;
            R.string.unlocked = 2131888610;
            R.string.visitor_access_restricted = 2131888614;
        }
    }

    public static final class style {
        private style() {}

        public static int RedesignBaseTheme_AlertDialog;
        public static int Theme_HomeIQSDK_BLELocks;
        public static int Theme_HomeIQSDK_BLELocks_Dark;

        static {
            R.style.RedesignBaseTheme_AlertDialog = 2131951955;
            R.style.Theme_HomeIQSDK_BLELocks = 2131952247;
            R.style.Theme_HomeIQSDK_BLELocks_Dark = 2131952248;
        }
    }
}
