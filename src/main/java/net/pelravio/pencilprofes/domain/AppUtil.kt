package net.pelravio.pencilprofes.domain

import android.content.Context
import java.util.Locale

object AppUtil {

    private const val USER_PREFERENCES = "userprefs"
    private const val CODE_LANGUAGE = "code_language"
    // The first entry of the language picker in Home, assumed when nothing was chosen yet.
    private const val DEFAULT_LANGUAGE = "es"

    /**
     * The locale of the language picked in Home ("es", "es_CO", "es_AR", "es_MX", "es_ES", "en",
     * "pt"), kept in the preferences under "code_language".
     */
    @JvmStatic
    fun getLocale(context: Context): Locale {
        val code = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE)
            .getString(CODE_LANGUAGE, DEFAULT_LANGUAGE)
            .takeUnless { it.isNullOrBlank() } ?: DEFAULT_LANGUAGE
        val parts = code.split("_", "-")
        return if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
    }
}
