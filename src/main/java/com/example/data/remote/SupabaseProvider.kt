package com.example.data.remote

import com.example.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.ExternalAuthAction
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage

/**
 * Singleton Supabase client.
 *
 * [isConfigured] is false until the placeholder URL/key are replaced with real
 * project values; callers should check it before touching the client.
 *
 * Auth is configured for OAuth/PKCE with a deep-link callback on the
 * `auth-callback` host, opened through Custom Tabs.
 */
object SupabaseProvider {

    private val supabaseUrl = BuildConfig.SUPABASE_URL
    private val supabaseAnonKey = BuildConfig.SUPABASE_PUBLISHABLE_KEY

    /**
     * True only when [supabaseUrl] is an HTTPS URL and [supabaseAnonKey] is
     * a real key, not one of the placeholders.
     */
    val isConfigured: Boolean
        get() = supabaseUrl.startsWith("https://") &&
                !supabaseUrl.contains("YOUR_PROJECT_REF") &&
                supabaseAnonKey.isNotBlank() &&
                !supabaseAnonKey.contains("YOUR_KEY")

    /**
     * Built on first access, so the client is never created unless something reads it. Check
     * isConfigured before touching it.
     */
    val client: SupabaseClient by lazy {
        createSupabaseClient(supabaseUrl, supabaseAnonKey) {
            install(Auth) {
                scheme = "com.example.recorder"
                host = "auth-callback"
                // With PKCE, the code returned on the callback is exchanged for a session using a
                // verifier held on the device.
                flowType = FlowType.PKCE
                defaultExternalAuthAction = ExternalAuthAction.CustomTabs()
            }
            install(Postgrest)
            install(Storage)
        }
    }
}
