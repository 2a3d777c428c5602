// Stand-in for the trading platform's REST API (v1 under /v1, v2 under /v2): every endpoint the app's SDK calls,
// answered from the State; actions change it (sessions, devices, hoppers, config, positions, orders, reviews...).
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

internal class Api(private val state: State) {
    val routes = Routes().apply { auth(); user(); hoppers(); positions(); exchanges(); market(); v2() }.list

    // ---- auth and devices

    private fun Routes.auth() {
        post("/v1/auth/login", false) {
            val user = state.userByLogin(text("username") ?: "")
            when {
                user != null && user.num("_failedLogins") >= 5 && now() - user.num("_failedAt") < 60 -> Reply.fail(429, "Too many attempts, try again in a minute")
                user == null || user.str("_password") != text("password") -> {
                    user?.put("_failedLogins", user.num("_failedLogins").toInt() + 1)?.put("_failedAt", now())
                    Reply.fail(401, "Invalid username or password")
                }
                else -> { user.remove("_failedLogins"); signIn(user) }
            }
        }
        post("/v1/auth/social", false) {
            val user = state.users.objs().firstOrNull { !it.flag("_deleted") && it.obj("_social").str(text("provider") ?: "") == text("token") }
            if (user == null || text("token").isNullOrEmpty()) Reply.fail(401, "No account is linked to this ${text("provider")} sign-in") else signIn(user)
        }
        post("/v1/auth/refresh", false) {
            val old = state.sessions.values.firstOrNull { it.refreshToken == text("refresh_token") }
                ?: return@post Reply.fail(401, "Invalid refresh token", 1006)
            state.sessions.remove(old.accessToken)
            tokens(old.userId, old.deviceId)
        }
        get("/v1/auth/device/check") {
            val device = user.arr("_devices").byId(session.deviceId, "deviceId")
            if (device != null && device.flag("_authorized") && device.get("revokedAt")?.isJsonNull != false) Reply.done("Device ${device.str("name")} is authorized")
            else Reply.fail(402, "This device is not authorized yet: enter the code sent to ${user.str("email")}")
        }
        post("/v1/auth/device/authorize") {
            val device = user.arr("_devices").byId(session.deviceId, "deviceId") ?: return@post Reply.fail(404, "Unknown device")
            if (text("code") != user.str("_emailCode")) return@post Reply.fail(400, "The code is not valid")
            device.put("_authorized", "1")
            Reply.done("Device ${device.str("name")} authorized")
        }
        post("/v1/auth/device/resend") {
            user.put("_codesSent", user.num("_codesSent").toInt() + 1)
            Reply.done("A new code was sent to ${user.str("email")}")
        }
        get("/v1/auth/device") { Reply.data(user.arr("_devices").objs().filter { it.get("revokedAt")?.isJsonNull != false }.public().onEach { (it as JsonObject).addProperty("revokedAt", 0) }) }
        post("/v1/auth/device/{}/revoke") {
            val device = user.arr("_devices").byId(this[0], "deviceId") ?: return@post Reply.fail(404, "Unknown device")
            if (text("code") != (user.str("_twoFactorCode") ?: user.str("_emailCode"))) return@post Reply.fail(400, "The code is not valid")
            device.addProperty("revokedAt", now())
            state.sessions.values.removeIf { it.userId == user.str("id") && it.deviceId == this[0] }
            Reply.done("Device ${device.str("name")} revoked")
        }
    }

    /** The 2FA code when the user has 2FA on, then the device (known by name, else added), then tokens. */
    private fun Call.signIn(user: JsonObject): Reply {
        val twoFactor = user.str("_twoFactorCode")
        if (twoFactor != null && text("code").isNullOrEmpty()) return Reply.fail(403, "2FA code required")
        if (twoFactor != null && text("code") != twoFactor) return Reply.fail(403, "Invalid 2FA code")
        val name = text("device_name").orEmpty().ifEmpty { "Unknown device" }
        val devices = user.arr("_devices")
        val device = devices.objs().firstOrNull { it.str("name") == name && it.get("revokedAt")?.isJsonNull != false }
            ?: JsonObject().put("deviceId", devices.nextId("deviceId")).put("name", name).put("platform", "Android")
                .put("location", state.platform.str("ip_country")).put("_authorized", if (user.flag("_newDevicesNeedCode")) "0" else "1")
                .apply { addProperty("createdAt", now()); addProperty("expiration", now() + 30 * 86400); devices.add(this) }
        return tokens(user.str("id")!!, device.str("deviceId"))
    }

    private fun tokens(userId: String, deviceId: String?): Reply {
        val session = Session(state.newToken("access"), state.newToken("refresh"), userId, deviceId)
        state.sessions[session.accessToken] = session
        return Reply.data(JsonObject().put("access_token", session.accessToken).put("refresh_token", session.refreshToken))
    }

    // ---- user, subscriptions, platform

