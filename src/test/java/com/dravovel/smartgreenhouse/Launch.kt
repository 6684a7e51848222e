/*
 * Runs MainActivity under Robolectric for a set time, draining its main Looper every 50 ms so that
 * work posted there from other threads gets handled, then prints the final text of four views.
 */
package com.dravovel.smartgreenhouse

import android.os.Looper.getMainLooper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The app's start, with Robolectric as its Android host: mvn test -Dtest=Launch [-Dseconds=60]
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The time comes from the seconds property, 60 when unset: -Dseconds=5 stops the loop 5000
        // ms after this line.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "60").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(50)
        }
        for (id in listOf(R.id.displayText, R.id.tempValueTextView, R.id.humValueTextView, R.id.lightValueTextView))
            println(app.findViewById<TextView>(id).text)
    }
}
