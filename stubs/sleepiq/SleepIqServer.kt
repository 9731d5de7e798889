/*
 * Serves every request one at a time under a lock on the server object, so the handlers can read
 * and change the two Side objects and the shared light and pause flags without further locking.
 * The login and token paths check the accounts map and hand out a random UUID as the session.
 * Every later path must carry that UUID, either as the _k query value or as the Authorization
 * header. Requests are then routed on the exact path, and Bamkey commands go through bamkey, whose
 * answer comes back prefixed with "PASS:". Nothing is stored outside memory, so all state is lost
 * when the server closes.
 */
package com.telvelin.sleepnumber.stubs.sleepiq

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.telvelin.sleepnumber.FoundationPreset
import com.telvelin.sleepnumber.WarmerLevel
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * A stand-in for the SleepIQ servers, which can't be had here: a small HTTP server on 127.0.0.1
 * (ephemeral port) serving the calls SleepIqClient makes, from one bed's state. Point the client at
 * it with `cloud.serverUrl = server.url`. [fuzion] picks the bed's generation (Bamkey) or a classic
 * REST bed; [accounts] maps email to password; paths ending with an entry of [failing] answer 500
 * ("login" there turns the key login off, so the token login runs).
 */
class SleepIqServer(val fuzion: Boolean = false, vararg accounts: Pair<String, String>) : AutoCloseable {
    class Side(val name: String, var sleepNumber: Int, var head: Int = 0, var foot: Int = 0) {
        var favorite = 0
        var warmerTemp = 0
        var warmerMinutes = 0
        var inBed = false
        var motionStops = 0
    }

