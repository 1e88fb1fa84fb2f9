/*
 * Holds fixed string values grouped by the comment headers into categories, views, actions, labels
 * and purchase sources. No methods or state are defined; other code reads these fields directly.
 * Several values repeat across groups, so a string on its own does not show which constant
 * supplied it.
 */
package net.teldevio.documentsmanager.utils;

/**
 * Every field is a public static final String set from a literal, so Java treats each as a
 * compile-time constant and copies its value into any class that reads it; after changing a value,
 * recompile those readers too.
 */
public class GAStrings {

    // TRACKING CATEGORY

    public static final String TRACKING_CATEGORY_BROWSER = "browser";
    public static final String TRACKING_CATEGORY_FILESYSTEM = "file_system";
    public static final String TRACKING_CATEGORY_MAINMENU = "main_menu";
    public static final String TRACKING_CATEGORY_DOWNLOADS = "downloads";
    public static final String TRACKING_CATEGORY_PURCHASE = "purchase";
    public static final String TRACKING_CATEGORY_ADS = "ads";
    public static final String TRACKING_CATEGORY_SETTINGS = "settings";
    public static final String TRACKING_CATEGORY_APP = "app";
    public static final String TRACKING_CATEGORY_PASSCODE = "passcode";
    public static final String TRACKING_CATEGORY_QUICKTOUR = "quick_tour";
    public static final String TRACKING_CATEGORY_AUIDOPLAYER = "audioplayer";
    public static final String TRACKING_CATEGORY_VIDEOPLAYER = "videoplayer";
    public static final String TRACKING_CATEGORY_IMAGEVIEWER = "imageviewer";

    // TRACKING VIEW CONSTANTS

    public static final String TRACKING_VIEW_DOWNLOADS = "Downloads";
    public static final String TRACKING_VIEW_FILESYSTEM = "FileSystem";
    /**
     * The value ends in an underscore, so text joined after it stays separated:
     * "quick_tour_see_step_" + 3 gives "quick_tour_see_step_3".
     */
    public static final String TRACKING_VIEW_TUTORIAL = "quick_tour_see_step_";
    public static final String TRACKING_VIEW_MORE_APPS = "more_apps";

    // TRACKING ACTION CONSTANTS

    public static final String TRACKING_ACTION_MENU = "menu";
    public static final String TRACKING_ACTION_BOOKMARKS = "bookmarks";
    public static final String TRACKING_ACTION_HISTORY = "history";
    public static final String TRACKING_ACTION_SEARCH = "search";
    public static final String TRACKING_ACTION_SHARE = "share";
    public static final String TRACKING_ACTION_NOTIFICATIONS = "notifications";
    public static final String TRACKING_ACTION_IMPORT = "import";
    public static final String TRACKING_ACTION_EXPORT = "export";
    public static final String TRACKING_ACTION_SET = "set";
    public static final String TRACKING_ACTION_LARGE_FILES_WIFI = "large_files_on_wifi";
    public static final String TRACKING_ACTION_SIMULTANEOUS_DOWNLOADS = "simultaneous_downloads";
    public static final String TRACKING_ACTION_PORTRAIT_LOCK = "portrait_lock";
    public static final String TRACKING_ACTION_VIBRATE = "vibrate";
    public static final String TRACKING_ACTION_FORCE_MOBILE = "force_mobile";
    public static final String TRACKING_ACTION_FORCE_DESKTOP = "force_desktop";
    public static final String TRACKING_ACTION_CONTROL = "control";
    public static final String TRACKING_ACTION_SUCCESS = "success";
    public static final String TRACKING_ACTION_CLEAR = "clear";
    public static final String TRACKING_ACTION_CLEAR_CACHE = "clear_cache";
    public static final String TRACKING_ACTION_CLEAR_COOKIES = "clear_cookies";
    public static final String TRACKING_ACTION_WEBSITE = "website";
    /**
     * The actions from here through TRACKING_ACTION_QUICKTOUR_MENU have the same values as the
     * matching TRACKING_LABEL_ constants below. Changing one pair member without the other makes
     * the two strings differ.
     */
    public static final String TRACKING_ACTION_RATEAPP = "rate_app";
    public static final String TRACKING_ACTION_SEND_SUGGESTIONS = "send_suggestions";
    public static final String TRACKING_ACTION_SUPPORT = "support";
    public static final String TRACKING_ACTION_PREMIUM_MAINMENU = "buy_premium_main_menu";
    public static final String TRACKING_ACTION_SUBSCRIBE_MAINMENU = "subscribe_to_premium_main_menu";
    public static final String TRACKING_ACTION_BUY_PREMIUM_MENU = "buy_premium_download_menu";
    public static final String TRACKING_ACTION_SUBSCRIBE_PREMIUM = "subscribe_to_premium_download_menu";
    public static final String TRACKING_ACTION_SEARCH_MAINMENU = "search_from_main_menu";
    public static final String TRACKING_ACTION_SETTINGS_MENU = "settings_from_menu";
    public static final String TRACKING_ACTION_QUICKTOUR_MENU = "quick_tour_from_menu";
    public static final String TRACKING_ACTION_EXIT_TOUR = "exit_tour";
    public static final String TRACKING_ACTION_SUBSCRIPTION_CANCEL = "subscription_cancel";
    /**
     * These values equal "go_subscription_" or "go_premium_" joined to
     * TRACKING_PURCHASE_SOURCE_MAINMENU ("mainmenu"), the same pattern the settings, download and
     * dialog actions further down follow.
     */
    public static final String TRACKING_ACTION_SUBSCRIPTION_MAINMENU = "go_subscription_mainmenu";
    public static final String TRACKING_ACTION_GOPREMIUM_MAINMENU = "go_premium_mainmenu";


