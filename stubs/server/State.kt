// Stand-in for the trading platform's server: its in-memory state, seeded from seed.json. Objects are the JSON the
// app's models read; keys starting with "_" are the server's own (password, codes, a hopper's positions...) and are
// never sent.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class Session(val accessToken: String, val refreshToken: String, val userId: String, val deviceId: String?)

class State(seed: JsonObject) {
    val users: JsonArray = seed.arr("users")
    val hoppers: JsonArray = seed.arr("hoppers")
    val exchanges: JsonArray = seed.arr("exchanges")
    val market: JsonObject = seed.obj("market")
    val templates: JsonArray = seed.arr("templates")
    val plans: JsonArray = seed.arr("plans")
    val platform: JsonObject = seed.obj("platform")
    val sessions = ConcurrentHashMap<String, Session>()
    private var serial = 0

    /** Seeded log entries and trades carry "_ago" (seconds before the start) so they stay inside the app's date windows. */
    init {
        val now = System.currentTimeMillis() / 1000
        hoppers.objs().forEach { hopper ->
            hopper.arr("_output").objs().forEach { it.addProperty("logTime", now - it.num("_ago").toLong()) }
            hopper.arr("_trades").objs().forEach { it.put("date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date((now - it.num("_ago").toLong()) * 1000))) }
        }
    }

    fun newToken(kind: String) = "$kind-${++serial}-${System.nanoTime().toString(36)}"

    fun user(id: String?): JsonObject? = users.byId(id, "id")

    fun userByLogin(login: String): JsonObject? =
        users.objs().firstOrNull { !it.flag("_deleted") && (it.str("username") == login || it.str("email") == login) }

    fun hopper(id: String?): JsonObject? = hoppers.byId(id, "id")

    fun hoppersOf(user: JsonObject) = hoppers.objs().filter { it.str("_owner") == user.str("id") }

    fun exchange(key: String?): JsonObject? =
        exchanges.objs().firstOrNull { key != null && (it.str("exchangeKey").equals(key, true) || it.str("name").equals(key, true) || it.str("_tickerKey") == key) }

    fun marketItems(kind: String): JsonArray = market.arr(kind)
}

internal fun JsonObject.arr(key: String): JsonArray =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { add(key, it) }

internal fun JsonObject.obj(key: String): JsonObject =
    get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { add(key, it) }

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.num(key: String): Double = str(key)?.toDoubleOrNull() ?: 0.0

internal fun JsonObject.flag(key: String): Boolean = str(key).let { it == "1" || it == "true" }

internal fun JsonObject.put(key: String, value: Any?): JsonObject = apply {
    add(key, if (value == null) null else if (value is JsonElement) value else JsonPrimitive(value.toString()))
}

internal fun JsonArray.objs(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }

internal fun JsonArray.byId(id: String?, key: String = "id"): JsonObject? = objs().firstOrNull { id != null && it.str(key) == id }

internal fun JsonArray.nextId(key: String = "id"): Int = (objs().maxOfOrNull { it.str(key)?.toIntOrNull() ?: 0 } ?: 0) + 1

internal fun JsonArray.removeWhere(test: (JsonObject) -> Boolean): Boolean {
    val gone = objs().filter(test)
    gone.forEach { remove(it) }
    return gone.isNotEmpty()
}

/** The object as sent: a shallow copy without the server's own "_" keys. */
internal fun JsonObject.public(): JsonObject = JsonObject().also { out -> entrySet().filter { !it.key.startsWith("_") }.forEach { out.add(it.key, it.value) } }

internal fun Iterable<JsonObject>.public(): JsonArray = JsonArray().also { out -> forEach { out.add(it.public()) } }
