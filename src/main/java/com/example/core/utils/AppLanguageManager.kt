/*
 * Keeps the app language, "ar" or "fr", in Compose state so that reads during composition see
 * updates. initialize runs once: it loads the stored locale on the IO dispatcher, or saves the
 * default if none is stored. setLanguage changes the state at once and saves in the background.
 * Before initialize, setLanguage changes only the in-memory value. tr picks the string for the
 * current language.
 */
package com.example.core.utils

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.example.core.notifications.NotificationRegistrationStore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Singleton manager tracking application-wide language preference.
 * Supports Arabic (RTL) and French (LTR) Translations.
 */
object AppLanguageManager {
    private const val LOG_TAG = "TadwinLanguage"
    /**
     * A device language starting with "fr" selects French. Any other device language selects
     * Arabic.
     */
    private val defaultLang = if (Locale.getDefault().language.startsWith("fr")) "fr" else "ar"
    private var registrationStore: NotificationRegistrationStore? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later saves still run.
     */
    private val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val currentLanguageStateHolder: MutableState<String> = mutableStateOf(defaultLang)
    val currentLanguageState: String get() = currentLanguageStateHolder.value

    fun initialize(context: Context) {
        // Repeated calls return early, so only the first context sets up the store and loads the
        // preference.
        if (registrationStore != null) return
        val store = NotificationRegistrationStore(context.applicationContext)
        registrationStore = store
        persistenceScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) { store.storedLocale() }
                if (saved != null) {
                    currentLanguageStateHolder.value = saved
                } else {
                    withContext(Dispatchers.IO) { store.setLocale(defaultLang) }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being logged as a
                // storage error.
                throw cancelled
            } catch (error: Exception) {
                // If reading or writing the preference fails, the in-memory language falls back to
                // the default.
                currentLanguageStateHolder.value = defaultLang
                Log.w(LOG_TAG, "Language preferences unavailable (${error.javaClass.simpleName}).")
            }
        }
    }

    fun setLanguage(lang: String) {
        // Any other code becomes Arabic, e.g. "en" is stored as "ar".
        val normalizedLang = if (lang in setOf("ar", "fr")) lang else "ar"
        currentLanguageStateHolder.value = normalizedLang
        registrationStore?.let { store ->
            persistenceScope.launch(Dispatchers.IO) {
                try {
                    store.setLocale(normalizedLang)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    Log.w(LOG_TAG, "Language preference could not be saved (${error.javaClass.simpleName}).")
                }
            }
        }
    }

    fun isFrench(): Boolean = currentLanguageState == "fr"

    fun tr(ar: String, fr: String): String {
        // Returns the Arabic text unless the current language is exactly "fr".
        return if (isFrench()) fr else ar
    }
}
