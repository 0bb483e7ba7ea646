package com.cyverel.unity.wechat;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int send_emoji_item_format = 2130837504;
        public static final int send_img_item = 2130837505;
        public static final int send_music_item = 2130837506;
        public static final int send_video_item = 2130837507;
        public static final int send_webpage_item = 2130837508;

        private array() {
        }
    }

    public static final class string {
        public static final int app_back = 2131558433;
        public static final int app_cancel = 2131558434;
        public static final int app_continue = 2131558435;
        public static final int app_delete = 2131558436;
        public static final int app_edit = 2131558437;
        public static final int app_find = 2131558438;
        public static final int app_finish = 2131558439;
        public static final int app_name = 2131558440;
        public static final int app_nextstep = 2131558441;
        public static final int app_ok = 2131558442;
        public static final int app_prevstep = 2131558443;
        public static final int app_save = 2131558444;
        public static final int app_send = 2131558445;
        public static final int app_set = 2131558446;
        public static final int app_share = 2131558447;
        public static final int app_tip = 2131558448;
        public static final int applet_seccode_fail_tip = 2131558449;
        public static final int applet_seccode_tip = 2131558450;
        public static final int applet_secimg_change = 2131558451;
        public static final int applet_secimg_title = 2131558452;
        public static final int auth = 2131558454;
        public static final int cancel_auth = 2131558456;
        public static final int check_subscribe_message = 2131558457;
        public static final int check_timeline_supported = 2131558458;
        public static final int enter = 2131558463;
        public static final int errcode_cancel = 2131558464;
        public static final int errcode_deny = 2131558465;
        public static final int errcode_success = 2131558466;
        public static final int errcode_unknown = 2131558467;
        public static final int errcode_unsupported = 2131558468;
        public static final int fmt_afternoon = 2131558469;
        public static final int fmt_date = 2131558470;
        public static final int fmt_datetime = 2131558471;
        public static final int fmt_dawn = 2131558472;
        public static final int fmt_evening = 2131558473;
        public static final int fmt_iap_err = 2131558474;
        public static final int fmt_in60min = 2131558475;
        public static final int fmt_justnow = 2131558476;
        public static final int fmt_longdate = 2131558477;
        public static final int fmt_longtime = 2131558478;
        public static final int fmt_morning = 2131558479;
        public static final int fmt_noon = 2131558480;
        public static final int fmt_patime = 2131558481;
        public static final int fmt_pre_yesterday = 2131558482;
        public static final int get_from_wx_title = 2131558484;
        public static final int get_token_from_weixin = 2131558485;
        public static final int get_userInfo_from_weixin = 2131558486;
        public static final int goto_send = 2131558487;
        public static final int headimg = 2131558488;
        public static final int hello = 2131558489;
        public static final int input_mini_program_appid = 2131558490;
        public static final int is_timeline = 2131558491;
        public static final int jump_to_offline_pay = 2131558492;
        public static final int launch_wx = 2131558493;
        public static final int qrcode_scanned = 2131558505;
        public static final int qrcode_wait_for_scan = 2131558506;
        public static final int receive = 2131558507;
        public static final int reg = 2131558508;
        public static final int register_as_weixin_app_sender = 2131558509;
        public static final int result_json_decode_err = 2131558511;
        public static final int result_network_err = 2131558512;
        public static final int result_normal_err = 2131558513;
        public static final int result_succ = 2131558514;
        public static final int result_timeout_err = 2131558515;
        public static final int result_user_cancel = 2131558516;
        public static final int send_img = 2131558525;
        public static final int send_img_file_not_exist = 2131558526;
        public static final int send_music = 2131558527;
        public static final int send_pic = 2131558528;
        public static final int send_text = 2131558529;
        public static final int send_text_default = 2131558530;
        public static final int send_to_wx_title = 2131558531;
        public static final int send_video = 2131558532;
        public static final int send_webpage = 2131558533;
        public static final int share_appdata_to_weixin = 2131558534;
        public static final int share_music_to_weixin = 2131558535;
        public static final int share_pic_to_weixin = 2131558536;
        public static final int share_text_default = 2131558537;
        public static final int share_text_to_weixin = 2131558538;
        public static final int share_url_to_weixin = 2131558539;
        public static final int share_video_to_weixin = 2131558540;
        public static final int show_from_wx_tip = 2131558541;
        public static final int show_from_wx_title = 2131558542;
        public static final int subscribe_message = 2131558545;
        public static final int subscribe_mini_program = 2131558546;
        public static final int target_scene = 2131558547;
        public static final int target_scene_favorite = 2131558548;
        public static final int target_scene_session = 2131558549;
        public static final int target_scene_timeline = 2131558550;
        public static final int unregister_from_weixin = 2131558675;
        public static final int verify_password_null_tip = 2131558676;

        private string() {
        }
    }
}
