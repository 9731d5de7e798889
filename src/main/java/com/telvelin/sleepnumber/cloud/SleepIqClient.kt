/*
 * Wraps the SleepIQ cloud API for one account and its first bed: it signs in, reads a combined bed
 * snapshot, and sends adjustment commands. `login` clears old credentials, tries a session-key
 * login, and falls back to a token login before calling `refresh`. `refresh` fills the shared
 * `@Volatile` bed fields, such as `bedId`, `accountId` and `fuzion`, which every setter reads
 * afterward, so `refresh` must succeed before any setter is called. Each setter branches on
 * `fuzion`: it either sends a named Bamkey command through `bamkey`, or PUTs JSON to a REST path,
 * and both routes end in `execute`.
 */
package com.telvelin.sleepnumber.cloud

import com.telvelin.sleepnumber.BedSide
import com.telvelin.sleepnumber.FoundationPreset
import com.telvelin.sleepnumber.WarmerLevel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * SleepIQ cloud client. Signs in with a session key (`PUT /rest/login`), falling
 * back to a token login, and reads or writes bed state. Fuzion beds are driven
 * through Bamkey commands; other beds through the plain REST endpoints.
 */
class SleepIqClient {
    /**
     * The HTTP client is shared by every call in this class. Its cookie jar keeps cookies per
     * host, so cookies that the token login's JWT exchange sets are sent with later requests to
     * the same host.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // Replaces the stored list for the host instead of merging it, so the last
                // response that sets cookies wins.
                cookieStore[url.host] = cookies
            }

            // Hosts with nothing stored get an empty list.
            override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore[url.host].orEmpty()
        })
        .build()

    /**
     * Declared after `http` without harm, because the jar reads this map only when a request runs,
     * which is after construction finishes.
     */
    private val cookieStore = ConcurrentHashMap<String, List<Cookie>>()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Session key from the PUT login, added to each REST URL by `apiUrl`. The setter is private,
     * so only login and signOut change it.
     */
    @Volatile var key: String = ""
        private set

    /**
     * Set by `refresh` from the first bed in the account and used in every REST and Bamkey path.
     * An empty value produces paths with an empty segment.
     */
    @Volatile var bedId: String = ""
        private set

    @Volatile var bedName: String = ""
        private set

    /**
     * Required by `bamkey`. It comes from the bed record, else keeps the earlier value, else comes
     * from the `user` endpoint.
     */
    @Volatile var accountId: String = ""
        private set

    /**
     * True when the bed's generation is "fuzion", in any letter case. It decides whether each
     * setter uses Bamkey commands or REST endpoints.
     */
    @Volatile var fuzion: Boolean = false
        private set

    @Volatile var macAddress: String = ""
        private set

    @Volatile var model: String = ""
        private set

    @Volatile var generation: String = ""
        private set

    /**
     * Access token from the token login, sent unchanged as the Authorization header by
     * `commonHeaders`.
     */
    @Volatile private var authHeader: String = ""

    /** Root of the SleepIQ servers (REST at `<root>/rest`, token login at `<root>/v1/token`); null means the real hosts. */
    @Volatile var serverUrl: String? = null

    /**
     * Worked out on every access, so a change to `serverUrl` applies to the next request.
     */
    private val api: String get() = serverUrl?.let { "$it/rest" } ?: API

    /**
     * Either credential counts, because a successful login leaves at least one of them set.
     */
    val signedIn: Boolean get() = key.isNotBlank() || authHeader.isNotBlank()

    /**
     * Failures from either login path, or from the follow-up `refresh`, come back as
     * `Result.failure` instead of being thrown.
     */
    suspend fun login(email: String, password: String): Result<CloudSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            // Clears credentials from an earlier session so a stale key cannot make the checks
            // below pass.
            key = ""
            authHeader = ""
            accountId = ""
            cookieStore.clear()

