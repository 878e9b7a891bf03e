package lk.kulunu.kulunupayguard;

public final class R {
    private R() {
    }

    public static final class id {
        public static int activateButton = 0x7f080039;
        public static int activationCodeInput = 0x7f08003a;
        public static int activationQrCancelButton = 0x7f08003b;
        public static int activationQrPreview = 0x7f08003c;
        public static int backendBaseUrlInput = 0x7f080045;
        public static int customerAccessButton = 0x7f080054;
        public static int deviceOwnerStatus = 0x7f080058;
        public static int emergencyCallButton = 0x7f08005d;
        public static int financeAccountButton = 0x7f080064;
        public static int labOpenAppInfoButton = 0x7f080075;
        public static int labOpenSettingsButton = 0x7f080076;
        public static int labOpenWifiButton = 0x7f080077;
        public static int labSupportContainer = 0x7f080078;
        public static int labSupportHint = 0x7f080079;
        public static int locationTrackingButton = 0x7f08007f;
        public static int managementNotice = 0x7f080080;
        public static int manualActivationContainer = 0x7f080081;
        public static int manualActivationStatus = 0x7f080082;
        public static int networkButton = 0x7f080086;
        public static int policyStatus = 0x7f080091;
        public static int qrSummary = 0x7f080094;
        public static int qrTitle = 0x7f080095;
        public static int recoveryApplyButton = 0x7f080097;
        public static int recoveryButton = 0x7f080098;
        public static int recoveryTokenInput = 0x7f080099;
        public static int restrictedButton = 0x7f08009a;
        public static int restrictedTitle = 0x7f08009b;
        public static int returnHomeButton = 0x7f08009c;
        public static int scanActivationQrButton = 0x7f08009f;
        public static int syncButton = 0x7f0800bc;
        public static int syncNowButton = 0x7f0800bd;
        public static int syncStatus = 0x7f0800be;
        public static int updateGuardButton = 0x7f0800da;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_activation_qr = 0x7f0b001c;
        public static int activity_launcher = 0x7f0b001d;
        public static int activity_restricted = 0x7f0b001e;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_KulunuPayGuard = 0x7f0f010a;

        private style() {
        }
    }

