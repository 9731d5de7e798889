/*
 * Checks SleepIqClient directly against a local SleepIqServer: how it rounds and clamps sleep
 * numbers, falls back between login methods, looks up an account id on each login, and copes with
 * a failing refresh section. server.failing names the endpoints the server answers with a 500 and
 * an error body.
 */
package com.telvelin.sleepnumber.cloud

import com.telvelin.sleepnumber.BedSide
import com.telvelin.sleepnumber.stubs.sleepiq.SleepIqServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SleepIqClient's own rules, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SleepIqClientTest {
    private val server = SleepIqServer(false, "ann@example.com" to "pw")
    private val client = SleepIqClient().apply { serverUrl = server.url }

    private fun login(password: String = "pw") = runBlocking { client.login("ann@example.com", password) }

    @After fun stop() = server.close()

    @Test fun sleepNumbersAreClampedAndRoundedDownToFives() = runBlocking {
        login().getOrThrow()
        client.setSleepNumber(BedSide.LEFT, 47)
        client.setSleepNumber(BedSide.RIGHT, 120)
        client.setFavoriteSleepNumber(BedSide.LEFT, 3)
        // 47 rounds down to 45, 120 is clamped to 100, and 3 rises to the minimum of 5.
        assertEquals(listOf(45, 100, 5), listOf(server.left.sleepNumber, server.right.sleepNumber, server.left.favorite))
    }

    @Test fun tokenLoginRunsWhenKeyLoginFailsAndTheKeyErrorWins() {
        server.failing += "login"
        // With the key login failing, the token login still signs in and returns bed 1001.
        assertEquals("1001", login().getOrThrow().bedId)
        // With a wrong password both logins fail, and the key login's error is the one reported.
        assertEquals("Login failed (500): {\"error\":\"down\"}", login("nope").exceptionOrNull()?.message)
        assertFalse(client.signedIn)
    }

    @Test fun anotherAccountLooksUpItsOwnAccountId() = runBlocking {
        SleepIqServer(true, "ann@example.com" to "pw", "ben@example.com" to "pw").use { fuzion ->
            client.serverUrl = fuzion.url
            client.login("ann@example.com", "pw").getOrThrow()
            // The account id changes between logins, so the second login has to look up 78 rather
            // than reuse the first account's id.
            fuzion.accountId = "78"   // a second account, whose bed record names no account id
            client.login("ben@example.com", "pw").getOrThrow()
            client.setSleepNumber(BedSide.LEFT, 55)
            assertEquals(55, fuzion.left.sleepNumber)
        }
    }

    @Test fun refreshToleratesAFailingSectionButNotTheBedList() {
        server.failing += "foundation/status"
        val snap = login().getOrThrow()
        // The failing foundation section leaves the head unknown, while the sleep number of 40
        // still comes through.
        assertNull(snap.leftHead)
        assertEquals(40, snap.leftSn)

        server.failing += "rest/bed"
        // The bed list is required: its 500 makes refresh throw with the server's body.
        assertEquals("SleepIQ 500: {\"error\":\"down\"}", runCatching { runBlocking { client.refresh() } }.exceptionOrNull()?.message)
    }
}