    private fun Routes.user() {
        get("/v1/user") { Reply.data(user.public()) }
        post("/v1/user") {
            body.entrySet().filter { !it.value.isJsonNull }.forEach { (key, value) -> user.add(Regex("_([a-z])").replace(key) { it.groupValues[1].uppercase() }, value) }
            Reply.done("Profile updated")
        }
        get("/v1/user/email") { Reply.data(user.str("email")) }
        post("/v1/user/email") {
            val email = text("email") ?: ""
            when {
                !email.contains("@") -> Reply.fail(400, "$email is not a valid email address")
                state.userByLogin(email) != null -> Reply.fail(400, "$email is already in use")
                else -> { user.put("email", email); Reply.done("Email changed to $email") }
            }
        }
        post("/v1/user/password") {
            if ((text("password") ?: "").length < 8) return@post Reply.fail(400, "The password needs at least 8 characters", code = 4004)
            user.put("_password", text("password"))
            Reply.done("Password changed")
        }
        post("/v1/user/forgetpassword", false) {
            state.userByLogin(text("email") ?: "")?.put("_passwordResetRequested", "1")
            Reply.done("If ${text("email")} belongs to an account, a reset link was sent to it")
        }
        post("/v1/user/register", false) { register() }
        post("/v1/user/delete") {
            user.put("_deleted", "1")
            state.sessions.values.removeIf { it.userId == user.str("id") }
            Reply.done("Account deleted")
        }
        get("/v1/user/mobilepushnotifications") { Reply.data(user.obj("_push")) }
        post("/v1/user/mobilepushnotifications") {
            body.obj("settings").entrySet().forEach { user.obj("_push").add(it.key, it.value) }
            Reply.done("Notification settings saved")
        }
        get("/v1/user/credits") { Reply.data(user.num("_credits").toInt()) }
        get("/v1/user/id") { Reply.data(user.str("id")) }
        get("/v1/user/usermetadata") { Reply.data(user.obj("_metadata")) }
        get("/v1/subscription") { Reply.data(user.arr("_subscriptions")) }
        get("/v1/subscription/plans") { Reply.data(JsonArray().apply { state.plans.objs().forEach { add(plan(user, it)) } }) }
        get("/v1/subscription/plans/{}") { state.plans.byId(this[0])?.let { Reply.data(plan(user, it)) } ?: Reply.fail(404, "Unknown plan") }
        post("/v1/purchase") { purchase() }
        get("/v1/platform/countries") {
            Reply.data(JsonObject().apply { add("countries", state.platform.obj("countries")); put("ip_country", state.platform.str("ip_country")) })
        }
        get("/v1/platform/countryallowexchange") {
            Reply.data(JsonObject().apply { put("ip_country", state.platform.str("ip_country")); add("country_settings", state.platform.obj("country_settings")) })
        }
        get("/v1/ai") { Reply.data(state.platform.arr("ais")) }
    }

    private fun Call.register(): Reply {
        val username = text("username") ?: ""
        val email = text("email") ?: ""
        val nameTaken = state.userByLogin(username) != null
        val emailTaken = state.userByLogin(email) != null
        return when {
            username.isEmpty() || email.isEmpty() -> refused(4001, "Username and email are required")
            nameTaken && emailTaken -> refused(4003, "Username and email are already in use")
            nameTaken -> refused(4002, "Username $username is already in use")
            emailTaken || !email.contains("@") -> refused(4006, "Email $email can't be used")
            (text("password") ?: "").length < 8 -> refused(4004, "The password needs at least 8 characters")
            else -> {
                val id = state.users.nextId()
                state.users.add(JsonObject().put("id", id).put("username", username).put("name", text("name")).put("email", email).put("isTrialUser", "1")
                    .put("_password", text("password")).put("_emailCode", "%06d".format(id * 271828 % 1000000)).put("_newsletter", text("newsletter")))
                Reply.json(JsonObject().put("data", id).put("message", "Account $username created"))
            }
        }
    }

    private fun refused(code: Int, message: String) = Reply.json(JsonObject().apply { addProperty("code", code); addProperty("message", message) })

    private fun plan(user: JsonObject, plan: JsonObject) = plan.public().apply {
        addProperty("subscribed", if (user.arr("_subscriptions").objs().any { it.str("planId") == plan.str("id") && it.str("state") == "active" }) 1 else 0)
    }

    /**
     * Records the store purchase the app reports (the store transaction id is required): a market item named by
     * subscription_coupon becomes the user's, a plan named by subscription_id a subscription assigned to the hopper.
     */
    private fun Call.purchase(): Reply {
        if (text("subscription_transaction").isNullOrEmpty()) return Reply.fail(400, "No store transaction")
        val item = text("subscription_coupon")?.takeIf { id -> listOf("signals", "strategies", "templates").any { state.marketItems(it).byId(id) != null } }
        if (item != null) {
            user.arr("_purchases").add(item)
            return Reply.json(JsonObject().put("itemId", item).put("transaction", text("subscription_transaction")))
        }
        val plan = state.plans.byId(text("subscription_id")) ?: return Reply.fail(404, "Unknown plan")
        val subscriptions = user.arr("_subscriptions")
        val subscription = JsonObject().put("id", subscriptions.nextId()).put("planId", plan.str("id")).put("planName", plan.str("name"))
            .put("state", "active").put("transaction", text("subscription_transaction")).put("recurring", text("subscription_recurring"))
        subscriptions.add(subscription)
        state.hopper(text("subscription_hopper"))?.takeIf { it.str("_owner") == user.str("id") }?.let { assign(it, subscription) }
        return Reply.json(subscription)
    }

    private fun assign(hopper: JsonObject, subscription: JsonObject) {
        state.hoppers.objs().filter { it.str("subscriptionId") == subscription.str("id") }.forEach { it.remove("subscriptionId"); it.put("subscriptionStatus", "Unassigned") }
        hopper.put("subscriptionId", subscription.str("id")).put("subscription", subscription.str("planName")).put("planName", subscription.str("planName"))
            .put("subscriptionStatus", "Active")
    }

    // ---- hoppers and their config

    private fun Routes.onHopper(method: String, path: String, handler: Call.(JsonObject) -> Reply) =
        list.add(Route(method, "/v1/hopper/{}$path", true) {
            val hopper = state.hopper(this[0])?.takeIf { it.str("_owner") == user.str("id") }
            if (hopper == null) Reply.fail(404, "Hopper ${this[0]} not found") else handler(hopper)
        })