    // TRACKING LABEL CONSTANTS

    public static final String TRACKING_LABEL_RATEAPP = "rate_app";
    public static final String TRACKING_LABEL_SEND_SUGGESTIONS = "send_suggestions";
    public static final String TRACKING_LABEL_SUPPORT = "support";
    public static final String TRACKING_LABEL_PREMIUM_MAINMENU = "buy_premium_main_menu";
    public static final String TRACKING_LABEL_SUBSCRIBE_MAINMENU = "subscribe_to_premium_main_menu";
    public static final String TRACKING_LABEL_BUY_PREMIUM_MENU = "buy_premium_download_menu";
    public static final String TRACKING_LABEL_SUBSCRIBE_PREMIUM = "subscribe_to_premium_download_menu";
    public static final String TRACKING_LABEL_SEARCH_MAINMENU = "search_from_main_menu";
    public static final String TRACKING_LABEL_SETTINGS_MENU = "settings_from_menu";
    public static final String TRACKING_LABEL_QUICKTOUR_MENU = "quick_tour_from_menu";
    /**
     * "true" and "false" match what String.valueOf gives for a boolean, so String.valueOf(false)
     * equals TRACKING_LABEL_FALSE.
     */
    public static final String TRACKING_LABEL_TRUE = "true";
    public static final String TRACKING_LABEL_FALSE = "false";
    public static final String TRACKING_LABEL_YES = "yes";
    public static final String TRACKING_LABEL_NO = "no";
    public static final String TRACKING_LABEL_NO_THANKS = "no_thanks";
    public static final String TRACKING_LABEL_EXPORT = "export";
    public static final String TRACKING_LABEL_IMPORT = "import";
    public static final String TRACKING_LABEL_CLEAR = "clear";
    public static final String TRACKING_LABEL_CLEAR_HISTORY = "clear_history";
    public static final String TRACKING_LABEL_CLEAR_COOKIES = "clear_cookies";
    public static final String TRACKING_LABEL_CLEAR_CACHE = "clear_cache";


    // TRACKING ACTION CONSTANTS

    public static final String TRACKING_ACTION_FILEFOUND = "file_found";
    public static final String TRACKING_ACTION_OPEN_FILE = "open_file";
    public static final String TRACKING_ACTION_NEW_FOLDER = "new_folder";
    public static final String TRACKING_ACTION_PROTECTED = "protected";

    public static final String TRACKING_ACTION_SAVE_LAST_DOMAIN = "save_last_visited_domaines";

    public static final String TRACKING_ACTION_CLICK_STEP = "click_step";
    public static final String TRACKING_ACTION_DOWNLOAD_START = "download_start";
    /**
     * The action value is "download_pause", while TRACKING_LABEL_DOWNLOAD_PAUSED is
     * "download_paused". The start, resume and cancel pairs have identical action and label
     * values.
     */
    public static final String TRACKING_ACTION_DOWNLOAD_PAUSED = "download_pause";
    public static final String TRACKING_ACTION_DOWNLOAD_RESUME = "download_resume";
    public static final String TRACKING_ACTION_DOWNLOAD_CANCEL = "download_cancel";
    public static final String TRACKING_ACTION_DOWNLOAD_COMPLETED = "download_completed";
    public static final String TRACKING_ACTION_DOWNLOAD_FAILED = "download_failed";
    public static final String TRACKING_ACTION_UPGRADE_BUTTON = "press_upgrade_button";
    public static final String TRACKING_ACTION_CASTBOX_APP = "castbox_app";
    public static final String TRACKING_ACTION_CLEANER_APP = "cleaner_app";
    /**
     * Each value here is "go_premium_" or "go_subscription_" followed by a purchase source value:
     * "go_premium_" + TRACKING_PURCHASE_SOURCE_DIALOG gives "go_premium_dialog", as on the next
     * lines. Renaming a source value breaks that match.
     */
    public static final String TRACKING_ACTION_PREMIUM_SETTINGS = "go_premium_settings";
    public static final String TRACKING_ACTION_PREMIUM_DOWNLOAD = "go_premium_download";
    public static final String TRACKING_ACTION_SUBSCRIPTION_SETTINGS = "go_subscription_settings";
    public static final String TRACKING_ACTION_SUBSCRIPTION_DOWNLOAD = "go_subscription_download";
    public static final String TRACKING_ACTION_PREMIUM_DIALOG = "go_premium_dialog";
    public static final String TRACKING_ACTION_SUBSCRIPTION_DIALOG = "go_subscription_dialog";
    public static final String TRACKING_ACTION_ADCOLONY = "adcolony";
    public static final String TRACKING_ACTION_CLOSE_APP = "close_application";

