/*
 * Gathers Android resource identifiers as int constants, sorted into nested holders by resource
 * kind: strings, integers, view ids, drawables, dimensions, colours, booleans and theme
 * attributes. No method or runtime logic is declared; callers only read fields such as
 * R2.string.cancel. Each field is a static final int set from a literal, so the Java compiler
 * copies the number straight into any caller, and the field can appear in an annotation element or
 * a switch case label. Each field carries the support-library annotation that matches its holder,
 * so lint can report an id of one kind passed where another kind is expected. Within each holder,
 * values share one upper 16-bit half that no other holder uses, and the low half climbs by one per
 * entry from 0x0001 in the order written.
 */
package com.jalrorix.commonlib;

import android.support.annotation.AttrRes;
import android.support.annotation.BoolRes;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;

/**
 * Holds no instance state and no methods; it only namespaces the nested holders, and being final
 * it cannot be subclassed. Every field below is a constant variable under the Java language rules,
 * so a compiled caller keeps its own copy of the number. Editing a literal here therefore changes
 * nothing in classes that were already built until they are recompiled. Names are listed in
 * character-code order within each holder, so capitals sort before lower case and digits sort
 * before the underscore.
 */
public final class R2 {

    public static final class string {
        /**
         * The run starts at low half 0x0001, not 0x0000, and each later entry adds one, so an
         * entry's low half is its position in the list. For example, 0x7f150024 is the 36th string
         * entry, because 0x24 is 36.
         */
        @StringRes
        public static final int abc_action_bar_home_description = 0x7f150001;
        @StringRes
        public static final int abc_action_bar_home_description_format = 0x7f150002;
        @StringRes
        public static final int abc_action_bar_home_subtitle_description_format = 0x7f150003;
        @StringRes
        public static final int abc_action_bar_up_description = 0x7f150004;
        @StringRes
        public static final int abc_action_menu_overflow_description = 0x7f150005;
        @StringRes
        public static final int abc_action_mode_done = 0x7f150006;
        @StringRes
        public static final int abc_activity_chooser_view_see_all = 0x7f150007;
        @StringRes
        public static final int abc_activitychooserview_choose_application = 0x7f150008;
        @StringRes
        public static final int abc_capital_off = 0x7f150009;
        @StringRes
        public static final int abc_capital_on = 0x7f15000a;
        @StringRes
        public static final int abc_font_family_body_1_material = 0x7f15000b;
        @StringRes
        public static final int abc_font_family_body_2_material = 0x7f15000c;
        @StringRes
        public static final int abc_font_family_button_material = 0x7f15000d;
        @StringRes
        public static final int abc_font_family_caption_material = 0x7f15000e;
        @StringRes
        public static final int abc_font_family_display_1_material = 0x7f15000f;
        @StringRes
        public static final int abc_font_family_display_2_material = 0x7f150010;
        @StringRes
        public static final int abc_font_family_display_3_material = 0x7f150011;
        @StringRes
        public static final int abc_font_family_display_4_material = 0x7f150012;
        @StringRes
        public static final int abc_font_family_headline_material = 0x7f150013;
        @StringRes
        public static final int abc_font_family_menu_material = 0x7f150014;
        @StringRes
        public static final int abc_font_family_subhead_material = 0x7f150015;
        @StringRes
        public static final int abc_font_family_title_material = 0x7f150016;
        @StringRes
        public static final int abc_search_hint = 0x7f150017;
        @StringRes
        public static final int abc_searchview_description_clear = 0x7f150018;
        @StringRes
        public static final int abc_searchview_description_query = 0x7f150019;
        @StringRes
        public static final int abc_searchview_description_search = 0x7f15001a;
        @StringRes
        public static final int abc_searchview_description_submit = 0x7f15001b;
        @StringRes
        public static final int abc_searchview_description_voice = 0x7f15001c;
        @StringRes
        public static final int abc_shareactionprovider_share_with = 0x7f15001d;
        @StringRes
        public static final int abc_shareactionprovider_share_with_application = 0x7f15001e;
        /**
         * Closes the 31 abc_ string entries, 0x7f150001 to 0x7f15001f (0x1f is 31). The next
         * value, 0x7f150020, goes straight on to add_text_hint, so numbering does not restart when
         * the name prefix changes.
         */
        @StringRes
        public static final int abc_toolbar_collapse_description = 0x7f15001f;
        @StringRes
        public static final int add_text_hint = 0x7f150020;
        @StringRes
        public static final int app_name = 0x7f150021;
        @StringRes
        public static final int appbar_scrolling_view_behavior = 0x7f150022;
        @StringRes
        public static final int bottom_sheet_behavior = 0x7f150023;
        /**
         * R2.id.cancel has the same simple name with the value 0x7f0c0036. Only the holder tells
         * the two apart, so code must name the holder. Single static imports of both would clash,
         * because two imported members would share one simple name.
         */
        @StringRes
        public static final int cancel = 0x7f150024;
        @StringRes
        public static final int cannot_load_image = 0x7f150025;
        @StringRes
        public static final int cant_start = 0x7f150026;
        @StringRes
        public static final int character_counter_pattern = 0x7f150027;
        @StringRes
        public static final int choose_image = 0x7f150028;
        @StringRes
        public static final int common_permission_detail_tip = 0x7f150029;
        @StringRes
        public static final int common_permission_tip = 0x7f15002a;
        @StringRes
        public static final int download_fail = 0x7f15002b;
        @StringRes
        public static final int download_success = 0x7f15002c;
        @StringRes
        public static final int edit_image = 0x7f15002d;
        /**
         * First of ten consecutive exo_controls_ string entries, 0x7f15002e through 0x7f150037;
         * 0x37 − 0x2e + 1 = 10.
         */
        @StringRes
        public static final int exo_controls_fastforward_description = 0x7f15002e;
        @StringRes
        public static final int exo_controls_next_description = 0x7f15002f;
        @StringRes
        public static final int exo_controls_pause_description = 0x7f150030;
        @StringRes
        public static final int exo_controls_play_description = 0x7f150031;
        @StringRes
        public static final int exo_controls_previous_description = 0x7f150032;
        @StringRes
        public static final int exo_controls_repeat_all_description = 0x7f150033;
        @StringRes
        public static final int exo_controls_repeat_off_description = 0x7f150034;
        @StringRes
        public static final int exo_controls_repeat_one_description = 0x7f150035;
        @StringRes
        public static final int exo_controls_rewind_description = 0x7f150036;
        @StringRes
        public static final int exo_controls_stop_description = 0x7f150037;
        /**
         * First of seven consecutive fgh_ string entries, 0x7f150038 through 0x7f15003e.
         */
        @StringRes
        public static final int fgh_mask_bottom = 0x7f150038;
        @StringRes
        public static final int fgh_mask_top_pull = 0x7f150039;
        @StringRes
        public static final int fgh_mask_top_release = 0x7f15003a;
        @StringRes
        public static final int fgh_text_game_over = 0x7f15003b;
        @StringRes
        public static final int fgh_text_loading = 0x7f15003c;
        @StringRes
        public static final int fgh_text_loading_failed = 0x7f15003d;
        @StringRes
        public static final int fgh_text_loading_finish = 0x7f15003e;
        /**
         * folder_all, at 0x7f15003f, sits between the fgh_ block and the gravity_ block because
         * 'o' sorts between 'g' and 'r' in the second character.
         */
        @StringRes
        public static final int folder_all = 0x7f15003f;
        @StringRes
        public static final int gravity_center = 0x7f150040;
        @StringRes
        public static final int gravity_left = 0x7f150041;
        @StringRes
        public static final int gravity_right = 0x7f150042;
        @StringRes
        public static final int msg_amount_limit = 0x7f150043;
        @StringRes
        public static final int msg_no_camera = 0x7f150044;
        @StringRes
        public static final int notification_number = 0x7f150045;
        @StringRes
        public static final int number_format = 0x7f150046;
        @StringRes
        public static final int ok = 0x7f150047;
        @StringRes
        public static final int origin_photo = 0x7f150048;
        @StringRes
        public static final int password_toggle_content_description = 0x7f150049;
        @StringRes
        public static final int path_password_eye = 0x7f15004a;
        @StringRes
        public static final int path_password_eye_mask_strike_through = 0x7f15004b;
        @StringRes
        public static final int path_password_eye_mask_visible = 0x7f15004c;
        @StringRes
        public static final int path_password_strike_through = 0x7f15004d;
        @StringRes
        public static final int photo_view_fail = 0x7f15004e;
        @StringRes
        public static final int picker_done_capital = 0x7f15004f;
        @StringRes
        public static final int picker_no_items = 0x7f150050;
        @StringRes
        public static final int picker_record_video = 0x7f150051;
        @StringRes
        public static final int picker_switch_media = 0x7f150052;
        @StringRes
        public static final int picker_take_photo = 0x7f150053;
        /**
         * R2.id.preview has the same name with the value 0x7f0c0116. The holder decides which of
         * the two a reference reaches, and lint can report preview from the wrong holder only
         * where the target is annotated.
         */
        @StringRes
        public static final int preview = 0x7f150054;
        /**
         * preview_image follows preview because a name that is a prefix of another sorts first.
         */
        @StringRes
        public static final int preview_image = 0x7f150055;
        @StringRes
        public static final int retry = 0x7f150056;
        /**
         * R2.id.save has the same name with the value 0x7f0c0137, so a bare save is ambiguous once
         * both holders are imported by member.
         */
        @StringRes
        public static final int save = 0x7f150057;
        @StringRes
        public static final int save_photo = 0x7f150058;
        @StringRes
        public static final int search_menu_title = 0x7f150059;
        @StringRes
        public static final int select = 0x7f15005a;
        @StringRes
        public static final int send_image = 0x7f15005b;
        @StringRes
        public static final int share_photo = 0x7f15005c;
        /**
         * First of 17 consecutive srl_ string entries, 0x7f15005d through 0x7f15006d; 0x6d − 0x5d
         * + 1 = 17. They are split into seven footer and ten header names, and footer sorts before
         * header.
         */
        @StringRes
        public static final int srl_component_falsify = 0x7f15005d;
        @StringRes
        public static final int srl_content_empty = 0x7f15005e;
        @StringRes
        public static final int srl_footer_failed = 0x7f15005f;
        @StringRes
        public static final int srl_footer_finish = 0x7f150060;
        @StringRes
        public static final int srl_footer_loading = 0x7f150061;
        @StringRes
        public static final int srl_footer_nothing = 0x7f150062;
        @StringRes
        public static final int srl_footer_pulling = 0x7f150063;
        @StringRes
        public static final int srl_footer_refreshing = 0x7f150064;
        @StringRes
        public static final int srl_footer_release = 0x7f150065;
        @StringRes
        public static final int srl_header_failed = 0x7f150066;
        @StringRes
        public static final int srl_header_finish = 0x7f150067;
        @StringRes
        public static final int srl_header_loading = 0x7f150068;
        @StringRes
        public static final int srl_header_pulling = 0x7f150069;
        @StringRes
        public static final int srl_header_refreshing = 0x7f15006a;
        @StringRes
        public static final int srl_header_release = 0x7f15006b;
        @StringRes
        public static final int srl_header_secondary = 0x7f15006c;
        @StringRes
        public static final int srl_header_update = 0x7f15006d;
        /**
         * status_bar_notification_info_overflow takes 0x7f15006e, right after the srl_ block,
         * because "st" sorts after "sr".
         */
        @StringRes
        public static final int status_bar_notification_info_overflow = 0x7f15006e;
        /**
         * R2.id.tip has the same name with the value 0x7f0c0199. The two values differ in their
         * upper half, so no comparison between them can ever match.
         */
        @StringRes
        public static final int tip = 0x7f15006f;
        /**
         * Last string entry. Its low half, 0x0070, is 112, which matches the entry count.
         * Continuing the run without a gap would give the next string entry 0x7f150071.
         */
        @StringRes
        public static final int waiting = 0x7f150070;
    }

    public static final class integer {
        /**
         * The upper half 0x7f0d belongs only to this holder. No value here equals a value in any
         * other holder, even where the low halves coincide; string 0x7f150001 and this 0x7f0d0001
         * are one example.
         */
        @IntegerRes
        public static final int abc_config_activityDefaultDur = 0x7f0d0001;
        @IntegerRes
        public static final int abc_config_activityShortDur = 0x7f0d0002;
        @IntegerRes
        public static final int abc_max_action_buttons = 0x7f0d0003;
        @IntegerRes
        public static final int app_bar_elevation_anim_duration = 0x7f0d0004;
        @IntegerRes
        public static final int bottom_sheet_slide_duration = 0x7f0d0005;
        @IntegerRes
        public static final int cancel_button_image_alpha = 0x7f0d0006;
        @IntegerRes
        public static final int config_tooltipAnimTime = 0x7f0d0007;
        @IntegerRes
        public static final int design_snackbar_text_max_lines = 0x7f0d0008;
        @IntegerRes
        public static final int dialog_width = 0x7f0d0009;
        @IntegerRes
        public static final int hide_password_duration = 0x7f0d000a;
        @IntegerRes
        public static final int show_password_duration = 0x7f0d000b;
        @IntegerRes
        public static final int status_bar_notification_info_maxnum = 0x7f0d000c;
        @IntegerRes
        public static final int viewfinder_border_length = 0x7f0d000d;
        /**
         * Last integer entry. Its low half, 0x000e, is 14, the number of fields in this holder.
         */
        @IntegerRes
        public static final int viewfinder_border_width = 0x7f0d000e;
    }