            var keyError: Throwable? = null
            // A failed key login is kept, not thrown, so the token login still gets a try, and its
            // message is reported first if both fail.
            runCatching { loginKey(email, password) }.onFailure { keyError = it }

            if (key.isBlank() && authHeader.isBlank()) {
                runCatching { loginCookie(email, password) }.onFailure { cookieError ->
                    throw IllegalStateException(keyError?.message ?: cookieError.message ?: "Login failed")
                }
            }
            // Covers a login path that returned normally but left neither credential set.
            if (key.isBlank() && authHeader.isBlank()) {
                throw IllegalStateException(keyError?.message ?: "Login succeeded but no session was returned")
            }
            refresh()
        }
    }

    /**
     * Clears the credentials, the bed fields and the cookies. `serverUrl` is kept.
     */
    fun signOut() {
        key = ""
        authHeader = ""
        bedId = ""
        bedName = ""
        accountId = ""
        fuzion = false
        macAddress = ""
        model = ""
        generation = ""
        cookieStore.clear()
    }

    /**
     * Builds the snapshot from several endpoints. Only the bed list is required; each later lookup
     * sits in its own runCatching, so a failed call leaves its fields at the defaults below.
     */
    suspend fun refresh(): CloudSnapshot = withContext(Dispatchers.IO) {
        require(signedIn) { "Not signed in" }

        val bedsJson = get("bed").getJSONArray("beds")
        if (bedsJson.length() == 0) error("No beds on this SleepIQ account")
        // Only the first bed is used, even if the account has more than one.
        val bed = bedsJson.getJSONObject(0)
        bedId = bed.getString("bedId")
        bedName = bed.optString("name", "Sleep Number")
        // Keeps the earlier account id when the bed record has none.
        accountId = bed.optString("accountId").ifBlank { accountId }
        if (accountId.isBlank()) {
            runCatching {
                val user = get("user")
                accountId = user.optString("accountId")
                    .ifBlank { user.optJSONObject("user")?.optString("accountId").orEmpty() }
            }
        }
        generation = bed.optString("generation")
        fuzion = generation.equals("fuzion", ignoreCase = true)
        macAddress = bed.optString("macAddress").normalizeMac()
        // The model falls back to the `model` of the component whose `base` is "BASE", then to the
        // generation, then to "Sleep Number" when the generation key is missing.
        model = bed.optString("model").ifBlank {
            bed.optJSONArray("components")
                ?.let { components ->
                    (0 until components.length())
                        .map { components.getJSONObject(it) }
                        .firstOrNull { it.optString("base") == "BASE" }
                        ?.optString("model")
                        .orEmpty()
                }
                .orEmpty()
        }.ifBlank { bed.optString("generation", "Sleep Number") }

        // Defaults that stay in place when a lookup fails or returns nothing for this bed.
        var leftName = "Left"
        var rightName = "Right"
        var leftSleepNumber: Int? = null
        var rightSleepNumber: Int? = null
        var leftInBed: Boolean? = null
        var rightInBed: Boolean? = null

        runCatching {
            val sleepers = get("sleeper").optJSONArray("sleepers")
            if (sleepers != null) {
                for (i in 0 until sleepers.length()) {
                    val sleeper = sleepers.getJSONObject(i)
                    // Sleepers on other beds in the account are skipped.
                    if (sleeper.optString("bedId") != bedId) continue
                    val name = sleeper.optString("firstName").ifBlank { sleeper.optString("sleeperName") }
                    // Side 0 names the left sleeper and side 1 the right. Other values and blank
                    // names leave the defaults in place.
                    when (sleeper.optInt("side", -1)) {
                        0 -> if (name.isNotBlank()) leftName = name
                        1 -> if (name.isNotBlank()) rightName = name
                    }
                }
            }
        }

        runCatching {
            val beds = get("bed/familyStatus").getJSONArray("beds")
            for (i in 0 until beds.length()) {
                val familyBed = beds.getJSONObject(i)
                if (familyBed.optString("bedId") != bedId) continue
                familyBed.optJSONObject("leftSide")?.let {
                    // optInt gives 0 and optBoolean gives false when the field is missing, so a
                    // side object with no data reads as 0 and not in bed.
                    leftSleepNumber = it.optInt("sleepNumber")
                    leftInBed = it.optBoolean("isInBed")
                }
                familyBed.optJSONObject("rightSide")?.let {
                    rightSleepNumber = it.optInt("sleepNumber")
                    rightInBed = it.optBoolean("isInBed")
                }
            }
        }

        var pauseMode: Boolean? = null
        var leftHead: Int? = null
        var rightHead: Int? = null
        var leftFoot: Int? = null
        var rightFoot: Int? = null
        var leftWarmer: WarmerLevel? = null
        var rightWarmer: WarmerLevel? = null
        var leftWarmerMinutes: Int? = null
        var rightWarmerMinutes: Int? = null
        var outlet: Boolean? = null
        // Foot control is assumed until the Fuzion system configuration says otherwise. Warmers
        // are assumed absent until a warming read succeeds.
        var actuators = true
        var warmers = false
        var favoriteLeft: Int? = null
        var favoriteRight: Int? = null

        if (fuzion) {
            runCatching {
                // Only the reply "paused", in any case, counts as paused. Any other reply means
                // active.
                pauseMode = bamkey("GetSleepiqPrivacyState").equals("paused", true)
            }
            // Fuzion sleep numbers replace any values the family status set above.
            runCatching { leftSleepNumber = parseSn(bamkey("GetSleepNumberControls", listOf("left"))) }
            runCatching { rightSleepNumber = parseSn(bamkey("GetSleepNumberControls", listOf("right"))) }
            runCatching { leftHead = bamkey("GetActuatorPosition", listOf("left", "head")).toIntOrNull() }
            runCatching { rightHead = bamkey("GetActuatorPosition", listOf("right", "head")).toIntOrNull() }
            runCatching { leftFoot = bamkey("GetActuatorPosition", listOf("left", "foot")).toIntOrNull() }
            runCatching { rightFoot = bamkey("GetActuatorPosition", listOf("right", "foot")).toIntOrNull() }
            runCatching {
                // The reply holds a level name and then minutes. For example, "high 30" gives the
                // level parsed from "high" and 30 minutes.
                val parts = bamkey("GetFootwarmingSettings", listOf("left")).split(Regex("\\s+"))
                if (parts.isNotEmpty()) {
                    leftWarmer = WarmerLevel.fromName(parts[0])
                    leftWarmerMinutes = parts.getOrNull(1)?.toIntOrNull()
                    warmers = true
                }
            }
            runCatching {
                val parts = bamkey("GetFootwarmingSettings", listOf("right")).split(Regex("\\s+"))
                if (parts.isNotEmpty()) rightWarmer = WarmerLevel.fromName(parts[0])
                rightWarmerMinutes = parts.getOrNull(1)?.toIntOrNull()
            }
            runCatching {
                // Only the first word counts. "off" means off and any other word means on, so
                // "high 0" gives true.
                val light = bamkey("GetUnderbedLightSettings").split(Regex("\\s+")).firstOrNull()
                outlet = light != null && !light.equals("off", true)
            }
            runCatching { favoriteLeft = bamkey("GetFavoriteSleepNumber", listOf("left")).toIntOrNull() }
            runCatching { favoriteRight = bamkey("GetFavoriteSleepNumber", listOf("right")).toIntOrNull() }
            runCatching {
                // The reply is a list of positional words. They are paired with the names below in
                // order, and zip stops at the shorter list.
                val flags = bamkey("GetSystemConfiguration").split(Regex("\\s+"))
                val keys = listOf(
                    "bedType",
                    "pressureControlEnabledFlag",
                    "articulationEnableFlag",
                    "underbedLightEnableFlag",
                    "rapidSleepSettingEnableFlag",
                    "thermalControlEnabledFlag",
                    "rightHeadActuator",
                    "rightFootActuator",
                    "leftHeadActuator",
                    "leftFootActuator",
                )
                val byKey = keys.zip(flags).toMap()
                // Foot control stays on if any one of these three flags reads "yes". A short reply
                // makes the missing flags null, which counts as not "yes".
                actuators = byKey["articulationEnableFlag"] == "yes" ||
                    byKey["leftHeadActuator"] == "yes" ||
                    byKey["rightHeadActuator"] == "yes"
            }
        } else {
            runCatching {
                // The REST pause state is on only when `pauseMode` is "on", in any letter case.
                pauseMode = get("bed/$bedId/pauseMode").optString("pauseMode").equals("on", true)
            }
            runCatching {
                val status = get("bed/$bedId/foundation/status")
                // Positions arrive as text and are read as hex first; for example, "1e" becomes
                // 30.
                leftHead = status.optString("fsLeftHeadPosition").hexPosition()
                rightHead = status.optString("fsRightHeadPosition").hexPosition()
                leftFoot = status.optString("fsLeftFootPosition").hexPosition()
                rightFoot = status.optString("fsRightFootPosition").hexPosition()
            }
            runCatching {
                val warm = get("bed/$bedId/foundation/footwarming")
                // The status field is preferred, then the temperature field, then 0.
                // WarmerLevel.fromTemp maps the number.
                leftWarmer = WarmerLevel.fromTemp(warm.optInt("footWarmingStatusLeft", warm.optInt("footWarmingTempLeft", 0)))
                rightWarmer = WarmerLevel.fromTemp(warm.optInt("footWarmingStatusRight", warm.optInt("footWarmingTempRight", 0)))
                leftWarmerMinutes = warm.optInt("footWarmingTimerLeft")
                rightWarmerMinutes = warm.optInt("footWarmingTimerRight")
                warmers = true
            }
        }

        // Sides whose reads failed stay null in the snapshot, so callers can tell "unknown" apart
        // from a real zero.
        CloudSnapshot(
            bedId = bedId,
            bedName = bedName,
            model = model,
            generation = generation,
            fuzion = fuzion,
            macAddress = macAddress,
            leftName = leftName,
            rightName = rightName,
            leftSn = leftSleepNumber,
            rightSn = rightSleepNumber,
            leftInBed = leftInBed,
            rightInBed = rightInBed,
            leftHead = leftHead,
            rightHead = rightHead,
            leftFoot = leftFoot,
            rightFoot = rightFoot,
            pauseMode = pauseMode,
            leftWarmer = leftWarmer,
            rightWarmer = rightWarmer,
            leftWarmerMinutes = leftWarmerMinutes,
            rightWarmerMinutes = rightWarmerMinutes,
            lightOn = outlet,
            hasFootControl = actuators,
            hasFootWarming = warmers,
            leftFavorite = favoriteLeft,
            rightFavorite = favoriteRight,
        )
    }

    suspend fun setSleepNumber(side: BedSide, value: Int) {
        // Clamps to 5..100, then rounds down to a multiple of 5: 47 becomes 45, 2 becomes 5, and
        // 120 becomes 100.
        val clamped = value.coerceIn(5, 100) / 5 * 5
        if (fuzion) {
            bamkey("StartSleepNumberAdjustment", listOf(sideWord(side), clamped.toString()))
        } else {
            put("bed/$bedId/sleepNumber", JSONObject().put("side", side.api).put("sleepNumber", clamped))
        }
    }

    /**
     * `slow` sets the REST speed field to 1. The Fuzion command carries no speed.
     */
    suspend fun setPreset(side: BedSide, preset: FoundationPreset, slow: Boolean = false) {
        if (fuzion) {
            bamkey("SetTargetPresetWithoutTimer", listOf(sideWord(side), preset.bamkey))
        } else {
            put(
                "bed/$bedId/foundation/preset",
                JSONObject()
                    .put("preset", preset.code)
                    .put("side", side.api)
                    .put("speed", if (slow) 1 else 0),
            )
        }
    }

    suspend fun setActuator(side: BedSide, actuator: String, position: Int, slow: Boolean = false) {
        // "H" or "head", in any case, selects the head. Any other text selects the foot for the
        // Bamkey axis, while the REST body sends `actuator` exactly as passed.
        val axis = if (actuator.equals("H", true) || actuator.equals("head", true)) "head" else "foot"
        if (fuzion) {
            bamkey(
                "SetActuatorTargetPosition",
                listOf(
                    sideWord(side),
                    axis,
                    position.coerceIn(0, 100).toString(),
                ),
            )
        } else {
            put(
                "bed/$bedId/foundation/adjustment/micro",
                JSONObject()
                    .put("side", side.api)
                    .put("actuator", actuator)
                    .put("position", position.coerceIn(0, 100))
                    .put("speed", if (slow) 1 else 0),
            )
        }
    }

    /**
     * On Fuzion beds, `side` is ignored and every actuator is halted. The REST body sets all three
     * motion flags for the chosen side.
     */
    suspend fun stopMotion(side: BedSide) {
        if (fuzion) {
            bamkey("HaltAllActuators")
        } else {
            put(
                "bed/$bedId/foundation/motion",
                JSONObject()
                    .put("footMotion", 1)
                    .put("headMotion", 1)
                    .put("massageMotion", 1)
                    .put("side", side.api),
            )
        }
    }

    suspend fun stopPump() {
        // Halts an adjustment of the air pressure in progress. The REST route sends an empty JSON
        // body.
        if (fuzion) bamkey("InterruptSleepNumberAdjustment")
        else put("bed/$bedId/pump/forceIdle", JSONObject())
    }

    /**
     * The Fuzion command ignores `outletId` and turns the light to "high" or "off".
     */
    suspend fun setLight(outletId: Int, on: Boolean) {
        if (fuzion) bamkey("SetUnderbedLightSettings", listOf(if (on) "high" else "off", "0"))
        else put("bed/$bedId/foundation/outlet", JSONObject().put("outletId", outletId).put("setting", if (on) 1 else 0))
    }

    /**
     * Minutes are clamped to 1..600 for Fuzion and to 1..360 for REST. The REST keys end in "Left"
     * or "Right" to pick the side.
     */
    suspend fun setFootWarming(side: BedSide, level: WarmerLevel, minutes: Int) {
        if (fuzion) {
            bamkey(
                "SetFootwarmingSettings",
                listOf(sideWord(side), level.name.lowercase(), minutes.coerceIn(1, 600).toString()),
            )
        } else {
            val sidePart = if (side == BedSide.LEFT) "Left" else "Right"
            put(
                "bed/$bedId/foundation/footwarming",
                JSONObject()
                    .put("footWarmingTemp$sidePart", level.temp)
                    .put("footWarmingTimer$sidePart", minutes.coerceIn(1, 360)),
            )
        }
    }

    suspend fun setPauseMode(paused: Boolean) {
        if (fuzion) {
            bamkey("SetSleepiqPrivacyState", listOf(if (paused) "paused" else "active"))
        } else {
            // The mode travels as a query parameter, and the body is an empty JSON object.
            put("bed/$bedId/pauseMode", JSONObject(), extraQuery = mapOf("mode" to if (paused) "on" else "off"))
        }
    }

    suspend fun setFavoriteSleepNumber(side: BedSide, value: Int) {
        // Same clamping and rounding as `setSleepNumber`; for example, 63 becomes 60.
        val clamped = value.coerceIn(5, 100) / 5 * 5
        if (fuzion) {
            bamkey("SetFavoriteSleepNumber", listOf(sideWord(side), clamped.toString()))
        } else {
            put("bed/$bedId/sleepNumberFavorite", JSONObject().put("side", side.api).put("sleepNumberFavorite", clamped))
        }
    }

    /**
     * Runs a blocking call on the caller's thread. `login` calls it from its IO context.
     */
    private fun loginKey(email: String, password: String) {
        val body = JSONObject().put("login", email).put("password", password).toString().toRequestBody(jsonType)
        val request = Request.Builder()
            .url("$api/login")
            .put(body)
            .headers(commonHeaders())
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error(loginError(response.code, text))
            key = JSONObject(text).optString("key")
            // A 2xx reply without a key still counts as a failure, so `login` moves on to the
            // token login.
            if (key.isBlank()) error("Login succeeded but no session key was returned")
        }
    }

    /**
     * Two steps in order: get an access token, then call `user/jwt` with that token as the
     * Authorization header, which lets the cookie jar store cookies the server sets.
     */
    private fun loginCookie(email: String, password: String) {
        val body = JSONObject()
            .put("Email", email)
            .put("Password", password)
            .put("ClientID", "YOUR_CLIENT_ID")
            .toString()
            .toRequestBody(jsonType)
        val tokenRequest = Request.Builder()
            .url(serverUrl?.let { "$it/v1/token" } ?: "https://ecim.sleepnumber.com/v1/token")
            .post(body)
            .headers(commonHeaders())
            .build()
        http.newCall(tokenRequest).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error(loginError(response.code, text))
            // The token is read from `data.AccessToken`. If it is missing at any level, the result
            // is blank.
            val token = JSONObject(text)
                .optJSONObject("data")
                ?.optString("AccessToken")
                .orEmpty()
            if (token.isBlank()) error("Cookie login returned no token")
            // Set before the JWT call, because `commonHeaders` adds it only when it is non-blank.
            authHeader = token
        }
        val jwtRequest = Request.Builder()
            .url("$api/user/jwt")
            .headers(commonHeaders())
            .get()
            .build()
        // Only the status is checked here; the body is not read.
        http.newCall(jwtRequest).execute().use { response ->
            if (!response.isSuccessful) error("JWT exchange failed (${response.code})")
        }
    }

    /**
     * Sends one Bamkey command and returns the text of its reply. For example, "PASS:45 50"
     * becomes "45 50".
     */
    private suspend fun bamkey(name: String, args: List<String> = emptyList()): String {
        // Needs the account id from `refresh`, because the command path includes it.
        require(accountId.isNotBlank()) { "SleepIQ account id missing — sign in again" }
        val code = BAMKEY[name] ?: error("Unknown Bamkey $name")
        val payload = JSONObject()
            .put("args", args.joinToString(" "))
            .put("key", code)
            .put("sourceApplication", "i8 Remote")
        return put("sn/v1/accounts/$accountId/beds/$bedId/bamkey", payload)
            .optString("cdcResponse")
            .removePrefix("PASS:")
            .trim()
    }

    /**
     * Blocking. `refresh` and the login steps call it from an IO context.
     */
    private fun get(path: String): JSONObject {
        val request = Request.Builder()
            .url(apiUrl(path))
            .headers(commonHeaders())
            .get()
            .build()
        return execute(request)
    }

    // Setters call this from any thread, so the blocking call runs on the IO dispatcher.
    private suspend fun put(path: String, json: JSONObject, extraQuery: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(apiUrl(path, extraQuery))
            .headers(commonHeaders())
            .put(json.toString().toRequestBody(jsonType))
            .build()
        execute(request)
    }

    // The session key, when present, travels as the `_k` query parameter.
    private fun apiUrl(path: String, extraQuery: Map<String, String> = emptyMap()): HttpUrl {
        // addPathSegments splits on slashes. With key "abc", "bed/7/pauseMode" plus mode on
        // becomes `<api>/bed/7/pauseMode?_k=abc&mode=on`.
        val builder = api.toHttpUrl().newBuilder()
            .addPathSegments(path)
        if (key.isNotBlank()) builder.addQueryParameter("_k", key)
        extraQuery.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build()
    }

    /**
     * A non-2xx reply throws with the status and the first 180 characters of the body. An empty
     * 2xx body becomes an empty JSONObject, so callers can still use opt getters.
     */
    private fun execute(request: Request): JSONObject {
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("SleepIQ ${response.code}: ${text.take(180)}")
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Built fresh for each request, so a token set during login applies at once.
     */
    private fun commonHeaders(): Headers =
        Headers.Builder()
            .add("User-Agent", USER_AGENT)
            .add("Accept-Version", "5.3.30")
            .add("Accept", "application/json")
            .apply { if (authHeader.isNotBlank()) add("Authorization", authHeader) }
            .build()

    /**
     * 401 and 403 get fixed messages. Other codes include the status and the first 160 characters
     * of the body.
     */
    private fun loginError(code: Int, body: String): String = when (code) {
        401 -> "Wrong SleepIQ email or password"
        403 -> "Sleep Number blocked this client. Try again in a minute."
        else -> "Login failed ($code): ${body.take(160)}"
    }

    /**
     * Blank text gives null. Text that is not valid hex is tried as decimal. "10" reads as hex and
     * gives 16.
     */
    private fun String.hexPosition(): Int? =
        if (isBlank()) null else toIntOrNull(16) ?: toIntOrNull()

    // Bamkey replies can carry several words; the sleep number is the last one.
    private fun parseSn(raw: String): Int? =
        raw.trim().split(Regex("\\s+")).lastOrNull()?.toIntOrNull()

    /**
     * Bamkey arguments name sides in lowercase words, while REST bodies use `side.api`.
     */
    private fun sideWord(side: BedSide): String = if (side == BedSide.LEFT) "left" else "right"

    /**
     * Keeps only letters and digits. With 12 or more, the last 12 are grouped in pairs with colons
     * and uppercased, so "64db.a0b1.c2d3" becomes "64:DB:A0:B1:C2:D3". Shorter input comes back
     * unchanged.
     */
    private fun String.normalizeMac(): String {
        val hex = this.filter { it.isLetterOrDigit() }
        if (hex.length < 12) return this
        return hex.takeLast(12).chunked(2).joinToString(":").uppercase()
    }

    private companion object {
        /**
         * Sent as the User-Agent header on every request through `commonHeaders`.
         */
        const val USER_AGENT = "Mozilla/5.0 (Linux; Android 16; Pixel 10 Pro) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36"

        /**
         * Default REST root, used when `serverUrl` is null.
         */
        const val API = "https://prod-api.sleepiq.sleepnumber.com/rest"

        // Bamkey command names mapped to their four-letter codes.
        val BAMKEY = mapOf(
            "HaltAllActuators" to "ACHA",
            "GetSystemConfiguration" to "SYCG",
            "SetSleepiqPrivacyState" to "SPRS",
            "GetSleepiqPrivacyState" to "SPRG",
            "InterruptSleepNumberAdjustment" to "PSNI",
            "StartSleepNumberAdjustment" to "PSNS",
            "GetSleepNumberControls" to "SNCG",
            "SetFavoriteSleepNumber" to "SNFS",
            "GetFavoriteSleepNumber" to "SNFG",
            "SetUnderbedLightSettings" to "UBLS",
            "GetUnderbedLightSettings" to "UBLG",
            "GetActuatorPosition" to "ACTG",
            "SetActuatorTargetPosition" to "ACTS",
            "SetTargetPresetWithoutTimer" to "ASTP",
            "GetCurrentPreset" to "AGCP",
            "GetFootwarmingPresence" to "FWPG",
            "SetFootwarmingSettings" to "FWTS",
            "GetFootwarmingSettings" to "FWTG",
        )
    }
}
