/*
 * Tests tree registration for one botany and the list of that botany's trees. openAddPlant
 * supplies statuses and locations and passes IDB 7 and NAMEB through the intent. Status, zone and
 * plot are chosen from AlertDialog lists by position, and the date from a DatePickerDialog. The
 * insert body is compared after URL decoding, and the list test checks the query and the intent a
 * row tap starts.
 */
package com.jalnenia.pyomv2

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.SupportMapFragment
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
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder

/** Registering a tree of a botany (AddPlantActivity) and the trees of a botany (PlantHistoryActivity). */
@RunWith(RobolectricTestRunner::class)
class TreesOfBotanyTest : AppTestSupport() {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun login() = signIn()

    private fun openAddPlant(): AddPlantActivity {
        // Later picks use status 1, zone 1 and plot 0 from these lists.
        replies["get_plant_statuses.php"] = """["กำลังเจริญเติบโต","ออกดอก/ติดผล"]"""
        replies["get_farm_locations.php"] = """{"zones":["โซนA","โซนB"],"plots":["แปลง1","แปลง2"]}"""
        val activity = Robolectric.buildActivity(AddPlantActivity::class.java,
            Intent(context, AddPlantActivity::class.java).putExtra("IDB", 7).putExtra("NAMEB", "มะม่วง")).setup().get()
        // Both the status and the location loads must be answered before any picker is opened.
        awaitRequests(2)
        return activity
    }

    /**
     * Opens the field's list dialog and taps the item at that position.
     */
    private fun AddPlantActivity.pick(id: Int, item: Int) {
        view<View>(id).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
    }

    private fun AddPlantActivity.pickDate() {
        view<View>(R.id.etPlantDate).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so 0 is January; the body later shows 2024-1-15, with the month
        // plus one and no zero padding.
        dialog.updateDate(2024, 0, 15)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the date listener's posted work finish before the next step reads the field.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun registerTreeSendsThePickedDateZonePlotAndStatus() {
        val activity = openAddPlant()
        assertEquals("🌳 มะม่วง", activity.view<TextView>(R.id.tvPlantHeader).text)
        // Play services is absent: the map fragment is there but never calls onMapReady, so the tree keeps 0,0.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map_edit) is SupportMapFragment)
        activity.pick(R.id.tvspStatus, 1)
        activity.pick(R.id.tvspZone, 1)
        activity.pick(R.id.tvspPlot, 0)
        activity.pickDate()
        replies["insert_plant.php"] = """{"status":"success","message":"ok"}"""
        activity.view<View>(R.id.btnSavePlant).performClick()
        awaitRequests(3)
        assertEquals("idb=7&idu=1&plant_date=2024-1-15&zones=โซนB&plots=แปลง1&latitude=0.0&longitude=0.0&status=ออกดอก/ติดผล",
            URLDecoder.decode(sent("insert_plant.php"), "UTF-8"))
        assertEquals("เพิ่มข้อมูลต้นไม้สำเร็จ", ShadowToast.getTextOfLatestToast())
        // A successful insert closes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dateAndZoneAreRequired() {
        val activity = openAddPlant()
        activity.view<View>(R.id.btnSavePlant).performClick()
        activity.pickDate()
        activity.view<View>(R.id.btnSavePlant).performClick()
        activity.view<TextView>(R.id.etPlantDate).text = ""
        activity.pick(R.id.tvspZone, 0)
        activity.view<View>(R.id.btnSavePlant).performClick()
        awaitRequests(2)
        // Exactly three toasts, so the picks themselves show none.
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals("กรุณากรอกวันที่และสถานที่", ShadowToast.getTextOfLatestToast())
        assertEquals(2, requests.size)
    }

    @Test
    fun treesOfABotanyAreListedAndARowOpensTheTree() {
        // A template for one tree; format fills in its idp.
        val tree = """{"idp":%d,"idb":7,"nameb":"มะม่วง"}"""
        replies["get_plants_by_botany.php"] = "[" + tree.format(21) + "," + tree.format(22) + "]"
        val activity = Robolectric.buildActivity(PlantHistoryActivity::class.java,
            Intent(context, PlantHistoryActivity::class.java).putExtra("BOTANY_ID", 7)).setup().get()
        awaitRequests()
        // The idb in the query comes from the BOTANY_ID extra.
        assertEquals("/pyomapp/get_plants_by_botany.php?idb=7", requests.last().path)
        assertEquals("พบข้อมูลทั้งหมด : 2 รายการ\nแตะที่รายชื่อเพื่อแสดงสถานะปัจจุบัน", activity.view<TextView>(R.id.tvRowCount).text)
        val row = activity.view<RecyclerView>(R.id.rvPlantList).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("🆔: 22 🌳: มะม่วง", row.findViewById<TextView>(R.id.tvPlantIdp).text)
        row.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PlantDetailActivity::class.java.name, next.component!!.className)
        // The tapped row passes its own idp, 22, as the IDP extra.
        assertEquals(22, next.getIntExtra("IDP", -1))
    }
}