    val accounts = accounts.toMap(mutableMapOf())
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val bedId = "1001"
    @Volatile var accountId = "77"
    val mac = "64db8b1a2b3c"
    val left = Side("Ann", 40)
    val right = Side("Ben", 60)
    @Volatile var light = false
    @Volatile var paused = false
    private val sessions = mutableSetOf<String>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.use { synchronized(this@SleepIqServer) { handle(it) } } }
        start()
    }

    val url = "http://127.0.0.1:${http.address.port}"

    override fun close() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val body = ex.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (failing.any { path.endsWith(it) }) return reply(ex, 500, JSONObject().put("error", "down"))
        when (path) {
            "/rest/login" -> return if (accounts[body.optString("login")] == body.optString("password")) {
                reply(ex, 200, JSONObject().put("key", session()))
            } else reply(ex, 401, JSONObject().put("error", "bad login"))
            "/v1/token" -> return if (accounts[body.optString("Email")] == body.optString("Password")) {
                reply(ex, 200, JSONObject().put("data", JSONObject().put("AccessToken", session())))
            } else reply(ex, 401, JSONObject().put("error", "bad login"))
        }
        if (query["_k"] !in sessions && ex.requestHeaders.getFirst("Authorization").orEmpty() !in sessions) {
            return reply(ex, 401, JSONObject().put("error", "no session"))
        }
        val bed = "/rest/bed/$bedId"
        // A Fuzion bed is driven through Bamkey only, so its plain bed endpoints are not there.
        if (fuzion && path.startsWith("$bed/")) return reply(ex, 404, JSONObject().put("error", "use Bamkey"))
        val put = ex.requestMethod == "PUT"
        val side = if (body.optString("side") == "R") right else left
        val out = JSONObject()
        when (path) {
            "/rest/user/jwt" -> {}
            "/rest/user" -> out.put("user", JSONObject().put("accountId", accountId))
            "/rest/bed" -> out.put("beds", JSONArray().put(
                JSONObject().put("bedId", bedId).put("name", "Guest room").put("model", if (fuzion) "Climate 360" else "i8")
                    .put("generation", if (fuzion) "fuzion" else "bamm").put("macAddress", mac),
            ))
            "/rest/sleeper" -> out.put("sleepers", JSONArray(listOf(left, right).mapIndexed { i, s ->
                JSONObject().put("bedId", bedId).put("firstName", s.name).put("side", i)
            }))
            "/rest/bed/familyStatus" -> out.put("beds", JSONArray().put(
                JSONObject().put("bedId", bedId).put("leftSide", status(left)).put("rightSide", status(right)),
            ))
            "$bed/pauseMode" -> {
                if (put) paused = query["mode"] == "on"
                out.put("pauseMode", if (paused) "on" else "off")
            }
            "$bed/foundation/status" -> out.put("fsLeftHeadPosition", left.head.toString(16))
                .put("fsRightHeadPosition", right.head.toString(16))
                .put("fsLeftFootPosition", left.foot.toString(16))
                .put("fsRightFootPosition", right.foot.toString(16))
            "$bed/foundation/preset" -> preset(side, FoundationPreset.entries.first { it.code == body.getInt("preset") })
            "$bed/foundation/adjustment/micro" ->
                if (body.getString("actuator") == "H") side.head = body.getInt("position") else side.foot = body.getInt("position")
            "$bed/foundation/motion" -> side.motionStops++
            "$bed/pump/forceIdle" -> {}
            "$bed/foundation/outlet" -> light = body.getInt("setting") == 1
            "$bed/foundation/footwarming" -> if (put) {
                for ((s, part) in listOf(left to "Left", right to "Right")) {
                    if (body.has("footWarmingTemp$part")) s.warmerTemp = body.getInt("footWarmingTemp$part")
                    if (body.has("footWarmingTimer$part")) s.warmerMinutes = body.getInt("footWarmingTimer$part")
                }
            } else {
                out.put("footWarmingStatusLeft", left.warmerTemp).put("footWarmingTimerLeft", left.warmerMinutes)
                    .put("footWarmingStatusRight", right.warmerTemp).put("footWarmingTimerRight", right.warmerMinutes)
            }
            "$bed/sleepNumber" -> side.sleepNumber = body.getInt("sleepNumber")
            "$bed/sleepNumberFavorite" -> side.favorite = body.getInt("sleepNumberFavorite")
            "/rest/sn/v1/accounts/$accountId/beds/$bedId/bamkey" -> {
                if (!fuzion) return reply(ex, 404, JSONObject().put("error", "not a Fuzion bed"))
                val answer = bamkey(body.getString("key"), body.getString("args").split(" ").filter { it.isNotEmpty() })
                    ?: return reply(ex, 400, JSONObject().put("error", "unknown key"))
                out.put("cdcResponse", "PASS:$answer")
            }
            else -> return reply(ex, 404, JSONObject().put("error", "no such path"))
        }
        reply(ex, 200, out)
    }

    /** Answers one Bamkey command from the bed's state; null for a code the client never sends. */
    private fun bamkey(key: String, args: List<String>): String? {
        val s = if (args.firstOrNull() == "right") right else left
        return when (key) {
            "ACHA", "PSNI" -> ""
            "SYCG" -> "fuzion yes yes yes no yes yes yes yes yes"
            "SPRG" -> if (paused) "paused" else "active"
            "SPRS" -> { paused = args[0] == "paused"; "" }
            "PSNS" -> { s.sleepNumber = args[1].toInt(); "" }
            "SNCG" -> "${s.sleepNumber}"
            "SNFS" -> { s.favorite = args[1].toInt(); "" }
            "SNFG" -> "${s.favorite}"
            "UBLS" -> { light = args[0] != "off"; "" }
            "UBLG" -> if (light) "high 0" else "off 0"
            "ACTG" -> "${if (args[1] == "head") s.head else s.foot}"
            "ACTS" -> { if (args[1] == "head") s.head = args[2].toInt() else s.foot = args[2].toInt(); "" }
            "ASTP" -> { preset(s, FoundationPreset.entries.first { it.bamkey == args[1] }); "" }
            "FWTS" -> {
                s.warmerTemp = WarmerLevel.valueOf(args[1].uppercase()).temp
                s.warmerMinutes = args[2].toInt(); ""
            }
            "FWTG" -> "${WarmerLevel.fromTemp(s.warmerTemp).name.lowercase()} ${s.warmerMinutes}"
            else -> null
        }
    }

    /** Moves one side to a preset's head and foot positions (Flat is 0/0). */
    private fun preset(s: Side, p: FoundationPreset) {
        val (head, foot) = when (p) {
            FoundationPreset.READ -> 45 to 0
            FoundationPreset.WATCH_TV -> 30 to 10
            FoundationPreset.ZERO_G -> 15 to 25
            FoundationPreset.SNORE -> 10 to s.foot
            FoundationPreset.FAVORITE -> 20 to 5
            FoundationPreset.FLAT -> 0 to 0
        }
        s.head = head
        s.foot = foot
    }

    private fun status(s: Side) = JSONObject().put("sleepNumber", s.sleepNumber).put("isInBed", s.inBed)

    private fun session() = UUID.randomUUID().toString().also { sessions += it }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
