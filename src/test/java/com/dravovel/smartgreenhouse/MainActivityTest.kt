/*
 * Drives MainActivity end to end over MQTT. Each test spawns mosquitto on port 1883 and connects a
 * blocking Paho client that publishes readings and records every command the app publishes. It
 * then builds the activity and goes on once the app has subscribed. The app's MQTT callbacks are
 * posted to the main Looper, so every wait idles that Looper while polling.
 */
package com.dravovel.smartgreenhouse

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import java.net.Socket
import java.util.Collections
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

// Each test starts the broker of stubs/ and a plain Paho client that plays the greenhouse board.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Values scale by ten: dht11_t 253 shows as 25.3 °C and dht11_h 612 as 61.2 %, while light
     * 2048 is expected as 50.0 %.
     */
    private val reading = """{"id":"board1","date":{"dht11_t":253,"dht11_h":612,"light":2048}}"""
    /**
     * Against reading this flips both outputs in auto mode: reading gives FAN=1 and FLAG=0, and
     * this gives FAN=0 and FLAG=1.
     */
    private val darkAndCool = """{"id":"board1","date":{"dht11_t":200,"dht11_h":500,"light":0}}"""
    /**
     * Synchronized because Paho's thread adds to it while the test thread reads and copies it.
     */
    private val commands = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var broker: Process
    private lateinit var board: MqttClient
    private lateinit var screen: ActivityController<MainActivity>
    /**
     * A getter, so after recreate() it yields the new activity.
     */
    private val app get() = screen.get()

    @Before
    fun start() {
        startBroker()
        board = connectBoard()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Connecting and subscribing finish on other threads, and messages published before the
        // subscription would never reach the app.
        waitFor { logs("Subscribed to ${topic(R.string.iotTopic)}") == 1 }
    }

    @After
    fun stop() {
        stopBroker()
        waitFor { logs("Connection failure") > 0 } // the app's reconnect failed: it stays quiet in the next test
    }

    @Test
    fun startsInAutoMode() {
        assertEquals(View.VISIBLE, visibility(R.id.editLayout))
        assertEquals(View.GONE, visibility(R.id.mode1info))
        screen.recreate() // the old screen lets go of the broker: one command per change
        waitFor { logs("Subscribed to ${topic(R.string.iotTopic)}") == 2 }
        send(reading)
        send(darkAndCool)
        assertCommands("FAN=1", "FLAG=0", "FAN=0", "FLAG=1")
    }

    @Test
    fun showsReadings() {
        send("not json") // shown raw and skipped
        send(reading)
        assertEquals("25.3 °C", text(R.id.tempValueTextView))
        assertEquals("61.2 %", text(R.id.humValueTextView))
        assertEquals("50.0 %", text(R.id.lightValueTextView))
    }

    @Test
    fun autoControlSendsChangesOnly() {
        send(reading)
        send(reading.replace("board1", "board2"))
        send(darkAndCool)
        setThreshold(R.id.tempThresholdValueEditTextNumber, R.id.tempButton, "20")
        // Only the temperature differs from darkAndCool, so the sole new command is FAN=1.
        send(darkAndCool.replace("200", "253"))
        assertCommands("FAN=1", "FLAG=0", "FAN=0", "FLAG=1", "FAN=1")
    }

    @Test
    fun thresholdsTakeGivenValuesBelow100() {
        setThreshold(R.id.tempThresholdValueEditTextNumber, R.id.tempButton, "25")
        setThreshold(R.id.humThresholdValueEditTextNumber, R.id.humButton, "26")
        setThreshold(R.id.lightThresholdValueEditTextNumber, R.id.lightButton, "27")
        assertEquals(listOf("25", "26", "27"), listOf(R.id.tempThresholdValueEditTextNumber,
            R.id.humThresholdValueEditTextNumber, R.id.lightThresholdValueEditTextNumber).map { hint(it) })
        // Rejected inputs are an empty field, 100 and a value past Int.MAX_VALUE; each must leave
        // the hint at 25.
        for (wrong in listOf("", "100", "99999999999")) {
            // So the check sees this attempt's toast, not an earlier one.
            ShadowToast.reset()
            setThreshold(R.id.tempThresholdValueEditTextNumber, R.id.tempButton, wrong)
            assertEquals("输入有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
            assertEquals("25", hint(R.id.tempThresholdValueEditTextNumber))
        }
    }

    @Test
    fun manualModeSendsSwitchStatesAndStopsAutoControl() {
        app.findViewById<View>(R.id.mode).performClick()
        assertEquals(View.GONE, visibility(R.id.editLayout))
        assertEquals(View.VISIBLE, visibility(R.id.mode1info))
        send(darkAndCool)
        app.findViewById<View>(R.id.mode).performClick()
        assertEquals(View.VISIBLE, visibility(R.id.editLayout))
        send(reading)
        // Entering manual mode sends FLAG=0 and FAN=0, darkAndCool then sends nothing, and back in
        // auto mode reading sends FAN=1 and FLAG=0.
        assertCommands("FLAG=0", "FAN=0", "FAN=1", "FLAG=0")
    }

    @Test
    fun manualSwitchesSendTheirStates() {
        for (id in listOf(R.id.led, R.id.led, R.id.relay, R.id.relay)) app.findViewById<View>(id).performClick()
        assertCommands("FLAG=1", "FLAG=0", "FAN=1", "FAN=0")
    }

    @Test
    fun sendFailureShowsToast() {
        stopBroker()
        waitFor { logs("Connection failure") > 0 }
        // The send must fail and show its toast; waitFor idles the Looper so that the posted
        // failure runs.
        app.findViewById<View>(R.id.relay).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "发送失败，请检查网络连接" }
    }

    @Test
    fun reconnectsWhenConnectionIsLost() {
        stopBroker()
        startBroker() // only now the main Looper runs the lost-connection callback
        waitFor { logs("Subscribed to ${topic(R.string.iotTopic)}") == 2 }
        // The old board client stays disconnected after the restart, so a new one is made, and the
        // send proves that messages flow again.
        board = connectBoard()
        send(reading)
    }

    private fun startBroker() {
        // Discarding the output keeps an unread pipe from filling and blocking mosquitto.
        broker = ProcessBuilder("mosquitto", "-c", "stubs/mosquitto.conf").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Polls until a TCP connect succeeds, and fails at once if the process has exited.
        while (runCatching { Socket("127.0.0.1", 1883).close() }.isFailure) {
            check(broker.isAlive) { "mosquitto did not start" }
            Thread.sleep(20)
        }
    }

    private fun stopBroker() {
        broker.destroy()
        broker.waitFor()
    }

    private fun connectBoard() = MqttClient("tcp://127.0.0.1:1883", "board", MemoryPersistence()).apply {
        connect(MqttConnectOptions().apply { userName = "emqx"; password = "YOUR_MQTT_PASSWORD".toCharArray() })
        subscribe(topic(R.string.cmdTopic)) { _, message -> commands.add(message.toString()) }
    }

    private fun topic(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun send(json: String) {
        board.publish(topic(R.string.iotTopic), MqttMessage(json.toByteArray()))
        // The app shows each message in displayText, so this returns once the app has handled it;
        // repeating the previous message would match at once.
        waitFor { text(R.id.displayText) == json }
    }

    private fun setThreshold(field: Int, button: Int, value: String) {
        app.findViewById<TextView>(field).text = value
        app.findViewById<View>(button).performClick()
    }

    private fun assertCommands(vararg expected: String) {
        // An extra command arriving before the wait ends fails the comparison; one arriving after
        // it goes unseen.
        waitFor { commands.size >= expected.size }
        assertEquals(expected.toList(), commands.toList())
    }

    private fun text(id: Int) = app.findViewById<TextView>(id).text.toString()

    private fun visibility(id: Int) = app.findViewById<View>(id).visibility

    private fun hint(id: Int) = app.findViewById<TextView>(id).hint.toString()

    private fun logs(msg: String) = ShadowLog.getLogsForTag(MainActivity.TAG).count { it.msg == msg }

    private fun waitFor(done: () -> Boolean) {
        // Throws IllegalStateException after ten seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