    private fun Routes.hoppers() {
        get("/v1/hopper") {
            Reply.data(JsonObject().apply {
                add("hoppers", JsonArray().apply {
                    state.hoppersOf(user).filter {
                        (query["name"] == null || it.str("name")!!.contains(query["name"]!!, true)) &&
                            (query["exchange"] == null || it.str("exchange") == query["exchange"]) && (query["enabled"] == null || it.str("enabled") == query["enabled"])
                    }.forEach { add(view(it)) }
                })
            })
        }
        post("/v1/hopper") {
            val hopper = newHopper(user, text("exchange") ?: body.obj("config").str("exchange"), body.obj("config").deepCopy().apply { merge(body.obj("api_config")); text("name")?.let { put("name", it) } }, state.templates.byId(text("template_id"), "templateId") ?: state.platform.arr("basicTemplates").byId(text("template_id")?.removePrefix("basic_")))
            Reply.data(JsonObject().apply { addProperty("id", hopper.str("id")!!.toInt()) })
        }
        post("/v1/hopper/copy") {
            val exchange = state.exchanges.objs().firstOrNull { it.obj("_v2").str("id") == text("exchange_id") || it.str("exchangeKey") == text("exchange_id") }
            val config = JsonObject().put("paper_trading", if (text("paper_trading") == "true") "1" else "0").put("api_key", text("api_key"))
                .put("api_secret", text("api_secret")).put("api_passphrase", text("api_passphrase")).put("extra_api_key", text("extra_api_key")).put("extra_api_secret", text("extra_api_secret"))
            val hopper = newHopper(user, exchange?.str("exchangeKey"), config, null).put("botType", "COPY_TRADING_HOPPER")
            Reply.done(hopper.str("id")!!)
        }
        onHopper("GET", "") { Reply.data(view(it)) }
        onHopper("POST", "/delete") { hopper ->
            state.hoppers.remove(hopper)
            if (hopper.flag("setDefault")) state.hoppersOf(user).firstOrNull()?.put("setDefault", "1")
            Reply.done("Hopper ${hopper.str("name")} deleted")
        }
        onHopper("POST", "/enable") {
            val config = it.obj("_config")
            if (!config.flag("paper_trading") && config.str("api_key").isNullOrEmpty() && !config.flag("fast_api_connected")) Reply.fail(400, "Connect an exchange before enabling ${it.str("name")}")
            else { it.addProperty("enabled", 1); Reply.done("Hopper ${it.str("name")} enabled") }
        }
        onHopper("POST", "/disable") { it.addProperty("enabled", 0); Reply.done("Hopper ${it.str("name")} disabled") }
        onHopper("POST", "/stop") { it.addProperty("enabled", 0); Reply.done("Hopper ${it.str("name")} stopped; ${it.arr("_positions").size()} positions kept") }
        for ((path, key, value) in listOf(Triple("buying/enable", "stop_buying", "0"), Triple("buying/disable", "stop_buying", "1"), Triple("selling/enable", "stop_selling", "0"), Triple("selling/disable", "stop_selling", "1"))) {
            onHopper("POST", "/$path") { it.obj("_config").put(key, value); Reply.done("${path.substringBefore("/")} ${path.substringAfter("/")}d") }
        }
        onHopper("POST", "/panic") { hopper ->
            val positions = hopper.arr("_positions").objs()
            positions.forEach { sell(hopper, it, true) }
            if (text("paused") == "true") hopper.addProperty("enabled", 0)
            Reply.done("Sold ${positions.size} positions")
        }
        onHopper("POST", "/default") { hopper ->
            state.hoppersOf(user).forEach { it.put("setDefault", if (it === hopper) "1" else "0") }
            Reply.done("${hopper.str("name")} is the default hopper")
        }
        onHopper("POST", "/fastapi/disconnect") { it.obj("_config").put("fast_api_connected", "0"); Reply.done("Exchange disconnected") }
        onHopper("POST", "/image") {
            it.put("_imageData", text("image")).put("image", "http://${headers.getFirst("Host")}/images/hoppers/${it.str("id")}.jpg")
            Reply.done(it.str("image")!!)
        }
        onHopper("GET", "/config") { Reply.data(config(it)) }
        onHopper("POST", "/config") { hopper ->
            hopper.obj("_config").merge(body)
            hopper.obj("_config").remove("name")?.let { hopper.add("name", it) }
            Reply.data(config(hopper))
        }
        onHopper("GET", "/config/pool") { Reply.data(it.arr("_configPools")) }
        onHopper("GET", "/subscription") { hopper -> Reply.data(hopper.str("subscriptionId")?.let { JsonObject().put("id", it) }) }
        onHopper("POST", "/subscription") { hopper ->
            val subscription = user.arr("_subscriptions").byId(text("subscription_id")) ?: return@onHopper Reply.fail(404, "Unknown subscription")
            assign(hopper, subscription)
            Reply.done("Subscription assigned to ${hopper.str("name")}")
        }
        onHopper("GET", "/ipwhitelist") { hopper -> Reply.data(state.exchange(query["exchange"] ?: hopper.str("exchange"))?.obj("_ipWhitelist")) }
        onHopper("GET", "/wallet") { hopper ->
            Reply.data(JsonObject().apply { hopper.obj("_wallet").entrySet().filter { query["include_zero"] == "true" || it.value.asDouble != 0.0 }.forEach { add(it.key, it.value) } })
        }
        onHopper("GET", "/stats") { hopper ->
            val open = JsonArray().apply {
                hopper.arr("_positions").objs().groupBy { it.str("currency") }.forEach { (coin, list) ->
                    add(JsonObject().put("label", coin).apply { addProperty("data", list.sumOf { value(hopper, it) }) })
                }
            }
            Reply.data(hopper.obj("_stats").deepCopy().apply { add("statsOpenPositions", JsonObject().apply { add("data", open) }) })
        }
        onHopper("GET", "/output") { hopper ->
            val from = query["date_start"]?.toDouble() ?: 0.0
            val to = query["date_end"]?.toDouble() ?: Double.MAX_VALUE
            val limit = query["limit"]?.toInt() ?: 20
            val entries = hopper.arr("_output").objs().filter { it.num("logTime") in from..to }
                .sortedBy { it.num("logTime") }.let { if (query["sort_order"] == "asc") it else it.reversed() }
            Reply.data(entries.drop(((query["page"]?.toInt() ?: 1) - 1).coerceAtLeast(0) * limit).take(limit).public())
        }
        onHopper("GET", "/activity") { Reply.data(it.arr("_activity")) }
        onHopper("GET", "/activity/last") { hopper -> Reply.data(hopper.arr("_activity").firstOrNull()) }
        onHopper("GET", "/belmenix") { Reply.data(it.arr("_belmenix")) }
        for (way in listOf("deposit", "withdraw")) onHopper("POST", "/papertrading/$way") { hopper ->
            val wallet = hopper.obj("_wallet")
            val coin = text("coin") ?: ""
            val amount = (text("amount")?.toDouble() ?: 0.0) * if (way == "withdraw") -1 else 1
            when {
                hopper.str("paperTrading") != "1" -> Reply.fail(400, "${hopper.str("name")} is not a paper trading hopper")
                amount == 0.0 || wallet.num(coin) + amount < 0 -> Reply.fail(400, "Insufficient $coin balance")
                else -> { wallet.put(coin, fmt(wallet.num(coin) + amount)); Reply.done("$coin balance is ${wallet.str(coin)}") }
            }
        }
        onHopper("POST", "/startbalance") { it.put("startBalance", text("amount")); Reply.done("Start balance set to ${text("amount")}") }
        onHopper("GET", "/signal") { hopper -> Reply.data(JsonArray().apply { hopper.arr("_signals").objs().mapNotNull { signal(it) }.forEach { add(it) } }) }
        onHopper("GET", "/signal/{}") { hopper -> hopper.arr("_signals").byId(this[1])?.let { signal(it) }?.let { Reply.data(it) } ?: Reply.fail(404, "Not subscribed to signal ${this[1]}") }
        onHopper("POST", "/signal/{}") { hopper ->
            val entry = hopper.arr("_signals").byId(this[1]) ?: return@onHopper Reply.fail(404, "Not subscribed to signal ${this[1]}")
            entry.obj("config").merge(body.obj("config"))
            Reply.done("Signal settings saved")
        }
        onHopper("POST", "/signal/{}/subscribe") { hopper ->
            val signal = state.marketItems("signals").byId(this[1]) ?: return@onHopper Reply.fail(404, "Unknown signal")
            if (hopper.arr("_signals").byId(this[1]) == null) hopper.arr("_signals").add(JsonObject().put("id", this[1]).apply { add("config", signal.obj("config").deepCopy()) })
            Reply.done("Subscribed to ${signal.str("name")}")
        }
        onHopper("POST", "/signal/{}/unsubscribe") { hopper ->
            if (hopper.arr("_signals").removeWhere { it.str("id") == this[1] }) Reply.done("Unsubscribed") else Reply.fail(404, "Not subscribed to signal ${this[1]}")
        }
    }

