/*
 * Gathers the constants the rest of the code shares: numeric event-type codes, server endpoints,
 * request and JSON field names, carousel and action-button keys, attribution keys, notification
 * channel strings, date patterns, and SharedPreferences file and key names. The class holds only
 * static final fields and no methods. Registration uses the request keys as intent extra names,
 * posts to the endpoint URLs, and opens PREFS_FILE and PREFS_MY_PREF as two separate preference
 * files. Several values repeat across groups, such as "payload", "identity", "eventid",
 * "sessionid", "tx" and "profileDetails", which appear both as request or JSON keys and as
 * preference keys. Changing the value in one group does not change the other.
 */
package in.netcore.smartechgcm;

public class Prefs {


    /**
     * Event-type codes. Every code across these groups is distinct, but the values have gaps (1–6,
     * 12–13, 20–25, 41–48), so they cannot be treated as one contiguous range.
     */
    public static final int APP_LAUNCH = 21, FIRST_LAUNCH = 20;


    /**
     * PAGE_BROWSE through APP_EXIT fill 1 to 6, the push codes sit at 12 and 13, and LOGIN through
     * SIGNUP_REGISTER take 22 to 25.
     */
    public static final int APP_EXIT = 6, CHECKOUT = 3, ADD_TO_CART = 2, REMOVE_FROM_CART = 5, CART_EXPIRY = 4, PAGE_BROWSE = 1, PUSH_DELIVERED = 12, PUSH_NOTIF_OPEN = 13, LOGIN = 22, LOGOUT = 23, APP_UNINSTALL = 24, SIGNUP_REGISTER = 25;

    /**
     * In-app engagement codes 41 to 43; the carousel codes on the next line continue from 44.
     */
    public static final int OPEN_INAPP_ENGAGE = 41, CLICK_INAPP_ENGAGE = 42, CLOSE_INAPP_ENGAGE = 43;

    public static final int CAROUSEL_LEFT_ARROW_CLICKED = 44, CAROUSEL_RIGHT_ARROW_CLICKED = 45, CAROUSEL_LEFT_ITEM_CLICKED = 46, CAROUSEL_RIGHT_ITEM_CLICKED = 47, CAROUSEL_OTHER_REGION_CLICKED = 48;
    // Prefs - URL's. The system property "netcore.server.url" points the library at another server.
    public static final String SERVER_URL = System.getProperty("netcore.server.url", "https://pn.netcoresmartech.com/");
    /**
     * These are not compile-time constants because SERVER_URL comes from System.getProperty, so
     * every endpoint is built once when Prefs initializes, and the property must be set before
     * that to take effect. Paths are appended directly, so a base without a trailing "/" runs the
     * path into its last segment.
     */
    public static final String DEREGISTER_URL = SERVER_URL + "pn_deregister";
    public static final String REGISTER_URL = SERVER_URL + "pn_register";
    public static final String LOGIN_URL = SERVER_URL + "pn_login";
    public static final String LOGOUT_URL = SERVER_URL + "pn_logout";
    /**
     * An intent action name, not a URL, despite sitting among the endpoints; it does not depend on
     * SERVER_URL.
     */
    public static final String NOTIFICATION_STATE_ACTION = "in.netcore.smartechgcm.NOTIFICATION_LISTENER";
    public static final String DELIVERY_URL = SERVER_URL + "pn_deliver";
    public static final String OPENED_URL = SERVER_URL + "pn_open";
    /**
     * Registration posts app events here, after replaying any queued requests.
     */
    public static final String APP_EVENT_TRACKING_URL = SERVER_URL + "app_activity";
    /**
     * Endpoint URL; Registration.PROFILE_PUSH has the same name but is an intent action, not this
     * value.
     */
    public static final String PROFILE_PUSH = SERVER_URL + "profilePush";
    /**
     * Registration posts notification replies here with the transaction id and the reply text.
     */
    public static final String REPLIED_URL = SERVER_URL + "pn_reply";
    //-------------------REQUEST KEYS-------------------
    public static final String NC_APP_ID = "appid", NC_PUSH_ID = "pushid", NC_EVENT_ID = "eventid", NC_SESSION_ID = "sessionid", NC_IDENTITY = "identity", NC_TX_ID = "tx",
            NC_TOKEN = "token", NC_OLD_TOKEN = "oldToken", NC_AD_ID = "adid", NC_OS_TYPE = "ostype", NC_MAKE = "make", NC_MODEL = "model", NC_OS_VERSION = "osversion", NC_APP_NAME = "appname",
            NC_APP_VERSION = "appversion", NC_SDK_VERSION = "sdkversion", NC_CTS = "cts", NC_LAT = "lat", NC_LONG = "lng";
    //-------------------JSON KEYS-------------------
    public static final String NC_PROFILE = "profileDetails", NC_PAYLOAD = "payload", NC_TR_ID = "trid";
    public static final String NC_ACTION = "action", NC_TITLE = "title", NC_MSG_TEXT = "msgtext", NC_UNINSTALL = "NC_UNINSTALL";
    public static final String NC_IMAGE = "image", NC_SOUND = "sound", NC_DATA = "data", NC_DEEP_LINK = "deeplink";
    //-------------------CAROUSEL KEYS-------------------
    public static final String NC_CAROUSEL = "carousel";
    public static final String NC_CAROUSEL_TYPE_IMG = "IMAGE", NC_CAROUSEL_IMG = "imgUrl", NC_CAROUSEL_TITLE = "imgTitle", NC_CAROUSEL_MSG = "imgMsg", NC_CAROUSEL_DEEP_LINK = "imgDeeplink";
    public static final String NC_CAROUSEL_ITEM_CLICKED_KEY = "carouselItemClicked";
    public static final String NC_CAROUSEL_IMAGE_BEGENNING = "carouselImage";
    public static final String NC_CAROUSEL_SET_UP_KEY = "in.netcore.smartechfcm.CAROUSEL_SET_UP_KEY";
    public static final String NC_CAROUSEL_SMALL_ICON = "smallIconCarousel",
            NC_CAROUSEL_LARGE_ICON = "largeIconCarousel",
            NC_CAROUSEL_PLACE_HOLDER_ICON = "placeHolderIconCarousel";

