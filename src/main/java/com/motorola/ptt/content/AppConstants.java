/*
 * Defines only compile-time constants for the rest of the program: lowercase key strings,
 * uppercase status codes, package and authority strings, four permission-state ints and two long
 * defaults. The class has no methods and no mutable state; other code reads these fields, and any
 * lookup or comparison works on the string or number value, not on the field name. Every field is
 * public static final with a literal initializer, so Java treats each as a constant expression and
 * copies its value into every class that uses it when that class is built; a changed value only
 * reaches classes rebuilt afterward. Some fields hold equal text or equal numbers, so a test
 * against one also matches the other.
 */
package com.motorola.ptt.content;

/**
 * Every member is a static field, so callers refer to them through the class name and never need
 * an instance to read a value.
 */
public class AppConstants {

    /**
     * These three "about_" keys carry no "preference_" prefix, unlike most keys below, so a search
     * or filter on that prefix skips them.
     */
    public static final String ABOUT_APP_VERSION = "about_app_version";

    public static final String ABOUT_LICENSES = "about_licenses";

    public static final String ABOUT_LEGAL_INFORMATION = "about_legal_information";

    /**
     * CREDENTIAL_INVALID through SUBSCRIPTION_PENDING hold text equal to their own field names in
     * upper case; String.equals is case-sensitive, so an incoming "credential_invalid" would match
     * none of them.
     */
    public static final String CREDENTIAL_INVALID = "CREDENTIAL_INVALID";

    public static final String SERVICE_RESTRICTED = "SERVICE_RESTRICTED";

    /**
     * The bare word "ERROR" is also the only text here, so equals("ERROR") on a status string
     * matches this field and no other constant in the class.
     */
    public static final String ERROR = "ERROR";

    public static final String CONTACT_CARRIER = "CONTACT_CARRIER";

    /**
     * This status text differs from SHARED_PREF_SUBSCRIPTION_PENDING further down, whose value is
     * the lowercase "preference_subscription_pending"; the two can't stand in for each other.
     */
    public static final String SUBSCRIPTION_PENDING = "SUBSCRIPTION_PENDING";

    /**
     * Holds the same text as MOTOTALK_PACKAGE, so equals() between the two is true; they are still
     * separate fields, and editing one literal leaves the other unchanged.
     */
    public static final String AUTHTOKEN_TYPE = "com.motorola.ptt";

    public static final String DIALER_FRAGMENT = "dialer_fragment";

    /**
     * Same characters as AUTHTOKEN_TYPE above; a string check against either field gives the same
     * answer for any input.
     */
    public static final String MOTOTALK_PACKAGE = "com.motorola.ptt";

    public static final String FRAGMENT_TO_LAUNCH = "fragment_to_launch";

    /**
     * Separate text from SHARED_PREF_VIBRATE_ON_CALL ("preferences_vibrate_on_call") further down,
     * so a value saved under one is not seen when reading the other.
     */
    public static final String VIBRATE_WHEN_RINGING = "vibrate_when_ringing";

    public static final String CLICKABLE_LINK_PREFS = "clickable_link_prefs";

    /**
     * The permission ints form a small code set: 1 for PERMISSION_GRANTED, 0 for
     * PERMISSION_DENIED, -1 for the last two; a stored state of 0 equals only PERMISSION_DENIED.
     */
    public static final int PERMISSION_DENIED = 0;

    public static final int PERMISSION_GRANTED = 1;

    /**
     * PERMISSION_UNKNOWN and PERMISSION_DENIED_FOREVER are both -1, so a state of -1 equals both
     * under ==, and a switch listing both as case labels fails to compile because the labels
     * repeat.
     */
    public static final int PERMISSION_UNKNOWN = -1;

    public static final int PERMISSION_DENIED_FOREVER = -1;

    /**
     * Both defaults are long fields initialized from int literals without an L suffix; the int
     * widens to long exactly at these sizes, and 300000 on the next default is ten times this
     * 30000.
     */
    public static final long PRESENCE_STATUS_TIMEOUT_DEFAULT = 30000;

    public static final long PRESENCE_STATUS_UPDATE_TIMER_DEFAULT = 300000;

    /**
     * The text begins with '#', unlike every other key here, so a plain "0" without the hash never
     * equals this id.
     */
    public static final String SILENT_TALKGROUP_ID = "#0";

    /**
     * These two keys are upper case while most neighbours are lower case; equals() and
     * SharedPreferences-style lookups compare case-sensitively, so the capitals must be kept
     * exactly.
     */
    public static final String SHARED_PREF_VERSION_CODE = "VERSION_CODE_INSTALLED";

    public static final String SHARED_PREF_VERSION_LEGAL_INFO_ACCEPTED = "VERSION_LEGAL_INFO_ACCEPTED";

    /**
     * The debug key's text is this key's text plus "_debug", so a startsWith check on
     * "preference_force_upgrade" matches both keys.
     */
    public static final String SHARED_PREF_FORCE_UPGRADE = "preference_force_upgrade";

    public static final String SHARED_PREF_FORCE_UPGRADE_DEBUG = "preference_force_upgrade_debug";

