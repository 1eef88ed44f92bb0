/*
 * Exposes localized strings, string arrays and the current locale through static calls that
 * forward to one shared instance, which asks the AppManager singleton for each value on every
 * call. The ISO 639-3 lookup wraps the locale read so that any exception, including a null locale,
 * is logged and the English three-letter code is returned instead.
 */
package com.fm.lib.Locale;

import com.fm.lib.app.AppManager;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.util.Locale;

public class Localization implements ILocalization {
    private static final String TAG = Localization.class.getSimpleName();

    public Localization() {
    }

    /**
     * Created when the class loads, so the static methods work without any setup call.
     */
    public static Localization instance = new Localization();

    public static String getString(Enum key) {
        return instance.getStringByKey(key);
    }

    public static String[] getArray(Enum key) {
        return instance.getArrayByKey(key);
    }

    public static Locale getLocale() {
        return instance.getLocaleByAppManager();
    }

    public static String getISO3Language(IAppLogger appLogger) {
        return instance.getISO3LanguageAsNoStatic(appLogger);
    }

    /**
     * No caching here: each lookup goes back to AppManager, so results follow its current state.
     */
    public String getStringByKey(Enum key) {
        return AppManager.getInstance().getString(key);
    }

    public String[] getArrayByKey(Enum key) {
        return AppManager.getInstance().getArray(key);
    }

    public Locale getLocaleByAppManager() {
        return AppManager.getInstance().getLocale();
    }

    /**
     * A null locale makes the getISO3Language call throw, which lands in the catch like any other
     * failure.
     */
    public String getISO3LanguageAsNoStatic(IAppLogger appLogger) {
        Locale locale;
        try {
            locale = getLocale();
            return locale.getISO3Language();
        } catch (Exception e) {
           appLogger.logError(TAG, "Locale ISO 639-3 country code error ", e);
        }
        // Reached only after an exception; a successful lookup returns inside the try.
        return Locale.ENGLISH.getISO3Language();
    }

}