    private fun newHopper(user: JsonObject, exchange: String?, config: JsonObject, template: JsonObject?): JsonObject {
        val id = state.hoppers.nextId()
        val key = state.exchange(exchange)?.str("exchangeKey") ?: exchange
        val settings = ((template?.get("_config") ?: template?.get("config"))?.asJsonObject?.deepCopy() ?: JsonObject()).apply { merge(config); put("exchange", key) }
        val hopper = JsonObject().put("id", id).put("name", settings.remove("name")?.asString ?: "Hopper $id").put("exchange", key)
            .put("baseCurrency", settings.str("collect_currency") ?: template?.str("baseCurrency") ?: state.exchange(key)?.obj("_v2")?.arr("quoteCurrencies")?.firstOrNull()?.asString?.uppercase())
            .put("setDefault", if (state.hoppersOf(user).isEmpty()) "1" else "0").put("startBalance", "0").put("_owner", user.str("id"))
            .apply { addProperty("enabled", 0); addProperty("paperTrading", if (settings.flag("paper_trading")) 1 else 0); add("_config", settings) }
        state.hoppers.add(hopper)
        return hopper
    }

    /** The config as sent: its name is the hopper's name. */
    private fun config(hopper: JsonObject) = hopper.obj("_config").deepCopy().put("name", hopper.str("name"))

    private fun view(hopper: JsonObject) = hopper.public().put("openPositionCount", hopper.arr("_positions").size())
        .put("totalCurrency", fmt(hopper.obj("_wallet").num(hopper.str("baseCurrency") ?: "") + hopper.arr("_positions").objs().sumOf { value(hopper, it) }))

    private fun signal(entry: JsonObject): JsonObject? =
        state.marketItems("signals").byId(entry.str("id"))?.public()?.apply { remove("reviews"); add("config", entry.obj("config")) }

    // ---- positions, shorts, reserved, orders, trades

    private fun Routes.onItem(method: String, path: String, key: String, handler: Call.(JsonObject, JsonObject) -> Reply) =
        onHopper(method, path) { hopper ->
            val item = hopper.arr(key).byId(this[1])
            if (item == null) Reply.fail(404, "No ${key.removePrefix("_").removeSuffix("s")} ${this[1]} in ${hopper.str("name")}") else handler(hopper, item)
        }