    /**
     * Has no "preference_" prefix despite the SHARED_PREF_ field name; the literal, not the naming
     * pattern, is what any reader must copy.
     */
    public static final String SHARED_PREF_IS_DOWNLOADING_FORCE_UPGRADE = "is_downloading_force_upgrade";

    public static final String SHARED_PREF_FEATURE_VOL_BOOST_WARNING = "preference_vol_boost_warning";

    /**
     * The feature timer keys come in pairs whose texts differ only by "not_" inside the name, e.g.
     * "preference_capable_timer" and "preference_not_capable_timer"; mixing the two swaps the
     * capable and not-capable values.
     */
    public static final String SHARED_PREF_FEATURE_CAPABLE_TIMER = "preference_capable_timer";

    public static final String SHARED_PREF_FEATURE_NOT_CAPABLE_TIMER = "preference_not_capable_timer";

    public static final String SHARED_PREF_FEATURE_LOCATION_NOT_CAPABLE_TIMER = "preference_location_not_capable_timer";

    public static final String SHARED_PREF_FEATURE_LOCATION_CAPABLE_TIMER = "preference_location_capable_timer";

    /**
     * This pair adds "feature_" and "is_" to the usual pattern
     * ("preference_feature_opus_vn_is_capable_timer"), so the text can't be rebuilt from the
     * neighbouring keys' shape.
     */
    public static final String SHARED_PREF_FEATURE_OPUS_VN_IS_CAPABLE_TIMER = "preference_feature_opus_vn_is_capable_timer";

    public static final String SHARED_PREF_FEATURE_OPUS_VN_NOT_CAPABLE_TIMER = "preference_feature_opus_vn_not_capable_timer";

    public static final String SHARED_PREF_FEATURE_FULLDUPLEX_CALL_CAPABLE_TIMER = "preference_fullduplex_call_capable_timer";

    public static final String SHARED_PREF_FEATURE_FULLDUPLEX_CALL_NOT_CAPABLE_TIMER = "preference_fullduplex_call_not_capable_timer";

    public static final String SHARED_PREF_FEATURE_FD_AUDIO_QUALITY_CAPABLE_TIMER = "preference_fd_audio_quality_capable_timer";

    public static final String SHARED_PREF_FEATURE_FD_AUDIO_QUALITY_NOT_CAPABLE_TIMER = "preference_fd_audio_quality_not_capable_timer";

    public static final String SHARED_PREF_FEATURE_PC_AUDIO_QUALITY_CAPABLE_TIMER = "preference_pc_audio_quality_capable_timer";

    public static final String SHARED_PREF_FEATURE_PC_AUDIO_QUALITY_NOT_CAPABLE_TIMER = "preference_pc_audio_quality_not_capable_timer";

    /**
     * A third sibling follows this pair: SHARED_PREF_FEATURE_CAPABILITY_NOT_OMEGA_CAPABLE_TIMER,
     * whose text also starts "preference_feature_cap_", so prefix matching on that stem catches
     * all three.
     */
    public static final String SHARED_PREF_FEATURE_CAPABILITY_IS_CAPABLE_TIMER = "preference_feature_cap_is_capable_timer";

    public static final String SHARED_PREF_FEATURE_CAPABILITY_NOT_CAPABLE_TIMER = "preference_feature_cap_not_capable_timer";

    public static final String SHARED_PREF_FEATURE_CAPABILITY_NOT_OMEGA_CAPABLE_TIMER = "preference_feature_cap_not_omega_capable_timer";

    public static final String SHARED_PREF_FEATURE_CROWD_CALL_CAPABLE_TIMER = "preference_crowd_call_capable_timer";

    public static final String SHARED_PREF_FEATURE_CROWD_CALL_NOT_CAPABLE_TIMER = "preference_crowd_call_not_capable_timer";

    public static final String SHARED_PREF_FEATURE_OMICRON_CALL_CAPABLE_TIMER = "preference_omicron_call_capable_timer";

    public static final String SHARED_PREF_FEATURE_OMICRON_CALL_NOT_CAPABLE_TIMER = "preference_omicron_call_not_capable_timer";

    /**
     * Unlike the capable/not-capable timer pairs above, this omicron key stands alone and names a
     * duration rather than a timer.
     */
    public static final String SHARED_PREF_FEATURE_OMICRON_RESOURCES_BLOCKED_DURATION = "preference_omicron_resources_blocked_duration";

    /**
     * The text keeps "crowdcall" as one word, while the timer keys above use "crowd_call"; a
     * search for "crowd_call" misses this key.
     */
    public static final String SHARED_PREF_MAX_CROWDCALL_SIZE = "preference_max_crowdcall_size";

    public static final String SHARED_PREF_BATTERY_OPT_DLG = "preference_battery_optimization_dialog";

    /**
     * Uses the plural "preferences_" prefix; both "preference_" and "preferences_" appear
     * throughout the class, so neither prefix alone finds every key.
     */
    public static final String SHARED_PREF_PREFERRED_PTT_KEY = "preferences_ptt_key";

    public static final String SHARED_PREF_HELP = "preference_help";

