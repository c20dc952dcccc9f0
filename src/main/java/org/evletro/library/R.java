package org.evletro.library;

public final class R {
    private R() {}

    public static final class string {
        public static final int status_bar_notification_info_overflow=0x7f0d021f;
        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification=0x7f0e010a;
        public static final int TextAppearance_Compat_Notification_Info=0x7f0e010b;
        public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0e010c;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f0e010d;
        public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0e010e;
        public static final int TextAppearance_Compat_Notification_Media=0x7f0e010f;
        public static final int TextAppearance_Compat_Notification_Time=0x7f0e0110;
        public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0e0111;
        public static final int TextAppearance_Compat_Notification_Title=0x7f0e0112;
        public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0e0113;
        public static final int Widget_Compat_NotificationActionContainer=0x7f0e0186;
        public static final int Widget_Compat_NotificationActionText=0x7f0e0187;
        private style() {}
    }

    public static final class id {
        public static final int action0=0x7f080063;
        public static final int action_container=0x7f08006b;
        public static final int action_divider=0x7f08006d;
        public static final int action_image=0x7f08006e;
        public static final int action_text=0x7f080074;
        public static final int actions=0x7f080075;
        public static final int async=0x7f080088;
        public static final int blocking=0x7f080091;
        public static final int cancel_action=0x7f0800a8;
        public static final int chronometer=0x7f0800bd;
        public static final int end_padder=0x7f0800d9;
        public static final int forever=0x7f0800e4;
        public static final int icon=0x7f0800f7;
        public static final int icon_group=0x7f0800f8;
        public static final int info=0x7f08010a;
        public static final int italic=0x7f08010b;
        public static final int line1=0x7f080116;
        public static final int line3=0x7f080117;
        public static final int media_actions=0x7f080123;
        public static final int normal=0x7f08014a;
        public static final int notification_background=0x7f08014b;
        public static final int notification_main_column=0x7f08014c;
        public static final int notification_main_column_container=0x7f08014d;
        public static final int right_icon=0x7f080167;
        public static final int right_side=0x7f080168;
        public static final int status_bar_latest_event_content=0x7f08018b;
        public static final int text=0x7f08019c;
        public static final int text2=0x7f08019d;
        public static final int time=0x7f0801aa;
        public static final int title=0x7f0801ac;
        private id() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material=0x7f060069;
        public static final int compat_button_inset_vertical_material=0x7f06006a;
        public static final int compat_button_padding_horizontal_material=0x7f06006b;
        public static final int compat_button_padding_vertical_material=0x7f06006c;
        public static final int compat_control_corner_material=0x7f06006d;
        public static final int notification_action_icon_size=0x7f060097;
        public static final int notification_action_text_size=0x7f060098;
        public static final int notification_big_circle_margin=0x7f060099;
        public static final int notification_content_margin_start=0x7f06009a;
        public static final int notification_large_icon_height=0x7f06009b;
        public static final int notification_large_icon_width=0x7f06009c;
        public static final int notification_main_column_padding_top=0x7f06009d;
        public static final int notification_media_narrow_margin=0x7f06009e;
        public static final int notification_right_icon_size=0x7f06009f;
        public static final int notification_right_side_padding_top=0x7f0600a0;
        public static final int notification_small_icon_background_padding=0x7f0600a1;
        public static final int notification_small_icon_size_as_large=0x7f0600a2;
        public static final int notification_subtext_size=0x7f0600a3;
        public static final int notification_top_pad=0x7f0600a4;
        public static final int notification_top_pad_large_text=0x7f0600a5;
        private dimen() {}
    }

