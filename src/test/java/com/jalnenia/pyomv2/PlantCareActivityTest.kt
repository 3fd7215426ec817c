/*
 * Drives PlantCareActivity, the care log of one tree. It covers the add dialog, the row menu's
 * edit, delete and group delete, and delete by long press. activities is a three-row log for tree
 * 7 with ida 3 first, and ok is the success reply every write script receives. firstRow() lays the
 * RecyclerView out so a view holder exists at position 0, and form() URL-decodes the body sent to
 * a script. After each write the screen reloads get_activities.php, and the running totals passed
 * to awaitRequests count those reloads.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** PlantCareActivity and ActivityAdapter: the care log of one tree. */
@RunWith(RobolectricTestRunner::class)
class PlantCareActivityTest : AppTestSupport() {
    /**
     * Two rows share the first activity type, one has the second and none the third. That gives
     * the counts 2, 1 and 0 below.
     */
    private val activities = """[
        {"ida":3,"idp":7,"activity_type":"ให้น้ำ","details":"เช้า","activity_date":"2025-03-02","recorded_at":"x"},
        {"ida":2,"idp":7,"activity_type":"ให้ปุ๋ย","details":null,"activity_date":"2025-03-01","recorded_at":"x"},
        {"ida":1,"idp":7,"activity_type":"ให้น้ำ","details":"","activity_date":"2025-02-28","recorded_at":"x"}]"""
    private val ok = """{"status":"success","message":"ok"}"""

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun confirm() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    private fun form(path: String) = URLDecoder.decode(sent(path), "UTF-8")
    private fun firstRow(a: PlantCareActivity) = a.view<RecyclerView>(R.id.rvCareHistory)
        .apply { measure(0, 0); layout(0, 0, 1000, 2000) }.findViewHolderForAdapterPosition(0)!!.itemView

    @Test
    fun plantDetailMenuOpensTheLogWithCountsAndAddSendsTheActivity() {
        replies["get_plant_detail.php"] = """{"idp":7,"idb":5,"nameb":"มะม่วง","plant_date":"2025-01-15","zones":"โซนA",
            "plots":"แปลง1","status":"ออกดอก","last_photo_date":null,"harvest_days":120,"latitude":0,"longitude":0}"""
        replies["get_activities.php"] = activities
        replies["add_activity.php"] = ok
        // The care screen is started from the detail screen's own menu intent, so the IDP passed
        // along is checked as well.
        val detail = Robolectric.buildActivity(PlantDetailActivity::class.java, Intent().putExtra("IDP", 7)).setup().get()
        // The detail screen sends three requests when it opens.
        awaitRequests(3)
        shadowOf(detail).clickMenuItem(R.id.ItemShowCare)
        val activity = Robolectric.buildActivity(PlantCareActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        awaitRequests(4)
        // requests[3] is the fourth request, the care screen's load, with the idp taken from the
        // menu's intent.
        assertEquals("/pyomapp/get_activities.php?idp=7", requests[3].path)
        assertEquals(listOf("💧 ให้น้ำ\n2 ครั้ง", "🌿 ให้ปุ๋ย\n1 ครั้ง", "💊 พ่นยา\n0 ครั้ง"),
            listOf(R.id.tvCountWater, R.id.tvCountFertilizer, R.id.tvCountMedicine).map { activity.view<TextView>(it).text.toString() })

        activity.view<View>(R.id.btnAddCare).performClick()
        // Spinner position 2 is the third type, the one the form below sends with zero rows.
        dialog().findViewById<Spinner>(R.id.spActivityType)!!.setSelection(2)
        dialog().findViewById<EditText>(R.id.etActivityDetails)!!.setText("ฉีดยา")
        confirm()
        awaitRequests(6)
        // The add dialog sends today's date in yyyy-MM-dd, so the expected body is built at run
        // time.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals("idp=7&activity_type=พ่นยา&details=ฉีดยา&activity_date=$today", form("add_activity.php"))
        // requests[5] is the reload that follows the add.
        assertEquals("/pyomapp/get_activities.php?idp=7", requests[5].path)
    }

    @Test
    fun rowMenuEditsDeletesOneOrTheGroupAndLongPressDeletes() {
        // signIn supplies the user id 1 that the group delete sends.
        signIn()
        replies["get_activities.php"] = activities
        listOf("update_activity.php", "delete_activity.php", "bulk_delete_by_criteria.php").forEach { replies[it] = ok }
        val activity = Robolectric.buildActivity(PlantCareActivity::class.java,
            Intent().putExtra("IDP", 7).putExtra("ZONE", "โซนA").putExtra("PLOT", "แปลง1")).setup().get()
        awaitRequests(1)
        // Clicking a row opens a list dialog, and items 0, 1 and 2 choose edit, delete and group
        // delete.
        fun menu(which: Int) {
            firstRow(activity).performClick()
            dialog().listView.performItemClick(null, which, 0)
        }
        menu(0)
        dialog().findViewById<EditText>(R.id.etActivityDetails)!!.setText("เย็น")
        confirm()
        awaitRequests(3)
        // Edit keeps the type and date of the first row (ida 3) and changes only the details.
        assertEquals("ida=3&activity_type=ให้น้ำ&details=เย็น&activity_date=2025-03-02", form("update_activity.php"))
        menu(1); confirm()
        awaitRequests(5)
        assertEquals("ida=3", sent("delete_activity.php"))
        menu(2); confirm()
        awaitRequests(7)
        // Group delete sends the user id, the zone and plot extras, and the row's type and date
        // instead of an ida.
        assertEquals("idu=1&zone=โซนA&plot=แปลง1&activity_type=ให้น้ำ&activity_date=2025-03-02", form("bulk_delete_by_criteria.php"))
        assertEquals("ลบข้อมูลทั้งกลุ่มสำเร็จ", ShadowToast.getTextOfLatestToast())
        // A long press asks for confirmation and then deletes just that row.
        firstRow(activity).performLongClick(); confirm()
        awaitRequests(9)
        assertEquals("ida=3", sent("delete_activity.php"))
        // requests[8] is the ninth request, the reload after the long-press delete.
        assertEquals("/pyomapp/get_activities.php?idp=7", requests[8].path)
    }

    @Test
    fun refusedAddShowsTheServerMessage() {
        replies["add_activity.php"] = """{"status":"error","message":"ไม่พบข้อมูลต้นไม้"}"""
        val activity = Robolectric.buildActivity(PlantCareActivity::class.java, Intent().putExtra("IDP", 7)).setup().get()
        activity.view<View>(R.id.btnAddCare).performClick()
        // Confirming the dialog untouched still sends an add.
        confirm()
        awaitRequests(2)
        // The server's message is shown after the screen's own failure prefix.
        assertEquals("ล้มเหลว: ไม่พบข้อมูลต้นไม้", ShadowToast.getTextOfLatestToast())
    }
}