    public static final class id {
        /**
         * The eight names that begin with a capital letter come first, through Translate at
         * 0x7f0c0008. This follows from character-code order, in which A to Z (0x41–0x5a) come
         * before a to z (0x61–0x7a).
         */
        @IdRes
        public static final int CropOverlayView = 0x7f0c0001;
        @IdRes
        public static final int CropProgressBar = 0x7f0c0002;
        @IdRes
        public static final int FixedBehind = 0x7f0c0003;
        @IdRes
        public static final int FixedFront = 0x7f0c0004;
        @IdRes
        public static final int ImageView_image = 0x7f0c0005;
        @IdRes
        public static final int MatchLayout = 0x7f0c0006;
        @IdRes
        public static final int Scale = 0x7f0c0007;
        @IdRes
        public static final int Translate = 0x7f0c0008;
        /**
         * action0 opens the lower-case names at 0x7f0c0009. It comes before action_bar because '0'
         * (0x30) sorts before '_' (0x5f).
         */
        @IdRes
        public static final int action0 = 0x7f0c0009;
        @IdRes
        public static final int action_bar = 0x7f0c000a;
        @IdRes
        public static final int action_bar_activity_content = 0x7f0c000b;
        @IdRes
        public static final int action_bar_container = 0x7f0c000c;
        @IdRes
        public static final int action_bar_root = 0x7f0c000d;
        @IdRes
        public static final int action_bar_spinner = 0x7f0c000e;
        @IdRes
        public static final int action_bar_subtitle = 0x7f0c000f;
        @IdRes
        public static final int action_bar_title = 0x7f0c0010;
        @IdRes
        public static final int action_container = 0x7f0c0011;
        @IdRes
        public static final int action_context_bar = 0x7f0c0012;
        @IdRes
        public static final int action_divider = 0x7f0c0013;
        @IdRes
        public static final int action_image = 0x7f0c0014;
        @IdRes
        public static final int action_menu_divider = 0x7f0c0015;
        @IdRes
        public static final int action_menu_presenter = 0x7f0c0016;
        @IdRes
        public static final int action_mode_bar = 0x7f0c0017;
        @IdRes
        public static final int action_mode_bar_stub = 0x7f0c0018;
        @IdRes
        public static final int action_mode_close_button = 0x7f0c0019;
        @IdRes
        public static final int action_text = 0x7f0c001a;
        @IdRes
        public static final int actions = 0x7f0c001b;
        @IdRes
        public static final int activity_chooser_view_content = 0x7f0c001c;
        @IdRes
        public static final int add = 0x7f0c001d;
        @IdRes
        public static final int alertTitle = 0x7f0c001e;
        @IdRes
        public static final int always = 0x7f0c001f;
        @IdRes
        public static final int async = 0x7f0c0020;
        @IdRes
        public static final int auto = 0x7f0c0021;
        @IdRes
        public static final int back = 0x7f0c0022;
        @IdRes
        public static final int barrier = 0x7f0c0023;
        @IdRes
        public static final int beginning = 0x7f0c0024;
        @IdRes
        public static final int blocking = 0x7f0c0025;
        @IdRes
        public static final int both = 0x7f0c0026;
        @IdRes
        public static final int bottom = 0x7f0c0027;
        @IdRes
        public static final int bottom_bar = 0x7f0c0028;
        @IdRes
        public static final int brightness = 0x7f0c0029;
        @IdRes
        public static final int brightness_layout = 0x7f0c002a;
        @IdRes
        public static final int brightness_title = 0x7f0c002b;
        @IdRes
        public static final int btn1 = 0x7f0c002c;
        @IdRes
        public static final int btn2 = 0x7f0c002d;
        @IdRes
        public static final int btn3 = 0x7f0c002e;
        @IdRes
        public static final int btnHorizontal1 = 0x7f0c002f;
        @IdRes
        public static final int btnHorizontal2 = 0x7f0c0030;
        @IdRes
        public static final int buffer_text = 0x7f0c0031;
        /**
         * button, button1, button2 and buttonPanel run consecutively from 0x7f0c0032, because a
         * prefix sorts first and '2' (0x32) sorts before 'P' (0x50).
         */
        @IdRes
        public static final int button = 0x7f0c0032;
        @IdRes
        public static final int button1 = 0x7f0c0033;
        @IdRes
        public static final int button2 = 0x7f0c0034;
        @IdRes
        public static final int buttonPanel = 0x7f0c0035;
        @IdRes
        public static final int cancel = 0x7f0c0036;
        @IdRes
        public static final int cancel_action = 0x7f0c0037;
        @IdRes
        public static final int cancel_btn = 0x7f0c0038;
        @IdRes
        public static final int category_btn = 0x7f0c0039;
        @IdRes
        public static final int center = 0x7f0c003a;
        @IdRes
        public static final int centerCrop = 0x7f0c003b;
        @IdRes
        public static final int centerInside = 0x7f0c003c;
        @IdRes
        public static final int chains = 0x7f0c003d;
        @IdRes
        public static final int checkbox = 0x7f0c003e;
        @IdRes
        public static final int checkmark = 0x7f0c003f;
        @IdRes
        public static final int chronometer = 0x7f0c0040;
        @IdRes
        public static final int close = 0x7f0c0041;
        @IdRes
        public static final int close_large = 0x7f0c0042;
        @IdRes
        public static final int collapseActionView = 0x7f0c0043;
        @IdRes
        public static final int connect_kefu = 0x7f0c0044;
        @IdRes
        public static final int container = 0x7f0c0045;
        /**
         * R2.attr.content shares this name with the value 0x7f04007c. One names a view id and the
         * other an attribute, and the holder is the only thing that separates them in source.
         */
        @IdRes
        public static final int content = 0x7f0c0046;
        @IdRes
        public static final int contentLayout = 0x7f0c0047;
        @IdRes
        public static final int contentPanel = 0x7f0c0048;
        @IdRes
        public static final int control = 0x7f0c0049;
        @IdRes
        public static final int control_bar = 0x7f0c004a;
        @IdRes
        public static final int controls_root = 0x7f0c004b;
        @IdRes
        public static final int coordinator = 0x7f0c004c;
        @IdRes
        public static final int cover = 0x7f0c004d;
        @IdRes
        public static final int crop = 0x7f0c004e;
        @IdRes
        public static final int cropImageView = 0x7f0c004f;
        @IdRes
        public static final int crop_image_menu_crop = 0x7f0c0050;
        @IdRes
        public static final int crop_image_menu_restore = 0x7f0c0051;
        @IdRes
        public static final int crop_image_menu_rotate = 0x7f0c0052;
        @IdRes
        public static final int cs_content = 0x7f0c0053;
        @IdRes
        public static final int current_scene = 0x7f0c0054;
        @IdRes
        public static final int custom = 0x7f0c0055;
        @IdRes
        public static final int customPanel = 0x7f0c0056;
        @IdRes
        public static final int decor_content_parent = 0x7f0c0057;
        @IdRes
        public static final int default_activity_button = 0x7f0c0058;
        @IdRes
        public static final int design_bottom_sheet = 0x7f0c0059;
        @IdRes
        public static final int design_menu_item_action_area = 0x7f0c005a;
        @IdRes
        public static final int design_menu_item_action_area_stub = 0x7f0c005b;
        @IdRes
        public static final int design_menu_item_text = 0x7f0c005c;
        @IdRes
        public static final int design_navigation_view = 0x7f0c005d;
        @IdRes
        public static final int dialogMain = 0x7f0c005e;
        @IdRes
        public static final int dialog_close = 0x7f0c005f;
        @IdRes
        public static final int dialog_header_image = 0x7f0c0060;
        @IdRes
        public static final int dialog_list = 0x7f0c0061;
        @IdRes
        public static final int dimensions = 0x7f0c0062;
        @IdRes
        public static final int direct = 0x7f0c0063;
        @IdRes
        public static final int disableHome = 0x7f0c0064;
        /**
         * R2.attr.divider has the same name with the value 0x7f0400b8.
         */
        @IdRes
        public static final int divider = 0x7f0c0065;
        @IdRes
        public static final int done = 0x7f0c0066;
        @IdRes
        public static final int drawable_callback_tag = 0x7f0c0067;
        @IdRes
        public static final int edit_query = 0x7f0c0068;
        @IdRes
        public static final int emojicon = 0x7f0c0069;
        @IdRes
        public static final int end = 0x7f0c006a;
        @IdRes
        public static final int end_padder = 0x7f0c006b;
        @IdRes
        public static final int engine_stub = 0x7f0c006c;
        @IdRes
        public static final int error_btn = 0x7f0c006d;
        @IdRes
        public static final int error_icon = 0x7f0c006e;
        @IdRes
        public static final int error_layout = 0x7f0c006f;
        @IdRes
        public static final int error_text = 0x7f0c0070;
        @IdRes
        public static final int error_text2 = 0x7f0c0071;
        /**
         * First of 17 consecutive exo_ view ids, 0x7f0c0072 through 0x7f0c0082; 0x82 − 0x72 + 1 =
         * 17.
         */
        @IdRes
        public static final int exo_artwork = 0x7f0c0072;
        @IdRes
        public static final int exo_content_frame = 0x7f0c0073;
        @IdRes
        public static final int exo_controller = 0x7f0c0074;
        @IdRes
        public static final int exo_controller_placeholder = 0x7f0c0075;
        @IdRes
        public static final int exo_duration = 0x7f0c0076;
        @IdRes
        public static final int exo_ffwd = 0x7f0c0077;
        @IdRes
        public static final int exo_next = 0x7f0c0078;
        @IdRes
        public static final int exo_overlay = 0x7f0c0079;
        @IdRes
        public static final int exo_pause = 0x7f0c007a;
        @IdRes
        public static final int exo_play = 0x7f0c007b;
        @IdRes
        public static final int exo_position = 0x7f0c007c;
        @IdRes
        public static final int exo_prev = 0x7f0c007d;
        @IdRes
        public static final int exo_progress = 0x7f0c007e;
        @IdRes
        public static final int exo_repeat_toggle = 0x7f0c007f;
        @IdRes
        public static final int exo_rew = 0x7f0c0080;
        @IdRes
        public static final int exo_shutter = 0x7f0c0081;
        @IdRes
        public static final int exo_subtitles = 0x7f0c0082;
        @IdRes
        public static final int expand_activities_button = 0x7f0c0083;
        @IdRes
        public static final int expanded_menu = 0x7f0c0084;
        @IdRes
        public static final int fade_in = 0x7f0c0085;
        @IdRes
        public static final int fade_in_out = 0x7f0c0086;
        @IdRes
        public static final int fade_out = 0x7f0c0087;
        @IdRes
        public static final int fill = 0x7f0c0088;
        @IdRes
        public static final int fit = 0x7f0c0089;
        @IdRes
        public static final int fitCenter = 0x7f0c008a;
        @IdRes
        public static final int five = 0x7f0c008b;
        @IdRes
        public static final int fixed = 0x7f0c008c;
        @IdRes
        public static final int fixed_height = 0x7f0c008d;
        @IdRes
        public static final int fixed_width = 0x7f0c008e;
        @IdRes
        public static final int fl_noWiFi_hint = 0x7f0c008f;
        @IdRes
        public static final int fl_noWiFi_text = 0x7f0c0090;
        @IdRes
        public static final int footer = 0x7f0c0091;
        @IdRes
        public static final int footer_progress_bar = 0x7f0c0092;
        @IdRes
        public static final int footer_root_layout = 0x7f0c0093;
        @IdRes
        public static final int forever = 0x7f0c0094;
        @IdRes
        public static final int four = 0x7f0c0095;
        @IdRes
        public static final int freshBtn = 0x7f0c0096;
        @IdRes
        public static final int fromPhone = 0x7f0c0097;
        @IdRes
        public static final int fromRecord = 0x7f0c0098;
        @IdRes
        public static final int fullScreenView = 0x7f0c0099;
        @IdRes
        public static final int ghost_view = 0x7f0c009a;
        @IdRes
        public static final int gone = 0x7f0c009b;
        @IdRes
        public static final int grid = 0x7f0c009c;
        @IdRes
        public static final int gridview = 0x7f0c009d;
        @IdRes
        public static final int group_layouttransition_backup = 0x7f0c009e;
        /**
         * h_guideline1 and h_guideline2 come before header because '_' (0x5f) sorts before 'e'
         * (0x65) in the second character.
         */
        @IdRes
        public static final int h_guideline1 = 0x7f0c009f;
        @IdRes
        public static final int h_guideline2 = 0x7f0c00a0;
        @IdRes
        public static final int header = 0x7f0c00a1;
        @IdRes
        public static final int heart_img_one = 0x7f0c00a2;
        @IdRes
        public static final int heart_img_three = 0x7f0c00a3;
        @IdRes
        public static final int heart_img_two = 0x7f0c00a4;
        @IdRes
        public static final int heart_layout = 0x7f0c00a5;
        @IdRes
        public static final int home = 0x7f0c00a6;
        @IdRes
        public static final int homeAsUp = 0x7f0c00a7;
        @IdRes
        public static final int horizontalBtnLayout = 0x7f0c00a8;
        /**
         * ic_mute comes before icon, and icon before icon_group, because '_' sorts before 'o' and
         * a prefix sorts first. ifRoom then follows at 0x7f0c00ac.
         */
        @IdRes
        public static final int ic_mute = 0x7f0c00a9;
        /**
         * R2.attr.icon has the same name with the value 0x7f04010a.
         */
        @IdRes
        public static final int icon = 0x7f0c00aa;
        @IdRes
        public static final int icon_group = 0x7f0c00ab;
        @IdRes
        public static final int ifRoom = 0x7f0c00ac;
        @IdRes
        public static final int image = 0x7f0c00ad;
        @IdRes
        public static final int image_large = 0x7f0c00ae;
        @IdRes
        public static final int image_qr_layout = 0x7f0c00af;
        @IdRes
        public static final int indicator = 0x7f0c00b0;
        @IdRes
        public static final int indicator_view = 0x7f0c00b1;
        @IdRes
        public static final int info = 0x7f0c00b2;
        @IdRes
        public static final int invisible = 0x7f0c00b3;
        @IdRes
        public static final int italic = 0x7f0c00b4;
        @IdRes
        public static final int item1 = 0x7f0c00b5;
        @IdRes
        public static final int item2 = 0x7f0c00b6;
        @IdRes
        public static final int item3 = 0x7f0c00b7;
        @IdRes
        public static final int item4 = 0x7f0c00b8;
        @IdRes
        public static final int item5 = 0x7f0c00b9;
        @IdRes
        public static final int item_touch_helper_previous_elevation = 0x7f0c00ba;
        /**
         * The iv_ ids run from 0x7f0c00bb to 0x7f0c00c9, 15 entries. They come after the item_
         * entries because 'v' sorts after 't'.
         */
        @IdRes
        public static final int iv_back_top = 0x7f0c00bb;
        @IdRes
        public static final int iv_backout = 0x7f0c00bc;
        @IdRes
        public static final int iv_close = 0x7f0c00bd;
        @IdRes
        public static final int iv_content = 0x7f0c00be;
        @IdRes
        public static final int iv_cover = 0x7f0c00bf;
        @IdRes
        public static final int iv_expression = 0x7f0c00c0;
        @IdRes
        public static final int iv_h = 0x7f0c00c1;
        @IdRes
        public static final int iv_icon = 0x7f0c00c2;
        @IdRes
        public static final int iv_next = 0x7f0c00c3;
        @IdRes
        public static final int iv_notice = 0x7f0c00c4;
        @IdRes
        public static final int iv_play_pause = 0x7f0c00c5;
        @IdRes
        public static final int iv_previous = 0x7f0c00c6;
        @IdRes
        public static final int iv_price_bg = 0x7f0c00c7;
        @IdRes
        public static final int iv_rule_icon = 0x7f0c00c8;
        @IdRes
        public static final int iv_v = 0x7f0c00c9;
        @IdRes
        public static final int largeLabel = 0x7f0c00ca;
        @IdRes
        public static final int left = 0x7f0c00cb;
        @IdRes
        public static final int left_menu = 0x7f0c00cc;
        @IdRes
        public static final int left_menu_img1 = 0x7f0c00cd;
        @IdRes
        public static final int left_menu_text1 = 0x7f0c00ce;
        @IdRes
        public static final int line = 0x7f0c00cf;
        @IdRes
        public static final int line1 = 0x7f0c00d0;
        @IdRes
        public static final int line3 = 0x7f0c00d1;
        @IdRes
        public static final int listMode = 0x7f0c00d2;
        @IdRes
        public static final int list_item = 0x7f0c00d3;
        @IdRes
        public static final int list_item_check = 0x7f0c00d4;
        @IdRes
        public static final int ll_face_container = 0x7f0c00d5;
        @IdRes
        public static final int ll_title = 0x7f0c00d6;
        /**
         * R2.drawable.loading_anim has the same name with the value 0x7f0900fa. A layout lookup
         * must use this id form, and an image setter must use the drawable form.
         */
        @IdRes
        public static final int loading_anim = 0x7f0c00d7;
        @IdRes
        public static final int lock_unlock = 0x7f0c00d8;
        @IdRes
        public static final int lock_unlock_layout = 0x7f0c00d9;
        @IdRes
        public static final int mask = 0x7f0c00da;
        @IdRes
        public static final int masked = 0x7f0c00db;
        @IdRes
        public static final int media_actions = 0x7f0c00dc;
        @IdRes
        public static final int media_controller = 0x7f0c00dd;
        @IdRes
        public static final int media_switcher = 0x7f0c00de;
        @IdRes
        public static final int mediacontroller_progress = 0x7f0c00df;
        @IdRes
        public static final int menu1 = 0x7f0c00e0;
        @IdRes
        public static final int menu2 = 0x7f0c00e1;
        @IdRes
        public static final int menu_img1 = 0x7f0c00e2;
        @IdRes
        public static final int menu_img2 = 0x7f0c00e3;
        @IdRes
        public static final int menu_text1 = 0x7f0c00e4;
        @IdRes
        public static final int menu_text2 = 0x7f0c00e5;
        @IdRes
        public static final int message = 0x7f0c00e6;
        @IdRes
        public static final int middle = 0x7f0c00e7;
        @IdRes
        public static final int mini = 0x7f0c00e8;
        @IdRes
        public static final int multiply = 0x7f0c00e9;
        @IdRes
        public static final int name = 0x7f0c00ea;
        @IdRes
        public static final int navigation = 0x7f0c00eb;
        @IdRes
        public static final int navigation_header_container = 0x7f0c00ec;
        @IdRes
        public static final int networkErrImg = 0x7f0c00ed;
        @IdRes
        public static final int networkErrText = 0x7f0c00ee;
        @IdRes
        public static final int never = 0x7f0c00ef;
        @IdRes
        public static final int no_data = 0x7f0c00f0;
        @IdRes
        public static final int none = 0x7f0c00f1;
        @IdRes
        public static final int normal = 0x7f0c00f2;
        @IdRes
        public static final int notification_background = 0x7f0c00f3;
        @IdRes
        public static final int notification_main_column = 0x7f0c00f4;
        @IdRes
        public static final int notification_main_column_container = 0x7f0c00f5;
        @IdRes
        public static final int notify_img_one = 0x7f0c00f6;
        @IdRes
        public static final int notify_img_two = 0x7f0c00f7;
        @IdRes
        public static final int ntoast_layout_id = 0x7f0c00f8;
        @IdRes
        public static final int ntoast_layout_id2 = 0x7f0c00f9;
        @IdRes
        public static final int off = 0x7f0c00fa;
        @IdRes
        public static final int on = 0x7f0c00fb;
        @IdRes
        public static final int onTouch = 0x7f0c00fc;
        @IdRes
        public static final int one = 0x7f0c00fd;
        @IdRes
        public static final int openSetting = 0x7f0c00fe;
        @IdRes
        public static final int oval = 0x7f0c00ff;
        @IdRes
        public static final int overlay = 0x7f0c0100;
        @IdRes
        public static final int overlay_layout_params_backup = 0x7f0c0101;
        @IdRes
        public static final int overlay_view = 0x7f0c0102;
        @IdRes
        public static final int packed = 0x7f0c0103;
        @IdRes
        public static final int page_number = 0x7f0c0104;
        @IdRes
        public static final int pager_view = 0x7f0c0105;
        @IdRes
        public static final int paintview = 0x7f0c0106;
        @IdRes
        public static final int parallax = 0x7f0c0107;
        @IdRes
        public static final int parent = 0x7f0c0108;
        @IdRes
        public static final int parentMatrix = 0x7f0c0109;
        @IdRes
        public static final int parentPanel = 0x7f0c010a;
        @IdRes
        public static final int parent_matrix = 0x7f0c010b;
        @IdRes
        public static final int percent = 0x7f0c010c;
        @IdRes
        public static final int permissionItemList = 0x7f0c010d;
        @IdRes
        public static final int permissionTip = 0x7f0c010e;
        @IdRes
        public static final int photo_view = 0x7f0c010f;
        @IdRes
        public static final int pin = 0x7f0c0110;
        @IdRes
        public static final int play = 0x7f0c0111;
        @IdRes
        public static final int play_duration_view = 0x7f0c0112;
        @IdRes
        public static final int play_time_view = 0x7f0c0113;
        @IdRes
        public static final int play_view = 0x7f0c0114;
        @IdRes
        public static final int player_view = 0x7f0c0115;
        /**
         * R2.string.preview has the same name with the value 0x7f150054.
         */
        @IdRes
        public static final int preview = 0x7f0c0116;
        @IdRes
        public static final int progress = 0x7f0c0117;
        @IdRes
        public static final int progressBar = 0x7f0c0118;
        @IdRes
        public static final int progress_circular = 0x7f0c0119;
        @IdRes
        public static final int progress_horizontal = 0x7f0c011a;
        @IdRes
        public static final int progress_view = 0x7f0c011b;
        @IdRes
        public static final int push_card = 0x7f0c011c;
        @IdRes
        public static final int push_close_small = 0x7f0c011d;
        @IdRes
        public static final int push_content = 0x7f0c011e;
        @IdRes
        public static final int push_image_bg = 0x7f0c011f;
        @IdRes
        public static final int push_image_small = 0x7f0c0120;
        @IdRes
        public static final int push_title = 0x7f0c0121;
        @IdRes
        public static final int radio = 0x7f0c0122;
        @IdRes
        public static final int rb_crop = 0x7f0c0123;
        @IdRes
        public static final int rb_frog = 0x7f0c0124;
        @IdRes
        public static final int rb_mosaic = 0x7f0c0125;
        @IdRes
        public static final int rb_paint = 0x7f0c0126;
        @IdRes
        public static final int rb_text = 0x7f0c0127;
        @IdRes
        public static final int record_view = 0x7f0c0128;
        @IdRes
        public static final int rect = 0x7f0c0129;
        @IdRes
        public static final int rectangle = 0x7f0c012a;
        @IdRes
        public static final int retry_btn = 0x7f0c012b;
        @IdRes
        public static final int retry_button = 0x7f0c012c;
        @IdRes
        public static final int retry_layout = 0x7f0c012d;
        @IdRes
        public static final int right = 0x7f0c012e;
        @IdRes
        public static final int right_icon = 0x7f0c012f;
        @IdRes
        public static final int right_side = 0x7f0c0130;
        @IdRes
        public static final int rl_move = 0x7f0c0131;
        @IdRes
        public static final int root = 0x7f0c0132;
        @IdRes
        public static final int rotate_left = 0x7f0c0133;
        @IdRes
        public static final int rotate_right = 0x7f0c0134;
        @IdRes
        public static final int runningTransitions = 0x7f0c0135;
        @IdRes
        public static final int rv = 0x7f0c0136;
        /**
         * R2.string.save has the same name with the value 0x7f150057.
         */
        @IdRes
        public static final int save = 0x7f0c0137;
        @IdRes
        public static final int save_bar = 0x7f0c0138;
        @IdRes
        public static final int save_btn = 0x7f0c0139;
        @IdRes
        public static final int save_image_matrix = 0x7f0c013a;
        @IdRes
        public static final int save_non_transition_alpha = 0x7f0c013b;
        @IdRes
        public static final int save_scale_type = 0x7f0c013c;
        @IdRes
        public static final int scanner = 0x7f0c013d;
        @IdRes
        public static final int scene_layoutid_cache = 0x7f0c013e;
        @IdRes
        public static final int screen = 0x7f0c013f;
        /**
         * The next five names show how the order is kept. In scrollIndicatorDown,
         * scrollIndicatorUp, scrollView, scroll_view and scrollable, 'I' (0x49) < 'V' (0x56) < '_'
         * (0x5f) < 'a' (0x61), so they hold 0x7f0c0140 through 0x7f0c0144 in that order.
         */
        @IdRes
        public static final int scrollIndicatorDown = 0x7f0c0140;
        @IdRes
        public static final int scrollIndicatorUp = 0x7f0c0141;
        @IdRes
        public static final int scrollView = 0x7f0c0142;
        @IdRes
        public static final int scroll_view = 0x7f0c0143;
        @IdRes
        public static final int scrollable = 0x7f0c0144;
        @IdRes
        public static final int search_badge = 0x7f0c0145;
        @IdRes
        public static final int search_bar = 0x7f0c0146;
        @IdRes
        public static final int search_button = 0x7f0c0147;
        @IdRes
        public static final int search_close = 0x7f0c0148;
        @IdRes
        public static final int search_close_btn = 0x7f0c0149;
        @IdRes
        public static final int search_edit_frame = 0x7f0c014a;
        @IdRes
        public static final int search_edittext = 0x7f0c014b;
        @IdRes
        public static final int search_go_btn = 0x7f0c014c;
        @IdRes
        public static final int search_mag_icon = 0x7f0c014d;
        @IdRes
        public static final int search_plate = 0x7f0c014e;
        @IdRes
        public static final int search_src_text = 0x7f0c014f;
        @IdRes
        public static final int search_voice_btn = 0x7f0c0150;
        @IdRes
        public static final int seek_bar = 0x7f0c0151;
        @IdRes
        public static final int seek_title = 0x7f0c0152;
        @IdRes
        public static final int seekbar = 0x7f0c0153;
        @IdRes
        public static final int segment_control = 0x7f0c0154;
        @IdRes
        public static final int select_checkbox = 0x7f0c0155;
        @IdRes
        public static final int select_dialog_listview = 0x7f0c0156;
        @IdRes
        public static final int send_btn = 0x7f0c0157;
        @IdRes
        public static final int send_button = 0x7f0c0158;
        @IdRes
        public static final int sequential = 0x7f0c0159;
        @IdRes
        public static final int setting_layout = 0x7f0c015a;
        @IdRes
        public static final int shortcut = 0x7f0c015b;
        /**
         * R2.attr.showTitle has the same name with the value 0x7f0401c7.
         */
        @IdRes
        public static final int showCustom = 0x7f0c015c;
        @IdRes
        public static final int showHome = 0x7f0c015d;
        @IdRes
        public static final int showTitle = 0x7f0c015e;
        @IdRes
        public static final int shutter = 0x7f0c015f;
        @IdRes
        public static final int simple_back = 0x7f0c0160;
        @IdRes
        public static final int size = 0x7f0c0161;
        @IdRes
        public static final int size_picker = 0x7f0c0162;
        @IdRes
        public static final int smallLabel = 0x7f0c0163;
        @IdRes
        public static final int snackbar_action = 0x7f0c0164;
        @IdRes
        public static final int snackbar_text = 0x7f0c0165;
        /**
         * space, then space1 to space5, then space_bottom fill 0x7f0c0166 through 0x7f0c016c,
         * because digits sort before '_'.
         */
        @IdRes
        public static final int space = 0x7f0c0166;
        @IdRes
        public static final int space1 = 0x7f0c0167;
        @IdRes
        public static final int space2 = 0x7f0c0168;
        @IdRes
        public static final int space3 = 0x7f0c0169;
        @IdRes
        public static final int space4 = 0x7f0c016a;
        @IdRes
        public static final int space5 = 0x7f0c016b;
        @IdRes
        public static final int space_bottom = 0x7f0c016c;
        @IdRes
        public static final int space_left = 0x7f0c016d;
        @IdRes
        public static final int space_right = 0x7f0c016e;
        @IdRes
        public static final int spacer = 0x7f0c016f;
        @IdRes
        public static final int split_action_bar = 0x7f0c0170;
        @IdRes
        public static final int spread = 0x7f0c0171;
        @IdRes
        public static final int spread_inside = 0x7f0c0172;
        @IdRes
        public static final int src_atop = 0x7f0c0173;
        @IdRes
        public static final int src_in = 0x7f0c0174;
        @IdRes
        public static final int src_over = 0x7f0c0175;
        @IdRes
        public static final int standard = 0x7f0c0176;
        @IdRes
        public static final int start = 0x7f0c0177;
        @IdRes
        public static final int status_bar_latest_event_content = 0x7f0c0178;
        @IdRes
        public static final int status_bar_layout = 0x7f0c0179;
        @IdRes
        public static final int submenuarrow = 0x7f0c017a;
        @IdRes
        public static final int submit_area = 0x7f0c017b;
        /**
         * R2.attr.subtitle has the same name with the value 0x7f040212.
         */
        @IdRes
        public static final int subtitle = 0x7f0c017c;
        @IdRes
        public static final int surface_layout = 0x7f0c017d;
        @IdRes
        public static final int surface_view = 0x7f0c017e;
        @IdRes
        public static final int swipeRefreshLayout = 0x7f0c017f;
        /**
         * R2.attr.tabMode has the same name with the value 0x7f040223. tabMode comes before
         * tab_bar here because 'M' (0x4d) sorts before '_'.
         */
        @IdRes
        public static final int tabMode = 0x7f0c0180;
        @IdRes
        public static final int tab_bar = 0x7f0c0181;
        @IdRes
        public static final int tab_container = 0x7f0c0182;
        @IdRes
        public static final int tag_transition_group = 0x7f0c0183;
        @IdRes
        public static final int take_photo = 0x7f0c0184;
        @IdRes
        public static final int take_video = 0x7f0c0185;
        /**
         * text and text1 to text6 come before textSpacerNoButtons, which comes before
         * text_input_password_toggle and then textinput_counter, because digits < 'S' < '_' < 'i'.
         */
        @IdRes
        public static final int text = 0x7f0c0186;
        @IdRes
        public static final int text1 = 0x7f0c0187;
        @IdRes
        public static final int text2 = 0x7f0c0188;
        @IdRes
        public static final int text3 = 0x7f0c0189;
        @IdRes
        public static final int text4 = 0x7f0c018a;
        @IdRes
        public static final int text5 = 0x7f0c018b;
        @IdRes
        public static final int text6 = 0x7f0c018c;
        @IdRes
        public static final int textSpacerNoButtons = 0x7f0c018d;
        @IdRes
        public static final int textSpacerNoTitle = 0x7f0c018e;
        @IdRes
        public static final int text_input_password_toggle = 0x7f0c018f;
        @IdRes
        public static final int textinput_counter = 0x7f0c0190;
        @IdRes
        public static final int textinput_error = 0x7f0c0191;
        @IdRes
        public static final int texture_view = 0x7f0c0192;
        @IdRes
        public static final int three = 0x7f0c0193;
        @IdRes
        public static final int thumbnail = 0x7f0c0194;
        @IdRes
        public static final int thumbnail_view = 0x7f0c0195;
        @IdRes
        public static final int time = 0x7f0c0196;
        @IdRes
        public static final int time_current = 0x7f0c0197;
        @IdRes
        public static final int timeline_area = 0x7f0c0198;
        /**
         * R2.string.tip has the same name with the value 0x7f15006f.
         */
        @IdRes
        public static final int tip = 0x7f0c0199;
        @IdRes
        public static final int tip0 = 0x7f0c019a;
        /**
         * R2.attr.title has the same name with the value 0x7f040250.
         */
        @IdRes
        public static final int title = 0x7f0c019b;
        @IdRes
        public static final int titleDividerNoCustom = 0x7f0c019c;
        @IdRes
        public static final int titleLayout = 0x7f0c019d;
        @IdRes
        public static final int title_bar_layout = 0x7f0c019e;
        @IdRes
        public static final int title_template = 0x7f0c019f;
        @IdRes
        public static final int together = 0x7f0c01a0;
        @IdRes
        public static final int tool_bar = 0x7f0c01a1;
        @IdRes
        public static final int toolbar = 0x7f0c01a2;
        @IdRes
        public static final int toolbar_layout = 0x7f0c01a3;
        @IdRes
        public static final int top = 0x7f0c01a4;
        @IdRes
        public static final int topPanel = 0x7f0c01a5;
        @IdRes
        public static final int top_shadow = 0x7f0c01a6;
        @IdRes
        public static final int touch_outside = 0x7f0c01a7;
        @IdRes
        public static final int transitionAlpha = 0x7f0c01a8;
        @IdRes
        public static final int transitionName = 0x7f0c01a9;
        @IdRes
        public static final int transitionPosition = 0x7f0c01aa;
        @IdRes
        public static final int transitionTransform = 0x7f0c01ab;
        @IdRes
        public static final int transition_current_scene = 0x7f0c01ac;
        @IdRes
        public static final int transition_layout_save = 0x7f0c01ad;
        @IdRes
        public static final int transition_position = 0x7f0c01ae;
        @IdRes
        public static final int transition_scene_layoutid_cache = 0x7f0c01af;
        @IdRes
        public static final int transition_transform = 0x7f0c01b0;
        @IdRes
        public static final int tv_audio_name = 0x7f0c01b1;
        @IdRes
        public static final int tv_content = 0x7f0c01b2;
        @IdRes
        public static final int tv_continue_play = 0x7f0c01b3;
        @IdRes
        public static final int tv_current_time = 0x7f0c01b4;
        @IdRes
        public static final int tv_exit_play = 0x7f0c01b5;
        @IdRes
        public static final int tv_guide = 0x7f0c01b6;
        @IdRes
        public static final int tv_name = 0x7f0c01b7;
        @IdRes
        public static final int tv_price = 0x7f0c01b8;
        @IdRes
        public static final int tv_price_tag = 0x7f0c01b9;
        @IdRes
        public static final int tv_rule_msg = 0x7f0c01ba;
        @IdRes
        public static final int tv_subtitle = 0x7f0c01bb;
        @IdRes
        public static final int tv_title = 0x7f0c01bc;
        @IdRes
        public static final int tv_total_time = 0x7f0c01bd;
        @IdRes
        public static final int tv_video_info = 0x7f0c01be;
        /**
         * two comes after the tv_ block because 'w' sorts after 'v' in the second character.
         */
        @IdRes
        public static final int two = 0x7f0c01bf;
        @IdRes
        public static final int under_view = 0x7f0c01c0;
        @IdRes
        public static final int uniform = 0x7f0c01c1;
        @IdRes
        public static final int up = 0x7f0c01c2;
        @IdRes
        public static final int useLogo = 0x7f0c01c3;
        /**
         * v_guideline1 to v_guideline4 come before verticalBtnLayout because '_' sorts before 'e'.
         */
        @IdRes
        public static final int v_guideline1 = 0x7f0c01c4;
        @IdRes
        public static final int v_guideline2 = 0x7f0c01c5;
        @IdRes
        public static final int v_guideline3 = 0x7f0c01c6;
        @IdRes
        public static final int v_guideline4 = 0x7f0c01c7;
        @IdRes
        public static final int verticalBtnLayout = 0x7f0c01c8;
        @IdRes
        public static final int video_frame = 0x7f0c01c9;
        @IdRes
        public static final int view_flipper = 0x7f0c01ca;
        @IdRes
        public static final int view_offset_helper = 0x7f0c01cb;
        @IdRes
        public static final int view_pager = 0x7f0c01cc;
        @IdRes
        public static final int view_top_bg = 0x7f0c01cd;
        @IdRes
        public static final int viewpager = 0x7f0c01ce;
        @IdRes
        public static final int visible = 0x7f0c01cf;
        @IdRes
        public static final int volume = 0x7f0c01d0;
        @IdRes
        public static final int volume_layout = 0x7f0c01d1;
        @IdRes
        public static final int volume_title = 0x7f0c01d2;
        @IdRes
        public static final int vpb_color = 0x7f0c01d3;
        @IdRes
        public static final int withText = 0x7f0c01d4;
        @IdRes
        public static final int wrap = 0x7f0c01d5;
        /**
         * Last view id. Its low half, 0x01d6, is 470, matching the count.
         */
        @IdRes
        public static final int wrap_content = 0x7f0c01d6;
    }