    public static final class drawable {
        public static final int album_icon=0x7f070053;
        public static final int album_icon_32x32=0x7f070054;
        public static final int album_icon_50x50=0x7f070055;
        public static final int avatar=0x7f070057;
        public static final int bg_footer=0x7f07005c;
        public static final int bg_header_grey=0x7f07005d;
        public static final int bg_evletro_header_alpha=0x7f07005e;
        public static final int bg_evletro_header_center=0x7f07005f;
        public static final int bg_evletro_header_left=0x7f070060;
        public static final int bg_evletro_header_right=0x7f070061;
        public static final int bg_main_index=0x7f070062;
        public static final int bg_popup_large=0x7f070063;
        public static final int blue_arrow_12x8=0x7f070064;
        public static final int blue_home_30x27=0x7f070065;
        public static final int blue_slide_27=0x7f070066;
        public static final int blue_slide_44=0x7f070067;
        public static final int btn_back_normal=0x7f070068;
        public static final int btn_back_pressed=0x7f070069;
        public static final int btn_default=0x7f07006a;
        public static final int btn_default_normal=0x7f07006b;
        public static final int btn_default_normal_disable=0x7f07006c;
        public static final int btn_default_normal_disable_focused=0x7f07006d;
        public static final int btn_default_pressed=0x7f07006e;
        public static final int btn_default_selected=0x7f07006f;
        public static final int btn_hq_off_normal=0x7f070070;
        public static final int btn_hq_off_pressed=0x7f070071;
        public static final int btn_hq_on_normal=0x7f070072;
        public static final int btn_hq_on_pressed=0x7f070073;
        public static final int btn_pause_normal=0x7f070074;
        public static final int btn_pause_pressed=0x7f070075;
        public static final int btn_play_normal=0x7f070076;
        public static final int btn_play_pressed=0x7f070077;
        public static final int btn_video_large_normal=0x7f070078;
        public static final int btn_video_large_pressed=0x7f070079;
        public static final int btn_video_normal=0x7f07007a;
        public static final int btn_video_pressed=0x7f07007b;
        public static final int contact_icon=0x7f0700d0;
        public static final int custom_button_back=0x7f0700d1;
        public static final int custom_button_home=0x7f0700d2;
        public static final int custom_button_info=0x7f0700d3;
        public static final int custom_button_menu=0x7f0700d4;
        public static final int custom_button_pause=0x7f0700d5;
        public static final int custom_button_play=0x7f0700d6;
        public static final int custom_button_video=0x7f0700d7;
        public static final int custom_button_video_hq_off=0x7f0700d8;
        public static final int custom_button_video_hq_on=0x7f0700d9;
        public static final int dark_slide_27=0x7f0700db;
        public static final int dark_toolbar2_center_20x27=0x7f0700dc;
        public static final int dark_toolbar2_left_30x27=0x7f0700dd;
        public static final int dark_toolbar2_right_30x27=0x7f0700de;
        public static final int edit_red_background=0x7f0700e1;
        public static final int error=0x7f0700e2;
        public static final int folder_icon_32x32=0x7f0700e3;
        public static final int folder_icon_50x50=0x7f0700e4;
        public static final int gray=0x7f0700e8;
        public static final int header_background=0x7f0700e9;
        public static final int header_background2=0x7f0700ea;
        public static final int ic_media_pause=0x7f070110;
        public static final int ic_media_play=0x7f070113;
        public static final int ic_menu_refresh=0x7f07012c;
        public static final int ic_menu_search=0x7f07012d;
        public static final int ico_download_21x24=0x7f0701d7;
        public static final int ico_download_21x24_over=0x7f0701d8;
        public static final int infos_normal=0x7f0701f3;
        public static final int infos_pressed=0x7f0701f4;
        public static final int evletro_button_blue=0x7f0701f6;
        public static final int evletro_button_blue_disable=0x7f0701f7;
        public static final int evletro_button_blue_disable_focused=0x7f0701f8;
        public static final int evletro_button_blue_normal=0x7f0701f9;
        public static final int evletro_button_blue_normal_focused=0x7f0701fa;
        public static final int evletro_button_blue_pressed=0x7f0701fb;
        public static final int evletro_button_grey=0x7f0701fc;
        public static final int evletro_button_grey_disable=0x7f0701fd;
        public static final int evletro_button_grey_disable_focused=0x7f0701fe;
        public static final int evletro_button_grey_normal=0x7f0701ff;
        public static final int evletro_button_grey_normal_focused=0x7f070200;
        public static final int evletro_button_grey_pressed=0x7f070201;
        public static final int evletro_logo=0x7f070204;
        public static final int evletro_logo_25=0x7f070205;
        public static final int evletro_progress_horizontal=0x7f070206;
        public static final int evletro_seek_thumb=0x7f070207;
        public static final int evletro_seek_thumb_normal=0x7f070208;
        public static final int evletro_seek_thumb_pressed=0x7f070209;
        public static final int evletro_seek_thumb_selected=0x7f07020a;
        public static final int keys=0x7f07020d;
        public static final int loader_static=0x7f07020f;
        public static final int logo=0x7f070210;
        public static final int logo_2=0x7f070211;
        public static final int logo_evletro_146x30=0x7f070212;
        public static final int logo_evletro_183x37=0x7f070213;
        public static final int logo_video=0x7f070214;
        public static final int menu_normal=0x7f070215;
        public static final int menu_pressed=0x7f070216;
        public static final int notification_action_background=0x7f07022b;
        public static final int notification_bg=0x7f07022c;
        public static final int notification_bg_low=0x7f07022d;
        public static final int notification_bg_low_normal=0x7f07022e;
        public static final int notification_bg_low_pressed=0x7f07022f;
        public static final int notification_bg_normal=0x7f070230;
        public static final int notification_bg_normal_pressed=0x7f070231;
        public static final int notification_icon_background=0x7f070232;
        public static final int notification_template_icon_bg=0x7f070233;
        public static final int notification_template_icon_low_bg=0x7f070234;
        public static final int notification_tile_bg=0x7f070235;
        public static final int notify_panel_notification_icon_bg=0x7f070236;
        public static final int pause_70=0x7f070237;
        public static final int play_70=0x7f070238;
        public static final int white_home_30x27=0x7f07026a;
        private drawable() {}
    }

