/*
 * Holds process-wide static settings that other classes read directly: server URLs, session and
 * account values, fields for storage figures, screen classification and network type. The URL
 * fields are stored strings, not computed on read, so setDomain, setDefaultProtocol and
 * setSecuredProtocol rebuild them from the current domain and scheme names. The tab methods and
 * internet overwrite their flag fields on each call, so those flags reflect only the latest check.
 * setServerTime records how far the server clock is from the device clock.
 */
package org.evletro.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public class Config {
    private static final String TAG = "Config";
    
    public static final String TYPE_SMALL = "small";
    public static final String TYPE_MEDIUM = "medium";
    public static final String TYPE_LARGE = "large";
    public static final String TYPE_DEGRADED = "degraded";
    
    public static final String INTENT_NEW_CONNECTION = "newConnection";

    public static String APIKEY;
    
    public static Long SERVER_TIME;
    /**
     * Server clock minus device clock in milliseconds, written by setServerTime and null until
     * then.
     */
    public static Long DELTA_TIME;
    public static Double TOTAL_USED_SPACE;
    public static Double SPACE_ALLOWED;
    public static Double FREE_SPACE;
    public static String SPACE_NAME;
    
    public static String SESSION_ID;
    public static String USER_NAME;
    public static Integer SESSION_TYPE;
    
    public static String TOKEN;
    
    public static String FIRSTNAME;
    public static String LASTNAME;
    
    public static String DEFAULT_PROTOCOL_NAME = "http";
    public static String DEFAULT_PROTOCOL      = DEFAULT_PROTOCOL_NAME+"://";
    public static String SECURED_PROTOCOL_NAME = "https";
    public static String SECURED_PROTOCOL      = SECURED_PROTOCOL_NAME + "://";
    public static String DOMAIN;
    /**
     * Static initializers run in textual order and DOMAIN is still null here, so these hosts and
     * every URL built from them contain the text null until setDomain rebuilds them.
     */
    private static String API_DOMAIN = "api." + DOMAIN;
    private static String WEBMOBILE_DOMAIN = "m." + DOMAIN;
    private static String REGISTER              = "/register.php?platform=android";
    private static String SUBSCRIPTION          = "/user-subscription.php";
    private static String SUBSCRIBE             = "/user-subscribe.php";
    private static String PROFILE               = "/user-profile.php";
    private static String PREFERENCES           = "/user-preferences.php";
    private static String ORDERS                = "/user-orders.php";
    private static String SUPPORT               = "/help.php";
    private static String PRINT                 = "/user-print.php";
    private static String EULA               = "/termsofuse.php";
    private static String DEMO                 = "/demo.php";
    private static String USER_ACCOUNT                 = "/user-account.php";
    private static String RECOVER                 = "/user-recover.php";

    public static String URL_EVLETRO        = DEFAULT_PROTOCOL+DOMAIN+"/";
    public static String URL_API           = SECURED_PROTOCOL+API_DOMAIN+"/";
    public static String REGISTER_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + REGISTER;
    public static String SUBSCRIPTION_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + SUBSCRIPTION;
    public static String SUBSCRIBE_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + SUBSCRIBE;
    public static String PROFILE_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + PROFILE;
    public static String PREFERENCES_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + PREFERENCES;
    public static String ORDERS_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + ORDERS;
    public static String SUPPORT_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + SUPPORT;
    public static String PRINT_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + PRINT;
    public static String EULA_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + EULA;
    public static String DEMO_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + DEMO;
    public static String USER_ACCOUNT_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + USER_ACCOUNT;
    public static String URL_RECOVER          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + RECOVER;
    
    public static String ACCOUNT_EMAIL  = "";
    
    public static boolean TEMP_CONNECTION = false;
    
    public static int SCREEN_HEIGHT = 0;
    public static int SCREEN_WIDTH = 0;
    
    public static boolean IS_TAB = false;
    public static boolean IS_BIG_SCREEN = false;
    public static boolean IS_MEDIUM_SCREEN = false;
    public static boolean IS_SMALL_SCREEN = false;
    
    /**
     * Starts at the 160 dpi baseline, so sizeForDensity returns sizes unchanged until a tab method
     * stores the real densityDpi.
     */
    public static int DENSITY = DisplayMetrics.DENSITY_DEFAULT;
    
    public static Boolean IS_WIFI = false;
    public static Boolean IS_MOBILE = false;
    

    /**
     * Marks a tablet when either pixel dimension exceeds 1024 and the configuration's screen-size
     * bits are at least 3 (large or extra-large). Otherwise it sets one size flag from the density
     * of the context's own display metrics, not the passed ones: up to 160 dpi is small, up to 240
     * medium, above that big. Example: 1280x800 on a large layout returns true with all three size
     * flags false.
     */
    public static Boolean tab(DisplayMetrics displaymetrics, Context context) {
        DENSITY =  displaymetrics.densityDpi;
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        
        // Clearing every size flag first leaves at most one set after the call, and none for a
        // tablet.
        IS_SMALL_SCREEN = false;
        IS_MEDIUM_SCREEN = false;
        IS_BIG_SCREEN = false;
        if (((width > 1024 || height > 1024) && ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3))) { // on capture une taille large et un écran de catégorie large ou plus
            IS_TAB = true;
            return true;
        } else {
            IS_TAB = false;
            if (context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                IS_SMALL_SCREEN = true;
            } else if (context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
                IS_MEDIUM_SCREEN = true;
            } else {
                IS_BIG_SCREEN = true;
            }
            return false;
        }
    }
    
    /**
     * Needs no Context: a tablet has a dimension above 1024 pixels at 240 dpi or less. Other
     * devices are sized by pixels only: both sides at most 480 is small, both at most 854 medium,
     * anything larger big. Example: 800x480 fails the 480 test on width and passes 854, so medium.
     */
    public static Boolean tab(DisplayMetrics displaymetrics) {
        DENSITY =  displaymetrics.densityDpi;
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        
        IS_SMALL_SCREEN = false;
        IS_MEDIUM_SCREEN = false;
        IS_BIG_SCREEN = false;
        if ((width > 1024 || height > 1024) && (DENSITY <= 240)) { // on capture une taille large et une densité < 240px ou moins
            IS_TAB = true;
            return true;
        } else {
            IS_TAB = false;
            if (width <= 480 && height <= 480) {
                IS_SMALL_SCREEN = true;
            } else if (width <= 854 && height <= 854) {
                IS_MEDIUM_SCREEN = true;
            } else {
                IS_BIG_SCREEN = true;
            }
            return false;
        }
    }
    
    /**
     * Reads the default display's metrics into a fresh DisplayMetrics and applies the Context-free
     * rules, updating the same static flags.
     */
    public static Boolean tab(final Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return tab(dm);
    }
    
    /**
     * Scales a size given for 160 dpi to the stored density; multiplying before the integer
     * division keeps precision and the result truncates. Example: 10 at 240 dpi gives 10*240/160 =
     * 15, at 213 dpi 2130/160 = 13.
     */
    public static int sizeForDensity(int size)    {
        return (size * DENSITY / DisplayMetrics.DENSITY_DEFAULT);
    }
    
    /**
     * Returns whether the active network is connected and sets IS_MOBILE or IS_WIFI from its type.
     * Both flags are cleared first, so with no active network, or one of another type, both stay
     * false; another type can still return true.
     */
    public static boolean internet(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        IS_WIFI = false;
        IS_MOBILE = false;
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE: 
                    IS_MOBILE = true;
                    break;
                case ConnectivityManager.TYPE_WIFI: 
                    IS_WIFI = true;
                    break;
            }
            return info.isConnected();
        } else {
            return false;
        }
    }
    
    /**
     * Takes a scheme name without "://". Only URL_EVLETRO depends on it.
     */
    public static void setDefaultProtocol(String defaultProtocol) {
        DEFAULT_PROTOCOL_NAME = defaultProtocol;
        DEFAULT_PROTOCOL      = DEFAULT_PROTOCOL_NAME+"://";
        URL_EVLETRO        = DEFAULT_PROTOCOL+DOMAIN + "/";
    }
    
    public static void setSecuredProtocol(String securedProtocol) {
        SECURED_PROTOCOL_NAME = securedProtocol;
        SECURED_PROTOCOL      = SECURED_PROTOCOL_NAME + "://";
        URL_API               = SECURED_PROTOCOL+API_DOMAIN+"/";
        REGISTER_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + REGISTER;
        SUBSCRIPTION_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + SUBSCRIPTION;
        SUBSCRIBE_URL          = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + SUBSCRIBE;
        PROFILE_URL           = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + PROFILE;
        PREFERENCES_URL       = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + PREFERENCES;
        ORDERS_URL            = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + ORDERS;
        SUPPORT_URL           = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + SUPPORT;
        PRINT_URL        = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + PRINT;
        EULA_URL        = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + EULA;
        DEMO_URL        = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + DEMO;
        USER_ACCOUNT_URL        = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + USER_ACCOUNT;
        URL_RECOVER        = SECURED_PROTOCOL + WEBMOBILE_DOMAIN + RECOVER;
    }
    
    public static void setDomain(String domain) {
        // A null domain is ignored and every URL keeps its previous value.
        if (domain != null) {
            DOMAIN = domain;

            // The host prefixes must be rebuilt before the protocol setters run, because those
            // setters concatenate API_DOMAIN and WEBMOBILE_DOMAIN as they stand at call time.
            API_DOMAIN = "api." + DOMAIN;
            WEBMOBILE_DOMAIN = "m." + DOMAIN;

            // Passing the current scheme names back refreshes every derived URL for the new
            // domain.
            setDefaultProtocol(DEFAULT_PROTOCOL_NAME);
            setSecuredProtocol(SECURED_PROTOCOL_NAME);
        }
    }

    public static void setAPIKEY(String apikey) {
        // Null keeps any earlier key.
        if (apikey != null) {
            APIKEY = apikey;
        }
    }
    
    /**
     * serverTime must be epoch milliseconds, like System.currentTimeMillis, for the offset to mean
     * anything. Example: server 1,000,500 against device 1,000,000 gives DELTA_TIME 500, so device
     * time plus DELTA_TIME estimates server time. Null changes neither field.
     */
    public static void setServerTime(Long serverTime) {
        if (serverTime != null) {
            Config.SERVER_TIME = serverTime;
            Config.DELTA_TIME = Config.SERVER_TIME - System.currentTimeMillis();
        }
    }
}
