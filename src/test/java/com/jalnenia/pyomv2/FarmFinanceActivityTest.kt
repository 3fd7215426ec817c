/*
 * Checks that FarmFinanceActivity shows the monthly total from get_farm_finance_summary.php. It
 * also checks that the activity builds a table of a header row followed by one row per zone, with
 * each amount shown in baht with a thousands separator and two decimals.
 */
package com.jalnenia.pyomv2

import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The farm's monthly cost and its per-zone table. */
@RunWith(RobolectricTestRunner::class)
class FarmFinanceActivityTest : AppTestSupport() {

    @Test
    fun financeShowsTheTotalAndOneRowPerZone() {
        replies["get_farm_finance_summary.php"] = """{"total_monthly_cost":3250.25,"zone_costs":[
            {"zones":"โซน A","total_cost":1820},{"zones":"โซน B","total_cost":1430.25}]}"""
        val a = Robolectric.buildActivity(FarmFinanceActivity::class.java).setup().get()
        awaitRequests(1)
        // 3250.25 is shown as ฿ 3,250.25.
        assertEquals("฿ 3,250.25", a.view<TextView>(R.id.tvTotalMonthlyCost).text)
        val table = a.view<TableLayout>(R.id.tlZoneFinance)
        assertEquals(3, table.childCount) // the header and two zones
        // Rows 1 and 2 skip the header; cells 0 and 1 are the zone name and its cost, and 1820
        // gains .00.
        val cells = (1..2).map { i -> (table.getChildAt(i) as TableRow).let { r -> (0..1).map { (r.getChildAt(it) as TextView).text } } }
        assertEquals(listOf(listOf("โซน A", "฿ 1,820.00"), listOf("โซน B", "฿ 1,430.25")), cells)
    }
}
