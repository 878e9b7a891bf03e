package lk.kulunu.kulunupayguard;

public final class R {
    private R() {
    }

    public static final class color {
        public static int devicavo_launcher_background = 0x7f050036;

        private color() {
        }
    }

    public static final class drawable {
        public static int devicavo_guard_button = 0x7f07006a;
        public static int devicavo_guard_card = 0x7f07006b;
        public static int devicavo_guard_primary = 0x7f07006c;
        public static int devicavo_launcher_foreground = 0x7f07006d;
        public static int devicavo_mark = 0x7f07006e;
        public static int restriction_chevron_down = 0x7f070084;
        public static int restriction_chevron_up = 0x7f070085;
        public static int restriction_lock = 0x7f070086;

        private drawable() {
        }
    }

    public static final class id {
        public static int activateButton = 0x7f080039;
        public static int activationCodeInput = 0x7f08003a;
        public static int activationFallbackButton = 0x7f08003b;
        public static int activationFallbackControls = 0x7f08003c;
        public static int activationQrCancelButton = 0x7f08003d;
        public static int activationQrPreview = 0x7f08003e;
        public static int backendBaseUrlInput = 0x7f080047;
        public static int customerAccessButton = 0x7f080056;
        public static int deviceAppVersion = 0x7f08005a;
        public static int deviceBuildType = 0x7f08005b;
        public static int deviceDiagnostics = 0x7f08005c;
        public static int deviceDiagnosticsToggle = 0x7f08005d;
        public static int deviceEnrollmentId = 0x7f08005e;
        public static int deviceOwnerStatus = 0x7f08005f;
        public static int emergencyCallButton = 0x7f080064;
        public static int financeAccountButton = 0x7f08006b;
        public static int guardFinishSetupButton = 0x7f080072;
        public static int labOpenAppInfoButton = 0x7f08007d;
        public static int labOpenSettingsButton = 0x7f08007e;
        public static int labOpenWifiButton = 0x7f08007f;
        public static int labSupportContainer = 0x7f080080;
        public static int labSupportHint = 0x7f080081;
        public static int locationTrackingButton = 0x7f080087;
        public static int managementNotice = 0x7f080088;
        public static int manualActivationContainer = 0x7f080089;
        public static int manualActivationStatus = 0x7f08008a;
        public static int myDeviceButton = 0x7f08008e;
        public static int networkButton = 0x7f08008f;
        public static int offlineWarningStatus = 0x7f080097;
        public static int policyStatus = 0x7f08009b;
        public static int qrSummary = 0x7f08009e;
        public static int qrTitle = 0x7f08009f;
        public static int recoveryApplyButton = 0x7f0800a1;
        public static int recoveryButton = 0x7f0800a2;
        public static int recoveryTokenInput = 0x7f0800a3;
        public static int restrictedButton = 0x7f0800a4;
        public static int restrictedLogo = 0x7f0800a5;
        public static int restrictedMessage = 0x7f0800a6;
        public static int restrictedOrganization = 0x7f0800a7;
        public static int restrictedScroll = 0x7f0800a8;
        public static int restrictedTitle = 0x7f0800a9;
        public static int restrictionBranding = 0x7f0800aa;
        public static int restrictionCompactActions = 0x7f0800ab;
        public static int restrictionHelpButton = 0x7f0800ac;
        public static int restrictionHelpPanel = 0x7f0800ad;
        public static int restrictionLanguageButton = 0x7f0800ae;
        public static int restrictionLockIcon = 0x7f0800af;
        public static int restrictionRoot = 0x7f0800b0;
        public static int restrictionShopMessage = 0x7f0800b1;
        public static int restrictionShopNotice = 0x7f0800b2;
        public static int returnHomeButton = 0x7f0800b3;
        public static int scanActivationQrButton = 0x7f0800b6;
        public static int setupBack = 0x7f0800c6;
        public static int setupBackground = 0x7f0800c7;
        public static int setupContinue = 0x7f0800c8;
        public static int setupLocation = 0x7f0800c9;
        public static int setupNotifications = 0x7f0800ca;
        public static int setupRefresh = 0x7f0800cb;
        public static int setupSkipLocation = 0x7f0800cc;
        public static int setupStatus = 0x7f0800cd;
        public static int supportCallButton = 0x7f0800db;
        public static int syncButton = 0x7f0800dc;
        public static int syncNowButton = 0x7f0800dd;
        public static int syncStatus = 0x7f0800de;
        public static int updateGuardButton = 0x7f0800fa;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_activation_qr = 0x7f0b001c;
        public static int activity_launcher = 0x7f0b001d;
        public static int activity_restricted = 0x7f0b001e;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int my_device_expires = 0x7f0d0000;