    private fun Routes.positions() {
        onHopper("GET", "/position") { hopper -> Reply.data(JsonArray().apply { hopper.arr("_positions").objs().forEach { add(live(hopper, it)) } }) }
        onHopper("GET", "/position/unsynced") { Reply.data(it.obj("_unsynced")) }
        onHopper("POST", "/position/sync") { hopper ->
            val currency = text("currency") ?: ""
            val rate = text("rate")?.toDouble() ?: 0.0
            val amount = text("amount")?.toDouble() ?: 0.0
            val base = hopper.str("baseCurrency")
            hopper.arr("_positions").add(JsonObject().put("id", hopper.arr("_positions").nextId()).put("pair", "$currency/$base").put("currency", currency)
                .put("rate", fmt(rate)).put("amount", fmt(amount)).put("cost", fmt(rate * amount)).put("buyTime", (System.currentTimeMillis() / 1000).toString()).put("buyTrigger", "sync").put("hold", "0"))
            hopper.obj("_unsynced").arr("unsyned").removeWhere { it.str("currency") == currency }
            Reply.done("$currency position synced")
        }
        onItem("GET", "/position/{}", "_positions") { hopper, position -> Reply.data(live(hopper, position)) }
        onItem("POST", "/position/{}", "_positions") { _, position -> position.merge(body); Reply.done("Position ${position.str("id")} updated") }
        onItem("POST", "/position/{}/sell", "_positions") { hopper, position -> sell(hopper, position, text("market_order") != "false"); Reply.done("${position.str("pair")} sold") }
        onItem("POST", "/position/{}/short", "_positions") { hopper, position ->
            hopper.arr("_positions").remove(position)
            val price = price(hopper, position)
            hopper.arr("_shorts").add(JsonObject().put("id", hopper.arr("_shorts").nextId()).put("pair", position.str("pair")).put("currency", position.str("currency"))
                .put("rate", fmt(price)).put("startRate", fmt(price)).put("buyRate", position.str("rate")).put("amount", position.str("amount"))
                .put("value", fmt(price * position.num("amount"))).put("startDate", date()).put("hold", "0"))
            Reply.done("${position.str("pair")} shorted")
        }
        onItem("POST", "/position/{}/hold", "_positions") { _, position -> position.put("hold", "1"); Reply.done("Position held") }
        onItem("POST", "/position/{}/release", "_positions") { _, position -> position.put("hold", "0"); Reply.done("Position released") }
        onItem("POST", "/position/{}/move", "_positions") { hopper, position ->
            hopper.arr("_positions").remove(position)
            hopper.arr("_reserved").add(JsonObject().put("id", hopper.arr("_reserved").nextId()).put("pair", position.str("pair")).put("currency", position.str("currency"))
                .put("rate", position.str("rate")).put("amount", position.str("amount")).put("value", fmt(value(hopper, position))).put("buyTime", position.str("buyTime")).put("startDate", date()))
            Reply.done("${position.str("pair")} moved to reserved")
        }
        onItem("POST", "/position/{}/remove", "_positions") { hopper, position -> hopper.arr("_positions").remove(position); Reply.done("Position removed") }
        onItem("POST", "/position/{}/split", "_positions") { hopper, position ->
            val part = (text("percentage")?.toDoubleOrNull() ?: 0.0) / 100
            if (part <= 0 || part >= 1) return@onItem Reply.fail(400, "Split percentage must be between 0 and 100")
            val copy = position.deepCopy().put("id", hopper.arr("_positions").nextId())
            val (amount, cost) = position.num("amount") to position.num("cost")
            for ((item, share) in listOf(position to 1 - part, copy to part)) item.put("amount", fmt(amount * share)).put("cost", fmt(cost * share))
            hopper.arr("_positions").add(copy)
            Reply.done("Position split into ${position.str("id")} and ${copy.str("id")}")
        }
        onItem("POST", "/position/{}/dca", "_positions") { _, position -> position.put("dcaEnabled", if (text("active") == "true") "1" else "0"); Reply.done("DCA ${if (position.flag("dcaEnabled")) "on" else "off"}") }
        onItem("POST", "/position/{}/dca/reset", "_positions") { _, position -> position.put("dcaCount", "0"); Reply.done("DCA reset") }
        onItem("POST", "/position/{}/dca/lock", "_positions") { _, position -> position.put("dcaPositionLock", if (text("lock") == "true") "1" else "0"); Reply.done("DCA lock saved") }
        onHopper("POST", "/dca/{}/reset") { hopper -> coin(hopper, this[1]).forEach { it.put("dcaCount", "0") }; Reply.done("DCA reset for ${this[1]}") }
        onHopper("POST", "/dca/{}/lock") { hopper -> coin(hopper, this[1]).forEach { it.put("dcaCoinLock", if (text("lock") == "true") "1" else "0") }; Reply.done("DCA lock saved for ${this[1]}") }

        onHopper("GET", "/short") { Reply.data(it.arr("_shorts")) }
        onItem("POST", "/short/{}", "_shorts") { _, short -> short.merge(body); Reply.done("Short position updated") }
        onItem("POST", "/short/{}/close", "_shorts") { hopper, short ->
            hopper.arr("_shorts").remove(short)
            trade(hopper, short, "buy", price(hopper, short), short.num("startRate")).put("isShort", "1")
            Reply.done("Short ${short.str("pair")} closed")
        }
        onItem("POST", "/short/{}/hold", "_shorts") { _, short -> short.put("hold", "1"); Reply.done("Short position held") }
        onItem("POST", "/short/{}/release", "_shorts") { _, short -> short.put("hold", "0"); Reply.done("Short position released") }
        onItem("POST", "/short/{}/delete", "_shorts") { hopper, short -> hopper.arr("_shorts").remove(short); Reply.done("Short position deleted") }

        onHopper("GET", "/reserved") { Reply.data(it.arr("_reserved")) }
        onItem("POST", "/reserved/{}/open", "_reserved") { hopper, reserved ->
            hopper.arr("_reserved").remove(reserved)
            hopper.arr("_positions").add(JsonObject().put("id", hopper.arr("_positions").nextId()).put("pair", reserved.str("pair")).put("currency", reserved.str("currency"))
                .put("rate", reserved.str("rate")).put("amount", reserved.str("amount")).put("cost", fmt(reserved.num("rate") * reserved.num("amount"))).put("buyTime", reserved.str("buyTime")).put("hold", "0"))
            Reply.done("${reserved.str("pair")} moved to open positions")
        }
        onItem("POST", "/reserved/{}/release", "_reserved") { hopper, reserved ->
            hopper.arr("_reserved").remove(reserved)
            val wallet = hopper.obj("_wallet")
            wallet.put(reserved.str("currency")!!, fmt(wallet.num(reserved.str("currency")!!) + reserved.num("amount")))
            Reply.done("${reserved.str("currency")} released to the wallet")
        }

        onHopper("GET", "/order") { Reply.data(it.arr("_orders")) }
        onHopper("POST", "/order") { hopper ->
            val amount = text("amount")?.toDoubleOrNull() ?: 0.0
            val pair = text("pair")?.ifEmpty { null } ?: "${text("currency")}/${hopper.str("baseCurrency")}"
            val rate = if (text("market") == "1") price(hopper, JsonObject().put("pair", pair)) else text("price")?.toDoubleOrNull() ?: 0.0
            if (amount <= 0 || rate <= 0) return@onHopper Reply.fail(400, "Amount and price must be above 0")
            val order = JsonObject().put("id", hopper.arr("_orders").nextId()).put("pair", pair).put("orderType", text("type")).put("orderTrigger", "manual")
                .put("date", date()).put("amount", fmt(amount)).put("rate", fmt(rate)).put("cost", fmt(amount * rate))
            hopper.arr("_orders").add(order)
            Reply.done("Order ${order.str("id")} placed")
        }
        for (action in listOf("cancel", "canceltsb", "delete")) {
            onItem("POST", "/order/{}/$action", "_orders") { hopper, order -> hopper.arr("_orders").remove(order); Reply.done("Order ${order.str("id")} ${action.removeSuffix("tsb")}ed") }
        }
        onHopper("GET", "/trade") { hopper ->
            val trades = hopper.arr("_trades").objs().filter { query["dateFrom"] == null || it.str("date")!! >= query["dateFrom"]!! }
            Reply.data(JsonObject().apply { add("trades", trades.takeLast(query["count"]?.toInt() ?: trades.size).public()) })
        }
        onItem("GET", "/trade/{}", "_trades") { _, trade -> Reply.data(trade.public()) }
    }

