// A stand-in for the Supabase service (auth, PostgREST tables, storage), for the tests and the start command.
// It serves, in memory and over HTTPS on 127.0.0.1:443, exactly the calls supabase-kt 3.6.0 makes; the app reaches it
// as https://backend.example through -Djdk.net.hosts.file (see pom.xml, surefire argLine). Data: seed.json.
package com.example.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The test API of the stand-in. [start] once (idempotent), [reset] to the seed before each test
 * (com.example.testing.AppRule does both); then read or prepare its data with [rows], [insert], [createUser],
 * [emailCode], [objects], [fail], [requests].
 */
object SupabaseStub {
    const val PASSWORD = "Passw0rd!"
    /** The account the stand-in's Google sign-in step signs in (created on first use). */
    @Volatile var googleEmail = "google.user@example.com"

    /** Every request served since the last [reset], e.g. "POST /rest/v1/tasks?select=*" with its body. */
    val requests = CopyOnWriteArrayList<Request>()
    data class Request(val method: String, val path: String, val query: String, val body: String) {
        override fun toString() = "$method $path${if (query.isEmpty()) "" else "?$query"}"
    }

    internal val lock = Any()
    internal val tables = HashMap<String, MutableList<JsonObject>>()
    internal val objects = LinkedHashMap<String, ByteArray>()
    private val failures = ArrayList<Failure>()
    private class Failure(val spec: String, var times: Int, val status: Int, val message: String)

