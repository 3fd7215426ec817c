/*
 * Covers FarmInventoryActivity with a signed-in user: the tree list with its search, scroll
 * buttons and menu, the QR scan result, and deleting a tree. open() sets the get_all_plants.php
 * reply from the given rows and waits for the screen's load, so each test starts from a known
 * list. Scanning is simulated by taking the intent the scan button started and feeding back a
 * result that carries the text. A deletion is confirmed through the alert dialog, and then the
 * list is fetched again.
 */
package com.jalnenia.pyomv2

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The tree inventory (FarmInventoryActivity), scanning a tree's QR code, deleting a tree. */
@RunWith(RobolectricTestRunner::class)
class FarmInventoryActivityTest : AppTestSupport() {
    /**
     * A tree row with only idp and name.
     */
    private fun tree(idp: Int, name: String) = """{"idp":$idp,"nameb":"$name"}"""

    @Before
    fun login() = signIn()

    /**
     * The reply must be set before the build, because setup() starts the load.
     */
    private fun open(vararg trees: String): FarmInventoryActivity {
        replies["get_all_plants.php"] = trees.joinToString(",", "[", "]")
        val activity = Robolectric.buildActivity(FarmInventoryActivity::class.java).setup().get()
        awaitRequests()
        return activity
    }

    @Test
    fun inventoryListsTreesFiltersByNameOrIdScrollsAndHasItsMenu() {
        // Every third tree, ids 1, 4 and so on up to 28, is named Lime, so 10 of the 30.
        val activity = open(*Array(30) { tree(it + 1, if (it % 3 == 0) "Lime" else "ส้มโอ") })
        assertEquals("พบจำนวน 30 รายการ \n แตะที่รายชื่อแสดงสถานะปัจจุบัน", activity.view<TextView>(R.id.tvTotalPlant).text)
        val rv = activity.view<RecyclerView>(R.id.rvInventory)
        val search = activity.view<SearchView>(R.id.searchViewInventory)
        // Upper case still finds the 10 Lime rows, so the name match ignores case.
        search.setQuery("LIME", false)
        assertEquals(10, rv.adapter!!.itemCount)
        // Neither name contains a 2, so these 12 hits show that the search also matches the id.
        search.setQuery("2", false) // ids 2, 12, 20..29
        assertEquals(12, rv.adapter!!.itemCount)
        search.setQuery("", false)
        assertEquals(30, rv.adapter!!.itemCount)

        // Each button goes where its arrow in the layout points: btnScrollToTop to the last row, btnScrollToBotom to the first.
        activity.view<View>(R.id.btnScrollToTop).performClick()
        awaitRequests()
        // 29 is the last of 30 rows.
        assertEquals(29, (rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
        activity.view<View>(R.id.btnScrollToBotom).performClick()
        awaitRequests()
        assertEquals(0, (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        // Each of the three menu items must start its own screen, and after all of them the
        // inventory is finishing.
        val menu = mapOf(R.id.Bluk_Action to BulkActionActivity::class, R.id.History_Action to BulkHistoryActivity::class, R.id.Home_Action to MainActivity::class)
        menu.forEach { (item, screen) ->
            shadowOf(activity).clickMenuItem(item)
            // nextStartedActivity consumes the intent, so each item's check sees only its own
            // start.
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scannedTreeLinkOrIdOpensTheTreeOtherTextWarns() {
        val activity = open()
        // The link a tree's QR sticker carries (PlantDetailActivity), read back from the QR image.
        val qr = generateWebQRCode("21")!!
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        // Three payloads: the decoded link opens tree 21, a bare id with spaces around it opens
        // 34, and other text opens nothing and shows a warning.
        for ((payload, idp) in listOf(link to 21, " 34 " to 34, "hello" to null)) {
            activity.view<View>(R.id.btnScanInventory).performClick()
            val scan = shadowOf(activity).nextStartedActivityForResult.intent
            // Clearing after taking the scan intent keeps it from being read as the activity the
            // result starts.
            shadowOf(activity).clearNextStartedActivities()
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, payload))
            val next = shadowOf(activity).nextStartedActivity
            if (idp == null) {
                assertNull(next)
                assertEquals("❌ รูปแบบ QR Code ของสวนไม่ถูกต้องครับ", ShadowToast.getTextOfLatestToast())
            } else {
                assertEquals(PlantDetailActivity::class.java.name, next.component!!.className)
                assertEquals(idp, next.getIntExtra("IDP", -1))
            }
        }
    }

    @Test
    fun deleteTreeAsksThenSendsAndTheListReloads() {
        val activity = open(tree(21, "มะม่วง"), tree(22, "มะนาว"))
        // Row 1 is the second tree, id 22.
        val row = activity.view<RecyclerView>(R.id.rvInventory).findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<View>(R.id.btnDeleteInven).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The confirm message names the tree and its id.
        assertEquals("คุณต้องการลบข้อมูลต้น มะนาว รหัส IDP: 22 ใช่หรือไม่?", shadowOf(dialog).message)
        replies["delete_plant.php"] = """{"status":"success","message":"ok"}"""
        // The reload after the delete returns only tree 21, so the total drops to 1.
        replies["get_all_plants.php"] = "[" + tree(21, "มะม่วง") + "]"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Three requests: the first load, the delete and the reload.
        awaitRequests(3)
        assertEquals("idp=22&idu=1", sent("delete_plant.php"))
        assertEquals("ลบสำเร็จ", ShadowToast.getTextOfLatestToast())
        assertEquals("พบจำนวน 1 รายการ \n แตะที่รายชื่อแสดงสถานะปัจจุบัน", activity.view<TextView>(R.id.tvTotalPlant).text)
    }
}