    /**
     * "preference_about" differs by a single letter from SHARED_PREF_PREFERENCES_ABOUT
     * ("preferences_about") further down; they are distinct keys and don't share a value.
     */
    public static final String SHARED_PREF_ABOUT = "preference_about";

    public static final String SHARED_PREF_LOGOUT = "preference_log_out";

    public static final String SHARED_PREF_PUSH_TO_TALK_BUTTON = "preference_push_to_talk";

    public static final String SHARED_PREF_AUTO_FD_CALL_ENABLED = "preference_auto_fd_call_enabled";

    public static final String SHARED_PREF_AUDIO_AUTO_TUNING_ENABLED = "preference_audio_auto_tuning_enabled";

    public static final String SHARED_PREF_AUDIO_TUNING_MODE = "preference_audio_tuning_mode";

    public static final String SHARED_PREF_FD_VOLUME = "preference_fd_volume";

    /**
     * Holds only the key; no default or unit for the timer is given in this class.
     */
    public static final String SHARED_PREF_NETWORK_IDLE_TIMER = "preference_network_idle_timer";

    public static final String SHARED_PREF_LAST_SUCCESS_CALL_TIMESTAMP = "preference_last_success_call_timestamp";

    public static final String SHARED_PREF_LAST_CONFIG_REG_CHECK_DATE = "preference_last_config_reg_check_date";

    /**
     * The field name ends in MILLIS but the text is "preference_last_xmpp_detach", so the unit
     * hint lives only in the Java name.
     */
    public static final String SHARED_PREF_LAST_XMPP_DETACH_MILLIS = "preference_last_xmpp_detach";

    public static final String SHARED_PREF_CONFIG_REG_CHECK_FREQUENCY = "preference_config_reg_check_frequency";

    public static final String SHARED_PREF_CONFIG_REG_INITIAL_COMPLETE = "preference_config_reg_initial_complete";

    public static final String SHARED_PREF_CONFIG_REG_FORCE_INSTRUCTION = "preference_config_reg_force_instruction";

    public static final String SHARED_PREF_DEBUG_MOCK_LOCATION = "preference_debug_mock_location";

    public static final String SHARED_PREF_INVITE_FRIENDS_NOTICE = "preference_invite_friends_notice";

    public static final String SHARED_PREF_SHOW_CONTACTS = "preference_show_contacts";

    public static final String SHARED_PREF_SHOW_SHORTCUT_DIALOG = "preference_show_shortcut_dialog";

    public static final String SHARED_PREF_BUTTON_SHORTCUT = "button_shortcut";

    /**
     * SHARED_PREF_RINGTONE_DURATION pairs with this key, but its text ends in "_timeout", not
     * "_duration"; both use the "preferences_" prefix.
     */
    public static final String SHARED_PREF_RINGTONE = "preferences_ringtone";

    public static final String SHARED_PREF_RINGTONE_DURATION = "preferences_ringtone_timeout";

    /**
     * The auto voice note keys come in source/target pairs, each pair differing only by "source"
     * versus "target" in the text.
     */
    public static final String SHARED_PREF_SEND_AUTO_VOICE_NOTE = "preference_send_auto_voice_note";

    public static final String SHARED_PREF_SOURCE_AUTO_VOICE_NOTE = "preference_source_auto_voice_note";

    public static final String SHARED_PREF_TARGET_AUTO_VOICE_NOTE = "preference_target_auto_voice_note";

    public static final String SHARED_PREF_AUTO_VOICE_NOTE_SOURCE_ENABLED = "preference_auto_voice_note_source_enabled";

    public static final String SHARED_PREF_AUTO_VOICE_NOTE_TARGET_ENABLED = "preference_auto_voice_note_target_enabled";

    public static final String SHARED_PREF_IMAGE_QUALITY = "preference_image_quality";

    public static final String SHARED_PREF_EARLY_WAKEUP_SERVER_ADDRESS = "preference_early_wakeup_server_address";

    public static final String SHARED_PREF_TRACK_LOCATION_SERVER_ADDRESS = "preference_track_location_server_address";

    public static final String SHARED_PREF_TRACK_LOCATION_ENABLED = "preference_track_location_enabled";

    public static final String SHARED_PREF_TRACK_LOCATION_FREQUENCY = "preference_track_location_frequency";

    public static final String SHARED_PREF_TRACK_LOCATION_STATUS = "preference_track_location_status";

    public static final String SHARED_PREF_TRACK_LOCATION_RESPONSE = "preference_track_location_response";

    public static final String SHARED_PREF_CONTENT_SERVER_ADDRESS = "preference_content_server_address";

    /**
     * "service_enabled" has no prefix at all; SHARED_PREF_APP_UPGRADE_WAS_SERVICE_ENABLED a few
     * keys later is a different key, so reading one never yields the other's value.
     */
    public static final String SHARED_PREF_SERVICE_ENABLED = "service_enabled";

    public static final String SHARED_PREF_APP_UPGRADE_COMPLETED = "preference_upgrade_completed";

    public static final String SHARED_PREF_APP_UPGRADE_WAS_SERVICE_ENABLED = "preference_upgrade_was_service_enabled";

