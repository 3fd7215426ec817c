/*
 * Tests MqttSettingsActivity, which validates and saves the broker host and two topic prefixes
 * through DatabaseHelper and fills its fields from the stored values when a screen opens. The
 * topic button lists topics built from those prefixes. A separate test calls DatabaseHelper's
 * history methods directly, without any screen.
 */
package com.jalnenia.pyomv2

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The MQTT settings screen and the app's SQLite database (DatabaseHelper) behind it. */
@RunWith(RobolectricTestRunner::class)
class MqttSettingsActivityTest : AppTestSupport() {
    private fun open() = Robolectric.buildActivity(MqttSettingsActivity::class.java).setup().get()

    @Test
    fun settingsAreSavedAndTheTopicViewFollowsThem() {
        val screen = open()
        screen.view<EditText>(R.id.edtServerHost).setText("127.0.0.1")
        screen.view<EditText>(R.id.edtPrefix).setText("farm1")
        screen.view<EditText>(R.id.edtTimerPrefix).setText("farm1/timer")
        screen.view<Button>(R.id.btnSaveConfig).performClick()
        assertEquals("เปลี่ยนโครงข่ายฟาร์มสำเร็จ", ShadowToast.getTextOfLatestToast())
        screen.view<Button>(R.id.btnCheckTopic).performClick()
        val topics = screen.view<TextView>(R.id.txtDatabaseDisplay).text.toString()
        // The listed topics are built from the saved prefixes: the main prefix feeds control
        // topics such as farm1/led/control, and the timer prefix feeds farm1/timer/countdown.
        assertTrue(topics.contains("[2] farm1/led/control") && topics.contains("farm1/timer/countdown"))
        // A second instance reads the values back from the database, not from the first screen's
        // views.
        val again = open()
        assertEquals("127.0.0.1", again.view<EditText>(R.id.edtServerHost).text.toString())
        assertEquals("farm1", again.view<EditText>(R.id.edtPrefix).text.toString())
        assertEquals("farm1/timer", again.view<EditText>(R.id.edtTimerPrefix).text.toString())
    }

    @Test
    fun anEmptyFieldSavesNothing() {
        val screen = open()
        // A prefix of only a space counts as empty.
        screen.view<EditText>(R.id.edtPrefix).setText(" ")
        screen.view<Button>(R.id.btnSaveConfig).performClick()
        assertEquals("กรุณากรอกข้อมูลให้ครบถ้วน", ShadowToast.getTextOfLatestToast())
        // The stored prefix remains esp32, so the refused save wrote nothing.
        assertEquals("esp32", DatabaseHelper(screen).getMqttConfig()["prefix_topic"])
    }

    @Test
    fun historyIsSavedListedAndClearedInTheAppDatabase() {
        val db = DatabaseHelper(RuntimeEnvironment.getApplication())
        db.saveHistory("มะม่วง", "รดน้ำ")
        db.saveHistory("ส้ม", "ใส่ปุ๋ย")
        // Compared as sets, since the test does not depend on the order getAllHistory returns.
        assertEquals(setOf(mapOf("plant" to "มะม่วง", "answer" to "รดน้ำ"), mapOf("plant" to "ส้ม", "answer" to "ใส่ปุ๋ย")), db.getAllHistory().toSet())
        db.clearAllHistory()
        assertEquals(emptyList<Map<String, String>>(), db.getAllHistory())
    }
}
