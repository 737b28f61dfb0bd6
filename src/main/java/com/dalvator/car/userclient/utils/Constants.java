/*
 * Holds the client's shared configuration as static fields with no methods: server endpoint URLs,
 * cache and extra key names, numeric request and status codes, and display strings. Every server
 * URL is built once, when the class is initialized, by appending a relative path to
 * DALVATOR_HOST_NAME. That host is read from the dalvator.host system property, with a built-in
 * default, so the property must be set before this class is first touched; later changes to it are
 * not seen. Fields declared final with literal values are compile-time constants that callers'
 * bytecode copies, so changing one means recompiling its users. The non-final fields are shared
 * mutable state that any code may reassign at runtime. Sizes are int expressions; for example, the
 * disk-cache limit evaluates 90 × 1024 × 1024 = 94,371,840, far below int overflow, which a factor
 * of 2048 in place of 90 would reach.
 */
package com.dalvator.car.userclient.utils;

//全局变量类
public class Constants {

    //平台域名定义
    public static final String  DALVATOR_HOST_NAME         = System.getProperty("dalvator.host", "http://www.drive-school.example/");     //平台域名，必须以/结尾！

    //HTTPS开关控制，true开，false关
    public static final boolean HTTPS_OPEN              = false;

    //通用异常名称定义
    public static final String  ILLEGAL_ARGUMENT_EXCEPTION = "illegal_argment_exception";
    /**
     * These are plain string names, not exception classes; the two values differ in their middle
     * word, so they stay distinguishable when compared as text.
     */
    public static final String  ILLEGAL_PARA_EXCEPTION  = "illegal_para_exception";

    //返回成功但数据为空的提示
    public static final String  RETURN_OK_EMPTY_DATA    = "异常！返回成功，但数据为空";