    public static final String SHARED_PREF_CONTACTS_SYNC = "preference_contacts_sync";

    /**
     * Lowercase key text, distinct from the uppercase status constant ACCOUNT_SUSPENDED further
     * down, so comparing a status against this field never matches.
     */
    public static final String SHARED_PREF_ACCOUNT_SUSPENDED = "preference_account_suspended";

    public static final String SHARED_PREF_NEW_CONTACTS_DLG = "preference_new_contacts_dialog";

    public static final String SHARED_PREF_CHANGE_PASSWORD_DIALOG = "preference_change_password_dialog";

    // SHARED pref for new terms and condition
    public static final String SHARED_PREF_ACCEPTED_NEW_TERMS_AND_CONDITIONS = "preference_new_terms_and_condition";

    // SHARED pref for omega debug
    public static final String SHARED_PREF_DEBUG_FCM = "preference_debug_fcm";

    /**
     * The debug keys here share no common text stem, so they can't be found or cleared together by
     * one prefix.
     */
    public static final String SHARED_PREF_DEBUG_OVERLAY_ENABLED = "preference_debug_overlay_enabled";

    public static final String SHARED_PREF_OMEGA_CDR_SERVER_ADDRESS = "preference_omega_cdr_server_address";

    // signaling protocol

    public static final String SHARED_PREF_PRIMARY_RELAY_SERVER_ADDRESS = "preference_primary_relay_server_address";

    /**
     * Primary and secondary relay keys differ only in their first word; swapping the two fields
     * swaps which address is read as primary.
     */
    public static final String SHARED_PREF_SECONDARY_RELAY_SERVER_ADDRESS = "preference_secondary_relay_server_address";

    public static final String SHARED_PREF_STUN_SERVER_ADDRESS = "preference_stun_server_address";

    // PTT headset button functionality
    public static final String SHARED_PREF_HEADSET_CONFIGURED = "preference_headset_configured";

    /**
     * Headset keys below pair a setting with an "_address" key, e.g. "preference_headset_ptt1" and
     * "preference_headset_ptt1_address".
     */
    public static final String SHARED_PREF_HEADSET_IS_PLUGGED = "preference_headset_is_plugged";

    public static final String SHARED_PREF_HEADSET_CONTACTS = "preference_headset_contacts";

    public static final String SHARED_PREF_HEADSET_PTT1 = "preference_headset_ptt1";

    public static final String SHARED_PREF_HEADSET_PTT1_ADDRESS = "preference_headset_ptt1_address";

    // Dedicated PTT button configuration
    public static final String SHARED_PREF_HAS_DEDICATED_PTT_BUTTON = "preference_has_dedicated_ptt_button";

    /**
     * Dedicated button slots 1 and 2 each have a key and an "_address" key, and the digit is the
     * only difference between slots.
     */
    public static final String SHARED_PREF_DEDICATED_PTT1 = "preference_dedicated_ptt1";

    public static final String SHARED_PREF_DEDICATED_PTT1_ADDRESS = "preference_dedicated_ptt1_address";

    public static final String SHARED_PREF_DEDICATED_PTT2 = "preference_dedicated_ptt2";

    public static final String SHARED_PREF_DEDICATED_PTT2_ADDRESS = "preference_dedicated_ptt2_address";

    // Whether is logged in or not
    public static final String SHARED_PREF_IS_LOGIN_COMPLETED = "preference_is_login_completed";

    /**
     * Unlike SHARED_PREF_IS_LOGIN_COMPLETED just above, this key's text keeps the "is_" word from
     * the field name.
     */
    public static final String SHARED_PREF_IS_SHARING_LOCATION_LIST_OPENED = "preference_is_sharing_location_list_opened";

    // Phone metrics
    public static final String SHARED_PREF_STAT_LOGGING_LOCAL_USER_ID = "preference_stat_logging_local_user_id";

    // OLOG/CDR logging
    public static final String SHARED_PREF_OLOG_CUSTOMER_LOGGING_ENABLED = "preference_olog_customer_logging_enabled";

    /**
     * "dbg" appears in the text while the field name says DEBUG, so a text search for "debug"
     * misses this key.
     */
    public static final String SHARED_PREF_OLOG_DEBUG_LEVEL = "preference_olog_dbg_level";

    public static final String SHARED_PREF_LOG_FILE_SERVER_ADDRESS = "preference_log_file_server_address";

    public static final String SHARED_PREF_LOG_FILE_UPLOAD_ENABLED = "preference_log_file_upload_enabled";

    /**
     * Pairs by name with SHARED_PREF_RESTART_INTERVAL; the class gives neither a default nor a
     * unit.
     */
    public static final String SHARED_PREF_LAST_RESTART_TIMESTAMP = "preference_last_restart_timestamp";

    public static final String SHARED_PREF_RESTART_INTERVAL = "preference_restart_interval";

    public static final String SHARED_PREF_PROFILE_IMAGE_ERROR = "preference_profile_image_error";

    public static final String SHARED_PREF_ALTERNATE_OMEGA_OMICRON_PC = "preference_alternate_omega_omicron_pc";