    public static final class drawable {
        /**
         * The first drawable entry. Its upper half, 0x7f09, appears in no other holder.
         */
        @DrawableRes
        public static final int ab_picker_camera = 0x7f090001;
        @DrawableRes
        public static final int ab_picker_camera2 = 0x7f090002;
        @DrawableRes
        public static final int ab_picker_video = 0x7f090003;
        @DrawableRes
        public static final int ab_picker_video_2 = 0x7f090004;
        /**
         * abc_ab_share_pack_mtrl_alpha follows the four ab_picker_ entries because the 'c' of
         * "abc" sorts after the '_' of "ab_".
         */
        @DrawableRes
        public static final int abc_ab_share_pack_mtrl_alpha = 0x7f090005;
        @DrawableRes
        public static final int abc_action_bar_item_background_material = 0x7f090006;
        @DrawableRes
        public static final int abc_btn_borderless_material = 0x7f090007;
        @DrawableRes
        public static final int abc_btn_check_material = 0x7f090008;
        @DrawableRes
        public static final int abc_btn_check_to_on_mtrl_000 = 0x7f090009;
        @DrawableRes
        public static final int abc_btn_check_to_on_mtrl_015 = 0x7f09000a;
        @DrawableRes
        public static final int abc_btn_colored_material = 0x7f09000b;
        @DrawableRes
        public static final int abc_btn_default_mtrl_shape = 0x7f09000c;
        @DrawableRes
        public static final int abc_btn_radio_material = 0x7f09000d;
        @DrawableRes
        public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f09000e;
        @DrawableRes
        public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f09000f;
        @DrawableRes
        public static final int abc_btn_rating_star_off_mtrl_alpha = 0x7f090010;
        @DrawableRes
        public static final int abc_btn_rating_star_on_mtrl_alpha = 0x7f090011;
        @DrawableRes
        public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f090012;
        @DrawableRes
        public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f090013;
        @DrawableRes
        public static final int abc_cab_background_internal_bg = 0x7f090014;
        @DrawableRes
        public static final int abc_cab_background_top_material = 0x7f090015;
        @DrawableRes
        public static final int abc_cab_background_top_mtrl_alpha = 0x7f090016;
        @DrawableRes
        public static final int abc_control_background_material = 0x7f090017;
        @DrawableRes
        public static final int abc_dialog_material_background = 0x7f090018;
        @DrawableRes
        public static final int abc_dialog_material_background_dark = 0x7f090019;
        @DrawableRes
        public static final int abc_dialog_material_background_light = 0x7f09001a;
        @DrawableRes
        public static final int abc_edit_text_material = 0x7f09001b;
        @DrawableRes
        public static final int abc_ic_ab_back_material = 0x7f09001c;
        @DrawableRes
        public static final int abc_ic_ab_back_mtrl_am_alpha = 0x7f09001d;
        @DrawableRes
        public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f09001e;
        @DrawableRes
        public static final int abc_ic_clear_material = 0x7f09001f;
        @DrawableRes
        public static final int abc_ic_clear_mtrl_alpha = 0x7f090020;
        @DrawableRes
        public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f090021;
        @DrawableRes
        public static final int abc_ic_go_search_api_material = 0x7f090022;
        @DrawableRes
        public static final int abc_ic_go_search_api_mtrl_alpha = 0x7f090023;
        @DrawableRes
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f090024;
        @DrawableRes
        public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f090025;
        @DrawableRes
        public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 0x7f090026;
        @DrawableRes
        public static final int abc_ic_menu_overflow_material = 0x7f090027;
        @DrawableRes
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f090028;
        @DrawableRes
        public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f090029;
        @DrawableRes
        public static final int abc_ic_menu_share_mtrl_alpha = 0x7f09002a;
        @DrawableRes
        public static final int abc_ic_search_api_material = 0x7f09002b;
        @DrawableRes
        public static final int abc_ic_search_api_mtrl_alpha = 0x7f09002c;
        @DrawableRes
        public static final int abc_ic_star_black_16dp = 0x7f09002d;
        @DrawableRes
        public static final int abc_ic_star_black_36dp = 0x7f09002e;
        @DrawableRes
        public static final int abc_ic_star_black_48dp = 0x7f09002f;
        @DrawableRes
        public static final int abc_ic_star_half_black_16dp = 0x7f090030;
        @DrawableRes
        public static final int abc_ic_star_half_black_36dp = 0x7f090031;
        @DrawableRes
        public static final int abc_ic_star_half_black_48dp = 0x7f090032;
        @DrawableRes
        public static final int abc_ic_voice_search_api_material = 0x7f090033;
        @DrawableRes
        public static final int abc_ic_voice_search_api_mtrl_alpha = 0x7f090034;
        @DrawableRes
        public static final int abc_item_background_holo_dark = 0x7f090035;
        @DrawableRes
        public static final int abc_item_background_holo_light = 0x7f090036;
        @DrawableRes
        public static final int abc_list_divider_mtrl_alpha = 0x7f090037;
        @DrawableRes
        public static final int abc_list_focused_holo = 0x7f090038;
        @DrawableRes
        public static final int abc_list_longpressed_holo = 0x7f090039;
        @DrawableRes
        public static final int abc_list_pressed_holo_dark = 0x7f09003a;
        @DrawableRes
        public static final int abc_list_pressed_holo_light = 0x7f09003b;
        @DrawableRes
        public static final int abc_list_selector_background_transition_holo_dark = 0x7f09003c;
        @DrawableRes
        public static final int abc_list_selector_background_transition_holo_light = 0x7f09003d;
        @DrawableRes
        public static final int abc_list_selector_disabled_holo_dark = 0x7f09003e;
        @DrawableRes
        public static final int abc_list_selector_disabled_holo_light = 0x7f09003f;
        @DrawableRes
        public static final int abc_list_selector_holo_dark = 0x7f090040;
        @DrawableRes
        public static final int abc_list_selector_holo_light = 0x7f090041;
        @DrawableRes
        public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f090042;
        @DrawableRes
        public static final int abc_popup_background_mtrl_mult = 0x7f090043;
        @DrawableRes
        public static final int abc_ratingbar_full_material = 0x7f090044;
        @DrawableRes
        public static final int abc_ratingbar_indicator_material = 0x7f090045;
        @DrawableRes
        public static final int abc_ratingbar_material = 0x7f090046;
        @DrawableRes
        public static final int abc_ratingbar_small_material = 0x7f090047;
        @DrawableRes
        public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f090048;
        @DrawableRes
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f090049;
        @DrawableRes
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f09004a;
        @DrawableRes
        public static final int abc_scrubber_primary_mtrl_alpha = 0x7f09004b;
        @DrawableRes
        public static final int abc_scrubber_track_mtrl_alpha = 0x7f09004c;
        @DrawableRes
        public static final int abc_seekbar_thumb_material = 0x7f09004d;
        @DrawableRes
        public static final int abc_seekbar_tick_mark_material = 0x7f09004e;
        @DrawableRes
        public static final int abc_seekbar_track_material = 0x7f09004f;
        @DrawableRes
        public static final int abc_spinner_mtrl_am_alpha = 0x7f090050;
        @DrawableRes
        public static final int abc_spinner_textfield_background_material = 0x7f090051;
        @DrawableRes
        public static final int abc_switch_thumb_material = 0x7f090052;
        @DrawableRes
        public static final int abc_switch_track_mtrl_alpha = 0x7f090053;
        @DrawableRes
        public static final int abc_tab_indicator_material = 0x7f090054;
        @DrawableRes
        public static final int abc_tab_indicator_mtrl_alpha = 0x7f090055;
        @DrawableRes
        public static final int abc_text_cursor_material = 0x7f090056;
        @DrawableRes
        public static final int abc_text_select_handle_left_mtrl_dark = 0x7f090057;
        @DrawableRes
        public static final int abc_text_select_handle_left_mtrl_light = 0x7f090058;
        @DrawableRes
        public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f090059;
        @DrawableRes
        public static final int abc_text_select_handle_middle_mtrl_light = 0x7f09005a;
        @DrawableRes
        public static final int abc_text_select_handle_right_mtrl_dark = 0x7f09005b;
        @DrawableRes
        public static final int abc_text_select_handle_right_mtrl_light = 0x7f09005c;
        @DrawableRes
        public static final int abc_textfield_activated_mtrl_alpha = 0x7f09005d;
        @DrawableRes
        public static final int abc_textfield_default_mtrl_alpha = 0x7f09005e;
        @DrawableRes
        public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f09005f;
        @DrawableRes
        public static final int abc_textfield_search_default_mtrl_alpha = 0x7f090060;
        @DrawableRes
        public static final int abc_textfield_search_material = 0x7f090061;
        @DrawableRes
        public static final int abc_vector_test = 0x7f090062;
        @DrawableRes
        public static final int asy = 0x7f090063;
        @DrawableRes
        public static final int avd_hide_password = 0x7f090064;
        @DrawableRes
        public static final int avd_show_password = 0x7f090065;
        @DrawableRes
        public static final int backout = 0x7f090066;
        @DrawableRes
        public static final int bg_dialog_member_bottom = 0x7f090067;
        @DrawableRes
        public static final int bg_envelope_1 = 0x7f090068;
        @DrawableRes
        public static final int bg_envelope_2 = 0x7f090069;
        @DrawableRes
        public static final int bg_frame_blue = 0x7f09006a;
        @DrawableRes
        public static final int bg_notify_radius_rect = 0x7f09006b;
        @DrawableRes
        public static final int bg_play_seekabr = 0x7f09006c;
        @DrawableRes
        public static final int bg_radius_rect = 0x7f09006d;
        @DrawableRes
        public static final int blur_selector = 0x7f09006e;
        @DrawableRes
        public static final int btn_done_select_image = 0x7f09006f;
        @DrawableRes
        public static final int btn_round_bg = 0x7f090070;
        @DrawableRes
        public static final int btn_round_bg2 = 0x7f090071;
        @DrawableRes
        public static final int btn_round_white = 0x7f090072;
        @DrawableRes
        public static final int btn_round_white_border = 0x7f090073;
        @DrawableRes
        public static final int common_btn_bg = 0x7f090074;
        @DrawableRes
        public static final int common_btn_blue_bg = 0x7f090075;
        @DrawableRes
        public static final int common_btn_yellow_bg = 0x7f090076;
        @DrawableRes
        public static final int common_emoj_delete_expression = 0x7f090077;
        @DrawableRes
        public static final int common_emoj_dot_selected = 0x7f090078;
        @DrawableRes
        public static final int common_emoj_dot_unselected = 0x7f090079;
        @DrawableRes
        public static final int common_emoj_smile = 0x7f09007a;
        @DrawableRes
        public static final int common_emoj_smile_default = 0x7f09007b;
        @DrawableRes
        public static final int common_ic_dialog_close = 0x7f09007c;
        @DrawableRes
        public static final int common_network_error_gif = 0x7f09007d;
        @DrawableRes
        public static final int common_nodata_gif = 0x7f09007e;
        @DrawableRes
        public static final int common_permission_close = 0x7f09007f;
        @DrawableRes
        public static final int control_bar_bg = 0x7f090080;
        /**
         * R2.id.crop_image_menu_crop has the same name with the value 0x7f0c0050.
         */
        @DrawableRes
        public static final int crop_image_menu_crop = 0x7f090081;
        @DrawableRes
        public static final int crop_selector = 0x7f090082;
        @DrawableRes
        public static final int default_check = 0x7f090083;
        @DrawableRes
        public static final int default_error = 0x7f090084;
        @DrawableRes
        public static final int default_icon = 0x7f090085;
        @DrawableRes
        public static final int default_video_thumbnail = 0x7f090086;
        @DrawableRes
        public static final int design_bottom_navigation_item_background = 0x7f090087;
        @DrawableRes
        public static final int design_fab_background = 0x7f090088;
        @DrawableRes
        public static final int design_ic_visibility = 0x7f090089;
        @DrawableRes
        public static final int design_ic_visibility_off = 0x7f09008a;
        @DrawableRes
        public static final int design_password_eye = 0x7f09008b;
        @DrawableRes
        public static final int design_snackbar_background = 0x7f09008c;
        @DrawableRes
        public static final int dialog_background = 0x7f09008d;
        @DrawableRes
        public static final int dialog_btn_bg = 0x7f09008e;
        @DrawableRes
        public static final int dialog_btn_bg_left = 0x7f09008f;
        @DrawableRes
        public static final int dialog_btn_bg_mid = 0x7f090090;
        @DrawableRes
        public static final int dialog_btn_bg_right = 0x7f090091;
        @DrawableRes
        public static final int dialog_btn_negative_bg = 0x7f090092;
        @DrawableRes
        public static final int dialog_btn_positive_bg = 0x7f090093;
        @DrawableRes
        public static final int dialog_button_negative_bg = 0x7f090094;
        @DrawableRes
        public static final int dialog_button_positive_bg = 0x7f090095;
        @DrawableRes
        public static final int dialog_content_background = 0x7f090096;
        @DrawableRes
        public static final int dialog_content_background2 = 0x7f090097;
        @DrawableRes
        public static final int dialog_content_bottom_background = 0x7f090098;
        @DrawableRes
        public static final int dialog_edittext_bg = 0x7f090099;
        @DrawableRes
        public static final int dialog_header_backgroud = 0x7f09009a;
        @DrawableRes
        public static final int dialog_icon_close = 0x7f09009b;
        @DrawableRes
        public static final int dialog_icon_error = 0x7f09009c;
        @DrawableRes
        public static final int dialog_icon_fish = 0x7f09009d;
        @DrawableRes
        public static final int dialog_icon_success = 0x7f09009e;
        @DrawableRes
        public static final int dialog_icon_waring = 0x7f09009f;
        @DrawableRes
        public static final int dialog_ott_bg = 0x7f0900a0;
        @DrawableRes
        public static final int dialog_top_bg = 0x7f0900a1;
        @DrawableRes
        public static final int enlarge_video = 0x7f0900a2;
        /**
         * First of ten exo_controls_ drawable entries, 0x7f0900a3 through 0x7f0900ac when
         * exo_edit_mode_logo is included; without it there are nine, 0x7f0900a3 through
         * 0x7f0900ab.
         */
        @DrawableRes
        public static final int exo_controls_fastforward = 0x7f0900a3;
        @DrawableRes
        public static final int exo_controls_next = 0x7f0900a4;
        @DrawableRes
        public static final int exo_controls_pause = 0x7f0900a5;
        @DrawableRes
        public static final int exo_controls_play = 0x7f0900a6;
        @DrawableRes
        public static final int exo_controls_previous = 0x7f0900a7;
        @DrawableRes
        public static final int exo_controls_repeat_all = 0x7f0900a8;
        @DrawableRes
        public static final int exo_controls_repeat_off = 0x7f0900a9;
        @DrawableRes
        public static final int exo_controls_repeat_one = 0x7f0900aa;
        @DrawableRes
        public static final int exo_controls_rewind = 0x7f0900ab;
        @DrawableRes
        public static final int exo_edit_mode_logo = 0x7f0900ac;
        @DrawableRes
        public static final int frog_selector = 0x7f0900ad;
        @DrawableRes
        public static final int gift_control_point_click = 0x7f0900ae;
        @DrawableRes
        public static final int gift_control_point_click_bottom = 0x7f0900af;
        @DrawableRes
        public static final int gift_control_point_normal = 0x7f0900b0;
        @DrawableRes
        public static final int gift_control_point_normal_bottom = 0x7f0900b1;
        @DrawableRes
        public static final int guide_tip_tool_edit = 0x7f0900b2;
        @DrawableRes
        public static final int ic_action_arrow_back = 0x7f0900b3;
        @DrawableRes
        public static final int ic_action_arrow_back_gray = 0x7f0900b4;
        @DrawableRes
        public static final int ic_aiengine_tape = 0x7f0900b5;
        @DrawableRes
        public static final int ic_aiengine_tape_down = 0x7f0900b6;
        @DrawableRes
        public static final int ic_aiengine_volume1 = 0x7f0900b7;
        @DrawableRes
        public static final int ic_aiengine_volume2 = 0x7f0900b8;
        @DrawableRes
        public static final int ic_aiengine_volume3 = 0x7f0900b9;
        @DrawableRes
        public static final int ic_aiengine_volume4 = 0x7f0900ba;
        @DrawableRes
        public static final int ic_aiengine_volume5 = 0x7f0900bb;
        @DrawableRes
        public static final int ic_aiengine_volume6 = 0x7f0900bc;
        @DrawableRes
        public static final int ic_arrow_back_black = 0x7f0900bd;
        @DrawableRes
        public static final int ic_arrow_back_white = 0x7f0900be;
        @DrawableRes
        public static final int ic_audio_cover_default = 0x7f0900bf;
        @DrawableRes
        public static final int ic_back_top = 0x7f0900c0;
        @DrawableRes
        public static final int ic_brightness_high = 0x7f0900c1;
        @DrawableRes
        public static final int ic_brightness_low = 0x7f0900c2;
        @DrawableRes
        public static final int ic_brightness_medium = 0x7f0900c3;
        @DrawableRes
        public static final int ic_btn_close = 0x7f0900c4;
        @DrawableRes
        public static final int ic_close = 0x7f0900c5;
        @DrawableRes
        public static final int ic_delete = 0x7f0900c6;
        @DrawableRes
        public static final int ic_dialog_close = 0x7f0900c7;
        @DrawableRes
        public static final int ic_fast_forward = 0x7f0900c8;
        @DrawableRes
        public static final int ic_fast_rewind = 0x7f0900c9;
        @DrawableRes
        public static final int ic_gift_box = 0x7f0900ca;
        @DrawableRes
        public static final int ic_heart_normal = 0x7f0900cb;
        @DrawableRes
        public static final int ic_heart_selected = 0x7f0900cc;
        @DrawableRes
        public static final int ic_html_page_error = 0x7f0900cd;
        @DrawableRes
        public static final int ic_image_blur_normal = 0x7f0900ce;
        @DrawableRes
        public static final int ic_image_blur_selected = 0x7f0900cf;
        @DrawableRes
        public static final int ic_image_crop_normal = 0x7f0900d0;
        @DrawableRes
        public static final int ic_image_crop_selected = 0x7f0900d1;
        @DrawableRes
        public static final int ic_image_frog_normal = 0x7f0900d2;
        @DrawableRes
        public static final int ic_image_frog_selected = 0x7f0900d3;
        @DrawableRes
        public static final int ic_image_paint_normal = 0x7f0900d4;
        @DrawableRes
        public static final int ic_image_paint_selected = 0x7f0900d5;
        @DrawableRes
        public static final int ic_image_text_normal = 0x7f0900d6;
        @DrawableRes
        public static final int ic_image_text_selected = 0x7f0900d7;
        @DrawableRes
        public static final int ic_lock = 0x7f0900d8;
        @DrawableRes
        public static final int ic_lock_open = 0x7f0900d9;
        @DrawableRes
        public static final int ic_next = 0x7f0900da;
        @DrawableRes
        public static final int ic_next_unenabled = 0x7f0900db;
        @DrawableRes
        public static final int ic_notic_1 = 0x7f0900dc;
        @DrawableRes
        public static final int ic_notice_2 = 0x7f0900dd;
        @DrawableRes
        public static final int ic_notification = 0x7f0900de;
        @DrawableRes
        public static final int ic_notify_next = 0x7f0900df;
        @DrawableRes
        public static final int ic_notify_next_unenabled = 0x7f0900e0;
        @DrawableRes
        public static final int ic_notify_pause = 0x7f0900e1;
        @DrawableRes
        public static final int ic_notify_play = 0x7f0900e2;
        @DrawableRes
        public static final int ic_notify_previous = 0x7f0900e3;
        @DrawableRes
        public static final int ic_notify_previous_unenabled = 0x7f0900e4;
        @DrawableRes
        public static final int ic_pause = 0x7f0900e5;
        @DrawableRes
        public static final int ic_picker_imagefail = 0x7f0900e6;
        @DrawableRes
        public static final int ic_play = 0x7f0900e7;
        @DrawableRes
        public static final int ic_previous = 0x7f0900e8;
        @DrawableRes
        public static final int ic_previous_unenabled = 0x7f0900e9;
        @DrawableRes
        public static final int ic_push_close = 0x7f0900ea;
        @DrawableRes
        public static final int ic_refresh = 0x7f0900eb;
        @DrawableRes
        public static final int ic_refresh_black = 0x7f0900ec;
        @DrawableRes
        public static final int ic_retry = 0x7f0900ed;
        @DrawableRes
        public static final int ic_rotate_icon = 0x7f0900ee;
        @DrawableRes
        public static final int ic_rotate_left = 0x7f0900ef;
        @DrawableRes
        public static final int ic_rotate_right = 0x7f0900f0;
        @DrawableRes
        public static final int ic_search = 0x7f0900f1;
        @DrawableRes
        public static final int ic_search_hint = 0x7f0900f2;
        @DrawableRes
        public static final int ic_tab_tips_number = 0x7f0900f3;
        @DrawableRes
        public static final int ic_video_grid = 0x7f0900f4;
        @DrawableRes
        public static final int ic_video_mute = 0x7f0900f5;
        @DrawableRes
        public static final int ic_volume_off = 0x7f0900f6;
        @DrawableRes
        public static final int ic_volume_up = 0x7f0900f7;
        @DrawableRes
        public static final int ic_water_mask = 0x7f0900f8;
        @DrawableRes
        public static final int info_panel_bg = 0x7f0900f9;
        /**
         * R2.id.loading_anim has the same name with the value 0x7f0c00d7.
         */
        @DrawableRes
        public static final int loading_anim = 0x7f0900fa;
        @DrawableRes
        public static final int menu_item_dark_bg = 0x7f0900fb;
        @DrawableRes
        public static final int menu_item_light_bg = 0x7f0900fc;
        @DrawableRes
        public static final int native_page_dialog_button_negative_bg = 0x7f0900fd;
        @DrawableRes
        public static final int native_page_dialog_button_negative_ott_bg = 0x7f0900fe;
        @DrawableRes
        public static final int native_page_dialog_button_positve_bg = 0x7f0900ff;
        @DrawableRes
        public static final int native_page_dialog_button_positve_ott_bg = 0x7f090100;
        @DrawableRes
        public static final int navigation_empty_icon = 0x7f090101;
        @DrawableRes
        public static final int new_pause_video = 0x7f090102;
        @DrawableRes
        public static final int new_play_video = 0x7f090103;
        @DrawableRes
        public static final int notification_action_background = 0x7f090104;
        @DrawableRes
        public static final int notification_bg = 0x7f090105;
        @DrawableRes
        public static final int notification_bg_low = 0x7f090106;
        @DrawableRes
        public static final int notification_bg_low_normal = 0x7f090107;
        @DrawableRes
        public static final int notification_bg_low_pressed = 0x7f090108;
        @DrawableRes
        public static final int notification_bg_normal = 0x7f090109;
        @DrawableRes
        public static final int notification_bg_normal_pressed = 0x7f09010a;
        @DrawableRes
        public static final int notification_icon_background = 0x7f09010b;
        @DrawableRes
        public static final int notification_template_icon_bg = 0x7f09010c;
        @DrawableRes
        public static final int notification_template_icon_low_bg = 0x7f09010d;
        @DrawableRes
        public static final int notification_tile_bg = 0x7f09010e;
        @DrawableRes
        public static final int notify_img_1 = 0x7f09010f;
        @DrawableRes
        public static final int notify_img_2 = 0x7f090110;
        @DrawableRes
        public static final int notify_img_bg = 0x7f090111;
        @DrawableRes
        public static final int notify_panel_notification_icon_bg = 0x7f090112;
        @DrawableRes
        public static final int paint_selector = 0x7f090113;
        @DrawableRes
        public static final int permission_blue_bg = 0x7f090114;
        @DrawableRes
        public static final int permission_blue_open_bg = 0x7f090115;
        @DrawableRes
        public static final int permission_list_bg = 0x7f090116;
        @DrawableRes
        public static final int permission_switcher_open = 0x7f090117;
        @DrawableRes
        public static final int permission_white_bg = 0x7f090118;
        @DrawableRes
        public static final int permission_white_btn_bg = 0x7f090119;
        @DrawableRes
        public static final int photoview_action_bg = 0x7f09011a;
        @DrawableRes
        public static final int photoview_page_bg = 0x7f09011b;
        @DrawableRes
        public static final int picker_actionbar_translucent = 0x7f09011c;
        @DrawableRes
        public static final int picker_photogrid_selector = 0x7f09011d;
        @DrawableRes
        public static final int player_seekbar_bg = 0x7f09011e;
        @DrawableRes
        public static final int player_seekbar_thumb = 0x7f09011f;
        @DrawableRes
        public static final int player_seekbar_watched_bg = 0x7f090120;
        @DrawableRes
        public static final int scrollbar_ver_thumb = 0x7f090121;
        @DrawableRes
        public static final int search_view_bg = 0x7f090122;
        @DrawableRes
        public static final int search_view_bg_dark = 0x7f090123;
        @DrawableRes
        public static final int seek_thumb_normal = 0x7f090124;
        @DrawableRes
        public static final int seek_thumb_pressed = 0x7f090125;
        @DrawableRes
        public static final int seekbar_audio_bg = 0x7f090126;
        @DrawableRes
        public static final int shape_round_white_bg = 0x7f090127;
        @DrawableRes
        public static final int shrink_video = 0x7f090128;
        @DrawableRes
        public static final int text_indicator = 0x7f090129;
        @DrawableRes
        public static final int text_selector = 0x7f09012a;
        @DrawableRes
        public static final int toast_bg = 0x7f09012b;
        @DrawableRes
        public static final int toast_bg2 = 0x7f09012c;
        @DrawableRes
        public static final int toast_icon = 0x7f09012d;
        @DrawableRes
        public static final int tool_bar_bg = 0x7f09012e;
        @DrawableRes
        public static final int toolbar_menu_item_bg = 0x7f09012f;
        @DrawableRes
        public static final int toolbar_menu_item_bg2 = 0x7f090130;
        @DrawableRes
        public static final int tooltip_frame_dark = 0x7f090131;
        @DrawableRes
        public static final int tooltip_frame_light = 0x7f090132;
        @DrawableRes
        public static final int top_shadow_bg = 0x7f090133;
        /**
         * R2.color.transparent has the same name with the value 0x7f060089. Each must go to a call
         * that expects its own kind, and the annotations let lint tell them apart.
         */
        @DrawableRes
        public static final int transparent = 0x7f090134;
        @DrawableRes
        public static final int video_back_bg = 0x7f090135;
        @DrawableRes
        public static final int video_continue_play = 0x7f090136;
        @DrawableRes
        public static final int volume_progress_bg = 0x7f090137;
        /**
         * Last drawable entry. Its low half, 0x0138, is 312, matching the count.
         */
        @DrawableRes
        public static final int web_content_bg = 0x7f090138;
    }

