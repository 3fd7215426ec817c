/*
 * Drives the sale screens under Robolectric against canned replies keyed by endpoint file name. It
 * checks the exact query strings and form bodies those screens send. Every test starts signed in,
 * with two zones and two plots for the spinners and a sales history that holds the one sale below.
 * Each step waits for a counted number of recorded requests before asserting, so an index into
 * requests follows the order in which the screens fire them: locations or history first, then
 * preview, save, delete or reload. The history helper lays out its list so that row views exist to
 * be clicked.
 */
package com.jalnenia.pyomv2

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Record a sale, the sales history (delete) and editing a sale; the sale checks. */
@RunWith(RobolectricTestRunner::class)
class SalesActivityTest : AppTestSupport() {
    /**
     * The only sale in the history; its ids 5, idu-free fields and place B2/P1 come back in the
     * delete and update bodies, and 12.5 kg at 120 gives the 1500 total the row later shows.
     */
    private val sale = """{"ids":5,"zone_name":"B2","plot_name":"P1","crop_type":"durian","sale_date":"2026-12-01",
        "weight_kg":12.5,"price_per_kg":120,"total_revenue":1500,"buyer_name":"lhong"}"""

    @Before
    fun logIn() {
        // The save, delete and update bodies below all carry idu=1 after this sign-in.
        signIn()
        // B2 sits at index 1 of the zones, so setSelection(1) picks it; P1 is at index 0 and is
        // what a plot spinner shows without any selection.
        replies["get_farm_locations.php"] = """{"zones":["A1","B2"],"plots":["P1","P2"]}"""
        replies["get_sales_history.php"] = "[$sale]"
    }

    /**
     * Applies the pairs in order, so if the same id appeared twice the later text would win.
     */
    private fun Activity.fill(vararg pairs: Pair<Int, String>) = pairs.forEach { (id, text) -> view<EditText>(id).setText(text) }

    /**
     * Returns the history screen only after its single history request has been answered.
     */
    private fun history() = Robolectric.buildActivity(SalesHistoryActivity::class.java).setup().get().also {
        awaitRequests(1)
        // A RecyclerView creates no row views until it is measured and laid out; without this,
        // getChildAt(0) in the tests would return null.
        it.view<RecyclerView>(R.id.rvSalesHistory).run { measure(1000, 2000); layout(0, 0, 1000, 2000) }
    }

    @Test
    fun recordSaleSendsTheChosenPlaceAndCloses() {
        // One tree in B2/P1, so the check label must report a count of 1.
        replies["get_bulk_preview.php"] = """[{"idp":3,"idb":1,"nameb":"หมอนทอง","plant_date":"2024-01-01","zones":"B2",
            "plots":"P1","status":"ปกติ","last_photo_date":null,"harvest_days":null,"latitude":0,"longitude":0}]"""
        replies["insert_harvest_sale.php"] = """{"status":"success","message":"ok"}"""
        val a = Robolectric.buildActivity(AddSaleActivity::class.java).setup().get()
        // The screen loads locations on start; waiting here fills the spinners before setSelection
        // runs.
        awaitRequests(1)
        a.view<Spinner>(R.id.spZoneS).setSelection(1)
        a.view<View>(R.id.btnCheckZ).performClick()
        awaitRequests(2)
        // Request 0 is the locations load and request 1 the preview, whose query carries the
        // chosen zone and the default plot.
        assertEquals("zone=B2&plot=P1", requests[1].requestUrl!!.query)
        assertEquals("🔍 พบทั้งหมด 1 ต้น", a.view<TextView>(R.id.tvCheckZ).text)
        // The sale date is left to whatever the screen preset, and the expected body reads it back
        // instead of fixing a date.
        a.fill(R.id.etCropType to "durian", R.id.etWeight to "12.5", R.id.etPricePerKg to "120", R.id.etBuyerName to "lhong")
        a.view<View>(R.id.btnSaveSale).performClick()
        awaitRequests(3)
        // Field order is exact, and the typed price "120" goes out as 120.0, so the price is sent
        // as a parsed number rather than as the raw text.
        assertEquals("idu=1&sale_date=${a.view<EditText>(R.id.etSaleDate).text}&zone_name=B2&plot_name=P1" +
            "&crop_type=durian&weight_kg=12.5&price_per_kg=120.0&buyer_name=lhong", sent("insert_harvest_sale.php"))
        assertEquals("🎉 บันทึกรายการขายสำเร็จ!", ShadowToast.getTextOfLatestToast())
        // A successful save closes the screen.
        assertEquals(true, a.isFinishing)
    }