    /**
     * This group uses "preferences_" and reads like section names, and the text drops the
     * "PREFERENCES_" word from the field name, e.g. "preferences_crowd".
     */
    public static final String SHARED_PREF_PREFERENCES_ABOUT = "preferences_about";

    public static final String SHARED_PREF_PREFERENCES_CROWD = "preferences_crowd";

    public static final String SHARED_PREF_PREFERENCES_REGISTRY = "preferences_registry";

    public static final String SHARED_PREF_PREFERENCES_TALKGROUP = "preferences_talkgroup";

    /**
     * The workday and task keys that follow mix plain status keys with "is_during_" flags; each
     * text is separate, so clearing one leaves the others as they were.
     */
    public static final String SHARED_PREF_CLOCK_STATUS = "preference_clock_status";

    public static final String SHARED_PREF_WORK_DAY_STATUS = "preference_work_day_status";

    public static final String SHARED_PREF_IS_DURING_WORKDAY_PROCESS = "preference_is_during_workday_process";

    public static final String SHARED_PREF_TASK_CREATION_STATUS = "preference_task_creation_status";

    public static final String SHARED_PREF_IS_DURING_TASK_PROCESS = "preference_is_during_task_process";

    public static final String SHARED_PREF_TASK_STATUS = "preference_task_status";

    public static final String SHARED_PREF_LIVE_LOCATION_REQUEST_TIMER = "preference_live_location_request_timer";

    public static final String SHARED_PREF_SURVEY_REPORT_STATUS = "preference_survey_report_status";

    public static final String SHARED_PREF_MONITORING_STATUS = "preference_monitoring_status";

    public static final String SHARED_PREF_HAS_METRICS = "preference_has_metrics";

    public static final String SHARED_PREF_HAS_GOALS_PORTAL = "preference_has_goals_portal";

    /**
     * The headset and dedicated-button keys from here run in parallel: disabled, recents,
     * last_caller, group and talkgroup each appear once per side, with only "headset" or
     * "dedicated" differing in the text.
     */
    public static final String SHARED_PREF_HEADSET_DISABLED = "preference_headset_disabled";

    public static final String SHARED_PREF_HEADSET_RECENTS = "preference_headset_recents";

    public static final String SHARED_PREF_HEADSET_LAST_CALLER = "preference_headset_last_caller";

    public static final String SHARED_PREF_DEDICATED_DISABLED = "preference_dedicated_disabled";

    public static final String SHARED_PREF_DEDICATED_RECENTS = "preference_dedicated_recents";

    public static final String SHARED_PREF_DEDICATED_LAST_CALLER = "preference_dedicated_last_caller";

    public static final String SHARED_PREF_HEADSET_GROUP = "preference_headset_group";

    public static final String SHARED_PREF_HEADSET_TALKGROUP = "preference_headset_talkgroup";

    public static final String SHARED_PREF_DEDICATED_GROUP = "preference_dedicated_group";

    public static final String SHARED_PREF_DEDICATED_TALKGROUP = "preference_dedicated_talkgroup";

    /**
     * Dedicated counterpart of SHARED_PREF_HEADSET_CONTACTS, which sits further up beside the
     * other headset keys instead of in this group.
     */
    public static final String SHARED_PREF_DEDICATED_CONTACTS = "preference_dedicated_contacts";

    /**
     * The text says "media_using_wifi" and "media_using_mobile_data" while the field names drop
     * "media", so the fields can't be found by searching the key text.
     */
    public static final String SHARED_PREF_MEDIA_WIFI = "preferences_media_using_wifi";

    public static final String SHARED_PREF_MOBILE_DATA = "preferences_media_using_mobile_data";

    public static final String SHARED_PREF_WIFI_ONLY = "preferences_wifi_only";

    /**
     * "settings_screen" carries no prefix, while the three category keys after it use
     * "preferences_cat_".
     */
    public static final String SHARED_PREF_SETTINGS_SCREEN = "settings_screen";

    public static final String SHARED_PREF_SETTINGS_CAT_MEDIA_DOWNLOAD = "preferences_cat_media_download";

    public static final String SHARED_PREF_SETTINGS_CAT_CALL_SOUND_VIBRATION = "preferences_cat_call_sound_vibration";

    public static final String SHARED_PREF_SETTINGS_CAT_USABILITY = "preferences_cat_usability";

    /**
     * The field name leaves out PREF but the text follows the "preferences_" pattern;
     * SHARED_BATTERY_OPTIMIZATION further down does the same.
     */
    public static final String SHARED_MEDIA_DOWNLOAD = "preferences_media_download";

    public static final String SHARED_PREF_FILE_TRANSFER = "preferences_file_transfer";

    public static final String SHARED_PREF_MAX_FILE_COUNT = "preference_max_file_count";

    public static final String SHARED_PREF_MAX_FILE_SIZE = "preference_max_file_size";

    public static final String SHARED_PREF_IMAGE_TRANSFER = "preferences_image_transfer";

    public static final String SHARED_PREF_DATA_ROAMING_FLAG = "preferences_data_roaming_flag";

    public static final String SHARED_PREF_DATA_ROAMING_ANALYTICS_SENT = "preferences_data_roaming_analytics_sent";