    public static final class dimen {
        /**
         * The first dimension entry, with upper half 0x7f08.
         */
        @DimenRes
        public static final int abc_action_bar_content_inset_material = 0x7f080001;
        @DimenRes
        public static final int abc_action_bar_content_inset_with_nav = 0x7f080002;
        @DimenRes
        public static final int abc_action_bar_default_height_material = 0x7f080003;
        @DimenRes
        public static final int abc_action_bar_default_padding_end_material = 0x7f080004;
        @DimenRes
        public static final int abc_action_bar_default_padding_start_material = 0x7f080005;
        @DimenRes
        public static final int abc_action_bar_elevation_material = 0x7f080006;
        @DimenRes
        public static final int abc_action_bar_icon_vertical_padding_material = 0x7f080007;
        @DimenRes
        public static final int abc_action_bar_overflow_padding_end_material = 0x7f080008;
        @DimenRes
        public static final int abc_action_bar_overflow_padding_start_material = 0x7f080009;
        @DimenRes
        public static final int abc_action_bar_progress_bar_size = 0x7f08000a;
        @DimenRes
        public static final int abc_action_bar_stacked_max_height = 0x7f08000b;
        @DimenRes
        public static final int abc_action_bar_stacked_tab_max_width = 0x7f08000c;
        @DimenRes
        public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f08000d;
        @DimenRes
        public static final int abc_action_bar_subtitle_top_margin_material = 0x7f08000e;
        @DimenRes
        public static final int abc_action_button_min_height_material = 0x7f08000f;
        @DimenRes
        public static final int abc_action_button_min_width_material = 0x7f080010;
        @DimenRes
        public static final int abc_action_button_min_width_overflow_material = 0x7f080011;
        @DimenRes
        public static final int abc_alert_dialog_button_bar_height = 0x7f080012;
        @DimenRes
        public static final int abc_alert_dialog_button_dimen = 0x7f080013;
        @DimenRes
        public static final int abc_button_inset_horizontal_material = 0x7f080014;
        @DimenRes
        public static final int abc_button_inset_vertical_material = 0x7f080015;
        @DimenRes
        public static final int abc_button_padding_horizontal_material = 0x7f080016;
        @DimenRes
        public static final int abc_button_padding_vertical_material = 0x7f080017;
        @DimenRes
        public static final int abc_cascading_menus_min_smallest_width = 0x7f080018;
        @DimenRes
        public static final int abc_config_prefDialogWidth = 0x7f080019;
        @DimenRes
        public static final int abc_control_corner_material = 0x7f08001a;
        @DimenRes
        public static final int abc_control_inset_material = 0x7f08001b;
        @DimenRes
        public static final int abc_control_padding_material = 0x7f08001c;
        @DimenRes
        public static final int abc_dialog_fixed_height_major = 0x7f08001d;
        @DimenRes
        public static final int abc_dialog_fixed_height_minor = 0x7f08001e;
        @DimenRes
        public static final int abc_dialog_fixed_width_major = 0x7f08001f;
        @DimenRes
        public static final int abc_dialog_fixed_width_minor = 0x7f080020;
        @DimenRes
        public static final int abc_dialog_list_padding_bottom_no_buttons = 0x7f080021;
        @DimenRes
        public static final int abc_dialog_list_padding_top_no_title = 0x7f080022;
        @DimenRes
        public static final int abc_dialog_list_padding_vertical_material = 0x7f080023;
        @DimenRes
        public static final int abc_dialog_min_width_major = 0x7f080024;
        @DimenRes
        public static final int abc_dialog_min_width_minor = 0x7f080025;
        @DimenRes
        public static final int abc_dialog_padding_material = 0x7f080026;
        @DimenRes
        public static final int abc_dialog_padding_top_material = 0x7f080027;
        @DimenRes
        public static final int abc_dialog_title_divider_material = 0x7f080028;
        @DimenRes
        public static final int abc_disabled_alpha_material_dark = 0x7f080029;
        @DimenRes
        public static final int abc_disabled_alpha_material_light = 0x7f08002a;
        @DimenRes
        public static final int abc_dropdownitem_icon_width = 0x7f08002b;
        @DimenRes
        public static final int abc_dropdownitem_text_padding_left = 0x7f08002c;
        @DimenRes
        public static final int abc_dropdownitem_text_padding_right = 0x7f08002d;
        @DimenRes
        public static final int abc_edit_text_inset_bottom_material = 0x7f08002e;
        @DimenRes
        public static final int abc_edit_text_inset_horizontal_material = 0x7f08002f;
        @DimenRes
        public static final int abc_edit_text_inset_top_material = 0x7f080030;
        @DimenRes
        public static final int abc_floating_window_z = 0x7f080031;
        @DimenRes
        public static final int abc_list_item_padding_horizontal_material = 0x7f080032;
        @DimenRes
        public static final int abc_panel_menu_list_width = 0x7f080033;
        @DimenRes
        public static final int abc_progress_bar_height_material = 0x7f080034;
        @DimenRes
        public static final int abc_search_view_preferred_height = 0x7f080035;
        @DimenRes
        public static final int abc_search_view_preferred_width = 0x7f080036;
        @DimenRes
        public static final int abc_search_view_text_min_width = 0x7f080037;
        @DimenRes
        public static final int abc_seekbar_track_background_height_material = 0x7f080038;
        @DimenRes
        public static final int abc_seekbar_track_progress_height_material = 0x7f080039;
        @DimenRes
        public static final int abc_select_dialog_padding_start_material = 0x7f08003a;
        @DimenRes
        public static final int abc_switch_padding = 0x7f08003b;
        @DimenRes
        public static final int abc_text_size_body_1_material = 0x7f08003c;
        @DimenRes
        public static final int abc_text_size_body_2_material = 0x7f08003d;
        @DimenRes
        public static final int abc_text_size_button_material = 0x7f08003e;
        @DimenRes
        public static final int abc_text_size_caption_material = 0x7f08003f;
        @DimenRes
        public static final int abc_text_size_display_1_material = 0x7f080040;
        @DimenRes
        public static final int abc_text_size_display_2_material = 0x7f080041;
        @DimenRes
        public static final int abc_text_size_display_3_material = 0x7f080042;
        @DimenRes
        public static final int abc_text_size_display_4_material = 0x7f080043;
        @DimenRes
        public static final int abc_text_size_headline_material = 0x7f080044;
        @DimenRes
        public static final int abc_text_size_large_material = 0x7f080045;
        @DimenRes
        public static final int abc_text_size_medium_material = 0x7f080046;
        @DimenRes
        public static final int abc_text_size_menu_header_material = 0x7f080047;
        @DimenRes
        public static final int abc_text_size_menu_material = 0x7f080048;
        @DimenRes
        public static final int abc_text_size_small_material = 0x7f080049;
        @DimenRes
        public static final int abc_text_size_subhead_material = 0x7f08004a;
        @DimenRes
        public static final int abc_text_size_subtitle_material_toolbar = 0x7f08004b;
        @DimenRes
        public static final int abc_text_size_title_material = 0x7f08004c;
        @DimenRes
        public static final int abc_text_size_title_material_toolbar = 0x7f08004d;
        /**
         * actionbar_size, at 0x7f08004e, follows the 77 abc_ dimension entries; 0x4d is 77. "act"
         * sorts after "abc".
         */
        @DimenRes
        public static final int actionbar_size = 0x7f08004e;
        @DimenRes
        public static final int activity_horizontal_margin = 0x7f08004f;
        @DimenRes
        public static final int activity_vertical_margin = 0x7f080050;
        @DimenRes
        public static final int aiengine_time_size = 0x7f080051;
        @DimenRes
        public static final int aiengine_title_size = 0x7f080052;
        @DimenRes
        public static final int aiengine_top_padding = 0x7f080053;
        @DimenRes
        public static final int cardview_compat_inset_shadow = 0x7f080054;
        @DimenRes
        public static final int cardview_default_elevation = 0x7f080055;
        @DimenRes
        public static final int cardview_default_radius = 0x7f080056;
        @DimenRes
        public static final int compat_button_inset_horizontal_material = 0x7f080057;
        @DimenRes
        public static final int compat_button_inset_vertical_material = 0x7f080058;
        @DimenRes
        public static final int compat_button_padding_horizontal_material = 0x7f080059;
        @DimenRes
        public static final int compat_button_padding_vertical_material = 0x7f08005a;
        @DimenRes
        public static final int compat_control_corner_material = 0x7f08005b;
        @DimenRes
        public static final int crop_actionbar_size = 0x7f08005c;
        @DimenRes
        public static final int design_appbar_elevation = 0x7f08005d;
        @DimenRes
        public static final int design_bottom_navigation_active_item_max_width = 0x7f08005e;
        @DimenRes
        public static final int design_bottom_navigation_active_text_size = 0x7f08005f;
        @DimenRes
        public static final int design_bottom_navigation_elevation = 0x7f080060;
        @DimenRes
        public static final int design_bottom_navigation_height = 0x7f080061;
        @DimenRes
        public static final int design_bottom_navigation_item_max_width = 0x7f080062;
        @DimenRes
        public static final int design_bottom_navigation_item_min_width = 0x7f080063;
        @DimenRes
        public static final int design_bottom_navigation_margin = 0x7f080064;
        @DimenRes
        public static final int design_bottom_navigation_shadow_height = 0x7f080065;
        @DimenRes
        public static final int design_bottom_navigation_text_size = 0x7f080066;
        @DimenRes
        public static final int design_bottom_sheet_modal_elevation = 0x7f080067;
        @DimenRes
        public static final int design_bottom_sheet_peek_height_min = 0x7f080068;
        @DimenRes
        public static final int design_fab_border_width = 0x7f080069;
        @DimenRes
        public static final int design_fab_elevation = 0x7f08006a;
        @DimenRes
        public static final int design_fab_image_size = 0x7f08006b;
        @DimenRes
        public static final int design_fab_size_mini = 0x7f08006c;
        @DimenRes
        public static final int design_fab_size_normal = 0x7f08006d;
        @DimenRes
        public static final int design_fab_translation_z_pressed = 0x7f08006e;
        @DimenRes
        public static final int design_navigation_elevation = 0x7f08006f;
        @DimenRes
        public static final int design_navigation_icon_padding = 0x7f080070;
        @DimenRes
        public static final int design_navigation_icon_size = 0x7f080071;
        @DimenRes
        public static final int design_navigation_max_width = 0x7f080072;
        @DimenRes
        public static final int design_navigation_padding_bottom = 0x7f080073;
        @DimenRes
        public static final int design_navigation_separator_vertical_padding = 0x7f080074;
        @DimenRes
        public static final int design_snackbar_action_inline_max_width = 0x7f080075;
        @DimenRes
        public static final int design_snackbar_background_corner_radius = 0x7f080076;
        @DimenRes
        public static final int design_snackbar_elevation = 0x7f080077;
        @DimenRes
        public static final int design_snackbar_extra_spacing_horizontal = 0x7f080078;
        @DimenRes
        public static final int design_snackbar_max_width = 0x7f080079;
        @DimenRes
        public static final int design_snackbar_min_width = 0x7f08007a;
        @DimenRes
        public static final int design_snackbar_padding_horizontal = 0x7f08007b;
        @DimenRes
        public static final int design_snackbar_padding_vertical = 0x7f08007c;
        @DimenRes
        public static final int design_snackbar_padding_vertical_2lines = 0x7f08007d;
        @DimenRes
        public static final int design_snackbar_text_size = 0x7f08007e;
        @DimenRes
        public static final int design_tab_max_width = 0x7f08007f;
        @DimenRes
        public static final int design_tab_scrollable_min_width = 0x7f080080;
        @DimenRes
        public static final int design_tab_text_size = 0x7f080081;
        @DimenRes
        public static final int design_tab_text_size_2line = 0x7f080082;
        @DimenRes
        public static final int dialog_big_image = 0x7f080083;
        @DimenRes
        public static final int disabled_alpha_material_dark = 0x7f080084;
        @DimenRes
        public static final int disabled_alpha_material_light = 0x7f080085;
        @DimenRes
        public static final int exo_media_button_height = 0x7f080086;
        @DimenRes
        public static final int exo_media_button_width = 0x7f080087;
        @DimenRes
        public static final int fastscroll_default_thickness = 0x7f080088;
        @DimenRes
        public static final int fastscroll_margin = 0x7f080089;
        @DimenRes
        public static final int fastscroll_minimum_range = 0x7f08008a;
        @DimenRes
        public static final int folder_cover_size = 0x7f08008b;
        @DimenRes
        public static final int highlight_alpha_material_colored = 0x7f08008c;
        @DimenRes
        public static final int highlight_alpha_material_dark = 0x7f08008d;
        @DimenRes
        public static final int highlight_alpha_material_light = 0x7f08008e;
        @DimenRes
        public static final int hint_alpha_material_dark = 0x7f08008f;
        @DimenRes
        public static final int hint_alpha_material_light = 0x7f080090;
        @DimenRes
        public static final int hint_pressed_alpha_material_dark = 0x7f080091;
        @DimenRes
        public static final int hint_pressed_alpha_material_light = 0x7f080092;
        @DimenRes
        public static final int image_size = 0x7f080093;
        @DimenRes
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f080094;
        @DimenRes
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f080095;
        @DimenRes
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f080096;
        @DimenRes
        public static final int notification_action_icon_size = 0x7f080097;
        @DimenRes
        public static final int notification_action_text_size = 0x7f080098;
        @DimenRes
        public static final int notification_big_circle_margin = 0x7f080099;
        @DimenRes
        public static final int notification_content_margin_start = 0x7f08009a;
        @DimenRes
        public static final int notification_large_icon_height = 0x7f08009b;
        @DimenRes
        public static final int notification_large_icon_width = 0x7f08009c;
        @DimenRes
        public static final int notification_main_column_padding_top = 0x7f08009d;
        @DimenRes
        public static final int notification_media_narrow_margin = 0x7f08009e;
        @DimenRes
        public static final int notification_right_icon_size = 0x7f08009f;
        @DimenRes
        public static final int notification_right_side_padding_top = 0x7f0800a0;
        @DimenRes
        public static final int notification_small_icon_background_padding = 0x7f0800a1;
        @DimenRes
        public static final int notification_small_icon_size_as_large = 0x7f0800a2;
        @DimenRes
        public static final int notification_subtext_size = 0x7f0800a3;
        @DimenRes
        public static final int notification_top_pad = 0x7f0800a4;
        @DimenRes
        public static final int notification_top_pad_large_text = 0x7f0800a5;
        @DimenRes
        public static final int picker_border_size = 0x7f0800a6;
        @DimenRes
        public static final int picker_photo_size = 0x7f0800a7;
        @DimenRes
        public static final int picker_photo_spacing = 0x7f0800a8;
        @DimenRes
        public static final int space_size = 0x7f0800a9;
        @DimenRes
        public static final int toolbar_title_max_width = 0x7f0800aa;
        @DimenRes
        public static final int tooltip_corner_radius = 0x7f0800ab;
        @DimenRes
        public static final int tooltip_horizontal_padding = 0x7f0800ac;
        @DimenRes
        public static final int tooltip_margin = 0x7f0800ad;
        @DimenRes
        public static final int tooltip_precise_anchor_extra_offset = 0x7f0800ae;
        @DimenRes
        public static final int tooltip_precise_anchor_threshold = 0x7f0800af;
        @DimenRes
        public static final int tooltip_vertical_padding = 0x7f0800b0;
        @DimenRes
        public static final int tooltip_y_offset_non_touch = 0x7f0800b1;
        /**
         * Last dimension entry. Its low half, 0x00b2, is 178, matching the count.
         */
        @DimenRes
        public static final int tooltip_y_offset_touch = 0x7f0800b2;
    }

