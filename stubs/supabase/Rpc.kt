// RPC functions of the Supabase stand-in (POST /rest/v1/rpc/<name>). Append-only: each helper adds the functions its
// repository calls, as `"name" to { call -> ... }`, reading/writing tables through SupabaseStub.rows/insert (or
// SupabaseStub.tables under SupabaseStub.lock, which the handler already holds) and failing with restError(...).
package com.example.stub

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The JSON arguments of an RPC and the caller's user id (from the bearer JWT; null for the anon key). */
class RpcCall(val args: JsonObject, val userId: String?)

/** Returning JsonNull answers 204 (a void function). */
val rpcHandlers: Map<String, (RpcCall) -> JsonElement> = mapOf(
)
