/*
 * Tests BulkHistoryActivity and its adapter against two canned history groups, with a signed-in
 * user set up before each test. A long click on a row confirms and then posts a delete by that
 * group's criteria. A plain click opens an edit dialog filled from the row, and its confirm posts
 * both the old and the new criteria. Each success refetches the history, and a refused edit shows
 * the server's message while the screen stays alive.
 */
package com.jalnenia.pyomv2

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder

/** BulkHistoryActivity and BulkHistoryAdapter: group care records, edited or deleted by their criteria. */
@RunWith(RobolectricTestRunner::class)
class BulkHistoryActivityTest : AppTestSupport() {
    /**
     * Success reply shared by delete and update; its message is what the update toast shows.
     */
    private val ok = """{"status":"success","message":"แก้ไขกิจกรรม 4 รายการสำเร็จ"}"""

    @Before
    fun history() {
        signIn()
        // Two groups of 4 and 3 trees, the later date first.
        replies["get_bulk_history.php"] = """[
            {"activity_date":"2025-03-02","activity_type":"ให้น้ำ","zones":"โซนA","plots":"แปลง1","total_plants":4,"details":"เช้า"},
            {"activity_date":"2025-03-01","activity_type":"ให้ปุ๋ย","zones":"โซนB","plots":"แปลง2","total_plants":3,"details":null}]"""
    }

    /**
     * Only the latest dialog, so each confirm must follow the action that opened it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun confirm() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Forces a layout so the view holder at position i is bound before it is clicked.
     */
    private fun row(a: BulkHistoryActivity, i: Int) = a.view<RecyclerView>(R.id.rvBulkHistory)
        .apply { measure(0, 0); layout(0, 0, 1000, 2000) }.findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun inventoryMenuOpensTheHistoryAndGroupsAreDeletedAndEdited() {
        replies["bulk_delete_by_criteria.php"] = ok
        replies["bulk_update_by_criteria.php"] = ok
        val inventory = Robolectric.buildActivity(FarmInventoryActivity::class.java).setup().get()
        // The history screen is reached from the inventory menu, and the started intent is
        // replayed into it.
        shadowOf(inventory).clickMenuItem(R.id.History_Action)
        val controller = Robolectric.buildActivity(BulkHistoryActivity::class.java, shadowOf(inventory).nextStartedActivity).setup()
        // Two requests by now: the inventory's load and the history's.
        awaitRequests(2)
        // The row count and the sum of total_plants, 4 plus 3.
        assertEquals("ทั้งหมด 2 รายการ" to "รวม 7 ต้น",
            controller.get().view<TextView>(R.id.tvRowCountH).text.toString() to controller.get().view<TextView>(R.id.tvSumH).text.toString())

        // Row 1 is the second group; the delete sends its zone, plot, type and date but no
        // details.
        row(controller.get(), 1).performLongClick()
        confirm()
        awaitRequests(4)
        assertEquals("idu=1&zone=โซนB&plot=แปลง2&activity_type=ให้ปุ๋ย&activity_date=2025-03-01",
            URLDecoder.decode(sent("bulk_delete_by_criteria.php"), "UTF-8"))
        // Index 3 is the fourth request, the history refetch after the delete.
        assertEquals("/pyomapp/get_bulk_history.php", requests[3].path)

        row(controller.get(), 0).performClick()
        // The dialog's type spinner starts at the row's type.
        assertEquals("ให้น้ำ", dialog().findViewById<Spinner>(R.id.spEditBulkType)!!.selectedItem)
        // Position 1 is the other type; the date is left as it is, so the old and new dates match.
        dialog().findViewById<Spinner>(R.id.spEditBulkType)!!.setSelection(1)
        dialog().findViewById<EditText>(R.id.etEditBulkDetails)!!.setText("บ่าย")
        confirm()
        awaitRequests(6)
        assertEquals("idu=1&zone=โซนA&plot=แปลง1&old_activity_type=ให้น้ำ&old_activity_date=2025-03-02" +
            "&new_activity_type=ให้ปุ๋ย&new_activity_date=2025-03-02&new_details=บ่าย",
            URLDecoder.decode(sent("bulk_update_by_criteria.php"), "UTF-8"))
        assertEquals("แก้ไขกิจกรรม 4 รายการสำเร็จ", ShadowToast.getTextOfLatestToast())
        // Index 5 is the refetch after the update.
        assertEquals("/pyomapp/get_bulk_history.php", requests[5].path)
    }

    @Test
    fun refusedGroupEditShowsTheServerMessage() {
        replies["bulk_update_by_criteria.php"] = """{"status":"error","message":"วันที่ไม่ถูกต้อง"}"""
        // Opened directly, so the history load is the only request before the edit.
        val activity = Robolectric.buildActivity(BulkHistoryActivity::class.java).setup().get()
        awaitRequests(1)
        row(activity, 0).performClick()
        // Confirming with unchanged values still posts an update, which the server refuses here.
        confirm()
        awaitRequests(2)
        assertEquals("ล้มเหลว: วันที่ไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        // The screen is still alive after the refusal.
        assertFalse(activity.isDestroyed)
    }
}