    //登录注册页面接口类定义
    public static final String  CACHE_NICK_NAME         = "CACHE_NICK_NAME";
    /**
     * Keys for cached login details; each value equals its field name, and data already cached
     * under a key is only found again if that text stays unchanged.
     */
    public static final String  CACHE_USER_NAME         = "CACHE_USER_NAME";
    public static final String  CACHE_USER_PASS         = "CACHE_USER_PASS";
    public static final String  CACHE_LOGIN_TYPE        = "CACHE_LOGIN_TYPE";
    public static final String  CACHE_WECHAT_TOKEN      = "CACHE_WECHAT_TOKEN";
    public static final String  CACHE_OPEN_ID           = "CACHE_OPEN_ID";
    public static final String  CACHE_PHOTO_URL         = "CACHE_PHOTO_URL";
    /**
     * MANUAL_LOGIN and the two THIRD_LOGIN values are distinct login-type strings; like the cache
     * keys, each value repeats its own field name.
     */
    public static final String  MANUAL_LOGIN            = "MANUAL_LOGIN";
    public static final String  THIRD_LOGIN_WEIBO       = "THIRD_LOGIN_WEIBO";
    public static final String  THIRD_LOGIN_WEIXIN      = "THIRD_LOGIN_WEIXIN";
    /**
     * Account-state strings; VERIFIED and the three TO_BE_* values are all distinct and each
     * equals its field name.
     */
    public static final String  VERIFIED                = "VERIFIED";
    public static final String  PHONE_TO_BE_VERIFIED    = "PHONE_TO_BE_VERIFIED";
    public static final String  COACH_TO_BE_BOUND       = "COACH_TO_BE_BOUND";
    public static final String  SCHOOL_TO_BE_BOUND      = "SCHOOL_TO_BE_BOUND";
    public static final String  CACHE_AD_CODE           = "CACHE_AD_CODE";
    /**
     * Fallbacks placed beside the CACHE_AD_CODE and CACHE_CITY_NAME keys; the code is held as a
     * String, not an int, so a leading zero in a replacement value would be kept.
     */
    public static final String  DEFAULT_AD_CODE         = "422000";
    public static final String  CACHE_CITY_NAME         = "CACHE_CITY_NAME";
    public static final String  DEFAULT_CITY_NAME       = "邵阳";
    /**
     * Request code 4. The request codes in this class are NEW_ORDER_LOCATION_REQUEST 1,
     * SEARCH_LOCATION_CENTER_REQUEST 2, ORDER_PICK_TIME_REQUEST 3, this one,
     * COMMIT_COMMENT_REQUEST 5, BIND_SCHOOL_REQUEST 6, UPDATE_COLLECTION_REQUEST 7, NEW_POST 8,
     * NEW_ORDER 9, SWITCH_CITY 10 and REQUEST_EDIT_PICTURE 11. They are all distinct, so a new
     * code should take an unused value such as 12.
     */
    public static final int     LOGIN_REQUEST           = 4;
    public static final String  PROFILE_EXTRA_NAME      = "profile_extra_name";
    public static final String  REGISTER_EXTRA_PHONE    = "register_extra_phone";
    /**
     * The four REGISTER_TYPE_* values are Chinese display labels (register, forgot password,
     * change password, bind phone number), so any comparison of these modes compares those exact
     * strings.
     */
    public static final String  REGISTER_EXTRA_TYPE     = "register_extra_type";
    public static final String  REGISTER_TYPE_REGISTER  = "注册";
    public static final String  REGISTER_TYPE_FORGET    = "忘记密码";
    public static final String  REGISTER_TYPE_CHANGE    = "修改密码";
    public static final String  REGISTER_EXTRA_CODE     = "register_extra_code";
    public static final String  BIND_EXTRA_AFTER_REGISTER   = "bind_extra_after_register";
    public static final String  REGISTER_TYPE_BIND_PHONE = "绑定手机号";
    /**
     * Paths are appended to DALVATOR_HOST_NAME with no separator, which is why the host must end
     * with a slash; a host value without one would glue auth/login straight onto the last part of
     * the host.
     */
    public static final String  USER_LOGIN_POST_URL     = DALVATOR_HOST_NAME + "auth/login";
    public static final String  USER_REGISTER_POST_URL  = DALVATOR_HOST_NAME + "auth/register";
    public static final String  USER_THIRD_LOGIN_POST_URL= DALVATOR_HOST_NAME + "auth/third-login";
    /**
     * Null when the wechat.api.host property is unset. Like the main host, it is read once at
     * class load, and when set it must end with a slash because the paths below are appended
     * directly.
     */
    public static final String  WECHAT_API_HOST         = System.getProperty("wechat.api.host");      //微信接口地址，为空时用官方地址
    /**
     * The ternary takes the property value if present, else a built-in WeChat API host, so the
     * WeChat calls can be redirected without touching DALVATOR_HOST_NAME.
     */
    public static final String  WECHAT_ACCESS_TOKEN_URL = (WECHAT_API_HOST != null ? WECHAT_API_HOST : "https://api.weixin.qq.com/") + "sns/oauth2/access_token";
    /**
     * Applies its own fallback independently of the access-token URL above, with a separate
     * default prefix, so the two defaults must be edited separately.
     */
    public static final String  WECHAT_USER_INFO_URL    = (WECHAT_API_HOST != null ? WECHAT_API_HOST : "http://api.weixin.qq.com/") + "sns/userinfo";
    public static final String  VERIFY_CODE_POST_URL    = DALVATOR_HOST_NAME + "common/send-verification-code";
    public static final String  GET_PROFILE_POST_URL    = DALVATOR_HOST_NAME + "auth/profile";
    public static final String  BIND_SCHOOL_POST_URL    = DALVATOR_HOST_NAME + "auth/student-bind-school";
    public static final String  BIND_COACH_POST_URL     = DALVATOR_HOST_NAME + "auth/student-bind-coach";
    public static final String  BIND_PHONE_POST_URL     = DALVATOR_HOST_NAME + "auth/student-bind-phone";
    public static final String  CHANGE_PASSWORD_POST_URL= DALVATOR_HOST_NAME + "auth/change-password";
    public static final String  FORGET_PASSWORD_POST_URL= DALVATOR_HOST_NAME + "auth/forget-password";
    public static final String  GET_SETTING_POST_URL    = DALVATOR_HOST_NAME + "common/get-settings";