    // TRACKING LABEL CONSTANTS

    public static final String TRACKING_LABEL_UPGRADE = "upgrade";
    public static final String TRACKING_LABEL_DOWNLOAD = "download";
    public static final String TRACKING_LABEL_DOWNLOAD_START = "download_start";
    public static final String TRACKING_LABEL_DOWNLOAD_RESUME = "download_resume";
    public static final String TRACKING_LABEL_DOWNLOAD_PAUSED = "download_paused";
    public static final String TRACKING_LABEL_DOWNLOAD_CANCEL = "download_cancel";
    /**
     * Like TRACKING_VIEW_TUTORIAL, the trailing underscore keeps a joined suffix apart:
     * "click_step_" + 2 gives "click_step_2". TRACKING_ACTION_CLICK_STEP is "click_step" with no
     * underscore.
     */
    public static final String TRACKING_LABEL_CLICK_STEP = "click_step_";
    public static final String TRACKING_LABEL_OPENPAGE_FROM_HISTORY = "open_page_from_history";
    public static final String TRACKING_LABEL_OPENPAGE_FROM_BOOKMARKS = "open_page_from_bookmarks";
    public static final String TRACKING_LABEL_OPEN_HISTORY = "openhistory";
    public static final String TRACKING_LABEL_OPEN_BOOKMARKS = "openbookmarks";
    /**
     * "canceled" differs from TRACKING_LABEL_CANCEL ("cancel") and TRACKING_LABEL_DOWNLOAD_CANCEL
     * ("download_cancel"), so these labels are distinct strings.
     */
    public static final String TRACKING_LABEL_CANCELED = "canceled";

    public static final String TRACKING_LABEL_HISTORY_BACK = "historyback";
    public static final String TRACKING_LABEL_HISTORY_NEXT = "historynext";
    public static final String TRACKING_LABEL_QUICKTOUR = "quicktour";
    public static final String TRACKING_LABEL_WIDGET = "widget";
    public static final String TRACKING_LABEL_CLICK = "click";
    public static final String TRACKING_LABEL_FULLSCREEN = "fullscreen";

    public static final String TRACKING_LABEL_OPEN = "open";
    public static final String TRACKING_LABEL_SHOW = "show";
    public static final String TRACKING_LABEL_EDIT = "edit";
    public static final String TRACKING_LABEL_CLICKONRESULT = "clickonresult";
    public static final String TRACKING_LABEL_PROTECTED = "protected";
    public static final String TRACKING_LABEL_GOTO_DOWNLOADS = "gotodownloads";
    public static final String TRACKING_LABEL_GOTO_FILES = "gotofiles";
    public static final String TRACKING_LABEL_DOWNLOAD_AS = "download_as";
    public static final String TRACKING_LABEL_OPEN_FILE = "open_file";
    public static final String TRACKING_LABEL_NEW_FOLDER = "new_folder";

    public static final String TRACKING_LABEL_CANCEL = "cancel";
    public static final String TRACKING_LABEL_CREATE = "create";
    public static final String TRACKING_LABEL_NOTIFICATION = "notification";

    public static final String TRACKING_LABEL_SUCCESS = "success";
    public static final String TRACKING_LABEL_ADCOLONY_WATCH = "watch_video";

    public static final String TRACKING_LABEL_IMAGE = "image";
    public static final String TRACKING_LABEL_START_BUTTON_CLICKED = "start_button_clicked";
    public static final String TRACKING_LABEL_CLICK_ADD_BUTTON = "click_add_button";

    // TRACKING PURCHASE SOURCE CONSTANTS

    public static final String TRACKING_PURCHASE_SOURCE_SETTINGS = "settings";
    public static final String TRACKING_PURCHASE_SOURCE_DOWNLOAD = "download";
    public static final String TRACKING_PURCHASE_SOURCE_MAINMENU = "mainmenu";
    public static final String TRACKING_PURCHASE_SOURCE_DIALOG = "dialog";

}