    /** Starts the one server of this JVM (idempotent) and routes it to this class loader's data; seeds on first start. */
    fun start() {
        val holder = runCatching { ClassLoader.getSystemClassLoader().loadClass(Holder::class.java.name) }
            .getOrDefault(Holder::class.java)
        synchronized(holder) {
            holder.getField("handler").set(null, HttpHandler(::serve))
            if (holder.getField("server").get(null) == null) {
                val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)
                server.httpsConfigurator = HttpsConfigurator(sslContext())
                server.createContext("/") { (holder.getField("handler").get(null) as HttpHandler).handle(it) }
                server.executor = Executors.newCachedThreadPool { Thread(it, "supabase-stub").apply { isDaemon = true } }
                server.start()
                holder.getField("server").set(null, server)
            }
        }
        if (!seeded) reset()
    }

    /** Robolectric may run tests in several sandboxes (class loaders); they share the one server through this holder. */
    object Holder {
        @JvmField var server: HttpsServer? = null
        @JvmField var handler: HttpHandler? = null
    }

    @Volatile private var seeded = false

    /** Back to seed.json: tables, users (seed key "auth.users": id, email, password, user_metadata), no objects. */
    fun reset() = synchronized(lock) {
        tables.clear(); objects.clear(); failures.clear(); requests.clear(); Auth.reset()
        val seed = Json.parseToJsonElement(File(System.getProperty("supabase.stub.dir", "stubs/supabase"), "seed.json").readText())
        for ((table, rows) in seed.jsonObject) {
            if (table == "auth.users") rows.jsonArray.forEach { Auth.addUser(it.jsonObject) }
            else tables[table] = rows.jsonArray.mapTo(ArrayList()) { it.jsonObject }
        }
        seeded = true
    }

    /** The last 6-digit code "e-mailed" to [email] (sign-up, resend, recovery), or null. */
    fun emailCode(email: String): String? = synchronized(lock) { Auth.codes[email.trim().lowercase()] }

    /** A confirmed account; with [profile], also a "profiles" row with id = the user's id. Returns the user id. */
    fun createUser(email: String, password: String = PASSWORD, name: String = "Test User", profile: JsonObject? = null): String =
        synchronized(lock) {
            val id = Auth.addUser(obj("email" to email, "password" to password, "user_metadata" to obj("full_name" to name)))
            if (profile != null) Rest.insertRows("profiles", listOf(JsonObject(mapOf("id" to JsonPrimitive(id)) + profile)))
            id
        }

    fun rows(table: String): List<JsonObject> = synchronized(lock) { tables[table].orEmpty().toList() }

    /** Inserts rows as PostgREST would (missing id, created_at, updated_at filled in); returns them. */
    fun insert(table: String, vararg rows: JsonObject): List<JsonObject> = synchronized(lock) { Rest.insertRows(table, rows.toList()) }

    /** Stored storage objects by "bucket/path". */
    fun objects(): Map<String, ByteArray> = synchronized(lock) { LinkedHashMap(objects) }

    /**
     * The next [times] requests matching [spec] fail with [status] and [message] (in the error fields GoTrue,
     * PostgREST and storage use). [spec] is a path prefix ("/storage/v1/object/recordings") or "METHOD path-prefix"
     * ("POST /rest/v1/recording_submissions").
     */
    fun fail(spec: String, times: Int = 1, status: Int = 503, message: String = "stand-in failure") =
        synchronized(lock) { failures += Failure(spec, times, status, message) }

    /** What the browser does with the authorize URL of the Google sign-in: the redirect it ends at (the app's deep link). */
    fun authorize(url: String): String = synchronized(lock) {
        val uri = java.net.URI(url)
        Auth.handle(Call("GET", uri.rawPath, params(uri.rawQuery), emptyMap(), ByteArray(0))).headers.getValue("Location")
    }

    /** A JSON object from Kotlin values (String, Number, Boolean, null, JsonElement, List, Map). */
    fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

    fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map(::json))
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to json(x) })
        else -> JsonPrimitive(v.toString())
    }

    internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.MICROS).toString()
    internal fun uuid(): String = UUID.randomUUID().toString()

    private fun sslContext(): SSLContext {
        val file = System.getProperty("supabase.stub.keystore")
            ?: error("supabase.stub.keystore is not set (surefire argLine: the keystore made by keytool in generate-test-resources)")
        val pw = System.getProperty("supabase.stub.keystore.password", "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12", "SUN").apply { File(file).inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        // default provider at call time: Conscrypt under Robolectric (SunJSSE breaks once Conscrypt is first)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun params(raw: String?): List<Pair<String, String>> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun serve(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
            val path = URLDecoder.decode(ex.requestURI.rawPath.replace("+", "%2B"), "UTF-8")
            val call = Call(ex.requestMethod, path, params(ex.requestURI.rawQuery), headers, body)
            val text = if (headers["content-type"].orEmpty().contains("json")) body.decodeToString() else "<${body.size} bytes>"
            requests += Request(call.method, path, ex.requestURI.rawQuery.orEmpty(), text)
            val reply = try {
                synchronized(lock) { injectedFailure(call) ?: route(call) }
            } catch (e: StubError) {
                Reply(e.status, e.body.toString().encodeToByteArray())
            }
            if (System.getenv("SUPABASE_STUB_LOG") != null) System.err.println("supabase stub: ${requests.last()} $text -> ${reply.status}")
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", reply.contentType)
            val bytes = reply.body?.takeIf { it.isNotEmpty() && call.method != "HEAD" }
            ex.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
            bytes?.let { b -> ex.responseBody.use { it.write(b) } }
        } catch (t: Throwable) {
            System.err.println("supabase stub: ${ex.requestMethod} ${ex.requestURI} failed: $t")
            t.printStackTrace()
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private fun injectedFailure(c: Call): Reply? {
        val f = failures.firstOrNull { "${c.method} ${c.path}".startsWith(it.spec) || c.path.startsWith(it.spec) } ?: return null
        if (--f.times <= 0) failures.remove(f)
        val body = obj("code" to f.status.toString(), "error_code" to "stub_failure", "msg" to f.message, "message" to f.message,
            "error" to f.message, "statusCode" to f.status.toString())
        return Reply(f.status, body.toString().encodeToByteArray())
    }

    /**
     * No apikey header is required here and no key is checked; the real Supabase gateway rejects a
     * request that lacks a valid API key.
     */
    private fun route(c: Call): Reply = when {
        c.path.startsWith("/auth/v1/") -> Auth.handle(c)
        c.path.startsWith("/rest/v1/") -> Rest.handle(c)
        c.path.startsWith("/storage/v1/object/") -> storage(c)
        else -> throw StubError(404, obj("message" to "stand-in: no route for ${c.method} ${c.path}"))
    }.also { if (it.status == 404) System.err.println("supabase stub: 404 for ${c.method} ${c.path}") }

    private fun storage(c: Call): Reply {
        // The authenticated/ and public/ prefixes are only stripped, so every object is served to
        // any caller; the real storage API checks the bucket's access policies and whether the
        // bucket is public.
        val key = c.path.removePrefix("/storage/v1/object/").removePrefix("authenticated/").removePrefix("public/")
        // Only upload and download are served, and any other method gets 405; the real storage API
        // also deletes objects with DELETE.
        return when (c.method) {
            "POST", "PUT" -> {
                if (c.method == "POST" && key in objects && c.header("x-upsert") != "true") {
                    throw StubError(400, obj("statusCode" to "409", "error" to "Duplicate", "message" to "The resource already exists"))
                }
                // Buckets are not checked and the upload's content type is not kept, so a download
                // is always application/octet-stream; the real storage rejects an upload to a
                // bucket that does not exist and returns the type stored with the object.
                objects[key] = c.body
                Reply(200, obj("Key" to key, "Id" to uuid()).toString().encodeToByteArray())
            }
            "GET" -> Reply(200, objects[key] ?: throw StubError(404, obj("statusCode" to "404", "error" to "not_found", "message" to "Object not found")),
                "application/octet-stream")
            else -> throw StubError(405, obj("message" to "stand-in: ${c.method} on storage objects"))
        }
    }
}

/** One HTTP request as the handlers see it. */
internal class Call(val method: String, val path: String, val params: List<Pair<String, String>>, val headers: Map<String, String>, val body: ByteArray) {
    val json: JsonElement by lazy { if (body.isEmpty()) JsonNull else Json.parseToJsonElement(body.decodeToString()) }
    fun param(name: String) = params.firstOrNull { it.first == name }?.second
    fun header(name: String) = headers[name.lowercase()]
    fun field(name: String) = ((json as? JsonObject)?.get(name) as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
    /** The signed-in caller (the bearer JWT's sub while its session is live), or null for the anon key. */
    val userId: String? get() = Auth.userOf(header("Authorization")?.removePrefix("Bearer ")?.trim())?.id
}

internal class Reply(val status: Int, val body: ByteArray?, val contentType: String = "application/json",
                     val headers: Map<String, String> = emptyMap())

/** An error reply; [body] is the service's error JSON. */
class StubError(val status: Int, val body: JsonObject) : RuntimeException(body.toString())

/** A PostgREST-style error (what supabase-kt's PostgrestRestException reads). */
fun restError(status: Int, code: String, message: String) =
    StubError(status, SupabaseStub.obj("code" to code, "message" to message, "details" to null, "hint" to null))

internal fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