    //注册用户信息页面接口定义
    public static final int     UPDATE_PROFILE_PHOTO    = 1;
    /**
     * Codes 1 to 3 pick which profile field an update concerns; they reuse numbers that request
     * codes also use, so a handler receiving both kinds cannot tell them apart by value alone.
     */
    public static final int     UPDATE_PROFILE_NICK     = 2;
    public static final int     UPDATE_PROFILE_EXAMTYPE = 3;
    public static final String  CHANGE_PROFILE_POST_URL = DALVATOR_HOST_NAME + "auth/student-profile-update";

    //图片裁剪设置定义
    public static       int     CROP_WIDTH              = 200;
    /**
     * The crop size and image-choice fields are non-final, so any code can reassign them and every
     * later reader sees the new value; the CHOOSE_IMAGE modes 0 and 1 are distinct.
     */
    public static       int     CROP_HEIGHT             = 200;
    public static       int     CHOOSE_IMAGE_REPLACE    = 0;
    public static       int     CHOOSE_IMAGE_ADD        = 1;
    /**
     * The directory starts with a slash while the file names carry none, so joining them needs a
     * separator between them.
     */
    public static       String  CACHE_IMAGE_DIR         = "/car360/pic";
    public static       String  CACHE_IMAGE_TEMP        = "temp.jpg";
    public static       String  CACHE_IMAGE_CROP        = "crop.jpg";

    //下单页面接口定义
    public static final int     BIND_SCHOOL_REQUEST     = 6;
    public static final String  BRANCH_LIST_POST_URL    = DALVATOR_HOST_NAME + "school/branch";
    /**
     * A display count of 2 branches, separate from the request limits of 20 defined further down.
     */
    public static final int     BRANCH_LIST_DISPLAY_LIMIT= 2;

    //地图搜索页面接口定义
    public static final int     SEARCH_LOCATION_CENTER_REQUEST  = 2;
    public static final int     NEW_ORDER_LOCATION_REQUEST      = 1;
    /**
     * One search result travels as four separate extras (address, title, latitude, longitude), and
     * a reader must use these exact key names to get all four back.
     */
    public static final String  SEARCH_ADDRESS_EXTRA_ADDRESS    = "search_address_extra_address";
    public static final String  SEARCH_ADDRESS_EXTRA_TITLE      = "search_address_extra_title";
    public static final String  SEARCH_ADDRESS_EXTRA_LAT        = "search_address_extra_lat";
    public static final String  SEARCH_ADDRESS_EXTRA_LON        = "search_address_extra_lon";

    //选择时间页面接口定义
    public static final int     ORDER_PICK_TIME_REQUEST         = 3;
    /**
     * The picked moment is split into five separate extras down to the minute; there is no seconds
     * key.
     */
    public static final String  PICK_TIME_EXTRA_YEAR            = "pick_time_extra_year";
    public static final String  PICK_TIME_EXTRA_MONTH           = "pick_time_extra_month";
    public static final String  PICK_TIME_EXTRA_DAY             = "pick_time_extra_day";
    public static final String  PICK_TIME_EXTRA_HOUR            = "pick_time_extra_hour";
    public static final String  PICK_TIME_EXTRA_MINUTE          = "pick_time_extra_minute";