        private plurals() {
        }
    }

    public static final class string {
        public static int activation_backend_hint = 0x7f0f001b;
        public static int activation_backend_label = 0x7f0f001c;
        public static int activation_code_hint = 0x7f0f001d;
        public static int activation_code_label = 0x7f0f001e;
        public static int activation_fallback_hide = 0x7f0f001f;
        public static int activation_fallback_show = 0x7f0f0020;
        public static int activation_pending = 0x7f0f0021;
        public static int activation_prefilled = 0x7f0f0022;
        public static int activation_qr_camera_denied = 0x7f0f0023;
        public static int activation_qr_invalid = 0x7f0f0024;
        public static int activation_required = 0x7f0f0025;
        public static int activation_retry_hint = 0x7f0f0026;
        public static int activation_retry_sync = 0x7f0f0027;
        public static int activation_save_button = 0x7f0f0028;
        public static int activation_saved = 0x7f0f0029;
        public static int activation_scan_button = 0x7f0f002a;
        public static int activation_summary = 0x7f0f002b;
        public static int activation_title = 0x7f0f002c;
        public static int app_name = 0x7f0f002e;
        public static int company_restricted_message = 0x7f0f0048;
        public static int customer_access_channel = 0x7f0f0049;
        public static int customer_access_connection_location_text = 0x7f0f004a;
        public static int customer_access_connection_text = 0x7f0f004b;
        public static int customer_access_enable = 0x7f0f004c;
        public static int customer_access_explanation = 0x7f0f004d;
        public static int customer_access_location_text = 0x7f0f004e;
        public static int customer_access_text = 0x7f0f004f;
        public static int customer_access_title = 0x7f0f0050;
        public static int device_admin_description = 0x7f0f0051;
        public static int device_admin_label = 0x7f0f0052;
        public static int device_owner_active = 0x7f0f0053;
        public static int device_owner_missing = 0x7f0f0054;
        public static int emergency_call = 0x7f0f0055;
        public static int enter_restricted_mode = 0x7f0f0056;
        public static int experience_brand_logo = 0x7f0f0057;
        public static int experience_call_support = 0x7f0f0058;
        public static int experience_clock_notice = 0x7f0f0059;
        public static int experience_offline_locked = 0x7f0f005a;
        public static int experience_offline_notice = 0x7f0f005b;
        public static int experience_offline_policy = 0x7f0f005c;
        public static int finance_activation_required = 0x7f0f005e;
        public static int finance_as_of = 0x7f0f005f;
        public static int finance_back = 0x7f0f0060;
        public static int finance_contact_shop = 0x7f0f0061;
        public static int finance_installment_row = 0x7f0f0062;
        public static int finance_loading = 0x7f0f0063;
        public static int finance_next_payment = 0x7f0f0064;
        public static int finance_no_account = 0x7f0f0065;
        public static int finance_no_receipts = 0x7f0f0066;
        public static int finance_outstanding = 0x7f0f0067;
        public static int finance_overdue_amount = 0x7f0f0068;
        public static int finance_receipt_row = 0x7f0f0069;
        public static int finance_receipts = 0x7f0f006a;
        public static int finance_refresh = 0x7f0f006b;
        public static int finance_reversed = 0x7f0f006c;
        public static int finance_schedule = 0x7f0f006d;
        public static int finance_status_current = 0x7f0f006e;
        public static int finance_status_overdue = 0x7f0f006f;
        public static int finance_status_paid = 0x7f0f0070;
        public static int finance_status_partial = 0x7f0f0071;
        public static int finance_status_settled = 0x7f0f0072;
        public static int finance_status_upcoming = 0x7f0f0073;
        public static int finance_title = 0x7f0f0074;
        public static int finance_total_price = 0x7f0f0075;
        public static int finance_total_received = 0x7f0f0076;
        public static int finance_unavailable = 0x7f0f0077;
        public static int finance_view_account = 0x7f0f0078;
        public static int gcm_defaultSenderId = 0x7f0f0079;
        public static int google_api_key = 0x7f0f007a;
        public static int google_app_id = 0x7f0f007b;
        public static int google_crash_reporting_api_key = 0x7f0f007c;
        public static int google_storage_bucket = 0x7f0f007d;
        public static int lab_support_app_info_unavailable = 0x7f0f007e;
        public static int lab_support_hidden = 0x7f0f007f;
        public static int lab_support_hint = 0x7f0f0080;
        public static int lab_support_open_app_info = 0x7f0f0081;
        public static int lab_support_open_settings = 0x7f0f0082;
        public static int lab_support_open_wifi = 0x7f0f0083;
        public static int lab_support_settings_unavailable = 0x7f0f0084;
        public static int lab_support_shown = 0x7f0f0085;
        public static int lab_support_title = 0x7f0f0086;
        public static int lab_support_unavailable = 0x7f0f0087;
        public static int lab_support_wifi_unavailable = 0x7f0f0088;
        public static int location_agreement = 0x7f0f0089;
        public static int location_agreement_confirmed = 0x7f0f008a;
        public static int location_agreement_setup = 0x7f0f008b;
        public static int location_agreement_waiting = 0x7f0f008c;
        public static int location_consent_pending = 0x7f0f008d;
        public static int location_continue = 0x7f0f008e;
        public static int location_disclosure = 0x7f0f008f;
        public static int location_managed_status = 0x7f0f0090;
        public static int location_not_active = 0x7f0f0091;
        public static int location_notification_text = 0x7f0f0092;
        public static int location_notification_title = 0x7f0f0093;
        public static int location_permission_setup = 0x7f0f0094;
        public static int location_refresh = 0x7f0f0095;
        public static int location_title = 0x7f0f0096;
        public static int management_battery_exempt = 0x7f0f0097;
        public static int management_battery_help = 0x7f0f0098;
        public static int management_battery_optimized = 0x7f0f0099;
        public static int management_battery_settings = 0x7f0f009a;
        public static int management_battery_settings_unavailable = 0x7f0f009b;
        public static int management_health_boot = 0x7f0f009c;
        public static int management_health_event = 0x7f0f009d;
        public static int management_health_help = 0x7f0f009e;
        public static int management_health_policy_work = 0x7f0f009f;
        public static int management_health_push = 0x7f0f00a0;
        public static int management_health_settings = 0x7f0f00a1;
        public static int management_health_start = 0x7f0f00a2;
        public static int management_health_success = 0x7f0f00a3;
        public static int management_health_title = 0x7f0f00a4;
        public static int management_health_unknown = 0x7f0f00a5;
        public static int management_notice = 0x7f0f00a6;
        public static int management_organization_name = 0x7f0f00a7;
        public static int my_device_activation_required = 0x7f0f00a8;
        public static int my_device_app_version = 0x7f0f00a9;
        public static int my_device_back = 0x7f0f00aa;
        public static int my_device_backend_update = 0x7f0f00ab;
        public static int my_device_build_debug = 0x7f0f00ac;
        public static int my_device_build_lab = 0x7f0f00ad;
        public static int my_device_build_release = 0x7f0f00ae;
        public static int my_device_build_type = 0x7f0f00af;
        public static int my_device_check_failed = 0x7f0f00b0;
        public static int my_device_checking = 0x7f0f00b1;
        public static int my_device_compare_hint = 0x7f0f00b2;
        public static int my_device_compare_now = 0x7f0f00b3;
        public static int my_device_confirmed = 0x7f0f00b4;
        public static int my_device_diagnostics = 0x7f0f00b5;
        public static int my_device_enrollment = 0x7f0f00b6;
        public static int my_device_expired = 0x7f0f00b7;
        public static int my_device_hide_diagnostics = 0x7f0f00b8;
        public static int my_device_model = 0x7f0f00b9;
        public static int my_device_no_request = 0x7f0f00ba;
        public static int my_device_notices = 0x7f0f00bb;
        public static int my_device_qr_description = 0x7f0f00bc;
        public static int my_device_qr_hint = 0x7f0f00bd;
        public static int my_device_qr_unavailable = 0x7f0f00be;
        public static int my_device_show_code = 0x7f0f00bf;
        public static int my_device_title = 0x7f0f00c0;
        public static int none = 0x7f0f00c1;
        public static int not_available = 0x7f0f00c2;
        public static int policy_status_template = 0x7f0f00c3;
        public static int project_id = 0x7f0f00c4;
        public static int recovery_active = 0x7f0f00c5;
        public static int recovery_apply = 0x7f0f00c6;
        public static int recovery_checking = 0x7f0f00c7;
        public static int recovery_instructions = 0x7f0f00c8;
        public static int recovery_invalid = 0x7f0f00c9;
        public static int recovery_new_request = 0x7f0f00ca;
        public static int recovery_new_request_hint = 0x7f0f00cb;
        public static int recovery_request = 0x7f0f00cc;
        public static int recovery_scan = 0x7f0f00cd;
        public static int recovery_scan_summary = 0x7f0f00ce;
        public static int recovery_title = 0x7f0f00cf;
        public static int recovery_token_hint = 0x7f0f00d0;
        public static int recovery_waiting = 0x7f0f00d1;
        public static int restricted_message = 0x7f0f00d2;
        public static int restricted_network = 0x7f0f00d3;
        public static int restricted_network_opening = 0x7f0f00d4;
        public static int restricted_network_unavailable = 0x7f0f00d5;
        public static int restricted_sync_now = 0x7f0f00d6;
        public static int restricted_sync_requested = 0x7f0f00d7;
        public static int restricted_sync_template = 0x7f0f00d8;
        public static int restricted_sync_unavailable = 0x7f0f00d9;
        public static int restricted_title = 0x7f0f00da;
        public static int restriction_account = 0x7f0f00db;
        public static int restriction_call_support = 0x7f0f00dc;
        public static int restriction_call_unavailable = 0x7f0f00dd;
        public static int restriction_check_access = 0x7f0f00de;
        public static int restriction_check_requested = 0x7f0f00df;
        public static int restriction_checking = 0x7f0f00e0;
        public static int restriction_choose_language = 0x7f0f00e1;
        public static int restriction_clock_hint = 0x7f0f00e2;
        public static int restriction_collapsed = 0x7f0f00e3;
        public static int restriction_company_message = 0x7f0f00e4;
        public static int restriction_device_details = 0x7f0f00e5;
        public static int restriction_emergency = 0x7f0f00e6;
        public static int restriction_expanded = 0x7f0f00e7;
        public static int restriction_help_details = 0x7f0f00e8;
        public static int restriction_hide_details = 0x7f0f00e9;
        public static int restriction_language = 0x7f0f00ea;
        public static int restriction_last_check = 0x7f0f00eb;
        public static int restriction_location_details = 0x7f0f00ec;
        public static int restriction_network = 0x7f0f00ed;
        public static int restriction_network_opening = 0x7f0f00ee;
        public static int restriction_network_unavailable = 0x7f0f00ef;
        public static int restriction_not_checked = 0x7f0f00f0;
        public static int restriction_offline_hint = 0x7f0f00f1;
        public static int restriction_offline_message = 0x7f0f00f2;
        public static int restriction_recovery = 0x7f0f00f3;
        public static int restriction_shop_note = 0x7f0f00f4;
        public static int restriction_support_message = 0x7f0f00f5;
        public static int restriction_title = 0x7f0f00f6;
        public static int return_home_unavailable = 0x7f0f00f7;
        public static int return_home_waiting = 0x7f0f00f8;
        public static int return_to_phone = 0x7f0f00f9;
        public static int run_policy_sync = 0x7f0f00fa;
        public static int setup_activate_first = 0x7f0f00fc;
        public static int setup_app_info_hint = 0x7f0f00fd;
        public static int setup_back = 0x7f0f00fe;
        public static int setup_background = 0x7f0f00ff;
        public static int setup_battery_hint = 0x7f0f0100;
        public static int setup_check_again = 0x7f0f0101;
        public static int setup_continue = 0x7f0f0102;
        public static int setup_done = 0x7f0f0103;
        public static int setup_location = 0x7f0f0104;
        public static int setup_location_available = 0x7f0f0105;
        public static int setup_notifications = 0x7f0f0106;
        public static int setup_ready = 0x7f0f0107;
        public static int setup_remaining = 0x7f0f0108;
        public static int setup_set_location = 0x7f0f0109;
        public static int setup_skip_location = 0x7f0f010a;
        public static int setup_title = 0x7f0f010b;
        public static int setup_unlock_first = 0x7f0f010c;
        public static int setup_value_needed = 0x7f0f010d;
        public static int setup_value_ready = 0x7f0f010e;
        public static int update_check = 0x7f0f0110;
        public static int update_checking = 0x7f0f0111;
        public static int update_confirm = 0x7f0f0112;
        public static int update_description = 0x7f0f0113;
        public static int update_failed = 0x7f0f0114;
        public static int update_guard = 0x7f0f0115;
        public static int update_ready = 0x7f0f0116;
        public static int update_unavailable = 0x7f0f0117;
        public static int update_version = 0x7f0f0118;

        private string() {
        }
    }

    public static final class style {
        public static int DevicavoGuardButton = 0x7f1000a1;
        public static int DevicavoGuardButton_Primary = 0x7f1000a2;
        public static int DevicavoGuardButton_Subtle = 0x7f1000a3;
        public static int Theme_KulunuPayGuard = 0x7f10010d;

        private style() {
        }
    }

    public static final class xml {
        public static int device_admin_policies = 0x7f120000;

        private xml() {
        }
    }
}
