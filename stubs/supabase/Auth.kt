// GoTrue (/auth/v1) of the Supabase stand-in: e-mail sign-up with a 6-digit code, password sign-in, verify, resend,
// recovery, user read/update, refresh, logout, and a plain Google sign-in step (authorize -> redirect with a PKCE code).
package com.example.stub

import com.example.stub.SupabaseStub.now
import com.example.stub.SupabaseStub.obj
import com.example.stub.SupabaseStub.uuid
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal object Auth {
    class User(val id: String, var email: String, var password: String?, var meta: JsonObject, var confirmedAt: String?,
               val provider: String, val createdAt: String = now(), var lastSignInAt: String? = null)
    private class Pkce(val userId: String, val challenge: String?, val method: String?)

    private val users = LinkedHashMap<String, User>()
    val codes = HashMap<String, String>()              // e-mail -> last code sent
    private val sessions = HashMap<String, String>()   // live session id -> user id
    private val refreshTokens = HashMap<String, String>() // refresh token -> session id
    private val pkceCodes = HashMap<String, Pkce>()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun reset() { users.clear(); codes.clear(); sessions.clear(); refreshTokens.clear(); pkceCodes.clear() }

    /** A confirmed user from {id?, email, password, user_metadata?}; returns its id. */
    fun addUser(u: JsonObject): String {
        val user = User(u["id"].text() ?: uuid(), u["email"].text()!!.trim().lowercase(), u["password"].text(),
            u["user_metadata"] as? JsonObject ?: JsonObject(emptyMap()), now(), "email")
        users[user.id] = user
        return user.id
    }

    /**
     * Checks only that the token's session is live and belongs to its sub; the signature and exp
     * are never checked, whereas GoTrue rejects a token with a bad signature or one past its
     * expiry.
     */
    fun userOf(jwt: String?): User? {
        val payload = jwt?.split('.')?.getOrNull(1) ?: return null
        val claims = runCatching { Json.parseToJsonElement(Base64.getUrlDecoder().decode(payload).decodeToString()).jsonObject }.getOrNull() ?: return null
        if (sessions[claims["session_id"].text()] != claims["sub"].text()) return null
        return users[claims["sub"].text()]
    }

    private fun byEmail(email: String?) = users.values.firstOrNull { it.email == email?.trim()?.lowercase() }

    private fun error(status: Int, code: String, msg: String) = StubError(status, obj("code" to status, "error_code" to code, "msg" to msg))

    private fun reply(o: JsonObject, status: Int = 200) = Reply(status, o.toString().encodeToByteArray())

    /**
     * The code is only kept in codes and no e-mail is sent, unlike GoTrue, which mails it to the
     * user.
     */
    private fun sendCode(email: String) { codes[email] = Random.nextInt(100_000, 1_000_000).toString() }

    fun handle(c: Call): Reply = when ("${c.method} ${c.path.removePrefix("/auth/v1/")}") {
        "POST signup" -> signUp(c)
        "POST token" -> when (c.param("grant_type")) {
            "password" -> {
                val u = byEmail(c.field("email"))
                if (u == null || u.password != c.field("password")) throw error(400, "invalid_credentials", "Invalid login credentials")
                if (u.confirmedAt == null) throw error(400, "email_not_confirmed", "Email not confirmed")
                session(u)
            }
            "refresh_token" -> {
                val sid = refreshTokens.remove(c.field("refresh_token"))
                val u = users[sessions[sid]] ?: throw error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                session(u, sid!!)
            }
            "pkce" -> {
                val p = pkceCodes.remove(c.field("auth_code")) ?: throw error(404, "flow_state_not_found", "invalid flow state, no valid flow state found")
                val verifier = c.field("code_verifier").orEmpty()
                val expected = if (p.method.equals("s256", true)) b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.encodeToByteArray())) else verifier
                if (p.challenge != null && p.challenge != expected) throw error(400, "bad_code_verifier", "code challenge does not match previously saved code verifier")
                session(users.getValue(p.userId))
            }
            else -> throw error(400, "unsupported_grant_type", "unsupported grant type")
        }
        "POST verify" -> {
            val u = byEmail(c.field("email"))
            if (u == null || codes[u.email] == null || codes[u.email] != c.field("token")) throw error(403, "otp_expired", "Token has expired or is invalid")
            codes.remove(u.email)
            if (u.confirmedAt == null) u.confirmedAt = now()
            session(u)
        }
        "POST resend", "POST recover", "POST otp" -> {
            byEmail(c.field("email"))?.let { sendCode(it.email) }
            reply(JsonObject(emptyMap()))
        }
        "GET user" -> reply(json(caller(c)))
        "PUT user" -> {
            val u = caller(c)
            c.field("password")?.let { u.password = it }
            c.field("email")?.let { u.email = it.trim().lowercase() }
            (c.json.jsonObject["data"] as? JsonObject)?.let { u.meta = JsonObject(u.meta + it) }
            reply(json(u))
        }
        "POST logout" -> {
            val u = caller(c)
            sessions.entries.removeIf { it.value == u.id }
            Reply(204, null)
        }
        "GET authorize" -> {
            // Creates or reuses googleEmail's user and redirects at once with a code, with no
            // Google page in between, whereas GoTrue first sends the browser to Google and only
            // redirects back after consent.
            val email = SupabaseStub.googleEmail.trim().lowercase()
            val u = byEmail(email) ?: User(uuid(), email, null, obj("full_name" to "Google User", "name" to "Google User", "email" to email), now(), "google")
                .also { users[it.id] = it }
            val code = uuid()
            pkceCodes[code] = Pkce(u.id, c.param("code_challenge"), c.param("code_challenge_method"))
            val to = c.param("redirect_to") ?: throw error(400, "validation_failed", "stand-in: redirect_to missing")
            Reply(302, null, headers = mapOf("Location" to to + (if ('?' in to) "&" else "?") + "code=$code"))
        }
        else -> throw error(404, "not_found", "stand-in: no auth route ${c.method} ${c.path}")
    }

    private fun signUp(c: Call): Reply {
        val email = c.field("email")?.trim()?.lowercase() ?: throw error(400, "validation_failed", "Email is required")
        val password = c.field("password").orEmpty()
        if (password.length < 6) {
            throw StubError(422, obj("code" to 422, "error_code" to "weak_password", "msg" to "Password should be at least 6 characters.",
                "weak_password" to obj("reasons" to listOf("length"))))
        }
        var u = byEmail(email)
        if (u?.confirmedAt != null) throw error(422, "user_already_exists", "User already registered")
        val meta = c.json.jsonObject["data"] as? JsonObject ?: JsonObject(emptyMap())
        if (u == null) u = User(uuid(), email, password, meta, null, "email").also { users[it.id] = it }
        else { u.password = password; u.meta = meta }
        sendCode(email)
        return reply(json(u))
    }

    private fun caller(c: Call) = c.userId?.let { users[it] } ?: throw error(401, "no_authorization", "This endpoint requires a valid Bearer token")

    private fun session(u: User, sessionId: String = uuid()): Reply {
        sessions[sessionId] = u.id
        val refresh = uuid().replace("-", "")
        refreshTokens[refresh] = sessionId
        u.lastSignInAt = now()
        val now = System.currentTimeMillis() / 1000
        val claims = obj("sub" to u.id, "email" to u.email, "role" to "authenticated", "aud" to "authenticated", "iat" to now,
            "exp" to now + 3600, "session_id" to sessionId, "aal" to "aal1", "is_anonymous" to false, "user_metadata" to u.meta)
        val unsigned = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray()) + "." + b64.encodeToString(claims.toString().encodeToByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("supabase-stub-jwt-secret".encodeToByteArray(), "HmacSHA256")) }
        val token = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.encodeToByteArray()))
        return reply(obj("access_token" to token, "token_type" to "bearer", "expires_in" to 3600, "expires_at" to now + 3600,
            "refresh_token" to refresh, "user" to json(u)))
    }

    fun json(u: User): JsonObject = buildJsonObject {
        put("id", u.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", u.email); put("phone", "")
        if (u.confirmedAt != null) { put("email_confirmed_at", u.confirmedAt); put("confirmed_at", u.confirmedAt) }
        else put("confirmation_sent_at", now())
        u.lastSignInAt?.let { put("last_sign_in_at", it) }
        putJsonObject("app_metadata") { put("provider", u.provider); putJsonArray("providers") { add(kotlinx.serialization.json.JsonPrimitive(u.provider)) } }
        put("user_metadata", u.meta)
        putJsonArray("identities") {}
        put("created_at", u.createdAt); put("updated_at", now()); put("is_anonymous", false)
    }
}
