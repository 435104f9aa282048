package io.dalvero.biometricfacevalidator;

import androidx.appcompat.app.AppCompatDelegate;

public class ThemeHelper {

    /**
     * Maps "light", "dark" and "system" (case ignored) to an AppCompatDelegate night mode. Any
     * other value, or null, follows the system.
     */
    public static int parseThemeMode(String themeMode) {
        if ("light".equalsIgnoreCase(themeMode)) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        if ("dark".equalsIgnoreCase(themeMode)) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    /**
     * Sets the process-wide default night mode; AppCompat activities pick it up when created, and
     * running ones are recreated if the mode changes.
     */
    public static void applyTheme(int nightMode) {
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }
}