    public static final String SHARED_PREF_SPEAKER_ON = "preferences_speaker_on";

    public static final String SHARED_PREF_VIBRATE_ON_CALL = "preferences_vibrate_on_call";

    /**
     * Separate from SHARED_PREF_BATTERY_OPT_DLG ("preference_battery_optimization_dialog") further
     * up; the two texts share a stem but are different keys.
     */
    public static final String SHARED_BATTERY_OPTIMIZATION = "preferences_battery_optimization";

    public static final String SHARED_PREF_GET_STARTED_COMPLETE = "preferences_get_started_complete";

    public static final String SHARED_PREF_WELCOME_COMPLETE = "preferences_welcome_complete";

    /**
     * These two keys are camelCase with no prefix ("alerttoneId", "alertdurationId") and differ
     * from SHARED_PREF_RINGTONE and SHARED_PREF_RINGTONE_DURATION.
     */
    public static final String SHARED_PREF_CALL_ALERT_RINGTONE_ID = "alerttoneId";

    public static final String SHARED_PREF_CALL_ALERT_RINGTONE_TIMEOUT = "alertdurationId";

    public static final String SHARED_PREF_ACCOUNT_OVERRIDES = "preference_account_overrides";

    public static final String SHARED_PREF_COMPANY_NAME = "preference_company_name";

    public static final String SHARED_PREF_EMPLOYEE_ID = "preference_employee_id";

    public static final String SHARED_PREF_LAST_PROFILE_PICTURE_FILE_PATH = "preference_last_profile_picture_file_path";

    public static final String SHARED_PREF_DELETE_MY_PROFILE = "preference_delete_my_profile";

    public static final String SHARED_PREF_SHOW_PRIVATE_OPTIONS_MENU = "preference_show_private_options_menu";

    public static final String SHARED_PREF_TRADE_SERVER_ADDRESS = "preference_trade_server_address";

    public static final String SHARED_PREF_SHOULD_CREATE_PROFILE = "preference_should_create_profile";

    public static final String SHARED_PREF_CREATE_ACCOUNT_URL = "preference_create_account_url";

    public static final String SHARED_PREF_HELP_URL = "preference_help_url";

    public static final String SHARED_PREF_TEST_CONNECTION_URL = "preference_test_connection_url";

    /**
     * Every contact discovery key starts with "preference_contact_discovery", the full text of
     * SHARED_PREF_CONTACT_DISCOVERY, so a startsWith test on that stem also matches the burst,
     * interval, sim, email, server and last_sync keys.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY_BURST_INTERVAL = "preference_contact_discovery_burst_interval";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_BURST_LIMIT = "preference_contact_discovery_burst_limit";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_BURST_COUNT = "preference_contact_discovery_burst_count";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_MAX_REQUEST_SIZE = "preference_contact_discovery_max_request_size";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_INTERVAL = "preference_contact_discovery_interval";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_USE_ASYNC_MODE = "preference_contact_discovery_use_async_mode";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_BURST_BEGIN_TIME = "preference_contact_discovery_burst_begin_time";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_SIM_ENABLED = "preference_contact_discovery_sim_enabled";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_EMAIL_ENABLED = "preference_contact_discovery_email_enabled";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_SERVER_ADDRESS = "preference_contact_discovery_server_address";

    public static final String SHARED_PREF_CONTACT_DISCOVERY_LAST_SYNC = "preference_contact_discovery_last_sync";

    /**
     * Being the shared stem of the keys above, this text alone can't be told apart from them by
     * prefix; only an exact equals() picks it out.
     */
    public static final String SHARED_PREF_CONTACT_DISCOVERY = "preference_contact_discovery";

    public static final String SHARED_PREF_OMICRON_BLOAT_SIZE = "preference_omicron_bloat_size";

    public static final String SHARED_PREF_USER_OMICRON_PROVISIONED = "preference_user_omicron_provisioned";

    public static final String SHARED_PREF_OMICRON_VOCODER_TYPE = "preference_omicron_vocoder_type";

    /**
     * The text ends in "_v2", which the field name lacks, so a key built from the field name
     * ("preference_omicron_client_allowed") would not match.
     */
    public static final String SHARED_PREF_OMICRON_CLIENT_ALLOWED = "preference_omicron_client_allowed_v2";

    public static final String SHARED_PREF_OMEGA_CLIENT_ALLOWED = "preference_omega_client_allowed";

    /**
     * No prefix: the text is "max_number_omicron_call_failures", unlike the "preference_" keys
     * around it.
     */
    public static final String SHARED_PREF_MAX_NUMBER_OMICRON_CALL_FAILURES = "max_number_omicron_call_failures";

    public static final String SHARED_PREF_NUMBER_TOTAL_PDV = "preference_number_total_pdv";

    /**
     * Status text equal to the field name, like the codes at the top; an "active" in lower case
     * doesn't match.
     */
    public static final String ACTIVE = "ACTIVE";

    /**
     * The two subscriber id keys differ only by their last digit.
     */
    public static final String SHARED_PREF_SUBSCRIBER_ID1 = "preference_subscriber_id1";

