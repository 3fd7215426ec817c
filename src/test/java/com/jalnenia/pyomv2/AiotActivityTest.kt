/*
 * Runs the AIoT screen against a real local MQTT broker, with the test playing the board through
 * its own client. Everything the app publishes under "pt/" is recorded in got. The test publishes
 * status, sensor and countdown topics, then pumps the main looper with until until the screen
 * shows them, since MQTT delivery happens on other threads. The weather call is answered by the
 * mock backend, and that reply decides the advice text. The tests cover toggles, the off-timer,
 * the heat alert, the summary dialog, disconnecting on destroy, the TLS scheme and weather
 * precedence.
 */
package com.jalnenia.pyomv2

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The AIoT screen against the broker on 127.0.0.1:1883 (saved in the MQTT settings as the settings screen does); the test
 * plays the board on prefix "pt" and timer prefix "pt/timer". The weather advice comes from the mock server.
 */
@RunWith(RobolectricTestRunner::class)
class AiotActivityTest : AppTestSupport() {
    /**
     * Connected in startBoard and disconnected in stopBoard, so each test gets a fresh board
     * session.
     */
    private lateinit var board: Mqtt3BlockingClient
    /**
     * A copy-on-write list, because the subscription callback adds from the MQTT client thread
     * while the test thread reads.
     */
    private val got = CopyOnWriteArrayList<String>() // "topic=payload" the app sent to the board

    @Before
    fun startBoard() {
        val app = RuntimeEnvironment.getApplication()
        // Saved before any activity is built, because the screen reads the broker host and
        // prefixes when it starts.
        DatabaseHelper(app).saveMqttConfig("127.0.0.1", "pt", "pt/timer")
        // Without this grant the high-temperature alert could not be posted, and the notification
        // checks would fail.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The default weather is 36.5 °C, 50 % humidity, no rain and code 1, which yields the heat
        // advice.
        replies["forecast"] = weather(36.5, 50, 0.0, 1)
        // A random client id keeps this board from clashing with another session, since MQTT
        // disconnects an existing client that connects with the same id.
        board = Mqtt3Client.builder().identifier("board-" + UUID.randomUUID()).serverHost("127.0.0.1").buildBlocking()
        board.connect()
        // get() waits for the subscription to be acknowledged, so nothing the app publishes
        // afterwards is missed.
        board.toAsync().subscribeWith().topicFilter("pt/#").callback { got += "${it.topic}=${String(it.payloadAsBytes)}" }.send().get()
    }

    @After
    fun stopBoard() = board.disconnect()

    private fun weather(t: Double, h: Int, rain: Double, code: Int) =
        """{"current":{"temperature_2m":$t,"relative_humidity_2m":$h,"rain":$rain,"weather_code":$code}}"""

    private fun pub(topic: String, msg: String) = board.publishWith().topic(topic).payload(msg.toByteArray()).send()

    /** Runs the main looper until [what] holds (at most 10 s); MQTT messages arrive on other threads. */
    private fun until(what: () -> Boolean) {
        // The deadline is 10 seconds, after which the final assertion reports failure.
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // got is used as the failure message, so a failed wait shows every topic the app actually
        // sent.
        assertTrue(got.toString(), what())
    }

    /**
     * The app's GET_STATUS request shows that it has connected and subscribed, so the board's
     * later publishes reach it.
     */
    private fun open() = Robolectric.buildActivity(AiotActivity::class.java).setup().get()
        .also { until { "pt/led/control=GET_STATUS" in got } }

    private fun text(a: AiotActivity, id: Int) = a.view<TextView>(id).text.toString()