    private fun coin(hopper: JsonObject, currency: String) = hopper.arr("_positions").objs().filter { it.str("currency").equals(currency, true) }

    private fun sell(hopper: JsonObject, position: JsonObject, market: Boolean) {
        hopper.arr("_positions").remove(position)
        val rate = price(hopper, position)
        if (market) trade(hopper, position, "sell", rate, position.num("rate"))
        else hopper.arr("_orders").add(JsonObject().put("id", hopper.arr("_orders").nextId()).put("pair", position.str("pair")).put("orderType", "sell").put("orderTrigger", "manual")
            .put("date", date()).put("amount", position.str("amount")).put("rate", fmt(rate)).put("cost", fmt(rate * position.num("amount"))))
    }

    private fun trade(hopper: JsonObject, item: JsonObject, type: String, rate: Double, entry: Double): JsonObject {
        val amount = item.num("amount")
        val result = if (entry == 0.0) 0.0 else (if (type == "sell") rate - entry else entry - rate) / entry * 100
        return JsonObject().put("id", hopper.arr("_trades").nextId()).put("date", date()).put("type", type).put("pair", item.str("pair")).put("currency", item.str("currency"))
            .put("exchange", hopper.str("exchange")).put("amount", fmt(amount)).put("rate", fmt(rate)).put("total", fmt(amount * rate)).put("fee", "0")
            .put("result", fmt(result)).put("triggerStrategy", "manual").put("isShort", "0").also { hopper.arr("_trades").add(it) }
    }

    private fun price(hopper: JsonObject, item: JsonObject): Double =
        state.exchange(hopper.str("exchange"))?.obj("_tickers")?.get(item.str("pair"))?.asJsonObject?.num("last")?.takeIf { it > 0 } ?: item.num("rate")

    private fun value(hopper: JsonObject, position: JsonObject) = price(hopper, position) * position.num("amount")

    /** The position with value and profit at the current ticker price. */
    private fun live(hopper: JsonObject, position: JsonObject): JsonObject {
        val value = value(hopper, position)
        val cost = position.num("cost")
        return position.public().put("value", fmt(value)).put("percentageProfit", fmt(if (cost == 0.0) 0.0 else (value - cost) / cost * 100))
    }

    // ---- exchanges and market data

    private fun Routes.onExchange(path: String, auth: Boolean = true, handler: Call.(JsonObject) -> Reply) =
        list.add(Route("GET", "/v1/exchange/{}$path", auth) { state.exchange(this[0])?.let { handler(it) } ?: Reply.fail(404, "Unknown exchange ${this[0]}") })

    private fun Routes.exchanges() {
        get("/v1/exchange") { Reply.data(state.exchanges.objs().public()) }
        get("/v1/exchange/portalmaps") { Reply.data(state.platform.obj("portalMaps")) }
        onExchange("/ticker", false) { Reply.json(JsonObject().apply { add("data", it.obj("_tickers")); add("tickers", it.obj("_tickers")) }) }
        onExchange("/getmarket") { exchange ->
            val pair = "${query["currency"]}/${query["base_currency"]}"
            exchange.obj("_tickers").keySet().firstOrNull { it.equals(pair, true) }?.let { Reply.data(it) } ?: Reply.fail(404, "No pair $pair on ${exchange.str("name")}")
        }
        onExchange("/markets") { exchange ->
            Reply.data(JsonObject().apply { exchange.obj("_tickers").keySet().filter { it.substringAfter("/").equals(query["base_currency"], true) }.forEach { put(it.substringBefore("/"), it) } })
        }
        onExchange("/basecurrencies") { exchange -> Reply.data(JsonObject().apply { exchange.obj("_tickers").keySet().map { it.substringAfter("/") }.distinct().forEach { put(it, it) } }) }
        onExchange("/currencies") { Reply.data(it.obj("_coins")) }
        onExchange("/ipwhitelist") { Reply.data(it.obj("_ipWhitelist")) }
        list.add(Route("GET", "/v1/exchange/{}/orderbook/{}", true) { orderBook(this) })
    }

    /** depth levels around the ticker's best bid and ask, 0.1 % apart. */
    private fun orderBook(call: Call): Reply {
        val tick = state.exchange(call[0])?.obj("_tickers")?.get(call[1])?.asJsonObject ?: return Reply.fail(404, "No pair ${call[1]} on ${call[0]}")
        val depth = call.query["depth"]?.toInt() ?: 5
        fun side(start: Double, step: Double) = JsonArray().apply {
            for (i in 0 until depth) add(JsonArray().apply { add(fmt(start * (1 + step * i)).toDouble()); add(fmt(tick.num("baseVolume") / 1000 / (i + 1)).toDouble()) })
        }
        return Reply.data(JsonObject().apply { add("asks", side(tick.num("lowestAsk"), 0.001)); add("bids", side(tick.num("highestBid"), -0.001)) })
    }