    public static final class color {
        /**
         * The first colour entry, with upper half 0x7f06.
         */
        @ColorRes
        public static final int abc_background_cache_hint_selector_material_dark = 0x7f060001;
        @ColorRes
        public static final int abc_background_cache_hint_selector_material_light = 0x7f060002;
        @ColorRes
        public static final int abc_btn_colored_borderless_text_material = 0x7f060003;
        @ColorRes
        public static final int abc_btn_colored_text_material = 0x7f060004;
        @ColorRes
        public static final int abc_color_highlight_material = 0x7f060005;
        @ColorRes
        public static final int abc_hint_foreground_material_dark = 0x7f060006;
        @ColorRes
        public static final int abc_hint_foreground_material_light = 0x7f060007;
        @ColorRes
        public static final int abc_input_method_navigation_guard = 0x7f060008;
        @ColorRes
        public static final int abc_primary_text_disable_only_material_dark = 0x7f060009;
        @ColorRes
        public static final int abc_primary_text_disable_only_material_light = 0x7f06000a;
        @ColorRes
        public static final int abc_primary_text_material_dark = 0x7f06000b;
        @ColorRes
        public static final int abc_primary_text_material_light = 0x7f06000c;
        @ColorRes
        public static final int abc_search_url_text = 0x7f06000d;
        @ColorRes
        public static final int abc_search_url_text_normal = 0x7f06000e;
        @ColorRes
        public static final int abc_search_url_text_pressed = 0x7f06000f;
        @ColorRes
        public static final int abc_search_url_text_selected = 0x7f060010;
        @ColorRes
        public static final int abc_secondary_text_material_dark = 0x7f060011;
        @ColorRes
        public static final int abc_secondary_text_material_light = 0x7f060012;
        @ColorRes
        public static final int abc_tint_btn_checkable = 0x7f060013;
        @ColorRes
        public static final int abc_tint_default = 0x7f060014;
        @ColorRes
        public static final int abc_tint_edittext = 0x7f060015;
        @ColorRes
        public static final int abc_tint_seek_thumb = 0x7f060016;
        @ColorRes
        public static final int abc_tint_spinner = 0x7f060017;
        @ColorRes
        public static final int abc_tint_switch_thumb = 0x7f060018;
        @ColorRes
        public static final int abc_tint_switch_track = 0x7f060019;
        @ColorRes
        public static final int accent_material_dark = 0x7f06001a;
        @ColorRes
        public static final int accent_material_light = 0x7f06001b;
        @ColorRes
        public static final int action_mode_bg = 0x7f06001c;
        @ColorRes
        public static final int actionbar_bg = 0x7f06001d;
        @ColorRes
        public static final int actionbar_menu_color = 0x7f06001e;
        @ColorRes
        public static final int actionbar_subtitle_color = 0x7f06001f;
        @ColorRes
        public static final int actionbar_title_color = 0x7f060020;
        @ColorRes
        public static final int aiengine_bg_color = 0x7f060021;
        @ColorRes
        public static final int aiengine_time_color = 0x7f060022;
        @ColorRes
        public static final int aiengine_title_color = 0x7f060023;
        @ColorRes
        public static final int background_floating_material_dark = 0x7f060024;
        @ColorRes
        public static final int background_floating_material_light = 0x7f060025;
        @ColorRes
        public static final int background_material_dark = 0x7f060026;
        @ColorRes
        public static final int background_material_light = 0x7f060027;
        @ColorRes
        public static final int black = 0x7f060028;
        @ColorRes
        public static final int bright_foreground_disabled_material_dark = 0x7f060029;
        @ColorRes
        public static final int bright_foreground_disabled_material_light = 0x7f06002a;
        @ColorRes
        public static final int bright_foreground_inverse_material_dark = 0x7f06002b;
        @ColorRes
        public static final int bright_foreground_inverse_material_light = 0x7f06002c;
        @ColorRes
        public static final int bright_foreground_material_dark = 0x7f06002d;
        @ColorRes
        public static final int bright_foreground_material_light = 0x7f06002e;
        @ColorRes
        public static final int button_material_dark = 0x7f06002f;
        @ColorRes
        public static final int button_material_light = 0x7f060030;
        @ColorRes
        public static final int cardview_dark_background = 0x7f060031;
        @ColorRes
        public static final int cardview_light_background = 0x7f060032;
        @ColorRes
        public static final int cardview_shadow_end_color = 0x7f060033;
        @ColorRes
        public static final int cardview_shadow_start_color = 0x7f060034;
        @ColorRes
        public static final int common_permission_tip_division = 0x7f060035;
        @ColorRes
        public static final int common_text_black = 0x7f060036;
        @ColorRes
        public static final int crop_actionbar_bg = 0x7f060037;
        @ColorRes
        public static final int default_text_color = 0x7f060038;
        @ColorRes
        public static final int design_bottom_navigation_shadow_color = 0x7f060039;
        @ColorRes
        public static final int design_error = 0x7f06003a;
        @ColorRes
        public static final int design_fab_shadow_end_color = 0x7f06003b;
        @ColorRes
        public static final int design_fab_shadow_mid_color = 0x7f06003c;
        @ColorRes
        public static final int design_fab_shadow_start_color = 0x7f06003d;
        @ColorRes
        public static final int design_fab_stroke_end_inner_color = 0x7f06003e;
        @ColorRes
        public static final int design_fab_stroke_end_outer_color = 0x7f06003f;
        @ColorRes
        public static final int design_fab_stroke_top_inner_color = 0x7f060040;
        @ColorRes
        public static final int design_fab_stroke_top_outer_color = 0x7f060041;
        @ColorRes
        public static final int design_snackbar_background_color = 0x7f060042;
        @ColorRes
        public static final int design_tint_password_toggle = 0x7f060043;
        @ColorRes
        public static final int dialog_error_text_color = 0x7f060044;
        @ColorRes
        public static final int dialog_success_text_color = 0x7f060045;
        @ColorRes
        public static final int dialog_waring_text_color = 0x7f060046;
        @ColorRes
        public static final int dim_foreground_disabled_material_dark = 0x7f060047;
        @ColorRes
        public static final int dim_foreground_disabled_material_light = 0x7f060048;
        @ColorRes
        public static final int dim_foreground_material_dark = 0x7f060049;
        @ColorRes
        public static final int dim_foreground_material_light = 0x7f06004a;
        @ColorRes
        public static final int emojicon_tab_nomal = 0x7f06004b;
        @ColorRes
        public static final int emojicon_tab_selected = 0x7f06004c;
        @ColorRes
        public static final int error_color_material = 0x7f06004d;
        @ColorRes
        public static final int exo_edit_mode_background_color = 0x7f06004e;
        @ColorRes
        public static final int folder_text_color = 0x7f06004f;
        @ColorRes
        public static final int foreground_material_dark = 0x7f060050;
        @ColorRes
        public static final int foreground_material_light = 0x7f060051;
        @ColorRes
        public static final int highlighted_text_material_dark = 0x7f060052;
        @ColorRes
        public static final int highlighted_text_material_light = 0x7f060053;
        @ColorRes
        public static final int hint_foreground_material_dark = 0x7f060054;
        @ColorRes
        public static final int hint_foreground_material_light = 0x7f060055;
        /**
         * Names are compared character by character, not as numbers. That is why material_grey_50
         * sits at 0x7f06005d, between material_grey_300 and material_grey_600: '5' falls between
         * '3' and '6'.
         */
        @ColorRes
        public static final int material_blue_grey_800 = 0x7f060056;
        @ColorRes
        public static final int material_blue_grey_900 = 0x7f060057;
        @ColorRes
        public static final int material_blue_grey_950 = 0x7f060058;
        @ColorRes
        public static final int material_deep_teal_200 = 0x7f060059;
        @ColorRes
        public static final int material_deep_teal_500 = 0x7f06005a;
        @ColorRes
        public static final int material_grey_100 = 0x7f06005b;
        @ColorRes
        public static final int material_grey_300 = 0x7f06005c;
        @ColorRes
        public static final int material_grey_50 = 0x7f06005d;
        @ColorRes
        public static final int material_grey_600 = 0x7f06005e;
        @ColorRes
        public static final int material_grey_800 = 0x7f06005f;
        @ColorRes
        public static final int material_grey_850 = 0x7f060060;
        @ColorRes
        public static final int material_grey_900 = 0x7f060061;
        @ColorRes
        public static final int notification_action_color_filter = 0x7f060062;
        @ColorRes
        public static final int notification_icon_bg_color = 0x7f060063;
        @ColorRes
        public static final int notification_material_background_media_default_color = 0x7f060064;
        @ColorRes
        public static final int picker_color = 0x7f060065;
        @ColorRes
        public static final int picker_grid_state_focused = 0x7f060066;
        @ColorRes
        public static final int picker_grid_state_pressed = 0x7f060067;
        @ColorRes
        public static final int picker_imageloading = 0x7f060068;
        @ColorRes
        public static final int preview_actionbar_bg = 0x7f060069;
        @ColorRes
        public static final int primary_dark_material_dark = 0x7f06006a;
        @ColorRes
        public static final int primary_dark_material_light = 0x7f06006b;
        @ColorRes
        public static final int primary_material_dark = 0x7f06006c;
        @ColorRes
        public static final int primary_material_light = 0x7f06006d;
        @ColorRes
        public static final int primary_text_default_material_dark = 0x7f06006e;
        @ColorRes
        public static final int primary_text_default_material_light = 0x7f06006f;
        @ColorRes
        public static final int primary_text_disabled_material_dark = 0x7f060070;
        @ColorRes
        public static final int primary_text_disabled_material_light = 0x7f060071;
        @ColorRes
        public static final int rb_text_color_selector = 0x7f060072;
        @ColorRes
        public static final int ripple_material_dark = 0x7f060073;
        @ColorRes
        public static final int ripple_material_light = 0x7f060074;
        @ColorRes
        public static final int secondary_text_default_material_dark = 0x7f060075;
        @ColorRes
        public static final int secondary_text_default_material_light = 0x7f060076;
        @ColorRes
        public static final int secondary_text_disabled_material_dark = 0x7f060077;
        @ColorRes
        public static final int secondary_text_disabled_material_light = 0x7f060078;
        @ColorRes
        public static final int segment_text_color = 0x7f060079;
        @ColorRes
        public static final int sliding_tab_text_black = 0x7f06007a;
        @ColorRes
        public static final int statusbar_color = 0x7f06007b;
        @ColorRes
        public static final int switch_thumb_disabled_material_dark = 0x7f06007c;
        @ColorRes
        public static final int switch_thumb_disabled_material_light = 0x7f06007d;
        @ColorRes
        public static final int switch_thumb_material_dark = 0x7f06007e;
        @ColorRes
        public static final int switch_thumb_material_light = 0x7f06007f;
        @ColorRes
        public static final int switch_thumb_normal_material_dark = 0x7f060080;
        @ColorRes
        public static final int switch_thumb_normal_material_light = 0x7f060081;
        @ColorRes
        public static final int theme_color = 0x7f060082;
        @ColorRes
        public static final int theme_color_dark = 0x7f060083;
        @ColorRes
        public static final int toolbar_color = 0x7f060084;
        @ColorRes
        public static final int toolbar_content_color = 0x7f060085;
        @ColorRes
        public static final int toolbar_content_light_color = 0x7f060086;
        @ColorRes
        public static final int tooltip_background_dark = 0x7f060087;
        @ColorRes
        public static final int tooltip_background_light = 0x7f060088;
        /**
         * R2.drawable.transparent has the same name with the value 0x7f090134.
         */
        @ColorRes
        public static final int transparent = 0x7f060089;
        @ColorRes
        public static final int video_gray = 0x7f06008a;
        @ColorRes
        public static final int video_toolbar_text = 0x7f06008b;
        @ColorRes
        public static final int viewfinder_border = 0x7f06008c;
        @ColorRes
        public static final int viewfinder_laser = 0x7f06008d;
        @ColorRes
        public static final int viewfinder_mask = 0x7f06008e;
        @ColorRes
        public static final int white = 0x7f06008f;
        @ColorRes
        public static final int window_background = 0x7f060090;
        @ColorRes
        public static final int wx_score_name_color = 0x7f060091;
        @ColorRes
        public static final int wx_score_notice_color = 0x7f060092;
        @ColorRes
        public static final int wx_zuoye_diliver_color = 0x7f060093;
        @ColorRes
        public static final int wx_zuoye_item_jiafen_text_color = 0x7f060094;
        @ColorRes
        public static final int wx_zuoye_item_title_text_color = 0x7f060095;
        /**
         * Last colour entry. Its low half, 0x0096, is 150, matching the count.
         */
        @ColorRes
        public static final int wx_zuoye_text_color = 0x7f060096;
    }