    //-------------------END CAROUSEL KEYS-------------------
    //-------------------Action Buttons--------------------------------
    public static final String NC_ACTION_BUTTONS = "actionButton", NC_ACTION_NAME = "actionName", NC_ACTION_DEEPLINK = "actionDeeplink", NC_REPLIED = "actionReply", NC_PANEL_STATUS = "panelStatus";

    //-------------------END Action Buttons----------------------------
    //-----------------------Attribution Keys------------------------------------------
    public static final String
            NC_ATTRIBUTION_MEDIUM = "__stm_medium",
            NC_ATTRIBUTION_SOURCE = "__stm_source",
            NC_ATTRIBUTION_ID = "__stm_id",
            NC_ATTRIBUTION_STA = "__sta",
            NC_ATTRIBUTION_CM = "atcm",
            NC_ATTRIBUTION_CI = "atci",
            NC_ATTRIBUTION_CS = "atcs";
    //-----------------------End Attribution Keys------------------------------------------
    public static final String
            NC_CHANNEL_ID                = "smartechFcmNotification",
            NC_CHANNEL_NAME              = "SdkNotification",
            NC_CHANNEL_DESCRIPTION       = "smartechSdkNotification",
            NC_TS_FORMAT                 = "yyMMddHHmmss",
            NC_JSON_DATE_FORMAT          = "dd-MM-yyyy HH:mm:ss",
            NC_DATE_FORMAT               = "yyMMdd";

    //-------------------SHARED PREFERENCES-------------------
    public static final String
            PREFS_SENDER_ID              = "sender_id",
            PREFS_APPLICATION_ID         = "app_id",
            PREFS_LAT                    = "user_latitude",
            PREFS_LONG                   = "user_longitude",
            PREFS_FILE                   = "NetcorePrefsFile",
            PREFS_IDENTITY               = "identity",
            PREFS_PUSH_ID                = "pushId",
            PREFS_REG_PACKAGE            = "registeredapppkg",
            PREFS_REG_CLASS              = "registeredappclass",
            PREFS_MY_PREF                = "MyPref",
            PREFS_APP_ID                 = "applicationId",
            PREFS_USER_AGENT             = "userAgent",
            PREFS_EVENT_ID               = "eventid",
            PREFS_SESSION_ID             = "sessionid",
            PREFS_TX_ID                  = "tx",
            PREFS_PREFERENCES            = "preferences",
            PREFS_FIRST_RUN              = "firstrun",
            PREFS_PROFILE                = "profileDetails",
            PREFS_FLAG                   = "flag",
            PREFS_PAYLOAD                = "payload",
            PREFS_ICON_ID                = "icon_id",
            PREFS_EXPIRED_FLAG           = "expiredFlag",
            PREFS_ATTRIBUTION            = "attribution",
            PREFS_ATTRIBUTION_PARAMS     = "attributionParams",
            PREFS_ATTRIBUTION_SESSION    = "attributionSession";

}