    // ---- marketplace, templates, strategies

    private fun Routes.market() {
        get("/v1/market/home") { Reply.data(home()) }
        for ((path, kind) in listOf("signals" to "signals", "templates" to "templates", "strategies" to "strategies")) get("/v1/market/$path") { Reply.data(state.marketItems(kind).objs().public()) }
        for ((path, kind) in listOf("signal" to "signals", "template" to "templates", "strategy" to "strategies")) {
            get("/v1/market/$path/{}") { state.marketItems(kind).byId(this[0])?.let { Reply.data(it.public()) } ?: Reply.fail(404, "Unknown $path ${this[0]}") }
            post("/v1/market/$path/{}/review") { review(kind, this) }
        }
        for (part in listOf("chart", "distribution", "performance")) {
            get("/v1/market/signal/{}/$part") { state.marketItems("signals").byId(this[0])?.let { Reply.data(it.get("_$part")) } ?: Reply.fail(404, "Unknown signal ${this[0]}") }
        }
        get("/v1/market/seller/{}") {
            val seller = state.market.arr("sellers").byId(this[0], "_id") ?: return@get Reply.fail(404, "Unknown seller")
            val items = listOf("signals", "strategies", "templates").flatMap { state.marketItems(it).objs() }.filter { it.str("sellerId") == this[0] }
            Reply.data(seller.public().put("totalDownloads", items.sumOf { it.num("sales").toInt() }).apply {
                add("marketplaceItems", JsonArray().apply {
                    items.forEach { add(JsonObject().put("id", it.str("id")).put("name", it.str("name")).put("logo", it.str("logo")).put("price", it.str("price"))
                        .put("priceCurrency", it.str("priceCurrency")).put("rating", it.str("rating")).put("ratingCount", it.str("totalVotes"))) }
                })
            })
        }
        get("/v1/market/portfolios") { Reply.data(JsonObject().apply { add("portfolio", state.market.arr("portfolios")) }) }
        get("/v1/market/copybots") { Reply.data(state.market.arr("copybots")) }
        post("/v1/market/item/{}/download") { download(this) }

        get("/v1/template") { Reply.data(JsonObject().apply { add("templates", state.templates.objs().filter { it.str("_owner") == user.str("id") }.public()) }) }
        get("/v1/template/market") {
            Reply.data(JsonArray().apply {
                owned(user, "templates").forEach { add(JsonObject().put("templateId", it.str("id")).put("itemId", it.str("itemId")).put("name", it.str("name")).put("logo", it.str("logo"))
                    .put("price", it.str("price")).put("priceCurrency", it.str("priceCurrency")).put("rating", it.str("rating")).put("totalVotes", it.str("totalVotes"))) }
            })
        }
        get("/v1/template/basic") { Reply.data(state.platform.arr("basicTemplates").objs().filter { query["exchange"] == null || it.arr("_exchanges").any { e -> e.asString == query["exchange"] } }.public()) }
        get("/v1/template/{}") { ownTemplate(this, this[0])?.let { Reply.data(it.public()) } ?: Reply.fail(404, "Unknown template ${this[0]}") }
        post("/v1/template/{}/load") { load(this, ownTemplate(this, this[0])) }
        post("/v1/template/market/{}/load") { load(this, state.marketItems("templates").byId(this[0])) }
        get("/v1/strategy") { Reply.data(user.arr("_strategies")) }
        get("/v1/strategy/market") { Reply.data(owned(user, "strategies").public()) }
    }

    /** The market items the user downloaded or bought, each with itemId = the market item's id. */
    private fun owned(user: JsonObject, kind: String) = state.marketItems(kind).objs().filter { item ->
        val id = item.str("id")
        user.arr("_purchases").any { it.asString == id } || user.arr("_strategies").objs().any { it.str("itemId") == id } ||
            state.templates.objs().any { it.str("_owner") == user.str("id") && it.str("itemId") == id }
    }.map { it.deepCopy().put("itemId", it.str("id")) }

    private fun ownTemplate(call: Call, id: String) = state.templates.byId(id, "templateId")?.takeIf { it.str("_owner") == call.user.str("id") }

    private fun load(call: Call, template: JsonObject?): Reply {
        template ?: return Reply.fail(404, "Unknown template ${call[0]}")
        val hopper = state.hopper(call.text("hopper_id"))?.takeIf { it.str("_owner") == call.user.str("id") } ?: return Reply.fail(404, "Hopper ${call.text("hopper_id")} not found")
        hopper.obj("_config").merge(template.obj("_config"))
        return Reply.done("${template.str("name")} loaded into ${hopper.str("name")}")
    }