    public static final String SHARED_PREF_SUBSCRIBER_ID2 = "preference_subscriber_id2";

    public static final String SHARED_PREF_SUBSCRIPTION_PENDING = "preference_subscription_pending";

    public static final String SHARED_PREF_SUBSCRIPTION_STATUS = "preference_subscription_status";

    /**
     * These three values are camelCase, unlike the uppercase status codes, so a check that
     * upper-cases its input before comparing never matches them.
     */
    public static final String NATURAL_PERSON_BILLING_ISSUE = "naturalPersonBillingIssue";

    public static final String NATURAL_PERSON_UNSUBSCRIBED = "naturalPersonUnsubscribed";

    public static final String CARRIER_ACCOUNT_REMOVED = "carrierAccountRemoved";

    /**
     * No prefix: the text is "show_blocked_sim_dialog".
     */
    public static final String SHARED_PREF_SHOW_BLOCKED_SIM_DIALOG = "show_blocked_sim_dialog";

    public static final String SHARED_PREF_SURVEY_ENABLE_SEARCH = "preference_survey_enable_search";

    public static final String SHARED_PREF_SURVEY_ENABLE_FILTER = "preference_survey_enable_filter";

    public static final String SHARED_PREF_SURVEY_ENABLE_CROP_IMAGE = "preference_survey_enable_crop_image";

    public static final String SHARED_PREF_SURVEY_SHOW_SCAN_BUTTON = "preference_survey_show_scan_button";

    public static final String SHARED_PREF_SURVEY_FILTER = "preference_survey_filter";

    public static final String SHARED_PREF_HAS_CREATE_ACCOUNT = "preference_has_create_account";

    public static final String SHARED_PREF_EVIDENCE_ACTIVITY_URL = "preference_evidence_activity_url";

    public static final String SHARED_PREF_EVIDENCE_TASK_URL = "preference_evidence_task_url";

    public static final String SHARED_PREF_PRESENCE_STATUS_TIMEOUT = "preference_presence_status_timeout";

    public static final String SHARED_PREF_PRESENCE_STATUS_UPDATE_TIME = "preference_presence_status_update_time";

    /**
     * The key and the three level strings after it all start "preference_locked_level", and the
     * three levels differ from each other only by their suffix: "_unlocked", "_semi_locked",
     * "_locked".
     */
    public static final String SHARED_PREF_LOCKED_LEVEL = "preference_locked_level";

    public static final String SHARED_PREF_LOCKED_LEVEL_UNLOCKED = "preference_locked_level_unlocked";

    public static final String SHARED_PREF_LOCKED_LEVEL_SEMI_LOCKED = "preference_locked_level_semi_locked";

    public static final String SHARED_PREF_LOCKED_LEVEL_LOCKED = "preference_locked_level_locked";

    /**
     * The text has a space before "server" ("location_event_to server"), so any copy of the
     * literal must keep that space for equals() to match.
     */
    public static final String SHARED_PREF_SHOULD_SEND_LOCATION_EVENT_TO_SERVER = "preference_should_send_location_event_to server";

    public static final String SHARED_PREF_SHOULD_SEND_SURVEY_TO_SERVER = "preference_should_send_survey_to_server";

    public static final String SHARED_PREF_SHOULD_SEND_TASK_TO_SERVER = "preference_should_send_task_to_server";

    public static final String SHARED_PREF_SHOULD_SEND_END_LOCATION = "preference_should_send_end_location";

    /**
     * The text is "preference_should_send_confirmation_to_server", without the "track_location"
     * words in the field name.
     */
    public static final String SHARED_PREF_SHOULD_SEND_TRACK_LOCATION_CONFIRMATION_TO_SERVER = "preference_should_send_confirmation_to_server";

    public static final String SHARED_PREF_PROBLEMATIC_DEVICES = "preference_problematic_devices";

    public static final String SHARED_PREF_UPDATE_NOTIFICATIONS = "preference_update_notifications";

    public static final String SHARED_PREF_SHOULD_SEND_PROFILE_TO_SERVER = "preference_should_send_profile_to_server";

    public static final String SHARED_PREF_LOCATION_TASK_ENABLED = "preference_location_task_enabled";

    public static final String SHARED_PREF_LOCATION_TRACK_ENABLED = "preference_location_track_enabled";

    public static final String SHARED_PREF_LOCATION_GEOFENCE_ENABLED = "preference_location_geofence_enabled";

    public static final String SHARED_PREF_LOCATION_LIVE_ENABLED = "preference_location_live_enabled";

    public static final String SHARED_PREF_LOCATION_WORKDAY_ENABLED = "preference_location_workday_enabled";

    /**
     * No prefix here, although the nearby "should_send" keys start with "preference_".
     */
    public static final String SHARED_PREF_SHOULD_SEND_WORKDAY_TO_SERVER = "should_send_workday_to_server";

    public static final String SHARED_PREF_TASK_ENABLE_LOCATION_DIRECTIONS = "preference_task_enable_location_directions";

    public static final String SHARED_PREF_MANDATORY_PROFILE_SCREEN = "preference_mandatory_profile_screen";

