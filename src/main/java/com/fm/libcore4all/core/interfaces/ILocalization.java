/*
 * Lookups of localized text by enum key, as single strings or arrays, plus the locale currently in
 * use.
 */
package com.fm.libcore4all.core.interfaces;

import java.util.Locale;

/**
 * Localized strings and the current locale.
 */
public interface ILocalization {

    String getStringByKey(Enum key);

    String[] getArrayByKey(Enum key);

    Locale getLocaleByAppManager();

    /**
     * ISO 639-3 code of the current language; falls back to English's and logs on failure.
     */
    String getISO3LanguageAsNoStatic(IAppLogger appLogger);
}