    /** Each home list is computed from the market items: by rating, subscribers, or the items' own flags. */
    private fun home(): JsonObject {
        fun item(it: JsonObject) = JsonObject().put("id", it.str("id")).put("name", it.str("name")).put("logo", it.str("logo")).put("price", it.str("price"))
            .put("rating", it.str("rating")).put("totalVotes", it.str("totalVotes")).put("lanveZoPerTrade", it.str("_lanveZoPerTrade"))
        fun list(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(item(it)) } }
        val all = listOf("signals", "strategies", "templates").flatMap { state.marketItems(it).objs() }
        fun best(kind: String) = list(state.marketItems(kind).objs().sortedByDescending { it.num("rating") })
        return JsonObject().apply {
            add("featuredHome", list(all.filter { it.flag("_featured") }))
            add("homeEditorsPick", list(all.filter { it.flag("_editorsPick") }))
            add("homeBestRatedSignals", best("signals"))
            add("homeBestRatedStrategies", best("strategies"))
            add("homeBestRatedTemplates", best("templates"))
            add("homeTopSignals", list(state.marketItems("signals").objs().sortedByDescending { it.num("totalSubs") }))
        }
    }

    private fun review(kind: String, call: Call): Reply {
        val item = state.marketItems(kind).byId(call[0]) ?: return Reply.fail(404, "Unknown item ${call[0]}")
        if (call.text("review").isNullOrBlank()) return Reply.fail(400, "The review is empty")
        val reviews = item.obj("reviews").arr("data")
        reviews.add(JsonObject().put("reviewName", call.user.str("name") ?: call.user.str("username")).put("review", call.text("review"))
            .put("rating", call.text("rating")).apply { add("replies", JsonArray()) })
        val ratings = reviews.objs().map { it.num("rating") }.filter { it > 0 }
        item.put("totalReviews", reviews.size()).put("totalVotes", ratings.size).put("rating", fmt(if (ratings.isEmpty()) 0.0 else ratings.average()))
        return Reply.done("Review posted")
    }

    /** Free items, or items the user bought, are added to the user's templates or strategies. */
    private fun download(call: Call): Reply {
        val (kind, item) = listOf("signals", "strategies", "templates").firstNotNullOfOrNull { kind -> state.marketItems(kind).byId(call[0])?.let { kind to it } }
            ?: return Reply.fail(404, "Unknown item ${call[0]}")
        val user = call.user
        if (item.num("price") > 0 && user.arr("_purchases").none { it.asString == call[0] }) return Reply.fail(403, "Buy ${item.str("name")} before downloading it")
        when (kind) {
            "templates" -> if (state.templates.objs().none { it.str("itemId") == call[0] && it.str("_owner") == user.str("id") }) {
                state.templates.add(JsonObject().put("templateId", state.templates.nextId("templateId")).put("itemId", call[0]).put("name", item.str("name")).put("type", item.str("type"))
                    .put("exchange", item.str("exchange")).put("baseCurrency", item.str("baseCurrency")).put("logo", item.str("logo")).put("description", item.str("description"))
                    .put("_owner", user.str("id")).apply { add("_config", item.obj("_config")) })
            }
            "strategies" -> if (user.arr("_strategies").byId(item.str("id")) == null) {
                user.arr("_strategies").add(JsonObject().put("id", item.str("id")).put("itemId", call[0]).put("name", item.str("name")).put("logo", item.str("logo"))
                    .put("price", item.str("price")).put("priceCurrency", item.str("priceCurrency")))
            }
        }
        item.put("sales", item.num("sales").toInt() + 1)
        return Reply.done("${item.str("name")} downloaded")
    }

    // ---- v2

    private fun Routes.v2() {
        get("/v2/exchange/list") { Reply.json(JsonArray().apply { state.exchanges.objs().forEach { add(it.obj("_v2")) } }) }
        get("/v2/currencies/list") { Reply.json(state.platform.arr("currencies")) }
        get("/v2/tournaments/list") { Reply.json(state.platform.arr("tournaments")) }
        get("/v2/strategies/list") { Reply.json(state.platform.arr("strategiesV2")) }
        get("/v2/signals/list") { Reply.json(state.platform.arr("signalsV2").objs().filter { s -> query["exchange"] == null || s.arr("_exchanges").any { it.asString == query["exchange"] } }.public()) }
        post("/v2/exchange/{}/testkeys") {
            val exchange = state.exchange(this[0]) ?: return@post Reply.fail(404, "Unknown exchange ${this[0]}")
            val needed = mapOf("api_key" to "apiKey", "api_secret" to "apiSecret", "api_passphrase" to "apiPassphrase", "extra_api_key" to "extraApiKey", "extra_api_secret" to "extraApiSecret")
            val missing = exchange.arr("apiConfigFields").map { it.asString }.filter { needed[it] != null && text(needed[it]!!).isNullOrEmpty() }
            if (missing.isEmpty()) Reply.done("The API keys work on ${exchange.str("name")}") else Reply.fail(400, "Invalid API keys: ${missing.joinToString()} missing")
        }
        post("/v2/onboarding/init") {
            val exchange = state.exchanges.objs().firstOrNull { it.obj("_v2").str("id") == text("exchangeId") }
                ?: return@post Reply.fail(404, "Unknown exchange ${text("exchangeId")}")
            val hopper = newHopper(user, exchange.str("exchangeKey"), onboardingConfig(this), null)
            Reply.json(JsonObject().apply { addProperty("hopperId", hopper.str("id")!!.toInt()) })
        }
        post("/v2/onboarding/{}/edit") {
            val hopper = state.hopper(this[0])?.takeIf { it.str("_owner") == user.str("id") } ?: return@post Reply.fail(404, "Hopper ${this[0]} not found")
            val exchange = state.exchanges.objs().firstOrNull { it.obj("_v2").str("id") == text("exchangeId") }
            hopper.put("exchange", exchange?.str("exchangeKey") ?: hopper.str("exchange")).obj("_config").merge(onboardingConfig(this))
            Reply.done("Hopper ${this[0]} updated")
        }
        post("/v2/onboarding/create") {
            val hopper = state.hopper(text("hopperId"))?.takeIf { it.str("_owner") == user.str("id") } ?: return@post Reply.fail(404, "Hopper ${text("hopperId")} not found")
            hopper.obj("_config").put("strategy", text("strategy")).put("signal", text("signal")).put("collect_currency", text("quoteCurrency"))
                .put("paper_trading", if (text("paperMode") == "true") "1" else "0")
            hopper.put("baseCurrency", text("quoteCurrency")).addProperty("paperTrading", if (text("paperMode") == "true") 1 else 0)
            if (text("portfolioId") != null) hopper.put("botType", "INDEX_FUND_HOPPER")
            if (text("isSignal") == "true" && text("signal") != null) hopper.arr("_signals").add(JsonObject().put("id", text("signal")).apply { add("config", JsonObject()) })
            Reply.done(hopper.str("id")!!)
        }
    }

    private fun onboardingConfig(call: Call) = call.body.obj("apiDetails").deepCopy()
        .put("paper_trading", if (call.text("paperMode") == "true") "1" else "0").put("collect_currency", call.text("quoteCurrency"))

    // ---- helpers

    private fun JsonObject.merge(from: JsonObject) = from.entrySet().forEach { add(it.key, it.value) }

    private fun now() = System.currentTimeMillis() / 1000

    private fun date() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    private fun fmt(value: Double): String = BigDecimal(value).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