    public static final String SHARED_PREF_ACCOUNT_ERROR_MESSAGE = "preference_account_error_message";

    public static final String SHARED_PREF_ACCOUNT_ERROR_LANGUAGE = "preference_account_error_language";

    /**
     * Both error texts start with "OMEGA_", which the field names lack, and
     * MCC_MNC_BLACKLIST_ERROR holds "OMEGA_SIM_BLOCKED", so search by text, not by field name.
     */
    public static final String DIG_NOT_SUPPORTED_ERROR = "OMEGA_DIG_NOT_SUPPORTED";

    public static final String MCC_MNC_BLACKLIST_ERROR = "OMEGA_SIM_BLOCKED";

    /**
     * Uppercase status text, distinct from the lowercase key SHARED_PREF_ACCOUNT_SUSPENDED further
     * up.
     */
    public static final String ACCOUNT_SUSPENDED = "ACCOUNT_SUSPENDED";

    public static final String PAYMENT_PENDING = "PAYMENT_PENDING";

    /**
     * The text "preference setMetricReportLevel" has a space and a camelCase tail, unlike the
     * snake_case keys around it.
     */
    public static final String SHARED_PREF_SET_METRIC_REPORT_LEVEL = "preference setMetricReportLevel";

    public static final String SHARED_PREF_SERVER_ACTIVATION_ERROR = "preference_server_activation_error";

    public static final String SHARED_PREF_LAST_METRICS_DUMP = "preference_last_metrics_dump";

    public static final String SHARED_PREF_METRICS_SERVER_ADDRESS = "preference_metrics_server_address";

    public static final String SHARED_PREF_PUBLIC_PROFILE_SERVER_ADDRESS = "preference_public_profile_server_address";

    public static final String SHARED_PREF_WORKDAY_SERVER_ADDRESS = "preference_workday_server_address";

    public static final String SHARED_PREF_CROWD_MANAGEMENT_SERVER = "preference_crowd_management_server";

    public static final String SHARED_PREF_PTT_VOICE_RESPONDER_BASIC = "preference_ptt_voice_responder_basic";

    /**
     * The voice responder texts don't share one stem: slot 1 is "preference_voice_responder_ptt1",
     * slot 2's address is "preference_secondary_ptt_address", and the has-ptt2 key also drops
     * "ptt_", so searching "ptt_voice_responder" misses those three.
     */
    public static final String SHARED_PREF_PTT_VOICE_RESPONDER_PTT1 = "preference_voice_responder_ptt1";

    public static final String SHARED_PREF_PTT_VOICE_RESPONDER_PTT2_ADDRESS = "preference_secondary_ptt_address";

    public static final String SHARED_PREF_PTT_VOICE_RESPONDER_ADDRESS = "preference_ptt_voice_responder_address";

    public static final String SHARED_PREF_PTT_VOICE_RESPONDER_LE_ADDRESS = "preference_ptt_voice_responder_le_address";

    public static final String SHARED_PREF_PTT_VOICE_RESPONDER_LAST_CALLER = "preference_ptt_voice_responder_last_caller";

    public static final String SHARED_PREF_PTT_VOICE_RESPONDER_HAS_PTT2 = "preference_voice_responder_has_ptt2";

    public static final String SHARED_PREF_PTT_VOICE_RESPONDER_ACTIVATE = "preference_ptt_voice_responder_activate";

    public static final String SHARED_PREF_PUBLIC_PROFILE_EXPIRED_TIME = "preference_public_profile_expired_time";

    public static final String SHARED_PREF_TEMP_OMEGA_LOGIN_URL = "preference_temp_omega_login_url";

    public static final String SHARED_PREF_IN_CALL_EW_PARAMS = "preference_in_call_ew_params";

    public static final String SHARED_PREF_RECORD_PTT = "preference_record_ptt";

    public static final String SHARED_PREF_RECORD_PTT_LEGAL_WARNING = "preference_record_ptt_legal_warning";

    public static final String SHARED_PREF_SCHEDULE_ENABLE_CLOCK_WARNING = "preference_schedule_enable_clock_warning";

    public static final String SHARED_PREF_SCHEDULE_ENABLE_GOALS = "preference_schedule_enable_goals";

    /**
     * The text is SIMPLE_LOGIN_PACKAGE_MOTOTALK's text followed by ".file.provider", so startsWith
     * on the package string matches this authority too.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.motorola.mototalk.file.provider";

    public static final String SHARED_PREF_PREVIOUS_LOGIN_ATTEMPT_STATE = "preference_login_attempt_status";

    /**
     * The two login package strings share the text before their last segments, so only a full
     * equals() tells them apart.
     */
    public static final String SIMPLE_LOGIN_PACKAGE_MOTOTALK = "com.motorola.mototalk";

    public static final String SIMP_LOGIN_PACKAGE_BR = "com.motorola.ptt.prip.br";

    /**
     * The field name lacks SHARED_PREF but the text still starts with "preference_", so a prefix
     * scan over key texts includes it.
     */
    public static final String QUERY_ALL_CROWDS_TIME_THRESHOLD = "preference_all_crowds_time_threshold";
}