    //主页接口定义
    public static final int     SWITCH_CITY                     = 10;
    public static final String  CITY_LIST_POST_URL              = DALVATOR_HOST_NAME + "common/city-list";
    public static final String  GET_SEARCH_POST_URL             = DALVATOR_HOST_NAME + "common/search";
    public static final String  SCHOOL_LIST_POST_URL            = DALVATOR_HOST_NAME + "school/list";
    public static final String  SCHOOL_DETAIL_POST_URL          = DALVATOR_HOST_NAME + "school/detail";
    public static final String  COACH_LIST_POST_URL             = DALVATOR_HOST_NAME + "coach/list";
    public static final String  COACH_DETAIL_POST_URL           = DALVATOR_HOST_NAME + "coach/detail";
    /**
     * Coaches shown at once, 6, distinct from COACH_LIST_REQUEST_LIMIT of 20 further down.
     */
    public static final int     COACH_LIST_DISPLAY_LIMIT        = 6;
    public static final int     NEW_ORDER                       = 9;
    public static final int     NEW_POST                        = 8;
    /**
     * Unlike the cache keys, these KEY_* values are lower-case snake-case text that differs from
     * the field names, so it is the value text that must stay stable.
     */
    public static final String  KEY_SCHOOL_TITLE                = "school_title";
    public static final String  KEY_COACH_UID                   = "coach_uid";
    public static final String  KEY_COACH_NAME                  = "coach_name";
    public static final String  KEY_COACH_PHOTO                 = "coach_photo";
    public static final String  KEY_COACH_LEVEL                 = "coach_level";
    public static final String  KEY_COACH_AMOUNT                = "coach_amount";
    public static final String  KEY_LOGO_URL                    = "logo_url";
    public static final String  KEY_SCHOOL_NAME                 = "school_name";
    public static final String  KEY_SCORE                       = "score";
    public static final String  KEY_CAR_AMOUNT                  = "car_amount";
    public static final String  KEY_PASS_RATE                   = "pass_rate";
    public static final String  KEY_FEE                         = "fee";
    public static final String  KEY_SCHOOL_ADDRESS              = "school_address";
    public static final String  KEY_SCHOOL_LATITUDE             = "school_latitude";
    public static final String  KEY_SCHOOL_LONGITUDE            = "school_longitude";
    public static final String  SEARCH_EXTRA_KEYWORD            = "search_extra_keyword";

    //订单列表页面接口定义
    public static final int     SCHOOL_LIST_REQUEST_LIMIT       = 20;
    public static final int     COACH_LIST_REQUEST_LIMIT        = 20;
    public static final String  ORDER_LIST_POST_URL             = DALVATOR_HOST_NAME + "order/list";
    public static final String  UNRATED_COUNT_POST_URL          = DALVATOR_HOST_NAME + "order/unrated-count";
    public static final String  KEY_COACH_BELONG                = "coach_belong";
    public static final String  KEY_IS_BRANCH                   = "is_branch";
    /**
     * Indexes 0 to 2 for school, activity and order run contiguously from zero, so they can index
     * a three-entry sequence directly.
     */
    public static final int     POSITION_SCHOOL                 = 0;
    public static final int     POSITION_ACTIVITY               = 1;
    public static final int     POSITION_ORDER                  = 2;
    /**
     * Message types run from 0 to 4 without gaps, so a new type would take 5.
     */
    public static final int     MESSAGE_TYPE_INFO_TITLE         = 0;
    public static final int     MESSAGE_TYPE_PROGRESS           = 1;
    public static final int     MESSAGE_TYPE_ACTIVITY           = 2;
    public static final int     MESSAGE_TYPE_POST_NEW           = 3;
    public static final int     MESSAGE_TYPE_START_NEXT         = 4;
    public static final String  ACTIVITY_LIST_POST_URL          =DALVATOR_HOST_NAME + "learnState/list";
    public static final String  LEARN_SUMMERY_POST_URL          = DALVATOR_HOST_NAME + "learnState/summary";
    /**
     * This URL and BLOG_ADD are non-final, so they can be reassigned while the other endpoints
     * cannot; both are still built from the host at class load.
     */
    public static       String  OPEN_NEXT_POST_URL              = DALVATOR_HOST_NAME + "learnState/start-subject";
    public static       String  BLOG_ADD                        = DALVATOR_HOST_NAME + "learnState/add";
    /**
     * Chinese prompts meaning "tap to start the next subject" and "tap to finish learning all
     * subjects".
     */
    public static       String  OPEN_NEXT_SUBJECT               = "点击开始下一科目吧！";
    public static       String  FINISH_ALL_SUBJECT              = "点击完成所有科目的学习！";
    /**
     * Cache keys whose values equal their field names, like the login cache keys.
     */
    public static       String  CACHE_CURRENT_STATE_APP         = "CACHE_CURRENT_STATE_APP";
    public static       String  CACHE_CURRENT_STATE_DATA        = "CACHE_CURRENT_STATE_DATA";