    @Test
    fun valvesTimersAndSummaryFollowTheBoard() {
        val a = open()
        pub("pt/led/status", "ON")
        // The temperature topic sits outside the "pt" prefix, so it is published on its own fixed
        // topic.
        pub("Built_in/Temp", "56.5")
        until { text(a, R.id.btnLed) == "วาล์ว 1: ON" && text(a, R.id.tvSensor) == "🌡️ ESP32: 56.5 °C" }
        assertEquals("MQTT เชื่อมต่ออยู่", text(a, R.id.tvConnectionMqtt))
        assertEquals("สถานะ: เปิดอยู่", text(a, R.id.tvLedStatus))
        val alert = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // 56.5 °C raises exactly one alert; the later test shows that 55 itself raises none.
        assertEquals("เตือนภัย: อุณหภูมิสูงเกินไป (56.5 °C)", alert.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(text(a, R.id.tvSmartRecommendation).contains("☀️ แดดจัดอากาศร้อนระอุ"))
        // The valve shows ON, so a click must send the opposite state, OFF.
        a.view<Button>(R.id.btnLed).performClick()
        until { "pt/led/control=OFF" in got }

        a.view<Button>(R.id.btnSetOffTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(6, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        until { "pt/timer/off_set=06:30" in got }
        // The countdown text is shown as received, and a running countdown makes the cancel button
        // visible.
        pub("pt/timer/countdown", "00:10:00")
        until { text(a, R.id.tvCountdown) == "00:10:00" }
        assertEquals(View.VISIBLE, a.view<Button>(R.id.btnCancelTimer).visibility)
        assertEquals("ระบบจะปิดอัตโนมัติเวลา: 06:30 น.", text(a, R.id.tvOffTimeDisplay))
        a.view<Button>(R.id.btnCancelTimer).performClick()
        // Cancelling publishes empty payloads to both on_set and off_set.
        until { got.containsAll(listOf("pt/timer/on_set=", "pt/timer/off_set=")) }
        // "00:00" counts as no timer: the countdown is cleared and the off-time line is hidden.
        pub("pt/timer/countdown", "00:00")
        until { text(a, R.id.tvCountdown) == "" && a.view<View>(R.id.tvOffTimeDisplay).visibility == View.GONE }

        a.view<Button>(R.id.btnGoHome).performClick()
        // The summary is read from the AlertDialog's standard message view.
        val summary = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(summary.toString(), summary.contains("- วาล์วน้ำ 1: สถานะ: เปิดอยู่\n") && summary.contains("56.5 °C"))
    }

    @Test
    fun statusTopicsSetButtonsAndBoardStateAndButtonsSendTheOtherState() {
        val a = open()
        pub("pt/sw2/status", "OFF")
        pub("pt/sw4/status", "ON")
        // OFFLINE shows the progress bar and the not-connected sensor text until ONLINE arrives.
        pub("pt/status", "OFFLINE")
        until { text(a, R.id.btnSw4) == "ปั๊มน้ำ: ON" && text(a, R.id.btnSw2) == "วาล์ว 2: OFF" && text(a, R.id.tvSensor) == "ESP32: ไม่เชื่อมต่อ" }
        assertEquals("สถานะ: ปิดอยู่", text(a, R.id.tvSw2Status))
        assertEquals("สถานะ: เปิดอยู่", text(a, R.id.tvSw4Status))
        assertEquals(View.VISIBLE, a.view<View>(R.id.progressBar).visibility)
        pub("pt/status", "ONLINE")
        // "55" is shown as "55.0"; being exactly 55, it must not raise an alert.
        pub("Built_in/Temp", "55")
        until { a.view<View>(R.id.progressBar).visibility == View.GONE && text(a, R.id.tvSensor) == "🌡️ ESP32: 55.0 °C" }
        assertEquals(0, shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.size) // not over 55
        // Each button sends the opposite of the state it shows: sw2 is OFF so it sends ON, and sw4
        // is ON so it sends OFF.
        a.view<Button>(R.id.btnSw2).performClick()
        a.view<Button>(R.id.btnSw4).performClick()
        until { got.containsAll(listOf("pt/sw2/control=ON", "pt/sw4/control=OFF")) }
    }

    @Test
    fun leavingTheScreenDisconnectsFromTheBroker() {
        val screen = Robolectric.buildActivity(AiotActivity::class.java).setup()
        until { "pt/led/control=GET_STATUS" in got }
        // The private mqttClient is read by reflection before destroy, so its state can still be
        // checked once the activity is gone.
        val client = AiotActivity::class.java.getDeclaredField("mqttClient").apply { isAccessible = true }.get(screen.get()) as Mqtt3AsyncClient
        screen.pause().stop().destroy()
        until { !client.state.isConnected }
    }

    @Test
    fun aBrokerAddressWithTheSecureSchemeIsReachedOverTls() {
        // Port 0 gets a free port on loopback, and this plain socket plays a broker that only
        // reads the first byte.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { broker ->
            DatabaseHelper(RuntimeEnvironment.getApplication()).saveMqttConfig("ssl://127.0.0.1:${broker.localPort}", "pt", "pt/timer")
            Robolectric.buildActivity(AiotActivity::class.java).setup()
            // accept gives up after 10 seconds instead of blocking the test forever.
            broker.soTimeout = 10_000
            // 0x16 opens a TLS handshake; a cleartext MQTT CONNECT would open with 0x10.
            assertEquals(0x16, broker.accept().use { it.getInputStream().read() })
        }
    }

    @Test
    fun weatherAdviceTakesRainThenHumidityThenHeat() {
        // The cases show the precedence. Rain above 0 wins and shows the amount. Code 61 counts as
        // rain even with 0.0 mm. Humidity 81 beats heat. At humidity 80 and 35.1 °C heat applies,
        // while 35.0 °C with humidity 80 is normal, so both limits are strict. A reply that is not
        // JSON gives the failure advice.
        listOf(weather(36.5, 90, 0.4, 1) to "🌧️ ฝนกำลังตก (ปริมาณ: 0.4 มม.)",
            weather(36.5, 90, 0.0, 61) to "🌧️ ฝนกำลังตก",
            weather(36.5, 81, 0.0, 3) to "🌫️ ความชื้นสูงปรี๊ด",
            weather(35.1, 80, 0.0, 3) to "☀️ แดดจัดอากาศร้อนระอุ",
            weather(35.0, 80, 0.0, 50) to "🌤️ อากาศแจ่มใสปกติ",
            "oops" to "💡 สภาพอากาศ: เชื่อมต่อสถานีตรวจอากาศล้มเหลว"
        ).forEachIndexed { i, (reply, advice) ->
            replies["forecast"] = reply
            val a = Robolectric.buildActivity(AiotActivity::class.java).setup().get()
            // The expected count is i + 1, because each loop pass adds one request to the same
            // recorded list.
            awaitRequests(i + 1)
            assertTrue(advice, text(a, R.id.tvSmartRecommendation).contains(advice))
        }
    }
}