    public static final class string {
        public static int activation_backend_hint = 0x7f0e001b;
        public static int activation_backend_label = 0x7f0e001c;
        public static int activation_code_hint = 0x7f0e001d;
        public static int activation_code_label = 0x7f0e001e;
        public static int activation_pending = 0x7f0e001f;
        public static int activation_prefilled = 0x7f0e0020;
        public static int activation_qr_camera_denied = 0x7f0e0021;
        public static int activation_qr_invalid = 0x7f0e0022;
        public static int activation_required = 0x7f0e0023;
        public static int activation_retry_hint = 0x7f0e0024;
        public static int activation_retry_sync = 0x7f0e0025;
        public static int activation_save_button = 0x7f0e0026;
        public static int activation_saved = 0x7f0e0027;
        public static int activation_scan_button = 0x7f0e0028;
        public static int activation_summary = 0x7f0e0029;
        public static int activation_title = 0x7f0e002a;
        public static int app_name = 0x7f0e002c;
        public static int customer_access_channel = 0x7f0e0046;
        public static int customer_access_enable = 0x7f0e0047;
        public static int customer_access_explanation = 0x7f0e0048;
        public static int customer_access_location_text = 0x7f0e0049;
        public static int customer_access_text = 0x7f0e004a;
        public static int customer_access_title = 0x7f0e004b;
        public static int device_admin_description = 0x7f0e004c;
        public static int device_admin_label = 0x7f0e004d;
        public static int device_owner_active = 0x7f0e004e;
        public static int device_owner_missing = 0x7f0e004f;
        public static int emergency_call = 0x7f0e0050;
        public static int enter_restricted_mode = 0x7f0e0051;
        public static int finance_activation_required = 0x7f0e0053;
        public static int finance_as_of = 0x7f0e0054;
        public static int finance_back = 0x7f0e0055;
        public static int finance_contact_shop = 0x7f0e0056;
        public static int finance_installment_row = 0x7f0e0057;
        public static int finance_loading = 0x7f0e0058;
        public static int finance_no_account = 0x7f0e0059;
        public static int finance_no_receipts = 0x7f0e005a;
        public static int finance_outstanding = 0x7f0e005b;
        public static int finance_overdue_amount = 0x7f0e005c;
        public static int finance_receipt_row = 0x7f0e005d;
        public static int finance_receipts = 0x7f0e005e;
        public static int finance_refresh = 0x7f0e005f;
        public static int finance_reversed = 0x7f0e0060;
        public static int finance_schedule = 0x7f0e0061;
        public static int finance_status_current = 0x7f0e0062;
        public static int finance_status_overdue = 0x7f0e0063;
        public static int finance_status_paid = 0x7f0e0064;
        public static int finance_status_partial = 0x7f0e0065;
        public static int finance_status_settled = 0x7f0e0066;
        public static int finance_status_upcoming = 0x7f0e0067;
        public static int finance_title = 0x7f0e0068;
        public static int finance_total_price = 0x7f0e0069;
        public static int finance_total_received = 0x7f0e006a;
        public static int finance_unavailable = 0x7f0e006b;
        public static int gcm_defaultSenderId = 0x7f0e006c;
        public static int google_api_key = 0x7f0e006d;
        public static int google_app_id = 0x7f0e006e;
        public static int google_crash_reporting_api_key = 0x7f0e006f;
        public static int google_storage_bucket = 0x7f0e0070;
        public static int lab_support_app_info_unavailable = 0x7f0e0071;
        public static int lab_support_hidden = 0x7f0e0072;
        public static int lab_support_hint = 0x7f0e0073;
        public static int lab_support_open_app_info = 0x7f0e0074;
        public static int lab_support_open_settings = 0x7f0e0075;
        public static int lab_support_open_wifi = 0x7f0e0076;
        public static int lab_support_settings_unavailable = 0x7f0e0077;
        public static int lab_support_shown = 0x7f0e0078;
        public static int lab_support_title = 0x7f0e0079;
        public static int lab_support_unavailable = 0x7f0e007a;
        public static int lab_support_wifi_unavailable = 0x7f0e007b;
        public static int location_agreement = 0x7f0e007c;
        public static int location_consent_pending = 0x7f0e007d;
        public static int location_continue = 0x7f0e007e;
        public static int location_disclosure = 0x7f0e007f;
        public static int location_managed_status = 0x7f0e0080;
        public static int location_not_active = 0x7f0e0081;
        public static int location_notification_text = 0x7f0e0082;
        public static int location_notification_title = 0x7f0e0083;
        public static int location_refresh = 0x7f0e0084;
        public static int location_title = 0x7f0e0085;
        public static int management_notice = 0x7f0e0086;
        public static int management_organization_name = 0x7f0e0087;
        public static int none = 0x7f0e0088;
        public static int not_available = 0x7f0e0089;
        public static int policy_status_template = 0x7f0e008a;
        public static int project_id = 0x7f0e008b;
        public static int recovery_active = 0x7f0e008c;
        public static int recovery_apply = 0x7f0e008d;
        public static int recovery_checking = 0x7f0e008e;
        public static int recovery_instructions = 0x7f0e008f;
        public static int recovery_invalid = 0x7f0e0090;
        public static int recovery_new_request = 0x7f0e0091;
        public static int recovery_new_request_hint = 0x7f0e0092;
        public static int recovery_request = 0x7f0e0093;
        public static int recovery_scan = 0x7f0e0094;
        public static int recovery_scan_summary = 0x7f0e0095;
        public static int recovery_title = 0x7f0e0096;
        public static int recovery_token_hint = 0x7f0e0097;
        public static int recovery_waiting = 0x7f0e0098;
        public static int restricted_message = 0x7f0e0099;
        public static int restricted_network = 0x7f0e009a;
        public static int restricted_network_opening = 0x7f0e009b;
        public static int restricted_network_unavailable = 0x7f0e009c;
        public static int restricted_sync_now = 0x7f0e009d;
        public static int restricted_sync_requested = 0x7f0e009e;
        public static int restricted_sync_template = 0x7f0e009f;
        public static int restricted_sync_unavailable = 0x7f0e00a0;
        public static int restricted_title = 0x7f0e00a1;
        public static int return_home_unavailable = 0x7f0e00a2;
        public static int return_home_waiting = 0x7f0e00a3;
        public static int return_to_phone = 0x7f0e00a4;
        public static int run_policy_sync = 0x7f0e00a5;
        public static int update_check = 0x7f0e00a8;
        public static int update_checking = 0x7f0e00a9;
        public static int update_confirm = 0x7f0e00aa;
        public static int update_description = 0x7f0e00ab;
        public static int update_failed = 0x7f0e00ac;
        public static int update_guard = 0x7f0e00ad;
        public static int update_ready = 0x7f0e00ae;
        public static int update_unavailable = 0x7f0e00af;
        public static int update_version = 0x7f0e00b0;

        private string() {
        }
    }

    public static final class xml {
        public static int device_admin_policies = 0x7f110000;

        private xml() {
        }
    }
}