    public static final class bool {
        @BoolRes
        public static final int abc_action_bar_embed_tabs = 0x7f050001;
        @BoolRes
        public static final int abc_action_bar_embed_tabs_pre_jb = 0x7f050002;
        @BoolRes
        public static final int abc_action_bar_expanded_action_views_exclusive = 0x7f050003;
        @BoolRes
        public static final int abc_allow_stacked_button_bar = 0x7f050004;
        @BoolRes
        public static final int abc_config_actionMenuItemAllCaps = 0x7f050005;
        @BoolRes
        public static final int abc_config_allowActionMenuItemTextWithIcon = 0x7f050006;
        @BoolRes
        public static final int abc_config_closeDialogWhenTouchOutside = 0x7f050007;
        /**
         * Last boolean entry. Its low half, 0x0008, equals the count of 8.
         */
        @BoolRes
        public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 0x7f050008;
    }

    public static final class attr {
        /**
         * The first attribute entry, with upper half 0x7f04.
         */
        @AttrRes
        public static final int actionBarDivider = 0x7f040001;
        @AttrRes
        public static final int actionBarItemBackground = 0x7f040002;
        @AttrRes
        public static final int actionBarPopupTheme = 0x7f040003;
        @AttrRes
        public static final int actionBarSize = 0x7f040004;
        @AttrRes
        public static final int actionBarSplitStyle = 0x7f040005;
        @AttrRes
        public static final int actionBarStyle = 0x7f040006;
        @AttrRes
        public static final int actionBarTabBarStyle = 0x7f040007;
        @AttrRes
        public static final int actionBarTabStyle = 0x7f040008;
        @AttrRes
        public static final int actionBarTabTextStyle = 0x7f040009;
        @AttrRes
        public static final int actionBarTheme = 0x7f04000a;
        @AttrRes
        public static final int actionBarWidgetTheme = 0x7f04000b;
        @AttrRes
        public static final int actionButtonStyle = 0x7f04000c;
        @AttrRes
        public static final int actionDropDownStyle = 0x7f04000d;
        @AttrRes
        public static final int actionLayout = 0x7f04000e;
        @AttrRes
        public static final int actionMenuTextAppearance = 0x7f04000f;
        @AttrRes
        public static final int actionMenuTextColor = 0x7f040010;
        @AttrRes
        public static final int actionModeBackground = 0x7f040011;
        @AttrRes
        public static final int actionModeCloseButtonStyle = 0x7f040012;
        @AttrRes
        public static final int actionModeCloseDrawable = 0x7f040013;
        @AttrRes
        public static final int actionModeCopyDrawable = 0x7f040014;
        @AttrRes
        public static final int actionModeCutDrawable = 0x7f040015;
        @AttrRes
        public static final int actionModeFindDrawable = 0x7f040016;
        @AttrRes
        public static final int actionModePasteDrawable = 0x7f040017;
        @AttrRes
        public static final int actionModePopupWindowStyle = 0x7f040018;
        @AttrRes
        public static final int actionModeSelectAllDrawable = 0x7f040019;
        @AttrRes
        public static final int actionModeShareDrawable = 0x7f04001a;
        @AttrRes
        public static final int actionModeSplitBackground = 0x7f04001b;
        @AttrRes
        public static final int actionModeStyle = 0x7f04001c;
        @AttrRes
        public static final int actionModeWebSearchDrawable = 0x7f04001d;
        @AttrRes
        public static final int actionOverflowButtonStyle = 0x7f04001e;
        @AttrRes
        public static final int actionOverflowMenuStyle = 0x7f04001f;
        @AttrRes
        public static final int actionProviderClass = 0x7f040020;
        @AttrRes
        public static final int actionViewClass = 0x7f040021;
        @AttrRes
        public static final int activityChooserViewStyle = 0x7f040022;
        /**
         * ad_marker_color follows activityChooserViewStyle because "ad" sorts after "ac".
         */
        @AttrRes
        public static final int ad_marker_color = 0x7f040023;
        @AttrRes
        public static final int ad_marker_width = 0x7f040024;
        @AttrRes
        public static final int alertDialogButtonGroupStyle = 0x7f040025;
        @AttrRes
        public static final int alertDialogCenterButtons = 0x7f040026;
        @AttrRes
        public static final int alertDialogStyle = 0x7f040027;
        @AttrRes
        public static final int alertDialogTheme = 0x7f040028;
        @AttrRes
        public static final int allowStacking = 0x7f040029;
        @AttrRes
        public static final int alpha = 0x7f04002a;
        @AttrRes
        public static final int alphabeticModifiers = 0x7f04002b;
        @AttrRes
        public static final int arrowHeadLength = 0x7f04002c;
        @AttrRes
        public static final int arrowShaftLength = 0x7f04002d;
        @AttrRes
        public static final int aspectRatio = 0x7f04002e;
        @AttrRes
        public static final int autoCompleteTextViewStyle = 0x7f04002f;
        @AttrRes
        public static final int autoSizeMaxTextSize = 0x7f040030;
        @AttrRes
        public static final int autoSizeMinTextSize = 0x7f040031;
        @AttrRes
        public static final int autoSizePresetSizes = 0x7f040032;
        @AttrRes
        public static final int autoSizeStepGranularity = 0x7f040033;
        @AttrRes
        public static final int autoSizeTextType = 0x7f040034;
        /**
         * auto_show follows autoSizeTextType because 'S' (0x53) sorts before '_' in the fifth
         * character.
         */
        @AttrRes
        public static final int auto_show = 0x7f040035;
        @AttrRes
        public static final int background = 0x7f040036;
        @AttrRes
        public static final int backgroundColors = 0x7f040037;
        @AttrRes
        public static final int backgroundSplit = 0x7f040038;
        @AttrRes
        public static final int backgroundStacked = 0x7f040039;
        @AttrRes
        public static final int backgroundTint = 0x7f04003a;
        @AttrRes
        public static final int backgroundTintMode = 0x7f04003b;
        @AttrRes
        public static final int barColor = 0x7f04003c;
        @AttrRes
        public static final int barLength = 0x7f04003d;
        @AttrRes
        public static final int barWeight = 0x7f04003e;
        @AttrRes
        public static final int bar_height = 0x7f04003f;
        @AttrRes
        public static final int barrierAllowsGoneWidgets = 0x7f040040;
        @AttrRes
        public static final int barrierDirection = 0x7f040041;
        @AttrRes
        public static final int behavior_autoHide = 0x7f040042;
        @AttrRes
        public static final int behavior_hideable = 0x7f040043;
        @AttrRes
        public static final int behavior_overlapTop = 0x7f040044;
        @AttrRes
        public static final int behavior_peekHeight = 0x7f040045;
        @AttrRes
        public static final int behavior_skipCollapsed = 0x7f040046;
        @AttrRes
        public static final int bigEmojiconRows = 0x7f040047;
        @AttrRes
        public static final int borderWidth = 0x7f040048;
        @AttrRes
        public static final int border_color = 0x7f040049;
        @AttrRes
        public static final int border_width = 0x7f04004a;
        @AttrRes
        public static final int borderlessButtonStyle = 0x7f04004b;
        @AttrRes
        public static final int bottomSheetDialogTheme = 0x7f04004c;
        @AttrRes
        public static final int bottomSheetStyle = 0x7f04004d;
        @AttrRes
        public static final int boundWidth = 0x7f04004e;
        @AttrRes
        public static final int buffered_color = 0x7f04004f;
        @AttrRes
        public static final int buttonBarButtonStyle = 0x7f040050;
        @AttrRes
        public static final int buttonBarNegativeButtonStyle = 0x7f040051;
        @AttrRes
        public static final int buttonBarNeutralButtonStyle = 0x7f040052;
        @AttrRes
        public static final int buttonBarPositiveButtonStyle = 0x7f040053;
        @AttrRes
        public static final int buttonBarStyle = 0x7f040054;
        @AttrRes
        public static final int buttonGravity = 0x7f040055;
        @AttrRes
        public static final int buttonIconDimen = 0x7f040056;
        @AttrRes
        public static final int buttonPanelSideLayout = 0x7f040057;
        @AttrRes
        public static final int buttonStyle = 0x7f040058;
        @AttrRes
        public static final int buttonStyleSmall = 0x7f040059;
        @AttrRes
        public static final int buttonTint = 0x7f04005a;
        @AttrRes
        public static final int buttonTintMode = 0x7f04005b;
        @AttrRes
        public static final int cardBackgroundColor = 0x7f04005c;
        @AttrRes
        public static final int cardCornerRadius = 0x7f04005d;
        @AttrRes
        public static final int cardElevation = 0x7f04005e;
        @AttrRes
        public static final int cardMaxElevation = 0x7f04005f;
        @AttrRes
        public static final int cardPreventCornerOverlap = 0x7f040060;
        @AttrRes
        public static final int cardUseCompatPadding = 0x7f040061;
        @AttrRes
        public static final int cardViewStyle = 0x7f040062;
        @AttrRes
        public static final int chainUseRtl = 0x7f040063;
        @AttrRes
        public static final int checkboxStyle = 0x7f040064;
        @AttrRes
        public static final int checkedTextViewStyle = 0x7f040065;
        @AttrRes
        public static final int closeIcon = 0x7f040066;
        @AttrRes
        public static final int closeItemLayout = 0x7f040067;
        @AttrRes
        public static final int collapseContentDescription = 0x7f040068;
        @AttrRes
        public static final int collapseIcon = 0x7f040069;
        @AttrRes
        public static final int collapsedTitleGravity = 0x7f04006a;
        @AttrRes
        public static final int collapsedTitleTextAppearance = 0x7f04006b;
        /**
         * A field named color inside the holder attr. R2.color resolves to the colour holder
         * class, while R2.attr.color reaches this field, so the two never collide.
         */
        @AttrRes
        public static final int color = 0x7f04006c;
        @AttrRes
        public static final int colorAccent = 0x7f04006d;
        @AttrRes
        public static final int colorBackgroundFloating = 0x7f04006e;
        @AttrRes
        public static final int colorButtonNormal = 0x7f04006f;
        @AttrRes
        public static final int colorControlActivated = 0x7f040070;
        @AttrRes
        public static final int colorControlHighlight = 0x7f040071;
        @AttrRes
        public static final int colorControlNormal = 0x7f040072;
        @AttrRes
        public static final int colorError = 0x7f040073;
        @AttrRes
        public static final int colorPrimary = 0x7f040074;
        @AttrRes
        public static final int colorPrimaryDark = 0x7f040075;
        @AttrRes
        public static final int colorSwitchThumbNormal = 0x7f040076;
        @AttrRes
        public static final int commitIcon = 0x7f040077;
        @AttrRes
        public static final int connectingLineColor = 0x7f040078;
        @AttrRes
        public static final int connectingLineWeight = 0x7f040079;
        @AttrRes
        public static final int constraintSet = 0x7f04007a;
        @AttrRes
        public static final int constraint_referenced_ids = 0x7f04007b;
        /**
         * R2.id.content has the same name with the value 0x7f0c0046.
         */
        @AttrRes
        public static final int content = 0x7f04007c;
        @AttrRes
        public static final int contentDescription = 0x7f04007d;
        @AttrRes
        public static final int contentInsetEnd = 0x7f04007e;
        @AttrRes
        public static final int contentInsetEndWithActions = 0x7f04007f;
        @AttrRes
        public static final int contentInsetLeft = 0x7f040080;
        @AttrRes
        public static final int contentInsetRight = 0x7f040081;
        @AttrRes
        public static final int contentInsetStart = 0x7f040082;
        @AttrRes
        public static final int contentInsetStartWithNavigation = 0x7f040083;
        @AttrRes
        public static final int contentPadding = 0x7f040084;
        @AttrRes
        public static final int contentPaddingBottom = 0x7f040085;
        @AttrRes
        public static final int contentPaddingLeft = 0x7f040086;
        @AttrRes
        public static final int contentPaddingRight = 0x7f040087;
        @AttrRes
        public static final int contentPaddingTop = 0x7f040088;
        @AttrRes
        public static final int contentScrim = 0x7f040089;
        @AttrRes
        public static final int controlBackground = 0x7f04008a;
        @AttrRes
        public static final int controller_layout_id = 0x7f04008b;
        @AttrRes
        public static final int coordinatorLayoutStyle = 0x7f04008c;
        @AttrRes
        public static final int cornerRadius = 0x7f04008d;
        @AttrRes
        public static final int counterEnabled = 0x7f04008e;
        @AttrRes
        public static final int counterMaxLength = 0x7f04008f;
        @AttrRes
        public static final int counterOverflowTextAppearance = 0x7f040090;
        @AttrRes
        public static final int counterTextAppearance = 0x7f040091;
        @AttrRes
        public static final int cropAspectRatioX = 0x7f040092;
        @AttrRes
        public static final int cropAspectRatioY = 0x7f040093;
        @AttrRes
        public static final int cropAutoZoomEnabled = 0x7f040094;
        @AttrRes
        public static final int cropBackgroundColor = 0x7f040095;
        @AttrRes
        public static final int cropBorderCornerColor = 0x7f040096;
        @AttrRes
        public static final int cropBorderCornerLength = 0x7f040097;
        @AttrRes
        public static final int cropBorderCornerOffset = 0x7f040098;
        @AttrRes
        public static final int cropBorderCornerThickness = 0x7f040099;
        @AttrRes
        public static final int cropBorderLineColor = 0x7f04009a;
        @AttrRes
        public static final int cropBorderLineThickness = 0x7f04009b;
        @AttrRes
        public static final int cropFixAspectRatio = 0x7f04009c;
        @AttrRes
        public static final int cropGuidelines = 0x7f04009d;
        @AttrRes
        public static final int cropGuidelinesColor = 0x7f04009e;
        @AttrRes
        public static final int cropGuidelinesThickness = 0x7f04009f;
        @AttrRes
        public static final int cropInitialCropWindowPaddingRatio = 0x7f0400a0;
        @AttrRes
        public static final int cropMaxCropResultHeightPX = 0x7f0400a1;
        @AttrRes
        public static final int cropMaxCropResultWidthPX = 0x7f0400a2;
        @AttrRes
        public static final int cropMaxZoom = 0x7f0400a3;
        @AttrRes
        public static final int cropMinCropResultHeightPX = 0x7f0400a4;
        @AttrRes
        public static final int cropMinCropResultWidthPX = 0x7f0400a5;
        @AttrRes
        public static final int cropMinCropWindowHeight = 0x7f0400a6;
        @AttrRes
        public static final int cropMinCropWindowWidth = 0x7f0400a7;
        @AttrRes
        public static final int cropScaleType = 0x7f0400a8;
        @AttrRes
        public static final int cropShape = 0x7f0400a9;
        @AttrRes
        public static final int cropShowCropOverlay = 0x7f0400aa;
        @AttrRes
        public static final int cropShowProgressBar = 0x7f0400ab;
        @AttrRes
        public static final int cropSnapRadius = 0x7f0400ac;
        @AttrRes
        public static final int cropTouchRadius = 0x7f0400ad;
        @AttrRes
        public static final int customNavigationLayout = 0x7f0400ae;
        @AttrRes
        public static final int defaultQueryHint = 0x7f0400af;
        @AttrRes
        public static final int default_artwork = 0x7f0400b0;
        @AttrRes
        public static final int dhDrawable1 = 0x7f0400b1;
        @AttrRes
        public static final int dhDrawable2 = 0x7f0400b2;
        @AttrRes
        public static final int dhDrawable3 = 0x7f0400b3;
        @AttrRes
        public static final int dialogPreferredPadding = 0x7f0400b4;
        @AttrRes
        public static final int dialogTheme = 0x7f0400b5;
        @AttrRes
        public static final int disappearedScale = 0x7f0400b6;
        @AttrRes
        public static final int displayOptions = 0x7f0400b7;
        /**
         * R2.id.divider has the same name with the value 0x7f0c0065.
         */
        @AttrRes
        public static final int divider = 0x7f0400b8;
        @AttrRes
        public static final int dividerHorizontal = 0x7f0400b9;
        @AttrRes
        public static final int dividerPadding = 0x7f0400ba;
        @AttrRes
        public static final int dividerVertical = 0x7f0400bb;
        @AttrRes
        public static final int drawableSize = 0x7f0400bc;
        @AttrRes
        public static final int drawerArrowStyle = 0x7f0400bd;
        @AttrRes
        public static final int dropDownListViewStyle = 0x7f0400be;
        @AttrRes
        public static final int dropdownListPreferredItemHeight = 0x7f0400bf;
        @AttrRes
        public static final int duration = 0x7f0400c0;
        @AttrRes
        public static final int editTextBackground = 0x7f0400c1;
        @AttrRes
        public static final int editTextColor = 0x7f0400c2;
        @AttrRes
        public static final int editTextStyle = 0x7f0400c3;
        @AttrRes
        public static final int elevation = 0x7f0400c4;
        @AttrRes
        public static final int emojiconColumns = 0x7f0400c5;
        @AttrRes
        public static final int emptyVisibility = 0x7f0400c6;
        @AttrRes
        public static final int errorEnabled = 0x7f0400c7;
        @AttrRes
        public static final int errorTextAppearance = 0x7f0400c8;
        @AttrRes
        public static final int excludeClass = 0x7f0400c9;
        @AttrRes
        public static final int excludeId = 0x7f0400ca;
        @AttrRes
        public static final int excludeName = 0x7f0400cb;
        @AttrRes
        public static final int expandActivityOverflowButtonDrawable = 0x7f0400cc;
        @AttrRes
        public static final int expanded = 0x7f0400cd;
        @AttrRes
        public static final int expandedTitleGravity = 0x7f0400ce;
        @AttrRes
        public static final int expandedTitleMargin = 0x7f0400cf;
        @AttrRes
        public static final int expandedTitleMarginBottom = 0x7f0400d0;
        @AttrRes
        public static final int expandedTitleMarginEnd = 0x7f0400d1;
        @AttrRes
        public static final int expandedTitleMarginStart = 0x7f0400d2;
        @AttrRes
        public static final int expandedTitleMarginTop = 0x7f0400d3;
        @AttrRes
        public static final int expandedTitleTextAppearance = 0x7f0400d4;
        @AttrRes
        public static final int fabCustomSize = 0x7f0400d5;
        @AttrRes
        public static final int fabSize = 0x7f0400d6;
        @AttrRes
        public static final int fadingMode = 0x7f0400d7;
        @AttrRes
        public static final int fastScrollEnabled = 0x7f0400d8;
        @AttrRes
        public static final int fastScrollHorizontalThumbDrawable = 0x7f0400d9;
        @AttrRes
        public static final int fastScrollHorizontalTrackDrawable = 0x7f0400da;
        @AttrRes
        public static final int fastScrollVerticalThumbDrawable = 0x7f0400db;
        @AttrRes
        public static final int fastScrollVerticalTrackDrawable = 0x7f0400dc;
        @AttrRes
        public static final int fastforward_increment = 0x7f0400dd;
        @AttrRes
        public static final int fghBackColor = 0x7f0400de;
        @AttrRes
        public static final int fghBallSpeed = 0x7f0400df;
        @AttrRes
        public static final int fghBlockHorizontalNum = 0x7f0400e0;
        @AttrRes
        public static final int fghLeftColor = 0x7f0400e1;
        @AttrRes
        public static final int fghMaskTextBottom = 0x7f0400e2;
        @AttrRes
        public static final int fghMaskTextSizeBottom = 0x7f0400e3;
        @AttrRes
        public static final int fghMaskTextSizeTop = 0x7f0400e4;
        @AttrRes
        public static final int fghMaskTextTop = 0x7f0400e5;
        @AttrRes
        public static final int fghMaskTextTopPull = 0x7f0400e6;
        @AttrRes
        public static final int fghMaskTextTopRelease = 0x7f0400e7;
        @AttrRes
        public static final int fghMiddleColor = 0x7f0400e8;
        @AttrRes
        public static final int fghRightColor = 0x7f0400e9;
        @AttrRes
        public static final int fghTextGameOver = 0x7f0400ea;
        @AttrRes
        public static final int fghTextLoading = 0x7f0400eb;
        @AttrRes
        public static final int fghTextLoadingFailed = 0x7f0400ec;
        @AttrRes
        public static final int fghTextLoadingFinished = 0x7f0400ed;
        @AttrRes
        public static final int fineness = 0x7f0400ee;
        @AttrRes
        public static final int font = 0x7f0400ef;
        @AttrRes
        public static final int fontFamily = 0x7f0400f0;
        @AttrRes
        public static final int fontProviderAuthority = 0x7f0400f1;
        @AttrRes
        public static final int fontProviderCerts = 0x7f0400f2;
        @AttrRes
        public static final int fontProviderFetchStrategy = 0x7f0400f3;
        @AttrRes
        public static final int fontProviderFetchTimeout = 0x7f0400f4;
        @AttrRes
        public static final int fontProviderPackage = 0x7f0400f5;
        @AttrRes
        public static final int fontProviderQuery = 0x7f0400f6;
        @AttrRes
        public static final int fontStyle = 0x7f0400f7;
        @AttrRes
        public static final int fontWeight = 0x7f0400f8;
        @AttrRes
        public static final int foregroundInsidePadding = 0x7f0400f9;
        @AttrRes
        public static final int freezesAnimation = 0x7f0400fa;
        @AttrRes
        public static final int fromScene = 0x7f0400fb;
        @AttrRes
        public static final int gapBetweenBars = 0x7f0400fc;
        @AttrRes
        public static final int gaps = 0x7f0400fd;
        @AttrRes
        public static final int gifSource = 0x7f0400fe;
        @AttrRes
        public static final int goIcon = 0x7f0400ff;
        @AttrRes
        public static final int headerLayout = 0x7f040100;
        @AttrRes
        public static final int height = 0x7f040101;
        @AttrRes
        public static final int hideOnContentScroll = 0x7f040102;
        @AttrRes
        public static final int hide_on_touch = 0x7f040103;
        @AttrRes
        public static final int hintAnimationEnabled = 0x7f040104;
        @AttrRes
        public static final int hintEnabled = 0x7f040105;
        @AttrRes
        public static final int hintTextAppearance = 0x7f040106;
        @AttrRes
        public static final int homeAsUpIndicator = 0x7f040107;
        @AttrRes
        public static final int homeLayout = 0x7f040108;
        @AttrRes
        public static final int horizonGap = 0x7f040109;
        /**
         * R2.id.icon has the same name with the value 0x7f0c00aa.
         */
        @AttrRes
        public static final int icon = 0x7f04010a;
        @AttrRes
        public static final int iconTint = 0x7f04010b;
        @AttrRes
        public static final int iconTintMode = 0x7f04010c;
        @AttrRes
        public static final int iconifiedByDefault = 0x7f04010d;
        @AttrRes
        public static final int imageButtonStyle = 0x7f04010e;
        @AttrRes
        public static final int indeterminateProgressStyle = 0x7f04010f;
        @AttrRes
        public static final int initialActivityCount = 0x7f040110;
        @AttrRes
        public static final int insetForeground = 0x7f040111;
        @AttrRes
        public static final int interpolator = 0x7f040112;
        @AttrRes
        public static final int isLightTheme = 0x7f040113;
        @AttrRes
        public static final int isOpaque = 0x7f040114;
        @AttrRes
        public static final int itemBackground = 0x7f040115;
        @AttrRes
        public static final int itemIconTint = 0x7f040116;
        @AttrRes
        public static final int itemPadding = 0x7f040117;
        @AttrRes
        public static final int itemTextAppearance = 0x7f040118;
        @AttrRes
        public static final int itemTextColor = 0x7f040119;
        @AttrRes
        public static final int keylines = 0x7f04011a;
        @AttrRes
        public static final int layout = 0x7f04011b;
        @AttrRes
        public static final int layoutManager = 0x7f04011c;
        @AttrRes
        public static final int layout_anchor = 0x7f04011d;
        @AttrRes
        public static final int layout_anchorGravity = 0x7f04011e;
        @AttrRes
        public static final int layout_behavior = 0x7f04011f;
        @AttrRes
        public static final int layout_collapseMode = 0x7f040120;
        @AttrRes
        public static final int layout_collapseParallaxMultiplier = 0x7f040121;
        @AttrRes
        public static final int layout_constrainedHeight = 0x7f040122;
        @AttrRes
        public static final int layout_constrainedWidth = 0x7f040123;
        /**
         * First of 39 consecutive layout_constraint entries, 0x7f040124 through 0x7f04014a; 0x14a
         * − 0x124 + 1 = 39.
         */
        @AttrRes
        public static final int layout_constraintBaseline_creator = 0x7f040124;
        @AttrRes
        public static final int layout_constraintBaseline_toBaselineOf = 0x7f040125;
        @AttrRes
        public static final int layout_constraintBottom_creator = 0x7f040126;
        @AttrRes
        public static final int layout_constraintBottom_toBottomOf = 0x7f040127;
        @AttrRes
        public static final int layout_constraintBottom_toTopOf = 0x7f040128;
        @AttrRes
        public static final int layout_constraintCircle = 0x7f040129;
        @AttrRes
        public static final int layout_constraintCircleAngle = 0x7f04012a;
        @AttrRes
        public static final int layout_constraintCircleRadius = 0x7f04012b;
        @AttrRes
        public static final int layout_constraintDimensionRatio = 0x7f04012c;
        @AttrRes
        public static final int layout_constraintEnd_toEndOf = 0x7f04012d;
        @AttrRes
        public static final int layout_constraintEnd_toStartOf = 0x7f04012e;
        @AttrRes
        public static final int layout_constraintGuide_begin = 0x7f04012f;
        @AttrRes
        public static final int layout_constraintGuide_end = 0x7f040130;
        @AttrRes
        public static final int layout_constraintGuide_percent = 0x7f040131;
        @AttrRes
        public static final int layout_constraintHeight_default = 0x7f040132;
        @AttrRes
        public static final int layout_constraintHeight_max = 0x7f040133;
        @AttrRes
        public static final int layout_constraintHeight_min = 0x7f040134;
        @AttrRes
        public static final int layout_constraintHeight_percent = 0x7f040135;
        @AttrRes
        public static final int layout_constraintHorizontal_bias = 0x7f040136;
        @AttrRes
        public static final int layout_constraintHorizontal_chainStyle = 0x7f040137;
        @AttrRes
        public static final int layout_constraintHorizontal_weight = 0x7f040138;
        @AttrRes
        public static final int layout_constraintLeft_creator = 0x7f040139;
        @AttrRes
        public static final int layout_constraintLeft_toLeftOf = 0x7f04013a;
        @AttrRes
        public static final int layout_constraintLeft_toRightOf = 0x7f04013b;
        @AttrRes
        public static final int layout_constraintRight_creator = 0x7f04013c;
        @AttrRes
        public static final int layout_constraintRight_toLeftOf = 0x7f04013d;
        @AttrRes
        public static final int layout_constraintRight_toRightOf = 0x7f04013e;
        @AttrRes
        public static final int layout_constraintStart_toEndOf = 0x7f04013f;
        @AttrRes
        public static final int layout_constraintStart_toStartOf = 0x7f040140;
        @AttrRes
        public static final int layout_constraintTop_creator = 0x7f040141;
        @AttrRes
        public static final int layout_constraintTop_toBottomOf = 0x7f040142;
        @AttrRes
        public static final int layout_constraintTop_toTopOf = 0x7f040143;
        @AttrRes
        public static final int layout_constraintVertical_bias = 0x7f040144;
        @AttrRes
        public static final int layout_constraintVertical_chainStyle = 0x7f040145;
        @AttrRes
        public static final int layout_constraintVertical_weight = 0x7f040146;
        @AttrRes
        public static final int layout_constraintWidth_default = 0x7f040147;
        @AttrRes
        public static final int layout_constraintWidth_max = 0x7f040148;
        @AttrRes
        public static final int layout_constraintWidth_min = 0x7f040149;
        @AttrRes
        public static final int layout_constraintWidth_percent = 0x7f04014a;
        @AttrRes
        public static final int layout_dodgeInsetEdges = 0x7f04014b;
        @AttrRes
        public static final int layout_editor_absoluteX = 0x7f04014c;
        @AttrRes
        public static final int layout_editor_absoluteY = 0x7f04014d;
        @AttrRes
        public static final int layout_goneMarginBottom = 0x7f04014e;
        @AttrRes
        public static final int layout_goneMarginEnd = 0x7f04014f;
        @AttrRes
        public static final int layout_goneMarginLeft = 0x7f040150;
        @AttrRes
        public static final int layout_goneMarginRight = 0x7f040151;
        @AttrRes
        public static final int layout_goneMarginStart = 0x7f040152;
        @AttrRes
        public static final int layout_goneMarginTop = 0x7f040153;
        @AttrRes
        public static final int layout_insetEdge = 0x7f040154;
        @AttrRes
        public static final int layout_keyline = 0x7f040155;
        @AttrRes
        public static final int layout_optimizationLevel = 0x7f040156;
        @AttrRes
        public static final int layout_scrollFlags = 0x7f040157;
        @AttrRes
        public static final int layout_scrollInterpolator = 0x7f040158;
        /**
         * layout_srlBackgroundColor and layout_srlSpinnerStyle sit among the layout_ names, well
         * apart from the srl block further down, because the order goes by the full name.
         */
        @AttrRes
        public static final int layout_srlBackgroundColor = 0x7f040159;
        @AttrRes
        public static final int layout_srlSpinnerStyle = 0x7f04015a;
        @AttrRes
        public static final int lineSpeed = 0x7f04015b;
        @AttrRes
        public static final int listChoiceBackgroundIndicator = 0x7f04015c;
        @AttrRes
        public static final int listDividerAlertDialog = 0x7f04015d;
        @AttrRes
        public static final int listItemLayout = 0x7f04015e;
        @AttrRes
        public static final int listLayout = 0x7f04015f;
        @AttrRes
        public static final int listMenuViewStyle = 0x7f040160;
        @AttrRes
        public static final int listPopupWindowStyle = 0x7f040161;
        @AttrRes
        public static final int listPreferredItemHeight = 0x7f040162;
        @AttrRes
        public static final int listPreferredItemHeightLarge = 0x7f040163;
        @AttrRes
        public static final int listPreferredItemHeightSmall = 0x7f040164;
        @AttrRes
        public static final int listPreferredItemPaddingLeft = 0x7f040165;
        @AttrRes
        public static final int listPreferredItemPaddingRight = 0x7f040166;
        @AttrRes
        public static final int logo = 0x7f040167;
        @AttrRes
        public static final int logoDescription = 0x7f040168;
        @AttrRes
        public static final int matchOrder = 0x7f040169;
        @AttrRes
        public static final int maxActionInlineWidth = 0x7f04016a;
        @AttrRes
        public static final int maxButtonHeight = 0x7f04016b;
        @AttrRes
        public static final int maxVolume = 0x7f04016c;
        @AttrRes
        public static final int max_select = 0x7f04016d;
        @AttrRes
        public static final int maximumAngle = 0x7f04016e;
        @AttrRes
        public static final int measureWithLargestChild = 0x7f04016f;
        @AttrRes
        public static final int menu = 0x7f040170;
        @AttrRes
        public static final int mhPrimaryColor = 0x7f040171;
        @AttrRes
        public static final int mhShadowColor = 0x7f040172;
        @AttrRes
        public static final int mhShadowRadius = 0x7f040173;
        @AttrRes
        public static final int mhShowBezierWave = 0x7f040174;
        @AttrRes
        public static final int middleLine = 0x7f040175;
        @AttrRes
        public static final int middleLineHeight = 0x7f040176;
        @AttrRes
        public static final int minimumHorizontalAngle = 0x7f040177;
        @AttrRes
        public static final int minimumVerticalAngle = 0x7f040178;
        @AttrRes
        public static final int msvPrimaryColor = 0x7f040179;
        @AttrRes
        public static final int msvViewportHeight = 0x7f04017a;
        @AttrRes
        public static final int multiChoiceItemLayout = 0x7f04017b;
        @AttrRes
        public static final int navigationContentDescription = 0x7f04017c;
        @AttrRes
        public static final int navigationIcon = 0x7f04017d;
        @AttrRes
        public static final int navigationMode = 0x7f04017e;
        @AttrRes
        public static final int normalColor = 0x7f04017f;
        @AttrRes
        public static final int numericModifiers = 0x7f040180;
        @AttrRes
        public static final int overlapAnchor = 0x7f040181;
        @AttrRes
        public static final int paddingBottomNoButtons = 0x7f040182;
        @AttrRes
        public static final int paddingEnd = 0x7f040183;
        @AttrRes
        public static final int paddingStart = 0x7f040184;
        @AttrRes
        public static final int paddingTopNoTitle = 0x7f040185;
        @AttrRes
        public static final int panelBackground = 0x7f040186;
        @AttrRes
        public static final int panelMenuListTheme = 0x7f040187;
        @AttrRes
        public static final int panelMenuListWidth = 0x7f040188;
        @AttrRes
        public static final int passwordToggleContentDescription = 0x7f040189;
        @AttrRes
        public static final int passwordToggleDrawable = 0x7f04018a;
        @AttrRes
        public static final int passwordToggleEnabled = 0x7f04018b;
        @AttrRes
        public static final int passwordToggleTint = 0x7f04018c;
        @AttrRes
        public static final int passwordToggleTintMode = 0x7f04018d;
        @AttrRes
        public static final int patternPathData = 0x7f04018e;
        @AttrRes
        public static final int phAccentColor = 0x7f04018f;
        @AttrRes
        public static final int phPrimaryColor = 0x7f040190;
        @AttrRes
        public static final int pi_currentColor = 0x7f040191;
        @AttrRes
        public static final int pi_dotGap = 0x7f040192;
        @AttrRes
        public static final int pi_dotRadius = 0x7f040193;
        @AttrRes
        public static final int pi_normalColor = 0x7f040194;
        @AttrRes
        public static final int played_ad_marker_color = 0x7f040195;
        @AttrRes
        public static final int played_color = 0x7f040196;
        @AttrRes
        public static final int player_layout_id = 0x7f040197;
        @AttrRes
        public static final int popupMenuStyle = 0x7f040198;
        @AttrRes
        public static final int popupTheme = 0x7f040199;
        @AttrRes
        public static final int popupWindowStyle = 0x7f04019a;
        @AttrRes
        public static final int preserveIconSpacing = 0x7f04019b;
        @AttrRes
        public static final int pressedTranslationZ = 0x7f04019c;
        @AttrRes
        public static final int progressBarPadding = 0x7f04019d;
        @AttrRes
        public static final int progressBarStyle = 0x7f04019e;
        @AttrRes
        public static final int queryBackground = 0x7f04019f;
        @AttrRes
        public static final int queryHint = 0x7f0401a0;
        @AttrRes
        public static final int radioButtonStyle = 0x7f0401a1;
        @AttrRes
        public static final int ratingBarStyle = 0x7f0401a2;
        @AttrRes
        public static final int ratingBarStyleIndicator = 0x7f0401a3;
        @AttrRes
        public static final int ratingBarStyleSmall = 0x7f0401a4;
        @AttrRes
        public static final int rectInitHeight = 0x7f0401a5;
        @AttrRes
        public static final int rectSpace = 0x7f0401a6;
        @AttrRes
        public static final int rectWidth = 0x7f0401a7;
        @AttrRes
        public static final int reparent = 0x7f0401a8;
        @AttrRes
        public static final int reparentWithOverlay = 0x7f0401a9;
        @AttrRes
        public static final int repeat_toggle_modes = 0x7f0401aa;
        @AttrRes
        public static final int resizeClip = 0x7f0401ab;
        @AttrRes
        public static final int resize_mode = 0x7f0401ac;
        @AttrRes
        public static final int reverseLayout = 0x7f0401ad;
        @AttrRes
        public static final int rewind_increment = 0x7f0401ae;
        @AttrRes
        public static final int rippleColor = 0x7f0401af;
        @AttrRes
        public static final int scrimAnimationDuration = 0x7f0401b0;
        @AttrRes
        public static final int scrimVisibleHeightTrigger = 0x7f0401b1;
        @AttrRes
        public static final int scrubber_color = 0x7f0401b2;
        @AttrRes
        public static final int scrubber_disabled_size = 0x7f0401b3;
        @AttrRes
        public static final int scrubber_dragged_size = 0x7f0401b4;
        @AttrRes
        public static final int scrubber_enabled_size = 0x7f0401b5;
        @AttrRes
        public static final int searchHintIcon = 0x7f0401b6;
        @AttrRes
        public static final int searchIcon = 0x7f0401b7;
        @AttrRes
        public static final int searchViewStyle = 0x7f0401b8;
        @AttrRes
        public static final int seekBarStyle = 0x7f0401b9;
        @AttrRes
        public static final int selectableItemBackground = 0x7f0401ba;
        @AttrRes
        public static final int selectableItemBackgroundBorderless = 0x7f0401bb;
        @AttrRes
        public static final int selectedColor = 0x7f0401bc;
        @AttrRes
        public static final int sensibility = 0x7f0401bd;
        @AttrRes
        public static final int separatorWidth = 0x7f0401be;
        @AttrRes
        public static final int shhDropHeight = 0x7f0401bf;
        @AttrRes
        public static final int shhEnableFadeAnimation = 0x7f0401c0;
        @AttrRes
        public static final int shhLineWidth = 0x7f0401c1;
        @AttrRes
        public static final int shhText = 0x7f0401c2;
        @AttrRes
        public static final int shouldScaleToFill = 0x7f0401c3;
        @AttrRes
        public static final int showAsAction = 0x7f0401c4;
        @AttrRes
        public static final int showDividers = 0x7f0401c5;
        @AttrRes
        public static final int showText = 0x7f0401c6;
        /**
         * R2.id.showTitle has the same name with the value 0x7f0c015e.
         */
        @AttrRes
        public static final int showTitle = 0x7f0401c7;
        @AttrRes
        public static final int show_timeout = 0x7f0401c8;
        @AttrRes
        public static final int singleChoiceItemLayout = 0x7f0401c9;
        @AttrRes
        public static final int slideEdge = 0x7f0401ca;
        @AttrRes
        public static final int spanCount = 0x7f0401cb;
        @AttrRes
        public static final int spinBars = 0x7f0401cc;
        @AttrRes
        public static final int spinnerDropDownItemStyle = 0x7f0401cd;
        @AttrRes
        public static final int spinnerStyle = 0x7f0401ce;
        @AttrRes
        public static final int splitTrack = 0x7f0401cf;
        @AttrRes
        public static final int srcCompat = 0x7f0401d0;
        /**
         * First of 55 consecutive srl entries, 0x7f0401d1 through 0x7f040207; 0x207 − 0x1d1 + 1 =
         * 55.
         */
        @AttrRes
        public static final int srlAccentColor = 0x7f0401d1;
        @AttrRes
        public static final int srlAnimatingColor = 0x7f0401d2;
        @AttrRes
        public static final int srlClassicsSpinnerStyle = 0x7f0401d3;
        @AttrRes
        public static final int srlDisableContentWhenLoading = 0x7f0401d4;
        @AttrRes
        public static final int srlDisableContentWhenRefresh = 0x7f0401d5;
        @AttrRes
        public static final int srlDragRate = 0x7f0401d6;
        @AttrRes
        public static final int srlDrawableArrow = 0x7f0401d7;
        @AttrRes
        public static final int srlDrawableArrowSize = 0x7f0401d8;
        @AttrRes
        public static final int srlDrawableMarginRight = 0x7f0401d9;
        @AttrRes
        public static final int srlDrawableProgress = 0x7f0401da;
        @AttrRes
        public static final int srlDrawableProgressSize = 0x7f0401db;
        @AttrRes
        public static final int srlDrawableSize = 0x7f0401dc;
        @AttrRes
        public static final int srlEnableAutoLoadMore = 0x7f0401dd;
        @AttrRes
        public static final int srlEnableClipFooterWhenFixedBehind = 0x7f0401de;
        @AttrRes
        public static final int srlEnableClipHeaderWhenFixedBehind = 0x7f0401df;
        @AttrRes
        public static final int srlEnableFooterFollowWhenLoadFinished = 0x7f0401e0;
        @AttrRes
        public static final int srlEnableFooterTranslationContent = 0x7f0401e1;
        @AttrRes
        public static final int srlEnableHeaderTranslationContent = 0x7f0401e2;
        @AttrRes
        public static final int srlEnableHorizontalDrag = 0x7f0401e3;
        @AttrRes
        public static final int srlEnableLastTime = 0x7f0401e4;
        @AttrRes
        public static final int srlEnableLoadMore = 0x7f0401e5;
        @AttrRes
        public static final int srlEnableLoadMoreWhenContentNotFull = 0x7f0401e6;
        @AttrRes
        public static final int srlEnableNestedScrolling = 0x7f0401e7;
        @AttrRes
        public static final int srlEnableOverScrollBounce = 0x7f0401e8;
        @AttrRes
        public static final int srlEnableOverScrollDrag = 0x7f0401e9;
        @AttrRes
        public static final int srlEnablePreviewInEditMode = 0x7f0401ea;
        @AttrRes
        public static final int srlEnablePullToCloseTwoLevel = 0x7f0401eb;
        @AttrRes
        public static final int srlEnablePureScrollMode = 0x7f0401ec;
        @AttrRes
        public static final int srlEnableRefresh = 0x7f0401ed;
        @AttrRes
        public static final int srlEnableScrollContentWhenLoaded = 0x7f0401ee;
        @AttrRes
        public static final int srlEnableScrollContentWhenRefreshed = 0x7f0401ef;
        @AttrRes
        public static final int srlEnableTwoLevel = 0x7f0401f0;
        @AttrRes
        public static final int srlFinishDuration = 0x7f0401f1;
        @AttrRes
        public static final int srlFixedFooterViewId = 0x7f0401f2;
        @AttrRes
        public static final int srlFixedHeaderViewId = 0x7f0401f3;
        @AttrRes
        public static final int srlFloorDuration = 0x7f0401f4;
        @AttrRes
        public static final int srlFloorRage = 0x7f0401f5;
        @AttrRes
        public static final int srlFooterHeight = 0x7f0401f6;
        @AttrRes
        public static final int srlFooterInsetStart = 0x7f0401f7;
        @AttrRes
        public static final int srlFooterMaxDragRate = 0x7f0401f8;
        @AttrRes
        public static final int srlFooterTranslationViewId = 0x7f0401f9;
        @AttrRes
        public static final int srlFooterTriggerRate = 0x7f0401fa;
        @AttrRes
        public static final int srlHeaderHeight = 0x7f0401fb;
        @AttrRes
        public static final int srlHeaderInsetStart = 0x7f0401fc;
        @AttrRes
        public static final int srlHeaderMaxDragRate = 0x7f0401fd;
        @AttrRes
        public static final int srlHeaderTranslationViewId = 0x7f0401fe;
        @AttrRes
        public static final int srlHeaderTriggerRate = 0x7f0401ff;
        @AttrRes
        public static final int srlMaxRage = 0x7f040200;
        @AttrRes
        public static final int srlNormalColor = 0x7f040201;
        @AttrRes
        public static final int srlPrimaryColor = 0x7f040202;
        @AttrRes
        public static final int srlReboundDuration = 0x7f040203;
        @AttrRes
        public static final int srlRefreshRage = 0x7f040204;
        @AttrRes
        public static final int srlTextSizeTime = 0x7f040205;
        @AttrRes
        public static final int srlTextSizeTitle = 0x7f040206;
        @AttrRes
        public static final int srlTextTimeMarginTop = 0x7f040207;
        /**
         * srl_direction follows srlTextTimeMarginTop because 'T' (0x54) sorts before '_' (0x5f) in
         * the fourth character.
         */
        @AttrRes
        public static final int srl_direction = 0x7f040208;
        @AttrRes
        public static final int stackFromEnd = 0x7f040209;
        @AttrRes
        public static final int startDelay = 0x7f04020a;
        @AttrRes
        public static final int state_above_anchor = 0x7f04020b;
        @AttrRes
        public static final int state_collapsed = 0x7f04020c;
        @AttrRes
        public static final int state_collapsible = 0x7f04020d;
        @AttrRes
        public static final int statusBarBackground = 0x7f04020e;
        @AttrRes
        public static final int statusBarScrim = 0x7f04020f;
        @AttrRes
        public static final int subMenuArrow = 0x7f040210;
        @AttrRes
        public static final int submitBackground = 0x7f040211;
        /**
         * R2.id.subtitle has the same name with the value 0x7f0c017c.
         */
        @AttrRes
        public static final int subtitle = 0x7f040212;
        @AttrRes
        public static final int subtitleTextAppearance = 0x7f040213;
        @AttrRes
        public static final int subtitleTextColor = 0x7f040214;
        @AttrRes
        public static final int subtitleTextStyle = 0x7f040215;
        @AttrRes
        public static final int suggestionRowLayout = 0x7f040216;
        @AttrRes
        public static final int surface_type = 0x7f040217;
        @AttrRes
        public static final int switchMinWidth = 0x7f040218;
        @AttrRes
        public static final int switchPadding = 0x7f040219;
        @AttrRes
        public static final int switchStyle = 0x7f04021a;
        @AttrRes
        public static final int switchTextAppearance = 0x7f04021b;
        @AttrRes
        public static final int tabBackground = 0x7f04021c;
        @AttrRes
        public static final int tabContentStart = 0x7f04021d;
        @AttrRes
        public static final int tabGravity = 0x7f04021e;
        @AttrRes
        public static final int tabIndicatorColor = 0x7f04021f;
        @AttrRes
        public static final int tabIndicatorHeight = 0x7f040220;
        @AttrRes
        public static final int tabMaxWidth = 0x7f040221;
        @AttrRes
        public static final int tabMinWidth = 0x7f040222;
        /**
         * R2.id.tabMode has the same name with the value 0x7f0c0180.
         */
        @AttrRes
        public static final int tabMode = 0x7f040223;
        @AttrRes
        public static final int tabPadding = 0x7f040224;
        @AttrRes
        public static final int tabPaddingBottom = 0x7f040225;
        @AttrRes
        public static final int tabPaddingEnd = 0x7f040226;
        @AttrRes
        public static final int tabPaddingStart = 0x7f040227;
        @AttrRes
        public static final int tabPaddingTop = 0x7f040228;
        @AttrRes
        public static final int tabSelectedTextColor = 0x7f040229;
        @AttrRes
        public static final int tabTextAppearance = 0x7f04022a;
        @AttrRes
        public static final int tabTextColor = 0x7f04022b;
        @AttrRes
        public static final int tag_gravity = 0x7f04022c;
        @AttrRes
        public static final int targetClass = 0x7f04022d;
        @AttrRes
        public static final int targetId = 0x7f04022e;
        @AttrRes
        public static final int targetName = 0x7f04022f;
        @AttrRes
        public static final int textAllCaps = 0x7f040230;
        @AttrRes
        public static final int textAppearanceLargePopupMenu = 0x7f040231;
        @AttrRes
        public static final int textAppearanceListItem = 0x7f040232;
        @AttrRes
        public static final int textAppearanceListItemSecondary = 0x7f040233;
        @AttrRes
        public static final int textAppearanceListItemSmall = 0x7f040234;
        @AttrRes
        public static final int textAppearancePopupMenuHeader = 0x7f040235;
        @AttrRes
        public static final int textAppearanceSearchResultSubtitle = 0x7f040236;
        @AttrRes
        public static final int textAppearanceSearchResultTitle = 0x7f040237;
        @AttrRes
        public static final int textAppearanceSmallPopupMenu = 0x7f040238;
        @AttrRes
        public static final int textColorAlertDialogListItem = 0x7f040239;
        @AttrRes
        public static final int textColorError = 0x7f04023a;
        @AttrRes
        public static final int textColorSearchUrl = 0x7f04023b;
        @AttrRes
        public static final int textColors = 0x7f04023c;
        @AttrRes
        public static final int texts = 0x7f04023d;
        @AttrRes
        public static final int thPrimaryColor = 0x7f04023e;
        @AttrRes
        public static final int theme = 0x7f04023f;
        @AttrRes
        public static final int thickness = 0x7f040240;
        @AttrRes
        public static final int thumbColorNormal = 0x7f040241;
        @AttrRes
        public static final int thumbColorPressed = 0x7f040242;
        @AttrRes
        public static final int thumbImageNormal = 0x7f040243;
        @AttrRes
        public static final int thumbImagePressed = 0x7f040244;
        @AttrRes
        public static final int thumbRadius = 0x7f040245;
        @AttrRes
        public static final int thumbTextPadding = 0x7f040246;
        @AttrRes
        public static final int thumbTint = 0x7f040247;
        @AttrRes
        public static final int thumbTintMode = 0x7f040248;
        @AttrRes
        public static final int tickCount = 0x7f040249;
        @AttrRes
        public static final int tickHeight = 0x7f04024a;
        @AttrRes
        public static final int tickMark = 0x7f04024b;
        @AttrRes
        public static final int tickMarkTint = 0x7f04024c;
        @AttrRes
        public static final int tickMarkTintMode = 0x7f04024d;
        @AttrRes
        public static final int tint = 0x7f04024e;
        @AttrRes
        public static final int tintMode = 0x7f04024f;
        /**
         * R2.id.title has the same name with the value 0x7f0c019b.
         */
        @AttrRes
        public static final int title = 0x7f040250;
        @AttrRes
        public static final int titleEnabled = 0x7f040251;
        @AttrRes
        public static final int titleMargin = 0x7f040252;
        @AttrRes
        public static final int titleMarginBottom = 0x7f040253;
        @AttrRes
        public static final int titleMarginEnd = 0x7f040254;
        @AttrRes
        public static final int titleMarginStart = 0x7f040255;
        @AttrRes
        public static final int titleMarginTop = 0x7f040256;
        @AttrRes
        public static final int titleMargins = 0x7f040257;
        @AttrRes
        public static final int titleTextAppearance = 0x7f040258;
        @AttrRes
        public static final int titleTextColor = 0x7f040259;
        @AttrRes
        public static final int titleTextStyle = 0x7f04025a;
        @AttrRes
        public static final int toScene = 0x7f04025b;
        @AttrRes
        public static final int toolbarId = 0x7f04025c;
        @AttrRes
        public static final int toolbarNavigationButtonStyle = 0x7f04025d;
        @AttrRes
        public static final int toolbarStyle = 0x7f04025e;
        @AttrRes
        public static final int tooltipForegroundColor = 0x7f04025f;
        @AttrRes
        public static final int tooltipFrameBackground = 0x7f040260;
        @AttrRes
        public static final int tooltipText = 0x7f040261;
        @AttrRes
        public static final int touch_target_height = 0x7f040262;
        @AttrRes
        public static final int track = 0x7f040263;
        @AttrRes
        public static final int trackTint = 0x7f040264;
        @AttrRes
        public static final int trackTintMode = 0x7f040265;
        @AttrRes
        public static final int transition = 0x7f040266;
        @AttrRes
        public static final int transitionOrdering = 0x7f040267;
        @AttrRes
        public static final int transitionVisibilityMode = 0x7f040268;
        @AttrRes
        public static final int unplayed_color = 0x7f040269;
        @AttrRes
        public static final int useCompatPadding = 0x7f04026a;
        @AttrRes
        public static final int use_artwork = 0x7f04026b;
        @AttrRes
        public static final int use_controller = 0x7f04026c;
        @AttrRes
        public static final int verticalGap = 0x7f04026d;
        @AttrRes
        public static final int viewInflaterClass = 0x7f04026e;
        @AttrRes
        public static final int viewMode = 0x7f04026f;
        @AttrRes
        public static final int voiceIcon = 0x7f040270;
        @AttrRes
        public static final int voiceLine = 0x7f040271;
        @AttrRes
        public static final int windowActionBar = 0x7f040272;
        @AttrRes
        public static final int windowActionBarOverlay = 0x7f040273;
        @AttrRes
        public static final int windowActionModeOverlay = 0x7f040274;
        @AttrRes
        public static final int windowFixedHeightMajor = 0x7f040275;
        @AttrRes
        public static final int windowFixedHeightMinor = 0x7f040276;
        @AttrRes
        public static final int windowFixedWidthMajor = 0x7f040277;
        @AttrRes
        public static final int windowFixedWidthMinor = 0x7f040278;
        @AttrRes
        public static final int windowMinWidthMajor = 0x7f040279;
        @AttrRes
        public static final int windowMinWidthMinor = 0x7f04027a;
        @AttrRes
        public static final int windowNoTitle = 0x7f04027b;
        @AttrRes
        public static final int wshAccentColor = 0x7f04027c;
        @AttrRes
        public static final int wshPrimaryColor = 0x7f04027d;
        @AttrRes
        public static final int wshShadowColor = 0x7f04027e;
        /**
         * Last attribute entry. Its low half, 0x027f, is 639, matching the count. Continuing the
         * run without a gap would give the next attribute entry 0x7f040280.
         */
        @AttrRes
        public static final int wshShadowRadius = 0x7f04027f;
    }
}
