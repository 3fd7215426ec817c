/*
 * Checks that EditPlantActivity loads a tree with get_plant_detail.php, fills the form from it and
 * saves through update_plant.php, with a user signed in. One test reaches the screen from the
 * pencil button of an inventory row, edits the date and expects the screen to finish. The other
 * starts the screen directly with an IDP extra and expects a refusal to keep it open with the
 * server's message.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder

/** EditPlantActivity: AddPlantActivity's form filled from get_plant_detail.php, saved with update_plant.php. */
@RunWith(RobolectricTestRunner::class)
class EditPlantActivityTest : AppTestSupport() {
    /**
     * One tree used both as the inventory row and as the detail reply; last_photo_date is null.
     */
    private val plant = """{"idp":7,"idb":5,"nameb":"มะม่วง","plant_date":"2025-01-15","zones":"โซนA","plots":"แปลง1",
        "status":"ออกดอก","last_photo_date":null,"harvest_days":120,"latitude":13.7,"longitude":100.5}"""

    @Before
    fun user() = signIn()

    /**
     * The text of any TextView by id, as a String.
     */
    private fun text(a: EditPlantActivity, id: Int) = a.view<TextView>(id).text.toString()

    @Test
    fun pencilOpensTheFilledFormAndSaveSendsUpdatePlant() {
        replies["get_all_plants.php"] = "[$plant]"
        replies["get_plant_detail.php"] = plant
        replies["update_plant.php"] = """{"status":"success","message":"ok"}"""
        val inventory = Robolectric.buildActivity(FarmInventoryActivity::class.java).setup().get()
        awaitRequests(1)
        val rv = inventory.view<RecyclerView>(R.id.rvInventory).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        // The pencil button inside the row, not the row itself, starts the editor.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnEditInven).performClick()
        val activity = Robolectric.buildActivity(EditPlantActivity::class.java, shadowOf(inventory).nextStartedActivity).setup().get()
        // Four requests: the inventory's load and three made by the editor, one of them the
        // detail.
        awaitRequests(4)
        // The detail request is found by its path and must carry idp 7 in the query.
        assertEquals("/pyomapp/get_plant_detail.php?idp=7", requests.last { it.path!!.contains("detail") }.path)
        // The coordinates are shown with six decimals.
        assertEquals(listOf("2025-01-15", "โซนA", "แปลง1", "ออกดอก", "📍 13.700000 , 100.500000"),
            listOf(R.id.etPlantDate, R.id.tvspZone, R.id.tvspPlot, R.id.tvspStatus, R.id.tvEditLatLong).map { text(activity, it) })
        activity.view<EditText>(R.id.etPlantDate).setText("2025-02-01")
        activity.view<View>(R.id.btnSavePlant).performClick()
        awaitRequests(5)
        // Unedited fields are sent as loaded, with the coordinates back in their short form 13.7
        // and 100.5.
        assertEquals("idp=7&idu=1&plant_date=2025-02-01&zones=โซนA&plots=แปลง1&latitude=13.7&longitude=100.5&status=ออกดอก",
            URLDecoder.decode(sent("update_plant.php"), "UTF-8"))
        assertEquals("บันทึกการแก้ไขสำเร็จ", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedUpdateShowsTheServerMessageAndStays() {
        replies["get_plant_detail.php"] = plant
        replies["update_plant.php"] = """{"status":"error","message":"ไม่พบข้อมูลต้นไม้"}"""
        // Started with only the IDP extra, so the editor's own three requests are all there are.
        val activity = Robolectric.buildActivity(EditPlantActivity::class.java, Intent().putExtra("IDP", 7)).setup().get()
        awaitRequests(3)
        activity.view<View>(R.id.btnSavePlant).performClick()
        awaitRequests(4)
        assertEquals("ล้มเหลว: ไม่พบข้อมูลต้นไม้", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
