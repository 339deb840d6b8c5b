package com.ixvibex.virtual_keyboard;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	private R() {}

    public static final class attr {
        private attr() {}

		public static int border = 0x7f040048;
		public static int border_color = 0x7f04004b;
		public static int border_width = 0x7f04004c;
		public static int buttonDrawable = 0x7f040055;
		public static int buttonGroupTextSize = 0x7f040057;
		public static int buttonIsAction = 0x7f040059;
		public static int buttonIsBlack = 0x7f04005a;
		public static int buttonIsDanger = 0x7f04005b;
		public static int buttonIsInfo = 0x7f04005c;
		public static int buttonIsOutlined = 0x7f04005d;
		public static int buttonIsPrimary = 0x7f04005e;
		public static int buttonIsRounded = 0x7f04005f;
		public static int buttonIsSecondary = 0x7f040060;
		public static int buttonIsTransparent = 0x7f040061;
		public static int buttonIsWarning = 0x7f040062;
		public static int buttonIsWhite = 0x7f040063;
		public static int cardviewBottomRightLabelText = 0x7f040069;
		public static int cardviewBottomRightLabelTextSize = 0x7f04006a;
		public static int cardviewColor = 0x7f04006b;
		public static int cardviewIcon = 0x7f04006c;
		public static int cardviewMainLabelFontWeight = 0x7f04006d;
		public static int cardviewMainLabelText = 0x7f04006e;
		public static int cardviewMainLabelTextColor = 0x7f04006f;
		public static int cardviewMainLabelTextSize = 0x7f040070;
		public static int cardviewStyle = 0x7f040071;
		public static int cardviewTopRightLabelText = 0x7f040072;
		public static int cardviewTopRightLabelTextColor = 0x7f040073;
		public static int cardviewTopRightLabelTextSize = 0x7f040074;
		public static int circularImageViewStyle = 0x7f040083;
		public static int dateSelectorLabel = 0x7f0400b9;
		public static int dateSelectorTextSize = 0x7f0400ba;
		public static int endLabelText = 0x7f0400de;
		public static int isAddTagButtonActive = 0x7f040119;
		public static int metaButtonBarButtonStyle = 0x7f04017d;
		public static int metaButtonBarStyle = 0x7f04017e;
		public static int nmax = 0x7f04019e;
		public static int nprogress = 0x7f04019f;
		public static int numberProgressBarStyle = 0x7f0401a0;
		public static int numericInputButtons = 0x7f0401a1;
		public static int numericInputInitialValue = 0x7f0401a2;
		public static int numericInputMode = 0x7f0401a3;
		public static int numericInputStyle = 0x7f0401a4;
		public static int orientation = 0x7f0401ad;
		public static int progress_reached_bar_height = 0x7f0401c7;
		public static int progress_reached_color = 0x7f0401c8;
		public static int progress_text_color = 0x7f0401c9;
		public static int progress_text_offset = 0x7f0401ca;
		public static int progress_text_size = 0x7f0401cb;
		public static int progress_text_visibility = 0x7f0401cc;
		public static int progress_unreached_bar_height = 0x7f0401cd;
		public static int progress_unreached_color = 0x7f0401ce;
		public static int radioLabel = 0x7f0401d5;
		public static int radioLabelSize = 0x7f0401d6;
		public static int radioOrientation = 0x7f0401d7;
		public static int radioStyle = 0x7f0401d8;
		public static int radioTextSize = 0x7f0401d9;
		public static int rcAutoTextChange = 0x7f0401dd;
		public static int rcBackgroundColor = 0x7f0401de;
		public static int rcBackgroundPadding = 0x7f0401df;
		public static int rcBackgroundRadius = 0x7f0401e0;
		public static int rcHeaderColor = 0x7f0401e1;
		public static int rcIconPadding = 0x7f0401e2;
		public static int rcIconSize = 0x7f0401e3;
		public static int rcIconSrc = 0x7f0401e4;
		public static int rcMax = 0x7f0401e5;
		public static int rcProgress = 0x7f0401e6;
		public static int rcProgressColor = 0x7f0401e7;
		public static int rcSecondaryProgress = 0x7f0401e8;
		public static int rcSecondaryProgressColor = 0x7f0401e9;
		public static int rcTextProgress = 0x7f0401ea;
		public static int rcTextProgressColor = 0x7f0401eb;
		public static int rcTextProgressPadding = 0x7f0401ec;
		public static int rcTextProgressSize = 0x7f0401ed;
		public static int rcTextProgressUnit = 0x7f0401ee;
		public static int rcTextProgressWidth = 0x7f0401ef;
		public static int selectorInitialValue = 0x7f040205;
		public static int selectorLabelFont = 0x7f040206;
		public static int selectorLabelText = 0x7f040207;
		public static int selectorLabelTextSize = 0x7f040208;
		public static int selectorMaxValue = 0x7f040209;
		public static int selectorMinValue = 0x7f04020a;
		public static int selectorOrientation = 0x7f04020b;
		public static int selectorStepValue = 0x7f04020c;
		public static int selectorStyle = 0x7f04020d;
		public static int shadow = 0x7f04020f;
		public static int startLabelText = 0x7f040224;
		public static int style = 0x7f040227;
		public static int textSize = 0x7f04024d;
		public static int toggleCenterDrawable = 0x7f040266;
		public static int toggleCenterText = 0x7f040267;
		public static int toggleLeftDrawable = 0x7f040268;
		public static int toggleLeftText = 0x7f040269;
		public static int toggleRightDrawable = 0x7f04026a;
		public static int toggleRightText = 0x7f04026b;
		public static int toggleStyle = 0x7f04026c;
		public static int toggleTextSize = 0x7f04026d;
    }	
	
    public static final class bool {
        private bool() {}

        public static int application_fiscal_version = 0x7f050002;
    }

    public static final class color {
        private color() {}

        public static int white = 0x7f060110;
        public static int dark = 0x7f060056;
        public static int blue = 0x7f060031;
        public static int light_blue = 0x7f060073;
        public static int hsred = 0x7f06006f;
        public static int hsred_light = 0x7f060070;
        public static int rchred = 0x7f0600eb;
        public static int rchred_light = 0x7f0600ec;
        public static int red = 0x7f0600ed;
        public static int red_selected = 0x7f0600ee;
        public static int white_semi_transparent = 0x7f060111;
        public static int gray_semi_transparent = 0x7f060069;
        public static int yellow_semi_transparent = 0x7f060114;
        public static int red_semi_transparent = 0x7f0600ef;
        public static int iron = 0x7f060072;
        public static int coral = 0x7f060050;
        public static int tangerine = 0x7f06010a;
        public static int dark_grey = 0x7f060057;
        public static int light_grey = 0x7f060074;
        public static int medium_grey = 0x7f0600cc;
        public static int indigo_semi_transparent = 0x7f060071;
        public static int custom1 = 0x7f060051;
        public static int custom2 = 0x7f060052;
        public static int custom3 = 0x7f060053;
        public static int custom4 = 0x7f060054;
        public static int shadow = 0x7f0600f7;
        public static int bluelight_transparent = 0x7f060037;
        public static int white_transparent = 0x7f060113;
        public static int blue_transparent = 0x7f060036;
        public static int dark_transparent = 0x7f060058;
        public static int blue_mct_transparent = 0x7f060035;
        public static int hs_blue = 0x7f06006d;
        public static int hs_light_blue = 0x7f06006e;
        public static int bar1 = 0x7f060023;
        public static int bar2 = 0x7f060025;
        public static int bar3 = 0x7f060026;
        public static int bar4 = 0x7f060027;
        public static int bar5 = 0x7f060028;
        public static int bar6 = 0x7f060029;
        public static int bar7 = 0x7f06002a;
        public static int bar8 = 0x7f06002b;
        public static int bar9 = 0x7f06002c;
        public static int bar10 = 0x7f060024;
        public static int standard_divider = 0x7f0600fb;
        public static int table_handle_color = 0x7f060109;
        public static int black_semi_transparent = 0x7f06002f;
        public static int clear = 0x7f06004c;
        public static int clear_transparent = 0x7f06004d;
        public static int white_smoke = 0x7f060112;
        public static int roman_red = 0x7f0600f2;
        public static int lightest_grey = 0x7f060076;
        public static int lightest_blue = 0x7f060075;
        public static int black_transparent = 0x7f060030;
        public static int text_color_1 = 0x7f06010c;
        public static int menu_bgnd = 0x7f0600cd;
        public static int pos_blue_light = 0x7f0600df;
        public static int pos_blue = 0x7f0600de;
        public static int pos_red = 0x7f0600e1;
        public static int pos_red_light = 0x7f0600e2;
        public static int pocket_green = 0x7f0600dd;
        public static int blue_mct = 0x7f060034;
        public static int blue_gray = 0x7f060033;
        public static int pos_grid_color = 0x7f0600e0;
        public static int black_moretransparent = 0x7f06002d;
        public static int black_overlay = 0x7f06002e;
        public static int pc_blue = 0x7f0600d4;
        public static int pc_red = 0x7f0600da;
        public static int pc_yellow = 0x7f0600dc;
        public static int pc_white = 0x7f0600db;
        public static int pc_purple = 0x7f0600d9;
        public static int pc_coral = 0x7f0600d5;
        public static int pc_green = 0x7f0600d6;
        public static int pc_orange = 0x7f0600d8;
        public static int codet_blue = 0x7f06004e;
        public static int pc_light_purple = 0x7f0600d7;
        public static int booking_table = 0x7f06003d;
        public static int booking_pending = 0x7f06003b;
        public static int booking_served = 0x7f06003c;
        public static int booking_dropped = 0x7f060039;
        public static int booking_dinner = 0x7f060038;
        public static int booking_launch = 0x7f06003a;
        public static int status_served = 0x7f060100;
        public static int status_preconto = 0x7f0600ff;
        public static int status_free = 0x7f0600fe;
        public static int status_busy = 0x7f0600fc;
        public static int status_divided = 0x7f0600fd;
        public static int status_togo = 0x7f060101;
        public static int blue_button_text_selector = 0x7f060032;
        public static int custom_radio_text_selector = 0x7f060055;
        public static int colorAccent = 0x7f06004f;
        public static int default_tab_text_selector = 0x7f060059;
        public static int card_button_text_selector = 0x7f06004a;
        public static int transparent_black_button_text_selector = 0x7f06010f;
        public static int listino_button_text_selector = 0x7f060077;
        public static int admin_list_text_selector = 0x7f06001b;
        public static int admin_list_text_selector_light = 0x7f06001c;
        public static int button_gray = 0x7f060045;
        public static int button_blue = 0x7f060044;
        public static int button_green = 0x7f060046;
        public static int button_red = 0x7f060049;
        public static int flat_blue_button_text_selector = 0x7f060060;
        public static int flat_blue_button_text_selector_inverted = 0x7f060061;
        public static int flat_gray_button_text_selector = 0x7f060062;
        public static int flat_red_button_text_selector = 0x7f060065;
        public static int flat_green_button_text_selector = 0x7f060063;
        public static int flat_orange_button_text_selector = 0x7f060064;
        public static int flat_white_button_text_selector = 0x7f060066;
        public static int md_pink_a100 = 0x7f0600b4;
        public static int md_pink_500 = 0x7f0600b3;
        public static int md_purple_A200 = 0x7f0600ba;
        public static int md_purple_A400 = 0x7f0600bb;
        public static int md_purple_500 = 0x7f0600b8;
        public static int md_purple_200 = 0x7f0600b6;
        public static int md_purple_A100 = 0x7f0600b9;
        public static int md_deep_purple_200 = 0x7f06009d;
        public static int md_deep_purple_500 = 0x7f06009e;
        public static int md_indigo_300 = 0x7f0600a8;
        public static int md_indigo_500 = 0x7f0600aa;
        public static int md_indigo_900 = 0x7f0600ab;
        public static int md_indigo_100 = 0x7f0600a6;
        public static int md_indigo_200 = 0x7f0600a7;
        public static int md_indigo_50 = 0x7f0600a9;
        public static int md_blue_800 = 0x7f06008b;
        public static int md_blue_500 = 0x7f060089;
        public static int md_blue_600 = 0x7f06008a;
        public static int md_blue_100 = 0x7f060087;
        public static int md_blue_50 = 0x7f060088;
        public static int md_blue_grey_50 = 0x7f060090;
        public static int md_blue_grey_100 = 0x7f06008d;
        public static int md_blue_grey_200 = 0x7f06008e;
        public static int md_blue_grey_300 = 0x7f06008f;
        public static int md_blue_grey_500 = 0x7f060091;
        public static int md_blue_grey_700 = 0x7f060092;
        public static int md_blue_grey_800 = 0x7f060093;
        public static int md_cyan_500 = 0x7f06009b;
        public static int md_cyan_50 = 0x7f06009a;
        public static int md_teal_500 = 0x7f0600ca;
        public static int md_green_A400 = 0x7f0600a0;
        public static int md_green_500 = 0x7f06009f;
        public static int md_light_green_500 = 0x7f0600ad;
        public static int md_lime_500 = 0x7f0600ae;
        public static int md_amber_500 = 0x7f060085;
        public static int md_amber_800 = 0x7f060086;
        public static int md_amber_50 = 0x7f060084;
        public static int md_yellow_500 = 0x7f0600cb;
        public static int md_deep_orange_500 = 0x7f06009c;
        public static int md_orange_50 = 0x7f0600b0;
        public static int md_orange_300 = 0x7f0600af;
        public static int md_orange_500 = 0x7f0600b1;
        public static int md_orange_700 = 0x7f0600b2;
        public static int md_light_blue_500 = 0x7f0600ac;
        public static int md_brown_700 = 0x7f060099;
        public static int md_brown_500 = 0x7f060098;
        public static int md_brown_400 = 0x7f060096;
        public static int md_brown_300 = 0x7f060095;
        public static int md_brown_200 = 0x7f060094;
        public static int md_grey_900 = 0x7f0600a5;
        public static int md_grey_700 = 0x7f0600a4;
        public static int md_grey_500 = 0x7f0600a3;
        public static int md_grey_100 = 0x7f0600a1;
        public static int md_grey_50 = 0x7f0600a2;
        public static int md_red_A700 = 0x7f0600c9;
        public static int md_red_A400 = 0x7f0600c8;
        public static int md_red_A200 = 0x7f0600c7;
        public static int md_red_A100 = 0x7f0600c6;
        public static int md_red_900 = 0x7f0600c5;
        public static int md_red_800 = 0x7f0600c4;
        public static int md_red_700 = 0x7f0600c3;
        public static int md_red_600 = 0x7f0600c2;
        public static int md_red_500 = 0x7f0600c1;
        public static int md_red_400 = 0x7f0600bf;
        public static int md_red_300 = 0x7f0600be;
        public static int md_red_200 = 0x7f0600bd;
        public static int md_red_100 = 0x7f0600bc;
        public static int md_red_50 = 0x7f0600c0;
        public static int card_shadow = 0x7f06004b;
        public static int md_blue_900 = 0x7f06008c;
        public static int md_brown_50 = 0x7f060097;
        public static int md_purple_100 = 0x7f0600b5;
        public static int md_purple_50 = 0x7f0600b7;
        public static int misiedo_action = 0x7f0600ce;
        public static int misiedo_secondary_action = 0x7f0600cf;
        public static int misiedo_text = 0x7f0600d0;
        public static int soft_green = 0x7f0600f8;
        public static int soft_red = 0x7f0600f9;
        public static int soft_yellow = 0x7f0600fa;
        public static int table_grid_button_text_selector = 0x7f060108;
        public static int text = 0x7f06010b;
    }

    public static final class dimen {
        private dimen() {}

        public static int small_text = 0x7f07007e;
        public static int kbdbutton_width = 0x7f07006c;
        public static int kbdbutton_height = 0x7f07006a;
        public static int kbdbutton_text_size = 0x7f07006b;
        public static int login_input_width = 0x7f07006e;
        public static int login_input_height = 0x7f07006d;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f0800c9;
        public static int background = 0x7f08005a;
        public static int squarededittext = 0x7f0800e5;
        public static int backspace_white = 0x7f08005b;
        public static int btn_orange_flat = 0x7f08008c;
        public static int transparent_button_selector = 0x7f0800e8;
        public static int btn_blue_flat = 0x7f080060;
        public static int btn_coral_flat = 0x7f08007b;
        public static int btn_codet_blue = 0x7f08007a;
        public static int simple_bar_button_selector = 0x7f0800e3;
        public static int simple_bar_button_selector_clear = 0x7f0800e4;
        public static int selected_shape = 0x7f0800e2;
        public static int arrow_down_black = 0x7f080051;
        public static int arrow_left_black = 0x7f080053;
        public static int arrow_right_black = 0x7f080055;
        public static int arrow_up_white = 0x7f080058;
        public static int arrow_down_white = 0x7f080052;
        public static int arrow_left_white = 0x7f080054;
        public static int arrow_right_white = 0x7f080056;
        public static int arrow_up_black = 0x7f080057;
        public static int logo_rch = 0x7f0800cd;
        public static int horizontal_divider_2 = 0x7f0800c8;
        public static int trash_red = 0x7f0800e9;
        public static int error_toast_bgnd = 0x7f0800b8;
        public static int info_toast_bgnd = 0x7f0800cc;
        public static int action_item_btn = 0x7f08004f;
        public static int action_item_white_btn = 0x7f080050;
        public static int placeholder = 0x7f0800db;
        public static int placeholder_big = 0x7f0800dc;
        public static int pos_selector = 0x7f0800dd;
        public static int emoticon_error = 0x7f0800b7;
        public static int check_white = 0x7f0800ae;
        public static int btn_white = 0x7f08009f;
        public static int btn_blue_gray = 0x7f080061;
        public static int btn_light_grey = 0x7f080088;
        public static int btn_alert_cancel = 0x7f08005c;
        public static int btn_alert_confirm = 0x7f08005d;
        public static int file_black = 0x7f0800b9;
        public static int folder_black = 0x7f0800bf;
        public static int folder_yellow = 0x7f0800c4;
        public static int file_pink = 0x7f0800ba;
        public static int file_white = 0x7f0800bb;
        public static int folder_white = 0x7f0800c3;
        public static int btn_circle_black = 0x7f08006c;
        public static int btn_circle_dark_transparent = 0x7f08006d;
        public static int btn_circle_gray = 0x7f08006e;
        public static int btn_circle_green = 0x7f08006f;
        public static int btn_circle_red = 0x7f080070;
        public static int btn_circle_transparent = 0x7f080071;
        public static int btn_circle_white = 0x7f080072;
        public static int btn_circle_yellow = 0x7f080073;
        public static int sdcard_black = 0x7f0800df;
        public static int sdcard_green = 0x7f0800e0;
        public static int usb_stick_black = 0x7f0800ea;
        public static int usb_stick_green = 0x7f0800eb;
        public static int usb_stick_white = 0x7f0800ec;
        public static int camera = 0x7f0800ab;
        public static int btn_cancel = 0x7f080067;
        public static int info = 0x7f0800ca;
        public static int info_black = 0x7f0800cb;
        public static int folder_add_black = 0x7f0800bc;
        public static int folder_add_white = 0x7f0800be;
        public static int folder_add_green = 0x7f0800bd;
        public static int btn_orange_solid_round = 0x7f08008f;
        public static int btn_orange_solid_squared = 0x7f080090;
        public static int btn_orange_outlined_round = 0x7f08008d;
        public static int btn_orange_outlined_squared = 0x7f08008e;
        public static int btn_blue_solid_round = 0x7f080065;
        public static int btn_blue_outlined_round = 0x7f080063;
        public static int btn_blue_solid_squared = 0x7f080066;
        public static int btn_blue_outlined_squared = 0x7f080064;
        public static int btn_gray_solid_round = 0x7f08007f;
        public static int btn_gray_outlined_round = 0x7f08007d;
        public static int btn_gray_solid_squared = 0x7f080080;
        public static int btn_gray_outlined_squared = 0x7f08007e;
        public static int btn_green_solid_round = 0x7f080085;
        public static int btn_green_outlined_round = 0x7f080083;
        public static int btn_green_solid_squared = 0x7f080086;
        public static int btn_green_outlined_squared = 0x7f080084;
        public static int btn_red_flat = 0x7f080098;
        public static int btn_red_solid_round = 0x7f08009b;
        public static int btn_red_outlined_round = 0x7f080099;
        public static int btn_red_solid_squared = 0x7f08009c;
        public static int btn_red_outlined_squared = 0x7f08009a;
        public static int btn_white_solid_round = 0x7f0800a3;
        public static int btn_white_outlined_round = 0x7f0800a1;
        public static int btn_white_solid_squared = 0x7f0800a4;
        public static int btn_white_outlined_squared = 0x7f0800a2;
        public static int btn_blue_mct = 0x7f080062;
        public static int home = 0x7f0800c5;
        public static int home_white = 0x7f0800c7;
        public static int database = 0x7f0800af;
        public static int database_white = 0x7f0800b6;
        public static int database_on = 0x7f0800b4;
        public static int database_pink = 0x7f0800b5;
        public static int database_off = 0x7f0800b3;
        public static int database_blue = 0x7f0800b1;
        public static int database_blue_off = 0x7f0800b2;
        public static int database_black = 0x7f0800b0;
        public static int search_date = 0x7f0800e1;
        public static int root_green = 0x7f0800de;
        public static int home_green = 0x7f0800c6;
        public static int btn_yellow_outlined_round = 0x7f0800a7;
        public static int btn_yellow_solid_round = 0x7f0800a9;
        public static int camera_red = 0x7f0800ac;
        public static int camera_white = 0x7f0800ad;
        public static int btn_transparent_flat = 0x7f08009e;
        public static int folder_up_yellow = 0x7f0800c2;
        public static int btn_white_flat = 0x7f0800a0;
        public static int btn_classic_gray = 0x7f080074;
        public static int btn_classic_gray_pressed = 0x7f080075;
        public static int btn_classic_orange = 0x7f080076;
        public static int btn_classic_orange_pressed = 0x7f080077;
        public static int btn_classic_white = 0x7f080078;
        public static int btn_classic_white_pressed = 0x7f080079;
        public static int btn_gray_flat = 0x7f08007c;
        public static int btn_green_flat = 0x7f080082;
        public static int btn_white_transparent = 0x7f0800a5;
        public static int btn_romanred = 0x7f08009d;
        public static int btn_light_gray = 0x7f080087;
        public static int btn_red500_solid_squared = 0x7f080097;
        public static int btn_yellow_outlined_squared = 0x7f0800a8;
        public static int btn_yellow_solid_squared = 0x7f0800aa;
        public static int folder_up_black = 0x7f0800c0;
        public static int folder_up_white = 0x7f0800c1;
    }
    
    public static final class id {
        private id() {}

		public static int main_text_view = 0x7f0900dc;
        public static int browse_home = 0x7f090060;
        public static int browse_root = 0x7f090061;
        public static int message_text_view = 0x7f0900e1;
        public static int sd_browser_root = 0x7f090112;
        public static int browse_sd = 0x7f090062;
        public static int browse_usb = 0x7f090063;
        public static int choose_dir = 0x7f09006f;
        public static int path = 0x7f0900fa;
        public static int create_dir = 0x7f09007b;
        public static int onlinevalidationbutton = 0x7f0900f3;
        public static int skipbutton = 0x7f090126;
        public static int reloadbutton = 0x7f090107;
        public static int updatefwbutton = 0x7f0901a7;
        public static int loadvalidationbutton = 0x7f0900db;
        public static int validationrequired = 0x7f0901a9;
        public static int restartrequired = 0x7f090108;
        public static int invisible = 0x7f0900c1;
        public static int visible = 0x7f0901af;
        public static int custom_toast_root = 0x7f09007f;
        public static int error_toast_icon = 0x7f09009c;
        public static int error_toast_text = 0x7f09009d;
        public static int pin_input = 0x7f0900fd;
        public static int technician_fiscal_code = 0x7f090190;
        public static int technician_vat_code = 0x7f090191;
        public static int preinit_logo = 0x7f090100;
        public static int preinit_root = 0x7f090101;
        public static int imageselector_close = 0x7f0900bd;
        public static int take_picture = 0x7f09014e;
        public static int file_delete = 0x7f0900a1;
        public static int file_name = 0x7f0900a3;
        public static int file_date = 0x7f0900a0;
        public static int file_icon = 0x7f0900a2;
        public static int file_size = 0x7f0900a4;
        public static int list = 0x7f0900d8;
        public static int text_entry = 0x7f090196;
        public static int noleggio_button = 0x7f0900e9;
        public static int noleggio_label = 0x7f0900ea;

        public static int keyOk = 0x7f0900d1;
        public static int keyCanc = 0x7f0900d0;
        public static int key0 = 0x7f0900c6;
        public static int key1 = 0x7f0900c7;
        public static int key2 = 0x7f0900c8;
        public static int key3 = 0x7f0900c9;
        public static int key4 = 0x7f0900ca;
        public static int key5 = 0x7f0900cb;
        public static int key6 = 0x7f0900cc;
        public static int key7 = 0x7f0900cd;
        public static int key8 = 0x7f0900ce;
        public static int key9 = 0x7f0900cf;
    }

    public static final class integer {
        private integer() {}

        public static int virtual_keyboard = 0x7f0a0008;
        public static int application_platform_type = 0x7f0a0004;
    }

    public static final class layout {
        private layout() {}

		public static int alert_dialog_text_entry = 0x7f0c001c;
		public static int error_toast = 0x7f0c001f;
		public static int imageselector = 0x7f0c0021;
		public static int login_layout = 0x7f0c0023;
		public static int main_layout = 0x7f0c0024;
		public static int main_preinit = 0x7f0c0025;
		public static int noleggio_operativo_layout = 0x7f0c0026;
		public static int sdlistrow = 0x7f0c0036;
		public static int validation_layout = 0x7f0c003d;

    }

    public static final class string {
    	private string() {}

        public static int initialization_in_progress = 0x7f0e012a;

        public static int continue_lb = 0x7f0e0113;
        public static int resstartisrequired = 0x7f0e0135;
        public static int app_name = 0x7f0e010a;
        public static int auth_failed = 0x7f0e010b;
        public static int cancellare = 0x7f0e010e;
        public static int cf_pi_error = 0x7f0e0110;
        public static int check_connection = 0x7f0e0111;
        public static int communication_server_error = 0x7f0e0112;
        public static int customer_module = 0x7f0e0115;
        public static int device_not_operational = 0x7f0e0116;
        public static int device_now_working = 0x7f0e0117;
        public static int error = 0x7f0e0119;
        public static int error_reading_dir = 0x7f0e011a;
        public static int exit = 0x7f0e011c;
        public static int firmware_update_error = 0x7f0e011e;
        public static int fiscal_code = 0x7f0e011f;
        public static int fiscal_service_description = 0x7f0e0122;
        public static int init_printf_error = 0x7f0e0129;
        public static int loadvalidaiton = 0x7f0e012b;
        public static int new_folder = 0x7f0e012e;
        public static int noleggio_operativo_bloccato = 0x7f0e012f;
        public static int onlinevalidation = 0x7f0e0131;
        public static int reloadapplication = 0x7f0e0134;
        public static int select = 0x7f0e0137;
        public static int skipfornow = 0x7f0e013a;
        public static int success = 0x7f0e013c;
        public static int updatefw = 0x7f0e0141;
        public static int updating_in_progress = 0x7f0e0142;
        public static int vat_code = 0x7f0e0143;
        public static int verifica_stato_licenza = 0x7f0e0144;
        public static int warning = 0x7f0e0145;
        public static int wrong_validation_file = 0x7f0e0147;
        public static int wrongmatricolaorupdaterequired = 0x7f0e0148;

    }

    public static final class style {
    	private style() {}

    	public static int LightTransparentKeyboardButton = 0x7f0f00a9;
    	public static int TransparentButtonBlack = 0x7f0f0122;
    	public static int TransparentButtonWhite = 0x7f0f0123;
    	public static int TransparentToolbar = 0x7f0f0124;

    }

    public static final class styleable {

    	private styleable() {}

        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static int ButtonGroup_buttonGroupTextSize;
        public static int CardView_cardviewBottomRightLabelText;
        public static int CardView_cardviewBottomRightLabelTextSize = 1;
        public static int CardView_cardviewColor = 2;
        public static int CardView_cardviewIcon = 3;
        public static int CardView_cardviewMainLabelFontWeight = 4;
        public static int CardView_cardviewMainLabelText = 5;
        public static int CardView_cardviewMainLabelTextColor = 6;
        public static int CardView_cardviewMainLabelTextSize = 7;
        public static int CardView_cardviewStyle = 8;
        public static int CardView_cardviewTopRightLabelText = 9;
        public static int CardView_cardviewTopRightLabelTextColor = 10;
        public static int CardView_cardviewTopRightLabelTextSize = 11;
        public static int CircularImageView_border;
        public static int CircularImageView_border_color = 1;
        public static int CircularImageView_border_width = 2;
        public static int CircularImageView_shadow = 3;
        public static int CustomButton_buttonDrawable;
        public static int CustomButton_buttonIsAction = 1;
        public static int CustomButton_buttonIsBlack = 2;
        public static int CustomButton_buttonIsDanger = 3;
        public static int CustomButton_buttonIsInfo = 4;
        public static int CustomButton_buttonIsOutlined = 5;
        public static int CustomButton_buttonIsPrimary = 6;
        public static int CustomButton_buttonIsRounded = 7;
        public static int CustomButton_buttonIsSecondary = 8;
        public static int CustomButton_buttonIsTransparent = 9;
        public static int CustomButton_buttonIsWarning = 10;
        public static int CustomButton_buttonIsWhite = 11;
        public static int CustomRadio_radioLabel;
        public static int CustomRadio_radioLabelSize = 1;
        public static int CustomRadio_radioOrientation = 2;
        public static int CustomRadio_radioStyle = 3;
        public static int CustomRadio_radioTextSize = 4;
        public static int CustomToggle_toggleCenterDrawable;
        public static int CustomToggle_toggleCenterText = 1;
        public static int CustomToggle_toggleLeftDrawable = 2;
        public static int CustomToggle_toggleLeftText = 3;
        public static int CustomToggle_toggleRightDrawable = 4;
        public static int CustomToggle_toggleRightText = 5;
        public static int CustomToggle_toggleStyle = 6;
        public static int CustomToggle_toggleTextSize = 7;
        public static int DateRangeSelector_endLabelText;
        public static int DateRangeSelector_orientation = 1;
        public static int DateRangeSelector_startLabelText = 2;
        public static int DateRangeSelector_style = 3;
        public static int DateRangeSelector_textSize = 4;
        public static int DateSelector_dateSelectorLabel;
        public static int DateSelector_dateSelectorTextSize = 1;
        public static int NumberProgressBar_nmax;
        public static int NumberProgressBar_nprogress = 1;
        public static int NumberProgressBar_progress_reached_bar_height = 2;
        public static int NumberProgressBar_progress_reached_color = 3;
        public static int NumberProgressBar_progress_text_color = 4;
        public static int NumberProgressBar_progress_text_offset = 5;
        public static int NumberProgressBar_progress_text_size = 6;
        public static int NumberProgressBar_progress_text_visibility = 7;
        public static int NumberProgressBar_progress_unreached_bar_height = 8;
        public static int NumberProgressBar_progress_unreached_color = 9;
        public static int NumberSelector_selectorInitialValue;
        public static int NumberSelector_selectorLabelFont = 1;
        public static int NumberSelector_selectorLabelText = 2;
        public static int NumberSelector_selectorLabelTextSize = 3;
        public static int NumberSelector_selectorMaxValue = 4;
        public static int NumberSelector_selectorMinValue = 5;
        public static int NumberSelector_selectorOrientation = 6;
        public static int NumberSelector_selectorStepValue = 7;
        public static int NumberSelector_selectorStyle = 8;
        public static int NumbericInput_numericInputButtons;
        public static int NumbericInput_numericInputInitialValue = 1;
        public static int NumbericInput_numericInputMode = 2;
        public static int NumbericInput_numericInputStyle = 3;
        public static int RoundCornerProgress_rcAutoTextChange;
        public static int RoundCornerProgress_rcBackgroundColor = 1;
        public static int RoundCornerProgress_rcBackgroundPadding = 2;
        public static int RoundCornerProgress_rcBackgroundRadius = 3;
        public static int RoundCornerProgress_rcHeaderColor = 4;
        public static int RoundCornerProgress_rcIconPadding = 5;
        public static int RoundCornerProgress_rcIconSize = 6;
        public static int RoundCornerProgress_rcIconSrc = 7;
        public static int RoundCornerProgress_rcMax = 8;
        public static int RoundCornerProgress_rcProgress = 9;
        public static int RoundCornerProgress_rcProgressColor = 10;
        public static int RoundCornerProgress_rcSecondaryProgress = 11;
        public static int RoundCornerProgress_rcSecondaryProgressColor = 12;
        public static int RoundCornerProgress_rcTextProgress = 13;
        public static int RoundCornerProgress_rcTextProgressColor = 14;
        public static int RoundCornerProgress_rcTextProgressPadding = 15;
        public static int RoundCornerProgress_rcTextProgressSize = 16;
        public static int RoundCornerProgress_rcTextProgressUnit = 17;
        public static int RoundCornerProgress_rcTextProgressWidth = 18;
        public static int TagListView_isAddTagButtonActive;
        public static int Theme_circularImageViewStyle;
        public static int Theme_numberProgressBarStyle = 1;
        public static int[] ButtonBarContainerTheme = {0x7f04017d, 0x7f04017e};
        public static int[] ButtonGroup = {0x7f040057};
        public static int[] CardView = {0x7f040069, 0x7f04006a, 0x7f04006b, 0x7f04006c, 0x7f04006d, 0x7f04006e,
                0x7f04006f, 0x7f040070, 0x7f040071, 0x7f040072, 0x7f040073, 0x7f040074};
        public static int[] CircularImageView = {0x7f040048, 0x7f04004b, 0x7f04004c, 0x7f04020f};
        public static int[] CustomButton = {0x7f040055, 0x7f040059, 0x7f04005a, 0x7f04005b, 0x7f04005c, 0x7f04005d,
                0x7f04005e, 0x7f04005f, 0x7f040060, 0x7f040061, 0x7f040062, 0x7f040063};
        public static int[] CustomRadio = {0x7f0401d5, 0x7f0401d6, 0x7f0401d7, 0x7f0401d8, 0x7f0401d9};
        public static int[] CustomToggle = {0x7f040266, 0x7f040267, 0x7f040268, 0x7f040269, 0x7f04026a, 0x7f04026b,
                0x7f04026c, 0x7f04026d};
        public static int[] DateRangeSelector = {0x7f0400de, 0x7f0401ad, 0x7f040224, 0x7f040227, 0x7f04024d};
        public static int[] DateSelector = {0x7f0400b9, 0x7f0400ba};
        public static int[] NumberProgressBar = {0x7f04019e, 0x7f04019f, 0x7f0401c7, 0x7f0401c8, 0x7f0401c9, 0x7f0401ca,
                0x7f0401cb, 0x7f0401cc, 0x7f0401cd, 0x7f0401ce};
        public static int[] NumberSelector = {0x7f040205, 0x7f040206, 0x7f040207, 0x7f040208, 0x7f040209, 0x7f04020a,
                0x7f04020b, 0x7f04020c, 0x7f04020d};
        public static int[] NumbericInput = {0x7f0401a1, 0x7f0401a2, 0x7f0401a3, 0x7f0401a4};
        public static int[] RoundCornerProgress = {0x7f0401dd, 0x7f0401de, 0x7f0401df, 0x7f0401e0, 0x7f0401e1,
                0x7f0401e2, 0x7f0401e3, 0x7f0401e4, 0x7f0401e5, 0x7f0401e6, 0x7f0401e7, 0x7f0401e8, 0x7f0401e9,
                0x7f0401ea, 0x7f0401eb, 0x7f0401ec, 0x7f0401ed, 0x7f0401ee, 0x7f0401ef};
        public static int[] TagListView = {0x7f040119};
        public static int[] Theme = {0x7f040083, 0x7f0401a0};

    }

}
