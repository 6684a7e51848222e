// Stand-in for the Android MQTT client library info.mqtt.android.service, which no registry here serves; only what
// MainActivity calls. It hands on to Paho's MqttAsyncClient and, like an Android client, calls every callback and
// listener on the main thread; a call that Paho refuses (not connected) ends in the listener's onFailure.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

enum class Ack { AUTO_ACK }

/**
 * context and ack are taken and never used: the connection runs straight through Paho on its own
 * threads, whereas the library's client binds an Android service through the context.
 */
class MqttAndroidClient(context: Context, serverUri: String, clientId: String, ack: Ack) {
    private val client = MqttAsyncClient(serverUri, clientId, MemoryPersistence())
    private val main = Handler(Looper.getMainLooper())

    fun setCallback(callback: MqttCallback) = client.setCallback(object : MqttCallback {
        override fun connectionLost(cause: Throwable?) { main.post { callback.connectionLost(cause) } }
        override fun messageArrived(topic: String?, message: MqttMessage?) { main.post { callback.messageArrived(topic, message) } }
        override fun deliveryComplete(token: IMqttDeliveryToken?) { main.post { callback.deliveryComplete(token) } }
    })

    fun connect(options: MqttConnectOptions, userContext: Any?, listener: IMqttActionListener) =
        call(listener) { client.connect(options, userContext, it) }

    fun subscribe(topic: String, qos: Int, userContext: Any?, listener: IMqttActionListener) =
        call(listener) { client.subscribe(topic, qos, userContext, it) }

    fun publish(topic: String, message: MqttMessage, userContext: Any?, listener: IMqttActionListener) =
        call(listener) { client.publish(topic, message, userContext, it) }

    fun disconnect(): IMqttToken = client.disconnect()

    fun close() = client.close()

    private fun call(listener: IMqttActionListener, action: (IMqttActionListener) -> Unit) {
        val onMain = object : IMqttActionListener {
            override fun onSuccess(token: IMqttToken?) { main.post { listener.onSuccess(token) } }
            override fun onFailure(token: IMqttToken?, exception: Throwable?) { main.post { listener.onFailure(token, exception) } }
        }
        try {
            action(onMain)
        } catch (e: MqttException) {
            onMain.onFailure(null, e)
        }
    }
}
