// A generic PostgREST (/rest/v1/<table>) of the Supabase stand-in: any table, rows are JSON objects kept in memory.
// select (columns; embedding is ignored), filters eq/neq/gt/gte/lt/lte/like/ilike/in/is/cs, not., or=(...), order,
// limit/offset, single object (Accept: application/vnd.pgrst.object+json), count (Content-Range), insert/upsert,
// update, delete, Prefer return=representation|minimal.
package com.example.stub

import com.example.stub.SupabaseStub.now
import com.example.stub.SupabaseStub.obj
import com.example.stub.SupabaseStub.tables
import com.example.stub.SupabaseStub.uuid
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

internal object Rest {
    private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

    fun handle(c: Call): Reply {
        val table = c.path.removePrefix("/rest/v1/").trimEnd('/')
        // Any path names a table here: one that does not exist is created empty on first use and
        // answers with no rows, while the real PostgREST answers an unknown table with an error.
        val rows = tables.getOrPut(table) { ArrayList() }
        val prefer = c.header("Prefer").orEmpty()
        // Rows are chosen by the query alone, and the caller's JWT is never read in this handler;
        // the real service also applies whatever row-level security policies the table has for
        // that caller.
        val match = filter(c)
        return when (c.method) {
            "GET", "HEAD" -> {
                val found = sort(rows.filter(match), c.param("order"))
                val from = c.param("offset")?.toInt() ?: 0
                val page = found.drop(from).let { l -> c.param("limit")?.toInt()?.let { l.take(it) } ?: l }
                val range = if (page.isEmpty()) "*" else "$from-${from + page.size - 1}"
                out(c, page.map { project(it, c.param("select")) }, 200, mapOf("Content-Range" to "$range/${if ("count=" in prefer) found.size else "*"}"))
            }
            "POST" -> {
                val input = when (val j = c.json) { is JsonArray -> j.map { it.jsonObject }; else -> listOf(j.jsonObject) }
                val keys = c.param("on_conflict")?.split(',')?.map(String::trim) ?: listOf("id")
                val written = if ("resolution=" in prefer) input.mapNotNull { r ->
                    val i = if (keys.all { it in r }) rows.indexOfFirst { ex -> keys.all { ex[it] == r[it] } } else -1
                    when {
                        i < 0 -> insertRows(table, listOf(r)).single()
                        "ignore-duplicates" in prefer -> null
                        else -> JsonObject(rows[i] + r).also { rows[i] = it }
                    }
                } else insertRows(table, input)
                out(c, written.map { project(it, c.param("select")) }, 201)
            }
            "PATCH" -> {
                val set = c.json.jsonObject
                val changed = rows.indices.filter { match(rows[it]) }.map { i -> JsonObject(rows[i] + set).also { rows[i] = it } }
                out(c, changed.map { project(it, c.param("select")) }, 200)
            }
            "DELETE" -> {
                val gone = rows.filter(match)
                rows.removeAll(gone.toSet())
                out(c, gone.map { project(it, c.param("select")) }, 200)
            }
            else -> throw restError(405, "PGRST117", "Unsupported HTTP method: ${c.method}")
        }
    }

