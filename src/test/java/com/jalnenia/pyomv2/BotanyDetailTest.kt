/*
 * Drives DetailActivity through Robolectric against the canned replies set up by AppTestSupport.
 * The tests open a botany row from FarmActivity, delete a record through a confirm dialog, and
 * fetch and edit the AI care guide. They also check the fallback to the guide kept in shared
 * preferences when the server is down. Every test works on the botany with idb 5, so requests
 * carry idb=5 and the stored guide lives under the key AI_5. Counts given to awaitRequests are
 * totals since the test began, so each step's number grows by the requests that step adds.
 */
package com.jalnenia.pyomv2

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** DetailActivity: the record, delete and the AI care guide. */
@RunWith(RobolectricTestRunner::class)
class BotanyDetailTest : AppTestSupport() {
    /**
     * The tests read AI_5 from this preference file to check the guide is kept on the phone, and
     * write to it to seed the offline case.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("PlantCareDB", Context.MODE_PRIVATE)

    /**
     * setup() runs create, start and resume, so the screen is live before any click.
     */
    private fun detail() = Robolectric.buildActivity(DetailActivity::class.java,
        Intent().putExtra("BOTANY_DATA", Botany(5, "มะม่วง", "0", null, null, 120, null, null))).setup().get()

    /**
     * Takes the most recent dialog, so it must be called right after the action that opened it;
     * clicking its positive button is what sends the request.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun botanyRowOpensDetailShowingTheRecordAndItsImage() {
        // A single row with an image_path; the detail screen is expected to fetch that image under
        // the server's /pyomapp/ path.
        replies["get_botany.php"] = """[{"idb":5,"nameb":"มะม่วง","typeb":"0","name1":"Mangifera indica","name2":"Mango",
            "harvest_days":120,"season":"ฤดูร้อน","image_path":"uploads/plant_5.jpg"}]"""
        val farm = Robolectric.buildActivity(FarmActivity::class.java).setup().get()
        awaitRequests(2)
        // Measuring and laying out by hand gives the RecyclerView a size; without it no view
        // holder is bound and findViewHolderForAdapterPosition returns null.
        val rv = farm.view<RecyclerView>(R.id.recyclerView).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The intent FarmActivity started is replayed into a new DetailActivity, since Robolectric
        // does not launch it by itself.
        val activity = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(farm).nextStartedActivity).setup().get()
        // FarmActivity's two requests plus the image load make three, and requests[2] below is
        // that image.
        awaitRequests(3)
        assertEquals(listOf("🌳 มะม่วง", "Mangifera indica", "🍃 ประเภท: ไม้ยืนต้น", "⏳ เก็บเกี่ยวได้ใน: 120 วัน", "☀️ ฤดูกาล: ฤดูร้อน"),
            listOf(R.id.tvDetailName, R.id.tvDetailScience, R.id.tvTypeLabel, R.id.tvHarvestDay, R.id.tvSeason)
                .map { activity.view<TextView>(it).text.toString() })
        assertEquals("/pyomapp/uploads/plant_5.jpg", requests[2].path)
    }

    @Test
    fun deleteAsksAndClosesOnlyWhenTheServerAgrees() {
        signIn()
        // First round: the server refuses, so the toast carries its message and the screen must
        // stay open.
        replies["delete_botany.php"] = """{"status":"access_denied","message":"ไม่มีสิทธิ์ลบ"}"""
        val activity = detail()
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        confirm()
        awaitRequests(1)
        // signIn's user goes out as idu=1 next to the record's idb.
        assertEquals("idb=5&idu=1", sent("delete_botany.php"))
        assertEquals("ล้มเหลว: ไม่มีสิทธิ์ลบ", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Second round on the same activity: only this success reply makes it finish.
        replies["delete_botany.php"] = """{"status":"success","message":"ok"}"""
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        confirm()
        awaitRequests(2)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aiGuideIsShownKeptOnThePhoneAndSentBackEdited() {
        replies["get_ai_guide.php"] = """{"status":"success","care_guide":"รดน้ำเช้าเย็น"}"""
        replies["update_ai_guide.php"] = """{"status":"success","message":"ok"}"""
        val activity = detail()
        activity.view<View>(R.id.btnAskAI).performClick()
        awaitRequests(1)
        // The guide is fetched with idb in the query, while the edit below is posted as a form
        // body.
        assertEquals("/pyomapp/get_ai_guide.php?idb=5", requests[0].path)
        assertEquals("รดน้ำเช้าเย็น", activity.view<EditText>(R.id.etAIResult).text.toString())
        // The fetched guide is also cached under AI_ plus the idb.
        assertEquals("รดน้ำเช้าเย็น", prefs.getString("AI_5", null))
        activity.view<EditText>(R.id.etAIResult).setText("รดน้ำเช้า")
        activity.view<View>(R.id.btnSyncServer).performClick()
        awaitRequests(2)
        // The body is URL-encoded; decoding lets the Thai text be compared as typed.
        assertEquals("idb=5&care_guide=รดน้ำเช้า", URLDecoder.decode(sent("update_ai_guide.php"), "UTF-8"))
        assertEquals("☁️ บันทึกคำแนะนำขึ้นเซิร์ฟเวอร์แล้ว", ShadowToast.getTextOfLatestToast())
        // Syncing also overwrites the cached copy with the edited text.
        assertEquals("รดน้ำเช้า", prefs.getString("AI_5", null))
    }

    @Test
    fun withoutNetworkTheGuideKeptOnThePhoneIsShown() {
        val activity = detail()
        // With the server shut down every request fails, which drives the offline path.
        server.shutdown()
        // Clears the toast, clicks ask, then pumps the main looper for up to ten seconds until a
        // toast appears, because the failure shows up after the click returns; gives null if none
        // came.
        fun ask(): String? {
            ShadowToast.reset()
            activity.view<View>(R.id.btnAskAI).performClick()
            val end = System.currentTimeMillis() + 10_000
            while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
            }
            return ShadowToast.getTextOfLatestToast()
        }
        // With nothing cached, the toast reports that there is neither a network nor a stored
        // answer.
        assertEquals("🌐 ไม่มีเครือข่าย และยังไม่มีคำตอบในเครื่อง", ask())
        // commit() writes synchronously, so the next ask already sees the cached guide.
        prefs.edit().putString("AI_5", "คำตอบเดิม").commit()
        assertEquals("ออฟไลน์: แสดงคำตอบที่บันทึกไว้ในเครื่อง", ask())
        // Offline, the cached text is put into the editor.
        assertEquals("คำตอบเดิม", activity.view<EditText>(R.id.etAIResult).text.toString())
    }
}
