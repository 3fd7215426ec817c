/*
 * Tests DashboardActivity's harvest list and status summary, and checks that FarmMapActivity opens
 * without Play services. openDashboard sets the harvest reply and waits for the dashboard's two
 * loads, the harvest rows and get_all_plants.php, whose statuses feed the summary counts.
 * RecyclerView.row forces an exact 1000 by 5000 layout, so every row used here is bound before it
 * is read or clicked.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The harvest dashboard (DashboardActivity) and the farm map (FarmMapActivity). */
@RunWith(RobolectricTestRunner::class)
class HarvestAndMapTest : AppTestSupport() {
    /**
     * Every row shares the names, harvest date and percent; only idp and days_left vary.
     */
    private fun harvest(idp: Int, daysLeft: Int) =
        """{"idp":$idp,"nameb":"แปลง1","plant_name":"มะม่วง","harvest_date":"2025-06-03","days_left":$daysLeft,"percent":92}"""

    private fun openDashboard(vararg rows: String): DashboardActivity {
        replies["get_harvest_data.php"] = rows.joinToString(",", "[", "]")
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        awaitRequests(2)
        return activity
    }

    /** Row [i], after a layout pass tall enough for every row. */
    private fun RecyclerView.row(i: Int): View {
        // Exact specs give the list a real size; a measure of zero would bind no rows.
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 5000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun dashboardListsHarvestRowsCountsThreeStatusesAndARowOpensTheMap() {
        // One status counted by tvSummaryHarvest, two by tvSummaryFlowering, one by
        // tvSummaryGrowing, and ตัดแต่ง counted by none, though the subtitle total of 5 includes
        // it.
        replies["get_all_plants.php"] = listOf("เก็บเกี่ยวผลผลิต", "ออกดอก/ติดผล", "ออกดอก/ติดผล", "กำลังเจริญเติบโต", "ตัดแต่ง").mapIndexed { i, s ->
            """{"idp":$i,"status":"$s"}"""
        }.joinToString(",", "[", "]")
        val activity = openDashboard(harvest(21, 10))
        assertEquals(listOf("1", "2", "1"), listOf(R.id.tvSummaryHarvest, R.id.tvSummaryFlowering, R.id.tvSummaryGrowing).map { activity.view<TextView>(it).text.toString() })
        assertEquals("รวมทั้งหมด 5 ต้น", activity.supportActionBar!!.subtitle)
        val row = activity.view<RecyclerView>(R.id.rvHarvest).row(0)
        assertEquals(listOf("แปลง1", "มะม่วง", "อีก 10 วัน", "คาดว่าเก็บเกี่ยว: 2025-06-03"),
            listOf(R.id.tvHVNameb, R.id.tvPlantName, R.id.tvDaysLeft, R.id.tvHarvestDate).map { row.findViewById<TextView>(it).text.toString() })
        // A click starts the map and passes the row's idp as GO_TO_IDP.
        row.performClick()
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(FarmMapActivity::class.java.name, map.component!!.className)
        assertEquals(21, map.getIntExtra("GO_TO_IDP", -1))
    }

    @Test
    fun harvestRowColourFollowsTheDaysLeft() {
        replies["get_all_plants.php"] = "[]"
        // Days left of 15, 16, 30 and 31 sit on both sides of each colour change.
        val rows = openDashboard(harvest(1, 15), harvest(2, 16), harvest(3, 30), harvest(4, 31)).view<RecyclerView>(R.id.rvHarvest)
        val colours = (0..3).map { rows.row(it).findViewById<TextView>(R.id.tvDaysLeft).currentTextColor }
        // For these values, 15 is red, 16 and 30 are orange, and 31 is green.
        assertEquals(listOf(Color.RED, Color.parseColor("#FF9800"), Color.parseColor("#FF9800"), Color.parseColor("#4CAF50")), colours)
    }

    @Test
    fun farmMapOpensOnATreeWithoutPlayServices() {
        // The map fragment reports Play services missing and never calls onMapReady: no trees are loaded and
        // the delayed zoom to GO_TO_IDP finds none, without failing.
        val activity = Robolectric.buildActivity(FarmMapActivity::class.java, Intent().putExtra("GO_TO_IDP", 21)).setup().get()
        // Advancing the main looper two seconds lets the delayed step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map) is SupportMapFragment)
        // The coordinate label still shows its searching text.
        assertEquals("พิกัด: กำลังค้นหาตำแหน่ง...", activity.view<TextView>(R.id.tvLatLongmap).text)
        assertFalse(activity.isFinishing)
        // No server request is made on this path.
        assertTrue(requests.isEmpty())
    }
}