    /** Appends [input] to [table], giving a missing id (UUID, or max+1 for numeric ids), created_at and updated_at. */
    fun insertRows(table: String, input: List<JsonObject>): List<JsonObject> {
        val rows = tables.getOrPut(table) { ArrayList() }
        return input.map { r ->
            if (r["id"] != null && rows.any { it["id"] == r["id"] }) {
                throw restError(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
            }
            val numeric = rows.mapNotNull { (it["id"] as? JsonPrimitive)?.longOrNull }
            val id = r["id"] ?: if (numeric.isNotEmpty()) JsonPrimitive(numeric.max() + 1) else JsonPrimitive(uuid())
            JsonObject(mapOf("id" to id, "created_at" to JsonPrimitive(now()), "updated_at" to JsonPrimitive(now())) + r)
                .also { rows += it }
        }
    }

    private fun out(c: Call, rows: List<JsonObject>, status: Int, headers: Map<String, String> = emptyMap()): Reply {
        val read = c.method == "GET" || c.method == "HEAD"
        if (!read && "return=representation" !in c.header("Prefer").orEmpty()) return Reply(if (status == 201) 201 else 204, null)
        val body: JsonElement = if (c.header("Accept").orEmpty().contains("vnd.pgrst.object")) {
            rows.singleOrNull() ?: throw restError(406, "PGRST116", "JSON object requested, multiple (or no) rows returned")
        } else JsonArray(rows)
        return Reply(status, body.toString().encodeToByteArray(), headers = headers)
    }

    /** select=a,b:c,d::text,rel(*) -> those columns (aliases and casts understood, embedded resources left out). */
    private fun project(row: JsonObject, select: String?): JsonObject {
        val cols = split(select?.filterNot(Char::isWhitespace) ?: "*")
        return buildJsonObject {
            for (col in cols) when {
                col == "*" -> row.forEach { (k, v) -> put(k, v) }
                '(' in col -> Unit
                else -> {
                    val name = col.substringAfter(':').substringBefore("::").removePrefix(":")
                    // A column the row lacks comes back as null here; the real PostgREST rejects a
                    // select that names a column the table does not have.
                    put(if (':' in col.substringBefore("::")) col.substringBefore(':') else name, row[name] ?: kotlinx.serialization.json.JsonNull)
                }
            }
        }
    }

    private fun filter(c: Call): (JsonObject) -> Boolean {
        val conds = c.params.filter { it.first !in reserved }.map { (k, v) ->
            if (k == "or" || k == "and") logic(k, v) else cond(k, v)
        }
        return { row -> conds.all { it(row) } }
    }

    private fun logic(kind: String, body: String): (JsonObject) -> Boolean {
        val parts = split(body.removeSurrounding("(", ")")).map { p ->
            when {
                p.startsWith("or(") || p.startsWith("and(") -> logic(p.substringBefore('('), p.substring(p.indexOf('(')))
                else -> cond(p.substringBefore('.'), p.substringAfter('.'))
            }
        }
        return if (kind == "or") { r -> parts.any { it(r) } } else { r -> parts.all { it(r) } }
    }

    private fun cond(col: String, expr: String): (JsonObject) -> Boolean {
        if (expr.startsWith("not.")) cond(col, expr.removePrefix("not.")).let { f -> return { !f(it) } }
        val op = expr.substringBefore('.')
        val v = expr.substringAfter('.').removeSurrounding("\"")
        return { row ->
            val x = row[col]
            val s = x.text()
            // In like and ilike only * and % are wildcards here, and an underscore matches only
            // itself; PostgreSQL's LIKE takes an underscore as any single character.
            when (op) {
                "is" -> if (v == "null") s == null else s == v
                "eq" -> s != null && cmp(s, v) == 0
                "neq" -> s != null && cmp(s, v) != 0
                "gt" -> s != null && cmp(s, v) > 0
                "gte" -> s != null && cmp(s, v) >= 0
                "lt" -> s != null && cmp(s, v) < 0
                "lte" -> s != null && cmp(s, v) <= 0
                "like", "ilike" -> s != null && Regex(v.split('*', '%').joinToString(".*") { Regex.escape(it) },
                    if (op == "ilike") setOf(RegexOption.IGNORE_CASE) else emptySet()).matches(s)
                "in" -> s != null && list(v).any { cmp(s, it) == 0 }
                "cs" -> x is JsonArray && list(v).all { e -> x.any { it.text() == e } }
                else -> throw restError(400, "PGRST100", "stand-in: unsupported operator $op")
            }
        }
    }

    private fun list(v: String) = split(v.removePrefix("(").removePrefix("{").removeSuffix(")").removeSuffix("}"))
        .map { it.removeSurrounding("\"") }.filter { it.isNotEmpty() }

    /** Splits at commas outside parentheses and quotes. */
    private fun split(s: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0; var quoted = false; var start = 0
        s.forEachIndexed { i, ch ->
            when {
                ch == '"' -> quoted = !quoted
                quoted -> Unit
                ch == '(' -> depth++
                ch == ')' -> depth--
                ch == ',' && depth == 0 -> { out += s.substring(start, i); start = i + 1 }
            }
        }
        out += s.substring(start)
        return out.map(String::trim).filter { it.isNotEmpty() }
    }

    /** Numbers as numbers, timestamps as instants, the rest as text. */
    fun cmp(a: String, b: String): Int {
        a.toDoubleOrNull()?.let { x -> b.toDoubleOrNull()?.let { return x.compareTo(it) } }
        if (a.length > 10 && b.length > 10 && a[4] == '-' && b[4] == '-') {
            val t = runCatching { OffsetDateTime.parse(a).toInstant().compareTo(OffsetDateTime.parse(b).toInstant()) }.getOrNull()
            if (t != null) return t
        }
        // Other text compares by UTF-16 code units, not by the column's collation as in
        // PostgreSQL, so mixed-case or accented values can sort differently from the real service.
        return a.compareTo(b)
    }

    /** order=a.desc.nullslast,b -> PostgreSQL order (nulls last ascending, first descending, unless said). */
    private fun sort(rows: List<JsonObject>, order: String?): List<JsonObject> {
        var out = rows
        for (spec in order?.let(::split).orEmpty().reversed()) {
            val p = spec.split('.')
            val desc = "desc" in p
            val nullsFirst = if ("nullsfirst" in p) true else if ("nullslast" in p) false else desc
            out = out.sortedWith { r1, r2 ->
                val a = r1[p[0]].text(); val b = r2[p[0]].text()
                when {
                    a == null && b == null -> 0
                    a == null -> if (nullsFirst) -1 else 1
                    b == null -> if (nullsFirst) 1 else -1
                    else -> cmp(a, b).let { if (desc) -it else it }
                }
            }
        }
        return out
    }
}
