/*
 * Holds fixed string values that other classes refer to by name, so each value is written in one
 * place.
 */
package nl.ralsavel.pefaclock;

public class Constants {
    public static final String PEFA_PREFERENCES = "pefa-preferences";
    public static final String UNIQUE_ID = "uniqueId";
    public static final String PASSWORD = "password";
    public static final String USERNAME = "username";
    public static final String AUTO_LOGIN = "autoLogin";
    public static final String USES_PASSWORD_HASH = "usesPasswordHash";
    public static final String ENVIRONMENT = "environment";
    public static final String TEAMVIEWER_URL = "https://get.teamviewer.com/example-support";
    public static final String PEFA_PREFERENCES_KEY = "PREFERENCES_KEY_PLACEHOLDER";
    public static final String STATIC_TRANSLATION_PARAMETERS = "staticTranslationParameters";
    public static final String DYNAMIC_TRANSLATION_PARAMETERS = "dynamicTranslationParameters";
    public static final String PREVIOUS_LANGUAGE = "previousLanguage";
    public static final String ORIENTATION = "orientation";
    public static final String ORIENTATION_LANDSCAPE = "landscape";
    public static final String ORIENTATION_PORTRAIT = "portrait";

    /**
     * Repeats the version name as its own literal; it matches BuildConfig.VERSION_NAME only while
     * both are kept the same by hand.
     */
    public static final String APP_VERSION = "3.0.0";
}