    /**
     * A blank field is rejected before any number check, and a zero counts as "not above zero"
     * just like a negative.
     */
    @Test
    fun saleChecksStopBlankFieldsAndWeightOrPriceNotAboveZero() {
        replies.remove("get_farm_locations.php") // no zones or plots: the spinners stay empty
        val empty = Robolectric.buildActivity(AddSaleActivity::class.java).setup().get()
        awaitRequests(1)
        empty.fill(R.id.etCropType to "durian", R.id.etWeight to "12", R.id.etPricePerKg to "120")
        // With no zone or plot to choose, the save counts as incomplete even though every text
        // field was filled.
        empty.view<View>(R.id.btnSaveSale).performClick()
        assertEquals("⚠️ กรุณากรอกข้อมูลที่จำเป็นให้ครบถ้วน", ShadowToast.getTextOfLatestToast())
        // One zone and one plot, so the spinners have a selection and only the weight and price
        // decide each case.
        replies["get_farm_locations.php"] = """{"zones":["A1"],"plots":["P1"]}"""
        val a = Robolectric.buildActivity(AddSaleActivity::class.java).setup().get()
        // The count runs on from the first screen: its failed load plus this screen's load make 2.
        awaitRequests(2)
        // A price of a single space takes the blank-field toast, so spaces alone count as blank;
        // weight 0 and price -1 both take the other toast.
        for ((w, p, toast) in listOf(Triple("12", " ", "⚠️ กรุณากรอกข้อมูลที่จำเป็นให้ครบถ้วน"),
                Triple("0", "120", "⚠️ กรุณาระบุน้ำหนักและราคาให้มากกว่า 0"), Triple("12", "-1", "⚠️ กรุณาระบุน้ำหนักและราคาให้มากกว่า 0"))) {
            // Cleared each pass so the assert reads this case's toast, not one left from an
            // earlier case.
            ShadowToast.reset()
            a.fill(R.id.etCropType to "durian", R.id.etWeight to w, R.id.etPricePerKg to p)
            a.view<View>(R.id.btnSaveSale).performClick()
            assertEquals("$w/$p", toast, ShadowToast.getTextOfLatestToast())
        }
        // Still only the two location loads: none of the rejected cases reached
        // insert_harvest_sale.php.
        assertEquals(2, requests.size)
    }

