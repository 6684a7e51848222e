/*
 * Connects to an MQTT broker, shows temperature, humidity and light readings parsed from JSON
 * messages on the telemetry topic, and sends FAN and FLAG commands to the command topic. onCreate
 * sets up the sound pool, the threshold inputs and the switches, then calls connect, which creates
 * the client, registers the message callback and subscribes once connecting succeeds. In automatic
 * mode (mode 0) each reading is compared with tempT, humT and lightT, and a command is published
 * only when the result differs from lastWarning or lastWarning2. In manual mode (mode 1) the led
 * and relay switches decide the commands.
 */
package com.dravovel.smartgreenhouse

import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient
import kotlin.random.Random
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in connect and replaced by a new client on every reconnect, so publish, subscribe
     * and onDestroy always act on the latest one.
     */
    private lateinit var mqttClient: MqttAndroidClient
    private lateinit var soundPool: SoundPool
    /**
     * Handle returned by SoundPool.load for the warning sound; stays 0 until onCreate loads it.
     */
    private var soundId = 0
    /**
     * Last fan state published in automatic mode: -1 means nothing sent yet, so the first reading
     * always publishes; 1 means FAN=1 was sent and 0 means FAN=0.
     */
    var lastWarning = -1;
    /**
     * Same idea for light: 1 means FLAG=1 was sent because light was at or below lightT, 0 means
     * FLAG=0.
     */
    var lastWarning2 = -1;
    /**
     * Thresholds compared with the scaled readings in °C, % humidity and % light; the buttons
     * accept only integers below 100.
     */
    var tempT = 30;
    var humT = 60;
    var lightT = 5;
    var mode = 0; // 0 按阈值自动控制，1 手动控制
    companion object {
        const val TAG = "AndroidMqttClient"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Draws the layout under the system bars with a transparent navigation bar (edge to edge).
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.navigationBarColor = Color.TRANSPARENT
        window.isNavigationBarContrastEnforced = false
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(audioAttributes)
            .build()
        soundId = soundPool.load(assets.openFd("warning.mp3"), 1) // 1 表示优先级
        val tempThreshold = findViewById<EditText>(R.id.tempThresholdValueEditTextNumber)
        val humThreshold = findViewById<EditText>(R.id.humThresholdValueEditTextNumber)
        val lightThreshold = findViewById<EditText>(R.id.lightThresholdValueEditTextNumber)
        val editLayout = findViewById<LinearLayout>(R.id.editLayout)
        val mode1Info = findViewById<LinearLayout>(R.id.mode1info)
        val led = findViewById<Switch>(R.id.led)
        val relay = findViewById<Switch>(R.id.relay)
        // mode is still 0 here, so the threshold editor is shown and the manual-mode info is
        // hidden.
        if (mode != 0) {
            editLayout.visibility = View.GONE
            mode1Info.visibility = View.VISIBLE
        } else {
            editLayout.visibility = View.VISIBLE
            mode1Info.visibility = View.GONE
        }
        connect(this, tempThreshold, humThreshold, lightThreshold)

        val tempChange = findViewById<Button>(R.id.tempButton)
        tempChange.setOnClickListener {
            // Empty text is rejected, and text that is not an integer becomes 100 through the
            // elvis fallback and fails the < 100 test. For example, "35" sets tempT to 35 while
            // "120" or "abc" shows the error toast. The hint then shows the active threshold.
            if(tempThreshold.text.length > 0 && (tempThreshold.text.toString().toIntOrNull() ?: 100) < 100){
                tempT = tempThreshold.text.toString().toInt()
                tempThreshold.hint = tempT.toString()
            }else{
                Toast.makeText(this, "输入有误\n请重新输入!", Toast.LENGTH_SHORT).show()
            }
        }

        val humChange = findViewById<Button>(R.id.humButton)
        humChange.setOnClickListener {
            if(humThreshold.text.length > 0 && (humThreshold.text.toString().toIntOrNull() ?: 100) < 100){
                humT = humThreshold.text.toString().toInt()
                humThreshold.hint = humT.toString()
            }else{
                Toast.makeText(this, "输入有误\n请重新输入!", Toast.LENGTH_SHORT).show()
            }
        }

        val lightChange = findViewById<Button>(R.id.lightButton)
        lightChange.setOnClickListener {
            if(lightThreshold.text.length > 0 && (lightThreshold.text.toString().toIntOrNull() ?: 100) < 100){
                lightT = lightThreshold.text.toString().toInt()
                lightThreshold.hint = lightT.toString()
            }else{
                Toast.makeText(this, "输入有误\n请重新输入!", Toast.LENGTH_SHORT).show()
            }
        }

        val modeSwitch = findViewById<Switch>(R.id.mode)
        // Turning manual mode on sends the current led and relay switch states at once, so the
        // device matches the UI.
        modeSwitch.setOnCheckedChangeListener {
                _, _ ->
            if (modeSwitch.isChecked) {
                mode = 1
                editLayout.visibility = View.GONE
                mode1Info.visibility = View.VISIBLE
                if (led.isChecked) {
                    publish(resources.getString(R.string.cmdTopic), "FLAG=1")
                } else {
                    publish(resources.getString(R.string.cmdTopic), "FLAG=0")
                }
                if (relay.isChecked) {
                    publish(resources.getString(R.string.cmdTopic), "FAN=1")
                } else {
                    publish(resources.getString(R.string.cmdTopic), "FAN=0")
                }
            } else {
                mode = 0
                editLayout.visibility = View.VISIBLE
                mode1Info.visibility = View.GONE
                // Clearing both states back to -1 makes the next reading in automatic mode publish
                // both commands, even if the state has not changed.
                lastWarning = -1;
                lastWarning2 = -1;
            }
        }

        // Publishes in any mode; in mode 0 an automatic FLAG command follows only when the light
        // state changes.
        led.setOnCheckedChangeListener {
            _, _ ->
            if (led.isChecked) {
                publish(resources.getString(R.string.cmdTopic), "FLAG=1")
            } else {
                publish(resources.getString(R.string.cmdTopic), "FLAG=0")
            }
        }

        relay.setOnCheckedChangeListener {
            _, _ ->
            if (relay.isChecked) {
                publish(resources.getString(R.string.cmdTopic), "FAN=1")
            } else {
                publish(resources.getString(R.string.cmdTopic), "FAN=0")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // disconnect can throw MqttException. Catching it lets soundPool.release still run.
            mqttClient.disconnect()
        } catch (e: MqttException) {
            e.printStackTrace()
        }
        soundPool.release()
    }

    private fun subscribe(topic: String, qos: Int = 1) {
        try {
            mqttClient.subscribe(topic, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Subscribed to $topic")
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to subscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * Defaults to QoS 1, not retained. Success and failure arrive through the listener, and
     * failure is reported to the user by a toast.
     */
    private fun publish(topic: String, msg: String, qos: Int = 1, retained: Boolean = false) {
        try {
            val message = MqttMessage()
            message.payload = msg.toByteArray()
            message.qos = qos
            message.isRetained = retained
            mqttClient.publish(topic, message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "$msg published to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to publish $msg to $topic")
                    Toast.makeText(applicationContext, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a string of i characters, each drawn at random from the 62 letters and digits, giving
     * each connect a fresh client ID.
     */
    private fun generateRandomString(i: Int): String {
        val characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..i)
            .map { Random.nextInt(characters.length) }
            .map(characters::get)
            .joinToString("")
    }

    private fun connect(context: Context, tempThreshold: EditText, humThreshold: EditText, lightThreshold: EditText) {
        // A loop count of -1 repeats the sound without end; the stream is paused right after it
        // starts.
        val streamId = soundPool.play(soundId, 1.0f, 1.0f, 0, -1, 1.0f) // 循环播放
        soundPool.pause(streamId) // 默认暂停
        val displayText = findViewById<TextView>(R.id.displayText)
        val textViewWarning = findViewById<TextView>(R.id.TextViewWarning)
        val textViewTemp = findViewById<TextView>(R.id.tempValueTextView)
        val textViewHum = findViewById<TextView>(R.id.humValueTextView)
        val textViewLight = findViewById<TextView>(R.id.lightValueTextView)
        // Captured by the callback below and overwritten on every parsed message.
        var warning = 0;
        var warning2 = 0;
        val serverUri = resources.getString(R.string.serverUri)
        val clientId = "kotlin-client-" + generateRandomString(16)
        print("clientId: $clientId")
        // With Ack.AUTO_ACK the library acknowledges incoming messages itself.
        mqttClient = MqttAndroidClient(context, serverUri, clientId, Ack.AUTO_ACK)
        mqttClient.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                Log.d(TAG, "Connection lost $cause")
                // Closes the lost client and calls connect again, which builds a new client with a
                // new ID, replaces mqttClient and starts another paused sound stream.
                mqttClient.close()
                connect(applicationContext, tempThreshold, humThreshold, lightThreshold)
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                // 处理接收到的消息
                displayText.text = message.toString()
                print(message.toString())
                tempThreshold.setHint("$tempT")
                humThreshold.setHint("$humT")
                lightThreshold.setHint("$lightT")
                try {
                    val jsonObject = JSONObject(message.toString())
                    val id = jsonObject.getString("id")
                    val data = jsonObject.getJSONObject("date")
                    // Sensor values arrive as integers in tenths: dht11_t 253 gives 25.3 °C. Light
                    // is divided by 40.95, so a raw 4095 gives 100.0 % and 2048 gives about 50.0
                    // %. Missing keys or non-JSON payloads throw JSONException, which is caught,
                    // leaving the previous values on screen.
                    val tValue = data.getInt("dht11_t") / 10.0
                    val hValue = data.getInt("dht11_h") / 10.0
                    val lValue = data.getInt("light") / 40.95
                    textViewTemp.text = "%.1f °C".format(tValue)
                    textViewHum.text = "%.1f %%".format(hValue)
                    textViewLight.text = "%.1f %%".format(lValue)
                    // The fan is wanted when either value is strictly above its threshold. With
                    // tempT 30, a reading of 30.5 gives 1, while exactly 30.0 with humidity under
                    // humT gives 0.
                    if (tValue > tempT || hValue > humT) {
                        warning = 1;
                    } else {
                        warning = 0;
                    }
                    // Light above lightT gives 0 (FLAG=0), and at or below it gives 1 (FLAG=1).
                    // With lightT 5, a raw value of 150 scales to about 3.7, so FLAG=1.
                    if (lValue > lightT) { //高
                        warning2 = 0;
                    } else {
                        warning2 = 1;
                    }
                    // Only automatic mode publishes here. In mode 1 readings are displayed but
                    // lastWarning and lastWarning2 are left unchanged.
                    if (mode == 0) {
                        if (warning != lastWarning) {
                            lastWarning = warning
                            if (warning > 0) {
                                publish(resources.getString(R.string.cmdTopic), "FAN=1")
                            } else {
                                publish(resources.getString(R.string.cmdTopic), "FAN=0")
                            }
                        }
                        if (warning2 != lastWarning2) {
                            lastWarning2 = warning2
                            if (warning2 > 0) {
                                publish(resources.getString(R.string.cmdTopic), "FLAG=1")
                            } else {
                                publish(resources.getString(R.string.cmdTopic), "FLAG=0")
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                // 消息已发送成功
            }
        })
        val options = MqttConnectOptions()
        options.userName = "emqx"
        options.setPassword("YOUR_MQTT_PASSWORD".toCharArray())
        try {
            // Connecting is asynchronous. The subscription is made only in onSuccess, and a failed
            // attempt is just logged; reconnection happens only through connectionLost.
            mqttClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Connection success")
                    // 连接成功
                    subscribe(resources.getString(R.string.iotTopic))
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    // 连接失败
                    Log.d(TAG, "Connection failure")
                }
            })
        } catch (e: MqttException) {
            // Errors thrown synchronously by connect are printed and leave the client unconnected.
            e.printStackTrace()
        }
    }
}