    //下单接口定义
    public static final String  ORDER_CREATE_POST_URL           = DALVATOR_HOST_NAME + "order/create";
    public static final String  ORDER_UPDATE_POST_URL           = DALVATOR_HOST_NAME + "order/update";
    public static final String  STATUS_UPDATE_POST_URL          = DALVATOR_HOST_NAME + "order/push-status";
    /**
     * Single-state values; the pipe-joined lists further down repeat these exact texts, so
     * changing any one value means editing every list that contains it.
     */
    public static final String  STR_NEW                         = "NEW";
    public static final String  STR_PUSHING                     = "PUSHING";
    public static final String  STR_PUSHED                      = "PUSHED";
    public static final String  STR_ACCEPTED                    = "ACCEPTED";
    public static final String  STR_FINISHED_BY_STU             = "FINISHED_BY_STU";
    public static final String  STR_FINISHED_BY_COACH           = "FINSHIED_BY_COACH";
    public static final String  STR_CANCELED_BY_STU             = "CANCELED_BY_STU";
    public static final String  STR_CANCELED_BY_COACH           = "CANCELED_BY_COACH";
    /**
     * Pipe-joined, so when used as a regular expression the string matches either cancellation
     * state; an equality test against one state's value never succeeds.
     */
    public static final String  STR_CANCELED                    = "CANCELED_BY_COACH|CANCELED_BY_STU";
    public static final String  STR_COMMENTED                   = "RATED";
    /**
     * History holds five states: two finished, rated and two cancelled. CANCELED_BY_COACH also
     * appears in STR_ACTIVE below, so an order in that state falls into both groups.
     */
    public static final String  STR_HISTORY                     = "FINISHED_BY_STU|FINSHIED_BY_COACH|RATED|CANCELED_BY_COACH|CANCELED_BY_STU";
    public static final String  STR_ACTIVE                      = "NEW|PUSHING|PUSHED|CANCELED_BY_COACH|ACCEPTED";
    /**
     * Numeric states 0 to 7 are not in the order of the string constants: PUSHED is 6 and coach
     * cancel is 7, after COMMENTED at 5, so map between the two forms by name, never by position.
     */
    public static final int     INT_NEW                         = 0;
    public static final int     INT_PUSHING                     = 1;
    public static final int     INT_ACCEPTED                    = 2;
    public static final int     INT_FINISHED_BY_STU             = 3;
    public static final int     INT_STU_CANCEL                  = 4;
    public static final int     INT_COMMENTED                   = 5;
    public static final int     INT_PUSHED                      = 6;
    public static final int     INT_COACH_CANCEL                = 7;
    /**
     * Broadcast action strings here and below are non-final and prefixed with the package name,
     * which namespaces each action.
     */
    public static       String  BROAD_ORDER_NEW                 = "com.dalvator.car.userclient.order.new";

    //下单时间
    public static final String  BY_OCCUR                        = "BY_OCCUR";
    /**
     * BY_OCCUR and BY_HOUR are the two order timing modes; each value equals its field name.
     */
    public static final String  BY_HOUR                         = "BY_HOUR";

    //评价评论接口定义
    public static final int     COMMIT_COMMENT_REQUEST          = 5;
    /**
     * The three COMMENT_TYPE values 0 to 2 are coach, school and order, the same three targets as
     * the rate/create-to-* endpoints below.
     */
    public static final String  COMMENT_EXTRA_TYPE              = "comment_extra_type";
    public static final String  COMMENT_EXTRA_ORDERID           = "comment_extra_orderid";
    public static final int     COMMENT_TYPE_COACH              = 0;
    public static final int     COMMENT_TYPE_SCHOOL             = 1;
    public static final int     COMMENT_TYPE_ORDER              = 2;
    public static final String  COMMENT_TAGS_POST_URL           = DALVATOR_HOST_NAME + "common/get-tags";
    public static final String  ORDER_COMMENT_POST_URL          = DALVATOR_HOST_NAME + "rate/create-to-order";
    public static final String  COACH_COMMENT_POST_URL          = DALVATOR_HOST_NAME + "rate/create-to-coach";
    public static final String  SCHOOL_COMMENT_POST_URL         = DALVATOR_HOST_NAME + "rate/create-to-school";
    public static       String  BROAD_RATE_ORDER                = "com.dalvator.car.userclient.order.rate";

