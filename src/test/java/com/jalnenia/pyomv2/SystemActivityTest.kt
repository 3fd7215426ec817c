/*
 * Tests the system hub's cards and the AI answers kept on the phone in the PlantCareDB
 * SharedPreferences under keys of the form AI_ followed by a plant id. Tests write that store
 * directly, open the hub, and build OfflineViewerActivity from the intent the hub started, so the
 * viewer gets the same extras a real tap would send. Deletes and clears go through an AlertDialog
 * that confirm() accepts, after which it idles the main looper. Server replies come from the
 * replies map, and the sync case shows that an error status and an empty reply lead to different
 * toasts.
 */
package com.jalnenia.pyomv2

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder

/** The system hub and the saved AI answers it manages (OfflineViewerActivity). */
@RunWith(RobolectricTestRunner::class)
class SystemActivityTest : AppTestSupport() {
    /**
     * Read through a getter, so every use fetches the store again and sees the latest edits.
     */
    private val saved get() = RuntimeEnvironment.getApplication().getSharedPreferences("PlantCareDB", Context.MODE_PRIVATE)
    private fun open() = Robolectric.buildActivity(SystemActivity::class.java).setup().get()
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs work posted to the main thread by the button's handler before the asserts read the
        // store or the toast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun everyCardOpensItsScreen() {
        val system = open()
        mapOf(R.id.cvProfileSet to ProfileActivity::class, R.id.cvPlot to SettingsActivity::class, R.id.cvCreateQR to CreateQrCodeActivity::class,
            R.id.cvManageBot to ManageBotActivity::class, R.id.cvbtnGoToManageStatus to ManageStatusActivity::class, R.id.cvIoTSetup to MqttSettingsActivity::class
        ).forEach { (id, screen) ->
            system.view<View>(id).performClick()
            // Each click starts one activity; nextStartedActivity takes it off the queue, so the
            // next card is checked against only its own intent.
            assertEquals(screen.java.name, shadowOf(system).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun savedAnswersAreListedFoundAndDeletedOnPhoneAndServer() {
        replies["delete_ai_guide.php"] = """{"status":"success"}"""
        // Two saved answers, for plants 6 and 7.
        saved.edit().putString("AI_6", "รดน้ำเช้า").putString("AI_7", "ใส่ปุ๋ย").apply()
        val system = open()
        system.view<Button>(R.id.btnViewLocal).performClick()
        val all = Robolectric.buildActivity(OfflineViewerActivity::class.java, shadowOf(system).nextStartedActivity).setup().get()
        // Row 1 below holds the first answer, so row 0 is a heading; three children mean both
        // answers are listed.
        assertEquals(3, all.view<TableLayout>(R.id.tlOfflineData).childCount)
        // Searching for 7 opens the viewer with only AI_7.
        system.view<EditText>(R.id.etSystemSearchIdb).setText("7")
        system.view<Button>(R.id.btnSystemSearchIdb).performClick()
        val one = Robolectric.buildActivity(OfflineViewerActivity::class.java, shadowOf(system).nextStartedActivity).setup().get()
        val row = one.view<TableLayout>(R.id.tlOfflineData).getChildAt(1) as TableRow
        assertEquals("ใส่ปุ๋ย", (row.getChildAt(1) as TextView).text)
        // The row's third child is its delete control; after confirming, the answer goes from the
        // phone and a delete goes to the server.
        row.getChildAt(2).performClick()
        confirm()
        awaitRequests()
        assertEquals("idb=7", sent("delete_ai_guide.php"))
        // Only AI_6 is left on the phone.
        assertEquals(setOf("AI_6"), saved.all.keys)
        assertEquals("☁️ ลบข้อมูลบน Server สำเร็จ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedAnswersAreSyncedToTheServerThenCleared() {
        replies["bulk_sync_ai_responses.php"] = """{"status":"success","message":"ซิงค์ 1 รายการ"}"""
        // "theme" has no AI_ prefix, so it is neither synced nor cleared.
        saved.edit().putString("AI_6", "รดน้ำเช้า").putString("theme", "green").apply()
        val system = open()
        system.view<Button>(R.id.btnSyncCloud).performClick()
        awaitRequests()
        // The body is URL encoded; decoded, it is a JSON list whose plant is the id after AI_ and
        // whose answer is the saved text.
        assertEquals("""sync_list=[{"plant":"6","answer":"รดน้ำเช้า"}]""", URLDecoder.decode(sent("bulk_sync_ai_responses.php"), "UTF-8"))
        assertEquals("ซิงค์ 1 รายการ", ShadowToast.getTextOfLatestToast())
        system.view<Button>(R.id.btnClearLocal).performClick()
        confirm()
        // Clearing removes the AI_ keys and keeps the other one.
        assertEquals(setOf("theme"), saved.all.keys)
        // With nothing left to sync, the sync button is hidden.
        assertEquals(View.GONE, system.view<Button>(R.id.btnSyncCloud).visibility)
    }

    @Test
    fun withNothingSavedOrTypedNothingIsSentOrOpened() {
        val system = open()
        // A blank search shows a toast and opens nothing.
        system.view<Button>(R.id.btnSystemSearchIdb).performClick()
        assertEquals("กรุณากรอกรหัสพรรณไม้ก่อนค้นหาครับ", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(system).nextStartedActivity)
        system.view<Button>(R.id.btnSyncCloud).performClick()
        // Waiting for zero requests checks that the empty sync sent nothing.
        awaitRequests(0)
        assertEquals("✨ ไม่มีประวัติ AI ค้างบันทึกให้ซิงค์ครับ", ShadowToast.getTextOfLatestToast())
        system.view<Button>(R.id.btnClearLocal).performClick()
        assertEquals("✨ เครื่องว่างอยู่แล้ว ไม่มีประวัติค้างบันทึกครับ", ShadowToast.getTextOfLatestToast())
        // No AI_9 is saved, so the viewer finishes at once.
        val intent = Intent(system, OfflineViewerActivity::class.java).putExtra("SEARCH_KEYWORD", "9")
        assertTrue(Robolectric.buildActivity(OfflineViewerActivity::class.java, intent).setup().get().isFinishing)
        assertEquals(0, requests.size)
    }

    @Test
    fun syncReportsAServerErrorAndAFailedReply() {
        saved.edit().putString("AI_6", "รดน้ำเช้า").apply()
        val system = open()
        // An error status shows the server's message behind a prefix.
        replies["bulk_sync_ai_responses.php"] = """{"status":"error","message":"db down"}"""
        system.view<Button>(R.id.btnSyncCloud).performClick()
        awaitRequests(1)
        assertEquals("❌ ผิดพลาด: db down", ShadowToast.getTextOfLatestToast())
        // An empty body gives the network-failure toast instead.
        replies["bulk_sync_ai_responses.php"] = ""
        system.view<Button>(R.id.btnSyncCloud).performClick()
        awaitRequests(2)
        assertEquals("🌐 เครือข่ายล้มเหลว: ไม่สามารถติดต่อคลาวด์ได้", ShadowToast.getTextOfLatestToast())
    }
}