    public static final class styleable {
        public static final int[] FontFamily = {0x7f0300a3, 0x7f0300a4, 0x7f0300a5, 0x7f0300a6, 0x7f0300a7, 0x7f0300a8};
        public static final int FontFamily_fontProviderAuthority=0;
        public static final int FontFamily_fontProviderCerts=1;
        public static final int FontFamily_fontProviderFetchStrategy=2;
        public static final int FontFamily_fontProviderFetchTimeout=3;
        public static final int FontFamily_fontProviderPackage=4;
        public static final int FontFamily_fontProviderQuery=5;
        public static final int[] FontFamilyFont = {0x7f0300a1, 0x7f0300a9, 0x7f0300aa};
        public static final int FontFamilyFont_font=0;
        public static final int FontFamilyFont_fontStyle=1;
        public static final int FontFamilyFont_fontWeight=2;
        private styleable() {}
    }

    public static final class color {
        public static final int accent_material_dark=0x7f05001b;
        public static final int notification_action_color_filter=0x7f05005e;
        public static final int notification_icon_bg_color=0x7f05005f;
        public static final int notification_material_background_media_default_color=0x7f050060;
        public static final int primary_text_default_material_dark=0x7f050065;
        public static final int ripple_material_light=0x7f05006a;
        public static final int secondary_text_default_material_dark=0x7f05006b;
        public static final int secondary_text_default_material_light=0x7f05006c;
        private color() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f040000;
        private bool() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f090005;
        public static final int status_bar_notification_info_maxnum=0x7f09000d;
        private integer() {}
    }

    public static final class layout {
        public static final int notification_action=0x7f0b0063;
        public static final int notification_action_tombstone=0x7f0b0064;
        public static final int notification_media_action=0x7f0b0065;
        public static final int notification_media_cancel_action=0x7f0b0066;
        public static final int notification_template_big_media=0x7f0b0067;
        public static final int notification_template_big_media_custom=0x7f0b0068;
        public static final int notification_template_big_media_narrow=0x7f0b0069;
        public static final int notification_template_big_media_narrow_custom=0x7f0b006a;
        public static final int notification_template_custom_big=0x7f0b006b;
        public static final int notification_template_icon_group=0x7f0b006c;
        public static final int notification_template_lines_media=0x7f0b006d;
        public static final int notification_template_media=0x7f0b006e;
        public static final int notification_template_media_custom=0x7f0b006f;
        public static final int notification_template_part_chronometer=0x7f0b0070;
        public static final int notification_template_part_time=0x7f0b0071;
        private layout() {}
    }

    public static final class attr {
        public static final int font=0x7f0300a1;
        public static final int fontProviderAuthority=0x7f0300a3;
        public static final int fontProviderCerts=0x7f0300a4;
        public static final int fontProviderFetchStrategy=0x7f0300a5;
        public static final int fontProviderFetchTimeout=0x7f0300a6;
        public static final int fontProviderPackage=0x7f0300a7;
        public static final int fontProviderQuery=0x7f0300a8;
        public static final int fontStyle=0x7f0300a9;
        public static final int fontWeight=0x7f0300aa;
        private attr() {}
    }
}