    //点评详情接口定义
    public static final String  GET_RATE_POST_URL               = DALVATOR_HOST_NAME + "rate/get-data";
    public static final String  RATE_DETAIL_POST_URL            = DALVATOR_HOST_NAME + "rate/get-data-detail";

    //个人中心接口定义
    public static final int     REQUEST_EDIT_PICTURE            = 11;
    /**
     * The logout URL is followed by four broadcast actions for profile update, login, logout and
     * cancelled school binding, all non-final like the other BROAD_* strings.
     */
    public static final String  USER_LOGOUT_POST_URL            = DALVATOR_HOST_NAME + "auth/logout";
    public static       String  BROAD_PROFILE_UPDATE            = "com.dalvator.car.userclient.profile.update";
    public static       String  BROAD_LOGIN                     = "com.dalvator.car.userclient.login";
    public static       String  BROAD_LOGOUT                    = "com.dalvator.car.userclient.logout";
    public static       String  BROAD_BIND_SCHOOL_CANCEL        = "com.dalvator.car.userclient.bind.school.cancel";

    //收藏接口定义
    public static final String  SCHOOL_DETAIL_EXTRA_ID          = "school_detail_extra_id";
    /**
     * Coach details have both an id key and a uid key, while school details use an id, a name and
     * an item key.
     */
    public static final String  SCHOOL_DETAIL_EXTRA_NAME        = "school_detail_extra_name";
    public static final String  SCHOOL_DETAIL_EXTRA_ITEM        = "school_detail_extra_item";
    public static final String  COACH_DETAIL_EXTRA_ID           = "coach_detail_extra_id";
    public static final String  COACH_DETAIL_EXTRA_UID          = "coach_detail_extra_uid";
    /**
     * Two collection table names; KEY_ID and KEY_ROW_ID below are different column names, id and
     * _id, so one cannot stand in for the other.
     */
    public static final String  SCHOOL_COLLECTION_TABLE         = "school_collection_table";
    public static final String  COACH_COLLECTION_TABLE          = "coach_collection_table";
    public static final String  KEY_ID                          = "id";
    public static final String  KEY_ROW_ID                      = "_id";
    public static final int     UPDATE_COLLECTION_REQUEST       = 7;

    //数据页面接口定义
    public static final int     TAGS_COUNT_LIMIT                = 10;

    //分享
    public static final String  SHARE_URL                       = "http://www.drive-school.example";
    /**
     * SHARE_URL is a fixed literal rather than being built from DALVATOR_HOST_NAME, so overriding
     * the host property leaves it unchanged; USER_UPLOAD_TOKEN is built from the host with the
     * common/report path.
     */
    public static final String  USER_UPLOAD_TOKEN               = DALVATOR_HOST_NAME + "common/report";

    //状态参数定义
    public static final int     TASK_FAIL                       = 0;
    /**
     * TASK_FAIL 0 and TASK_SUCCESS 1 form a two-value status; the fee prefix below ends in a space
     * before the amount, and the pass-rate prefix is Chinese for "pass rate" followed by a
     * full-width colon.
     */
    public static final int     TASK_SUCCESS                    = 1;
    public static final String  SCHOOL_LIST_FEE_PREFIX          = "¥ ";
    public static final String  SCHOOL_LIST_PASS_RATE_PREFIX    = "通过率：";
    public static final String  SCHOOL_LIST_ADDRESS_PREFIX      = "";

    //数据库定义
    public static final int     DATABASE_VERSION                = 1;                                          //数据库版本设置
    /**
     * The database file name is a fixed literal, so, unlike the URLs, it does not depend on any
     * system property.
     */
    public static final String  DATABASE_NAME                   = "car360_student.db";                       //数据库名称设置

    //缓存定义
    public static final int     MAX_DISK_CACHE_SIZE             = 90 * 1024 * 1024;
}
