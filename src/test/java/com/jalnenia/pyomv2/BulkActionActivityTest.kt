/*
 * Walks BulkActionActivity from start to save with a signed-in user. The zone and plot lists come
 * from get_farm_locations.php, the preview lists the trees matching the chosen pair, and
 * confirming posts one bulk activity for that pair. The test checks the preview query, the count
 * text and the posted form. It also checks that a success reply finishes the screen and shows the
 * server's message.
 */
package com.jalnenia.pyomv2

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder

/** Care for every tree of a zone and plot at once (BulkActionActivity, from the inventory's menu). */
@RunWith(RobolectricTestRunner::class)
class BulkActionActivityTest : AppTestSupport() {

    @Test
    fun bulkCarePreviewsTheTreesOfTheZoneAndPlotAndSavesForThem() {
        signIn()
        // Two choices each, so selection 1 below picks the second zone and the second plot.
        replies["get_farm_locations.php"] = """{"zones":["โซนA","โซนB"],"plots":["แปลง1","แปลง2"]}"""
        // Two ids are enough for the preview count and the adapter size.
        replies["get_bulk_preview.php"] = """[{"idp":21},{"idp":22}]"""
        replies["bulk_add_activity.php"] = """{"status":"success","message":"บันทึกกิจกรรมให้ต้นไม้ 2 ต้นสำเร็จ"}"""
        val activity = Robolectric.buildActivity(BulkActionActivity::class.java).setup().get()
        awaitRequests()
        // The spinners are filled from the locations reply, so this only works after the first
        // request has been answered.
        activity.view<Spinner>(R.id.spTargetZone).setSelection(1)
        activity.view<Spinner>(R.id.spTargetPlot).setSelection(1)
        activity.view<View>(R.id.btnCheckList).performClick()
        awaitRequests(2)
        assertEquals("zone=โซนB&plot=แปลง2", URLDecoder.decode(requests.last().requestUrl!!.encodedQuery, "UTF-8"))
        assertEquals("พบทั้งหมด 2 ต้นที่ตรงเงื่อนไข", activity.view<TextView>(R.id.tvPreviewCount).text)
        assertEquals(2, activity.view<RecyclerView>(R.id.rvPreviewPlants).adapter!!.itemCount)

        // Position 1 of the care types is ให้ปุ๋ย, as the posted form shows.
        activity.view<Spinner>(R.id.spBulkType).setSelection(1)
        activity.view<EditText>(R.id.etBulkDetails).setText("ปุ๋ยคอก")
        activity.view<View>(R.id.btnBulkDate).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so month 2 is March and the date is posted as 2025-03-05.
        date.updateDate(2025, 2, 5)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the date callback run before confirming.
        shadowOf(Looper.getMainLooper()).idle()
        activity.view<View>(R.id.btnConfirmBulk).performClick()
        awaitRequests(3)
        // Decoded to compare the Thai values; the zone and plot are the same ones that were
        // previewed.
        assertEquals("idu=1&zone=โซนB&plot=แปลง2&activity_type=ให้ปุ๋ย&details=ปุ๋ยคอก&activity_date=2025-03-05",
            URLDecoder.decode(sent("bulk_add_activity.php"), "UTF-8"))
        assertEquals("บันทึกกิจกรรมให้ต้นไม้ 2 ต้นสำเร็จ", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
