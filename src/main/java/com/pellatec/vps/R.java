package com.pellatec.vps;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f010000;
        public static int bg = 0x7f010001;
        public static int brand = 0x7f010002;
        public static int brand_dark = 0x7f010003;
        public static int divider = 0x7f010004;
        public static int surface = 0x7f010005;
        public static int text_primary = 0x7f010006;
        public static int text_secondary = 0x7f010007;

        private color() {}
    }

    public static final class drawable {
        public static int bg_button_outline = 0x7f020000;
        public static int bg_button_primary = 0x7f020001;
        public static int bg_card = 0x7f020002;
        public static int bg_input = 0x7f020003;
        public static int ic_vpn_key = 0x7f020004;

        private drawable() {}
    }

    public static final class id {
        public static int accountBackButton = 0x7f030000;
        public static int accountButton = 0x7f030001;
        public static int accountCopyInviteButton = 0x7f030002;
        public static int accountInviteJoinButton = 0x7f030003;
        public static int accountLogoutButton = 0x7f030004;
        public static int accountPasswordButton = 0x7f030005;
        public static int accountReferralEarnButton = 0x7f030006;
        public static int accountReferralText = 0x7f030007;
        public static int accountRenewButton = 0x7f030008;
        public static int accountSecurityButton = 0x7f030009;
        public static int accountSubscriptionText = 0x7f03000a;
        public static int accountUsdcButton = 0x7f03000b;
        public static int accountUsernameText = 0x7f03000c;
        public static int accountVersionText = 0x7f03000d;
        public static int accountWithdrawButton = 0x7f03000e;
        public static int accountWithdrawalHistoryText = 0x7f03000f;
        public static int backButton = 0x7f030010;
        public static int changePasswordBackButton = 0x7f030011;
        public static int changePasswordSaveButton = 0x7f030012;
        public static int codeInput = 0x7f030013;
        public static int confirmPasswordInput = 0x7f030014;
        public static int connectButton = 0x7f030015;
        public static int copyAddressButton = 0x7f030016;
        public static int currencyGroup = 0x7f030017;
        public static int currentPasswordInput = 0x7f030018;
        public static int detailText = 0x7f030019;
        public static int forgotPasswordButton = 0x7f03001a;
        public static int getUsdcButton = 0x7f03001b;
        public static int inviteCodeInput = 0x7f03001c;
        public static int loginButton = 0x7f03001d;
        public static int loginLink = 0x7f03001e;
        public static int metaText = 0x7f03001f;
        public static int nameText = 0x7f030020;
        public static int newPasswordInput = 0x7f030021;
        public static int nodeList = 0x7f030022;
        public static int orderCountdownText = 0x7f030023;
        public static int passwordInput = 0x7f030024;
        public static int payButton = 0x7f030025;
        public static int paymentQrHintText = 0x7f030026;
        public static int paymentQrImage = 0x7f030027;
        public static int paymentStatusText = 0x7f030028;
        public static int planGroup = 0x7f030029;
        public static int referralBackButton = 0x7f03002a;
        public static int referralCopyInviteButton = 0x7f03002b;
        public static int referralEarnSummaryText = 0x7f03002c;
        public static int referralInviteJoinButton = 0x7f03002d;
        public static int referralRefreshButton = 0x7f03002e;
        public static int referralWithdrawButton = 0x7f03002f;
        public static int referralWithdrawalHistoryText = 0x7f030030;
        public static int refreshLatencyButton = 0x7f030031;
        public static int refreshSubscriptionButton = 0x7f030032;
        public static int registerButton = 0x7f030033;
        public static int registerLink = 0x7f030034;
        public static int resetBackButton = 0x7f030035;
        public static int resetCodeInput = 0x7f030036;
        public static int resetConfirmPasswordInput = 0x7f030037;
        public static int resetEmailInput = 0x7f030038;
        public static int resetPasswordButton = 0x7f030039;
        public static int resetPasswordInput = 0x7f03003a;
        public static int resetSendCodeButton = 0x7f03003b;
        public static int sendCodeButton = 0x7f03003c;
        public static int statusText = 0x7f03003d;
        public static int subscribeButton = 0x7f03003e;
        public static int subscriptionText = 0x7f03003f;
        public static int titleText = 0x7f030040;
        public static int trafficText = 0x7f030041;
        public static int usernameInput = 0x7f030042;

        private id() {}
    }

    public static final class layout {
        public static int activity_account = 0x7f040000;
        public static int activity_account_v2 = 0x7f040001;
        public static int activity_change_password = 0x7f040002;
        public static int activity_login = 0x7f040003;
        public static int activity_main = 0x7f040004;
        public static int activity_payment = 0x7f040005;
        public static int activity_referral_earn = 0x7f040006;
        public static int activity_register = 0x7f040007;
        public static int activity_reset_password = 0x7f040008;
        public static int item_node = 0x7f040009;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        public static int connect = 0x7f060001;
        public static int disconnect = 0x7f060002;
        public static int go_login = 0x7f060003;
        public static int go_register = 0x7f060004;
        public static int login = 0x7f060005;
        public static int login_title = 0x7f060006;
        public static int logout = 0x7f060007;
        public static int nodes = 0x7f060008;
        public static int password = 0x7f060009;
        public static int register = 0x7f06000a;
        public static int register_title = 0x7f06000b;
        public static int username = 0x7f06000c;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f070000;

        private style() {}
    }
}
