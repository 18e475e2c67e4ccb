/*
 * Drives MainActivity and CasperVpnService under Robolectric and Compose testing, checking results
 * through VpnState, the "casper" preferences and shadow intents. The save helper types into the
 * add dialog and blocks until the background save finishes. withKey seeds a stored key and
 * recreates the activity. startService runs a start command and waits for the worker to leave
 * CONNECTING. Network cases use a local HttpServer or ServerSocket bound to port 0, so they need
 * no outside host.
 */
package io.bravolix.connect

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CasperTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the current activity, so each access still works after a recreate.
     */
    private val prefs get() = rule.activity.getSharedPreferences("casper", Activity.MODE_PRIVATE)

    /**
     * VpnState is a process-wide object, so a state left at ON or ERROR by an earlier test would
     * otherwise carry over.
     */
    @Before fun reset() {
        VpnState.state.value = St.OFF
        VpnState.msg.value = ""
    }

    /**
     * substring = true lets a fragment match a longer label, such as "не добавлен" inside a full
     * sentence.
     */
    private fun text(s: String) = rule.onNodeWithText(s, substring = true)
    /**
     * Relies on the logo being the first clickable node in the tree.
     */
    private fun tapLogo() = rule.onAllNodes(hasClickAction()).onFirst().performClick()
    private fun save(input: String) {
        text("+ Добавить").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(input)
        // The rule's unconfined dispatcher resumes the save, then the recomposer, on the IO thread:
        // the main thread waits, untouched, for the save's last write (busy or showDialog set to
        // false) and for that thread to go idle.
        val done = CountDownLatch(1)
        var writer = Thread.currentThread()
        // Fires for every snapshot state written as false and records the writing thread; extra
        // countDowns after the first do no harm.
        val writes = Snapshot.registerGlobalWriteObserver { if ((it as? State<*>)?.value == false) { writer = Thread.currentThread(); done.countDown() } }
        // The action is invoked directly instead of through performClick, so the main thread does
        // nothing but wait, as the comment above requires.
        text("Сохранить").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!()
        // A timeout is not reported here; the test's own assertions fail instead.
        done.await(5, TimeUnit.SECONDS)
        writes.dispose()
        // Thread.State orders NEW, RUNNABLE and BLOCKED before WAITING, so this sleeps 1 ms at a
        // time, at most 5000 times (about 5 s), until the writer thread parks. If the write came
        // from the main thread, the loop does nothing.
        repeat(5000) { if (writer != Thread.currentThread() && writer.state < Thread.State.WAITING) Thread.sleep(1) }
    }
    private fun withKey(link: String) {
        // commit() is synchronous, so the key is stored before the recreated activity reads it.
        prefs.edit().putString("link", link).commit()
        rule.activityRule.scenario.recreate()
    }
    private fun startService(link: String?) = Robolectric.buildService(CasperVpnService::class.java, Intent().putExtra("link", link))
        .create().startCommand(0, 1).get().also { rule.waitUntil(5000) { VpnState.state.value != St.CONNECTING } }

    @Test fun opensOff() {
        listOf("CASPER", "ОТКЛЮЧЕНО", "Нажми на Каспера, чтобы подключиться", "не добавлен").forEach { text(it).assertExists() }
    }

    @Test fun buyOpensBot() {
        text("Купить подписку").performClick()
        val i = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://t.me/ExampleVpnBot", i.dataString)
    }

    @Test fun savesKeyAndShowsItsName() {
        // The surrounding spaces check trimming, and %20 must decode to a space in the shown name.
        save("  vless://id@example.com:443?type=tcp#Casper%201 ")
        text("Casper 1").assertExists()
        text("Подключение").assertDoesNotExist()
        assertEquals("vless://id@example.com:443?type=tcp#Casper%201", prefs.getString("link", null))
        // A link with no '#' falls back to its host.
        assertEquals("example.com", Config.nameOf("vless://id@example.com:443?type=tcp"))
    }

    @Test fun emptyKeyShowsError() {
        // Empty input matches neither prefix, so resolveKey throws before anything is stored.
        save("")
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Нужен vless://", true)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(prefs.contains("link"))
    }

    @Test fun savesKeyFromBase64Subscription() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val body = Base64.getEncoder().encode("trojan://x@other:1#T\nvless://id@sub.example:8443#Sub\n".toByteArray())
        server.createContext("/sub") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { o -> o.write(body) } }
        server.start()
        try {
            save("http://127.0.0.1:${server.address.port}/sub")
            assertEquals("vless://id@sub.example:8443#Sub", prefs.getString("link", null))
        } finally { server.stop(0) }
    }

    @Test fun tapWithoutKeyShowsError() {
        tapLogo()
        text("ОШИБКА").assertExists()
        text("Сначала добавь ключ").assertExists()
    }

    @Test fun tapStartsServiceOnlyWithConsent() {
        withKey("vless://id@example.com:443#k")
        tapLogo()
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        // Refusing consent must leave no service started.
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        assertNull(shadowOf(rule.activity.application).nextStartedService)
        // A null prepare result stands for consent already given, so the next tap starts the
        // service directly, and ShadowVpnBuilder.establish() returns a descriptor.
        ShadowVpnService.setPrepareResult(null)
        tapLogo()
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(CasperVpnService::class.java.name, started.component?.className)
        assertEquals("vless://id@example.com:443#k", started.getStringExtra("link"))
    }

    @Test fun serviceConnectsAndStops() {
        ShadowVpnService.setPrepareResult(null)
        // A listening socket whose backlog completes the connect without any accept.
        ServerSocket(0).use { listener ->
            val service = startService("vless://id@127.0.0.1:${listener.localPort}#local")
            assertEquals(St.ON, VpnState.state.value)
            service.onStartCommand(Intent().setAction("stop"), 0, 2)
            assertEquals(St.OFF, VpnState.state.value)
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test fun serviceFailuresShowError() {
        // Consent is not yet set, so establish() returns null and the worker reports the
        // permission error.
        startService("vless://id@127.0.0.1:1#x")
        assertEquals(St.ERROR to "Нет разрешения на VPN", VpnState.state.value to VpnState.msg.value)
        ShadowVpnService.setPrepareResult(null)
        VpnState.state.value = St.OFF
        // A null extra makes getStringExtra return null, which gives the missing-key error.
        startService(null)
        assertEquals(St.ERROR to "Нет ключа", VpnState.state.value to VpnState.msg.value)
        // The port is bound and released at once, so nothing listens on it and the connect is
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        val service = startService("vless://id@127.0.0.1:$port#x")
        assertEquals(St.ERROR, VpnState.state.value)
        assertTrue(VpnState.msg.value, VpnState.msg.value.contains("refused"))
        // The worker calls halt() after setting ERROR, so stopSelf lands a little later.
        rule.waitUntil(5000) { shadowOf(service).isStoppedBySelf }
    }

    @Test fun tapWhileOnSendsStop() {
        withKey("vless://id@example.com:443#k")
        VpnState.state.value = St.ON
        // Lets the UI recompose with ON, so the tap below sees the connected state.
        rule.waitForIdle()
        tapLogo()
        assertEquals("stop", shadowOf(rule.activity.application).nextStartedService.action)
    }
}
