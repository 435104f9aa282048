package io.dalvero.biometricfacevalidator;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Returns a context whose resources use the given locale ("pt-BR", "en", "pt_BR", ...). A null
     * or empty locale returns the context unchanged. The given context itself is not modified.
     */
    public static Context setLocale(Context context, String localeString) {
        if (localeString == null || localeString.isEmpty()) {
            return context;
        }
        Locale locale = Locale.forLanguageTag(localeString.replace('_', '-'));
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
