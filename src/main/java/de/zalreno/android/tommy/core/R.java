package de.zalreno.android.tommy.core;

public final class R {

	private R() {}
	
	public static final class attr {

		private attr() {}

        public static final int coordinatorLayoutStyle = 2130837504,
                                font = 2130837505,
                                fontProviderAuthority = 2130837506,
                                fontProviderCerts = 2130837507,
                                fontProviderFetchStrategy = 2130837508,
                                fontProviderFetchTimeout = 2130837509,
                                fontProviderPackage = 2130837510,
                                fontProviderQuery = 2130837511,
                                fontStyle = 2130837512,
                                fontWeight = 2130837513,
                                keylines = 2130837514,
                                layout_anchor = 2130837515,
                                layout_anchorGravity = 2130837516,
                                layout_behavior = 2130837517,
                                layout_dodgeInsetEdges = 2130837518,
                                layout_insetEdge = 2130837519,
                                layout_keyline = 2130837520,
                                statusBarBackground = 2130837521;
    }
	
	public static final class bool {

		private bool() {}

        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

	public static final class color {

		private color() {}

		public static final int notification_action_color_filter = 2130968576,
                                notification_icon_bg_color = 2130968577,
                                primary_text_default_material_dark = 2130968579,
                                ripple_material_light = 2130968580,
								secondary_text_default_material_dark = 2130968581,
                                secondary_text_default_material_light = 2130968582;
    }

	public static final class dimen {

		private dimen() {}

		public static final int compat_button_inset_horizontal_material = 2131034112,
                                compat_button_inset_vertical_material = 2131034113,
                                compat_button_padding_horizontal_material = 2131034114,
                                compat_button_padding_vertical_material = 2131034115,
                                compat_control_corner_material = 2131034116,
                                notification_action_icon_size = 2131034117,
                                notification_action_text_size = 2131034118,
                                notification_big_circle_margin = 2131034119,
								notification_content_margin_start = 2131034120,
                                notification_large_icon_height = 2131034121,
                                notification_large_icon_width = 2131034122,
                                notification_main_column_padding_top = 2131034123,
                                notification_media_narrow_margin = 2131034124,
                                notification_right_icon_size = 2131034125,
                                notification_right_side_padding_top = 2131034126,
                                notification_small_icon_background_padding = 2131034127,
								notification_small_icon_size_as_large = 2131034128,
                                notification_subtext_size = 2131034129,
                                notification_top_pad = 2131034130,
								notification_top_pad_large_text = 2131034131;
    }

	public static final class drawable {

		private drawable() {}

        public static final int notification_action_background = 2131099659,
                                notification_bg = 2131099660,
                                notification_bg_low = 2131099661,
                                notification_bg_low_normal = 2131099662,
                                notification_bg_low_pressed = 2131099663,
                                notification_bg_normal = 2131099664,
                                notification_bg_normal_pressed = 2131099665,
                                notification_icon_background = 2131099666,
                                notification_template_icon_bg = 2131099667,
                                notification_template_icon_low_bg = 2131099668,
                                notification_tile_bg = 2131099669,
                                notify_panel_notification_icon_bg = 2131099670;
    }

	public static final class id {

		private id() {}

        public static final int action_container = 2131165185,
                                action_divider = 2131165186,
                                action_image = 2131165187,
                                action_text = 2131165188,
                                actions = 2131165189,
                                async = 2131165191,
                                blocking = 2131165192,
								bottom = 2131165193,
                                chronometer = 2131165198,
                                end = 2131165201,
                                forever = 2131165206,
                                icon = 2131165207,
                                icon_group = 2131165208,
                                info = 2131165209,
                                italic = 2131165210,
                                left = 2131165211,
                                line1 = 2131165212,
                                line3 = 2131165213,
                                none = 2131165215,
                                normal = 2131165216,
                                notification_background = 2131165217,
                                notification_main_column = 2131165218,
                                notification_main_column_container = 2131165219,
                                right = 2131165220,
								right_icon = 2131165221,
                                right_side = 2131165222,
                                start = 2131165223,
                                tag_transition_group = 2131165225,
								text = 2131165226,
                                text2 = 2131165227,
                                time = 2131165228,
                                title = 2131165229,
                                top = 2131165230;
    }

	public static final class integer {
		
		private integer() {}

        public static final int cancel_button_image_alpha = 2131230720,
									status_bar_notification_info_maxnum = 2131230733;
    }

	public static final class layout {

		private layout() {}

        public static final int notification_action = 2131296256,
                                notification_action_tombstone = 2131296257,
                                notification_template_custom_big = 2131296264,
								notification_template_icon_group = 2131296265,
								notification_template_part_chronometer = 2131296269,
								notification_template_part_time = 2131296270;
    }

	public static final class string {

		private string() {}

        public static final int status_bar_notification_info_overflow = 2131427339;
    }

	public static final class style {

		private style() {}

        public static final int TextAppearance_Compat_Notification = 2131492864,
                                TextAppearance_Compat_Notification_Info = 2131492865,
                                TextAppearance_Compat_Notification_Line2 = 2131492867,
                                TextAppearance_Compat_Notification_Time = 2131492870,
                                TextAppearance_Compat_Notification_Title = 2131492872,
                                Widget_Compat_NotificationActionContainer = 2131492874,
                                Widget_Compat_NotificationActionText = 2131492875,
								Widget_Support_CoordinatorLayout = 2131492876;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CoordinatorLayout = {
                2130837514, 2130837521
        };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = {
                android.R.attr.layout_gravity,
                2130837515, 2130837516, 2130837517,
                2130837518, 2130837519, 2130837520
        };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] FontFamily = {
                2130837506, 2130837507, 2130837508,
                2130837509, 2130837510, 2130837511
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
                android.R.attr.font, android.R.attr.fontWeight,
                android.R.attr.fontStyle, 2130837505,
                2130837512, 2130837513
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