    @Test
    fun longPressDeletesTheSaleAndReloads() {
        replies["delete_harvest_sale.php"] = """{"status":"success","message":"ok"}"""
        val h = history()
        val row = h.view<RecyclerView>(R.id.rvSalesHistory).getChildAt(0)
        // Weight and price are shown with two decimals, the total with a thousands separator, and
        // the place as zone, plot in brackets, then crop.
        assertEquals(listOf("2026-12-01", "B2 (P1) - durian", "12.50 กก. × ฿120.00", "฿ 1,500.00", "ผู้ซื้อ: lhong"),
            listOf(R.id.tvSaleDate, R.id.tvPlantZoneInfo, R.id.tvWeightAndPrice, R.id.tvTotalRevenue, R.id.tvBuyerName)
                .map { row.findViewById<TextView>(it).text.toString() })
        // A long press asks for confirmation first; only the positive button sends the delete.
        row.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Request 0 is the history, 1 the delete and 2 the reload.
        awaitRequests(3)
        assertEquals("ids=5&idu=1", sent("delete_harvest_sale.php"))
        assertEquals("🎉 ลบรายการเรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast())
        // After a successful delete the history is fetched again.
        assertEquals("get_sales_history.php", requests[2].requestUrl!!.encodedPath.substringAfterLast("/"))
    }

    @Test
    fun rowTapEditsTheSaleAndTheHistoryReloads() {
        replies["update_harvest_sale.php"] = """{"status":"success","message":"ok"}"""
        val h = history()
        // The tap starts the edit screen for a result; that started intent is reused below both to
        // build the screen and to hand its result back.
        h.view<RecyclerView>(R.id.rvSalesHistory).getChildAt(0).performClick()
        val started = shadowOf(h).nextStartedActivityForResult.intent
        val e = Robolectric.buildActivity(EditSaleActivity::class.java, started).setup().get()
        // The history load plus the edit screen's own single request.
        awaitRequests(2)
        // B2 is not the first zone, so this shows the spinner was moved to the sale's zone rather
        // than left on A1.
        assertEquals("B2", e.view<Spinner>(R.id.spZoneSE).selectedItem)
        assertEquals("12.5", e.view<EditText>(R.id.etEditWeight).text.toString())
        // Only the weight changes; every other field in the expected body keeps the sale's value.
        e.fill(R.id.etEditWeight to "20")
        e.view<View>(R.id.btnUpdateSale).performClick()
        awaitRequests(3)
        assertEquals("idu=1&ids=5&zone_name=B2&plot_name=P1&crop_type=durian&sale_date=2026-12-01" +
            "&weight_kg=20.0&price_per_kg=120.0&buyer_name=lhong", sent("update_harvest_sale.php"))
        // A successful update sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
        // Robolectric does not pass results between activities by itself, so the edit screen's
        // result is delivered to the history by hand.
        shadowOf(h).receiveResult(started, shadowOf(e).resultCode, shadowOf(e).resultIntent)
        awaitRequests(4)
        // One history load on start and one after the result.
        assertEquals(2, requests.count { it.path!!.endsWith("get_sales_history.php") })
    }

    /**
     * With empty spinners, the edit screen still sends the sale's own zone and plot in both the
     * preview query and the update.
     */
    @Test
    fun withoutTheFarmLocationsTheEditKeepsTheSalePlaceAndPreviewRowsOpenNothing() {
        replies.remove("get_farm_locations.php") // the location request fails: the spinners stay empty
        replies["get_bulk_preview.php"] = """[{"idp":3,"idb":1,"nameb":"หมอนทอง","plant_date":"2024-01-01","zones":"B2",
            "plots":"P1","status":"ปกติ","last_photo_date":null,"harvest_days":null,"latitude":0,"longitude":0}]"""
        replies["update_harvest_sale.php"] = """{"status":"success","message":"ok"}"""
        val h = history()
        h.view<RecyclerView>(R.id.rvSalesHistory).getChildAt(0).performClick()
        // This test needs only the intent, not the for-result form.
        val e = Robolectric.buildActivity(EditSaleActivity::class.java, shadowOf(h).nextStartedActivity).setup().get()
        awaitRequests(2)
        e.view<View>(R.id.btnCheckZEdit).performClick()
        awaitRequests(3)
        // Request 2 is the preview; zone B2 and plot P1 come from the sale, since the spinners
        // hold nothing.
        assertEquals("zone=B2&plot=P1", requests[2].requestUrl!!.query)
        val preview = e.view<RecyclerView>(R.id.rvPreviewEdit).apply { measure(1000, 2000); layout(0, 0, 1000, 2000) }
        preview.getChildAt(0).performClick()
        // Tapping a preview row on the edit screen starts no activity.
        assertNull(shadowOf(e).nextStartedActivity)
        e.view<View>(R.id.btnUpdateSale).performClick()
        awaitRequests(4)
        assertEquals("idu=1&ids=5&zone_name=B2&plot_name=P1&crop_type=durian&sale_date=2026-12-01" +
            "&weight_kg=12.5&price_per_kg=120.0&buyer_name=lhong", sent("update_harvest_sale.php"))
    }

    @Test
    fun editChecksStopBlankAndNotAboveZeroNumbers() {
        // Only SALE_ID is given, so the fields start with nothing the test did not type.
        val intent = Intent(RuntimeEnvironment.getApplication(), EditSaleActivity::class.java).putExtra("SALE_ID", 5)
        val e = Robolectric.buildActivity(EditSaleActivity::class.java, intent).setup().get()
        awaitRequests(1)
        // An empty weight takes the fill-in toast; a zero price and a weight of -3 both take the
        // above-zero toast.
        for ((w, p, toast) in listOf(Triple("", "120", "⚠️ กรุณากรอกตัวเลขน้ำหนักและราคา"),
                Triple("12", "0", "⚠️ ตัวเลขราคาและน้ำหนักต้องมากกว่า 0"), Triple("-3", "120", "⚠️ ตัวเลขราคาและน้ำหนักต้องมากกว่า 0"))) {
            ShadowToast.reset()
            e.fill(R.id.etEditWeight to w, R.id.etEditPricePerKg to p)
            e.view<View>(R.id.btnUpdateSale).performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Just the screen's start request: no rejected case sent an update.
        assertEquals(1, requests.size)
    }
}
