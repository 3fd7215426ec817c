/*
 * Tests the zone and plot screen and the QR code screen. For the locations endpoint it swaps in
 * its own dispatcher that chooses the body by the action query parameter, while the QR test uses
 * the replies map. QR results are checked by decoding the ImageView's bitmap with ZXing, so the
 * asserts compare the encoded text rather than pixels. Two helpers open a screen through the hub
 * card, to cover that card's intent, and lay out a RecyclerView so that every row has a view.
 */
package com.jalnenia.pyomv2

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder

/** SettingsActivity (zones and plots) and CreateQrCodeActivity, both opened from SystemActivity. */
@RunWith(RobolectricTestRunner::class)
class SystemToolsTest : AppTestSupport() {

    /** manage_locations.php answers by its action: [list] for the list, [done] for add and delete. */
    private fun locations(list: String, done: String) {
        // This replaces the server's dispatcher, so it records each request into requests itself;
        // the index-based checks below depend on that.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // Only action=list gets the list; add and delete both get the done body.
                return MockResponse().setBody(if (request.requestUrl!!.queryParameter("action") == "list") list else done)
            }
        }
    }

    /**
     * Opens the screen through the hub card, so the card's intent is also exercised.
     */
    private fun <T : android.app.Activity> fromSystem(card: Int, screen: Class<T>): T {
        val system = Robolectric.buildActivity(SystemActivity::class.java).setup().get()
        system.view<View>(card).performClick()
        return Robolectric.buildActivity(screen, shadowOf(system).nextStartedActivity).setup().get()
    }

    /**
     * Measures and lays out the list so that each position has a bound holder;
     * findViewHolderForAdapterPosition returns null for unbound positions, which the !! would turn
     * into a failure.
     */
    private fun names(rv: RecyclerView) = rv.apply { measure(0, 0); layout(0, 0, 1000, 2000) }.let { r ->
        (0 until r.adapter!!.itemCount).map { r.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Reads the bitmap's pixels into an ARGB array, turns them into luminance for ZXing, binarizes
     * them and decodes the code back to its text.
     */
    private fun qrText(iv: ImageView): String {
        val b = (iv.drawable as BitmapDrawable).bitmap
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
    }

    @Test
    fun zonesAndPlotsAreListedAddedAndDeleted() {
        // Rows are split by location_type: ids 1 and 3 are zones and 2 is the only plot.
        locations("""[{"id":1,"location_type":"zone","location_name":"โซนA"},{"id":2,"location_type":"plot",
            "location_name":"แปลง1"},{"id":3,"location_type":"zone","location_name":"โซนB"}]""", """{"status":"success","message":"ok"}""")
        val activity = fromSystem(R.id.cvPlot, SettingsActivity::class.java)
        awaitRequests(1)
        val zones = names(activity.view(R.id.rvZones))
        assertEquals(listOf("โซนA", "โซนB"), zones.map { it.findViewById<TextView>(R.id.tvLocationName).text.toString() })
        assertEquals(1, activity.view<RecyclerView>(R.id.rvPlots).adapter!!.itemCount)

        activity.view<EditText>(R.id.etNewZone).setText("โซนC")
        activity.view<View>(R.id.btnAddZone).performClick()
        // Request 0 is the list, 1 the add and 2 the list reloaded after the add.
        awaitRequests(3)
        assertEquals("/pyomapp/manage_locations.php?action=add", requests[1].path)
        // The form body is URL encoded, so it is decoded before being compared with the Thai name.
        assertEquals("type=zone&name=โซนC", URLDecoder.decode(requests[1].body.readUtf8(), "UTF-8"))
        assertEquals("เพิ่มข้อมูลเรียบร้อย", ShadowToast.getTextOfLatestToast())

        // Index 1 is the second zone, id 3, and the confirm dialog must be accepted before
        // anything is sent.
        names(activity.view(R.id.rvZones))[1].findViewById<Button>(R.id.btnDeleteLocation).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitRequests(5)
        // Request 3 is the delete and 4 the reload.
        assertEquals("/pyomapp/manage_locations.php?action=delete", requests[3].path)
        // The body holds only digits, so no decoding is needed.
        assertEquals("id=3", requests[3].body.readUtf8())
        assertEquals("/pyomapp/manage_locations.php?action=list", requests[4].path)
    }

    @Test
    fun emptyNamesAreRefusedAndAServerRefusalIsShown() {
        // Every add gets an error reply, so an add that reaches the server fails.
        locations("[]", """{"status":"error","message":"ประเภทหรือชื่อไม่ถูกต้อง"}""")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        awaitRequests(1)
        activity.view<View>(R.id.btnAddZone).performClick()
        assertEquals("กรุณากรอกชื่อโซน", ShadowToast.getTextOfLatestToast())
        activity.view<View>(R.id.btnAddPlot).performClick()
        assertEquals("กรุณากรอกชื่อแปลง", ShadowToast.getTextOfLatestToast())
        // The two blank names sent nothing; only the list load has happened.
        assertEquals(1, requests.size)
        activity.view<EditText>(R.id.etNewPlot).setText("แปลง9")
        activity.view<View>(R.id.btnAddPlot).performClick()
        awaitRequests(2)
        // The server's message is shown behind a failure prefix.
        assertEquals("ล้มเหลว: ประเภทหรือชื่อไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qrCodesFromTextAndFromATreeAreMadeAndSaved() {
        // One plant, so the picker dialog has a single item at position 0.
        replies["get_plants.php"] = """[{"idp":7,"plant_name":"มะม่วง","zones":"โซนA"}]"""
        val activity = fromSystem(R.id.cvCreateQR, CreateQrCodeActivity::class.java)
        val qr = activity.view<ImageView>(R.id.ivQrCodeResult)
        activity.view<View>(R.id.btnGenerateQr).performClick()
        // Empty content is refused before a code is made.
        assertEquals("กรุณากรอกข้อความสำหรับสร้าง QR Code", ShadowToast.getTextOfLatestToast())
        activity.view<EditText>(R.id.etQrContent).setText("ต้นลำไย แปลง 3 ปลูก 2567")
        activity.view<EditText>(R.id.etQrLabel).setText("ป้าย 1")
        activity.view<View>(R.id.btnGenerateQr).performClick()
        // Thai text and spaces survive the round trip through the code, and the label is shown
        // apart from the code.
        assertEquals("ต้นลำไย แปลง 3 ปลูก 2567" to "ป้าย 1", qrText(qr) to activity.view<TextView>(R.id.tvQrLabelView).text.toString())

        activity.view<View>(R.id.btnGenerateQrPlant).performClick()
        // The plant button loads the plant list before it opens the picker dialog.
        awaitRequests(1)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The chosen plant's code holds a web address that ends in that plant's idp.
        assertEquals("https://plants.example/app/index.php?idp=7", qrText(qr))
        // The label is the plant's zone, a dash, then its name.
        assertEquals("โซนA - มะม่วง", activity.view<TextView>(R.id.tvQrLabelView).text.toString())
        activity.view<View>(R.id.btnSaveQrToGallery).performClick()
        assertEquals("บันทึก QR Code ลงในแกลเลอรีแล้ว", ShadowToast.getTextOfLatestToast())
    }
}
