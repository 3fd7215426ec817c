/*
 * Covers PlantDetailActivity for tree 5 and the screens reached from it. These are the harvest
 * forecast card, the status spinner and its save, a gallery photo scaled and uploaded as
 * multipart, FullImageActivity's date change and delete, and the QR sticker saved to MediaStore.
 * open() sets the three replies the detail screen loads on start and waits for three new requests.
 * Because it counts from what is already recorded, a test can call it more than once. pickDate()
 * sets the latest DatePickerDialog, presses OK and idles the main looper. Every test runs signed
 * in, which is where idu=1 in the sent forms comes from.
 */
package com.jalnenia.pyomv2

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import okhttp3.MultipartReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import javax.imageio.ImageIO

/** A tree's detail and forecast, its status, photo log, photo view (FullImageActivity) and QR sticker. */
@RunWith(RobolectricTestRunner::class)
class PlantDetailScreensTest : AppTestSupport() {
    /**
     * Used to build intents and to query MediaStore for the saved sticker.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val ok = """{"status":"success","message":"ok"}"""

    /**
     * Runs before every test, so every screen here sees a signed-in user.
     */
    @Before
    fun login() = signIn()

    /**
     * The Long literal keeps the product from overflowing Int. daysAgo(30) subtracts 2,592,000,000
     * ms, which is more than Int's 2,147,483,647.
     */
    private fun daysAgo(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() - days * 86_400_000L)

    /** Opens tree 5 the way the inventory opens it, with that status, count-from date and photo log. */
    private fun open(status: String, lastPhotoDate: String?, photos: String = "[]",
                     statuses: String = """["กำลังเจริญเติบโต","ออกดอก/ติดผล","เก็บเกี่ยวผลผลิต"]"""): PlantDetailActivity {
        replies["get_plant_statuses.php"] = statuses
        replies["get_plant_photos.php"] = photos
        // A null lastPhotoDate is written as JSON null; any other value becomes a quoted string.
        replies["get_plant_detail.php"] = """{"idp":5,"idb":1,"nameb":"มะม่วง","plant_date":"2024-01-15","zones":"โซนA","plots":"แปลง1",
            "status":"$status","last_photo_date":${lastPhotoDate?.let { "\"$it\"" }},"harvest_days":120,"latitude":0,"longitude":0}"""
        // The request count so far, so the wait below expects three more rather than three in
        // total.
        val start = requests.size
        val activity = Robolectric.buildActivity(PlantDetailActivity::class.java,
            Intent(context, PlantDetailActivity::class.java).putExtra("IDP", 5)).setup().get()
        awaitRequests(start + 3)
        return activity
    }

    private fun pickDate(y: Int, m: Int, d: Int) {
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months are zero-based here, so updateDate(2025, 0, 10) is 10 January 2025.
        dialog.updateDate(y, m, d)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun treeDetailShowsTheTreeTheForecastAndThePhotoStrip() {
        val start = daysAgo(30)
        late += "get_plant_statuses.php"
        val activity = open("ออกดอก/ติดผล", start, """[{"id_photo":9,"idp":5,"photo_path":"uploads/log_9.jpg","record_date":"2025-01-09 10:00:00"}]""")
        assertTrue(requests.any { it.path == "/pyomapp/get_plant_detail.php?idp=5" })
        assertEquals("🌳 มะม่วง", activity.view<TextView>(R.id.tvDetailTitle).text)
        assertEquals("📍 โซนA : แปลง1", activity.view<TextView>(R.id.tvDetailLocation).text)
        // The count-from date is shown exactly as the server sent it.
        assertEquals("วันที่เริ่มนับ: $start", activity.view<TextView>(R.id.tvSelectedDate).text)
        assertEquals(3, activity.view<Spinner>(R.id.spPlantSt).adapter.count)
        assertEquals("ออกดอก/ติดผล", activity.view<Spinner>(R.id.spPlantSt).selectedItem)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.cvHarvestForecast).visibility)
        // 120 harvest days minus the 30 days since the count-from date leaves 90. The bar shows
        // the 30 elapsed days.
        assertTrue(activity.view<TextView>(R.id.tvHarvestCountdown).text.startsWith("อีกประมาณ 90 วันจะสุก"))
        assertEquals(30, activity.view<ProgressBar>(R.id.pbHarvest).progress)
        val strip = activity.view<RecyclerView>(R.id.rvPhotos)
        // record_date loses its time part in the photo strip.
        assertEquals("2025-01-09", strip.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvLogDate).text)
    }

    @Test
    fun forecastCardHidesWithoutADateOrWhileGrowingAndTurnsRedWhenDue() {
        val undated = open("เก็บเกี่ยวผลผลิต", null)
        // Without a count-from date the card is hidden even for the harvest status, and the date
        // label shows its no-photo text.
        assertEquals(View.GONE, undated.view<View>(R.id.cvHarvestForecast).visibility)
        assertEquals("วันที่เริ่มนับ: ยังไม่มีประวัติการถ่ายรูปดอก/ผล", undated.view<TextView>(R.id.tvSelectedDate).text)
        // The growing status hides the card even with a date.
        assertEquals(View.GONE, open("กำลังเจริญเติบโต", daysAgo(30)).view<View>(R.id.cvHarvestForecast).visibility)
        val due = open("เก็บเกี่ยวผลผลิต", "2020-01-01")
        assertEquals(View.VISIBLE, due.view<View>(R.id.cvHarvestForecast).visibility)
        val countdown = due.view<TextView>(R.id.tvHarvestCountdown)
        // 2020-01-01 plus 120 days is 2020-04-30, since 2020 is a leap year: 30 + 29 + 31 + 30 =
        // 120. That date is long past, so the due text appears in red.
        assertEquals("ถึงกำหนดเก็บเกี่ยวแล้ว!\n(2020-04-30)", countdown.text)
        assertEquals(Color.RED, countdown.currentTextColor)
    }

    @Test
    fun changeStatusSendsThePickedDateAndReloadsTheTree() {
        val activity = open("กำลังเจริญเติบโต", null)
        activity.view<Spinner>(R.id.spPlantSt).setSelection(1)
        // Tapping the date text opens the same picker as the date button.
        activity.view<View>(R.id.tvSelectedDate).performClick()
        pickDate(2025, 0, 10)
        replies["update_plant_status.php"] = ok
        activity.view<View>(R.id.btnSaveStatus).performClick()
        // Five requests: three on open, the status update, and the reload of the tree detail.
        awaitRequests(5)
        // Spinner position 1 supplies the status and the picker supplies the zero-padded date.
        assertEquals("idp=5&idu=1&status=ออกดอก/ติดผล&plant_date=2025-01-10", URLDecoder.decode(sent("update_plant_status.php"), "UTF-8"))
        assertEquals("บันทึกข้อมูลเรียบร้อย", ShadowToast.getTextOfLatestToast())
        assertEquals("/pyomapp/get_plant_detail.php?idp=5", requests.last().path)
        // After the save and reload, the save button is hidden again.
        assertEquals(View.GONE, activity.view<View>(R.id.btnSaveStatus).visibility)
    }

    @Test
    fun withoutTheStatusListSaveSendsTheTreesStatusAndTheDateButtonsPaddedDate() {
        // An unparsable statuses reply leaves the spinner without a list, so saving falls back to
        // the tree's own status.
        val activity = open("ออกดอก/ติดผล", null, statuses = "oops")
        activity.view<View>(R.id.btnSelectDate).performClick()
        pickDate(2025, 0, 9)
        replies["update_plant_status.php"] = ok
        activity.view<View>(R.id.btnSaveStatus).performClick()
        awaitRequests(5)
        // Day 9 is padded to 09 in the sent date.
        assertEquals("idp=5&idu=1&status=ออกดอก/ติดผล&plant_date=2025-01-09", URLDecoder.decode(sent("update_plant_status.php"), "UTF-8"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aGalleryItemThatIsNoPictureIsNotUploaded() {
        val activity = open("กำลังเจริญเติบโต", null)
        activity.view<View>(R.id.tvPicSt).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        val notes = File.createTempFile("notes", ".txt").also { it.writeText("not a picture") }
        // A plain text file comes back as the picked image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        awaitRequests(4)
        assertEquals("ไม่สามารถอ่านรูปภาพได้", ShadowToast.getTextOfLatestToast())
        // Whatever the wait covered, none of the recorded requests is an upload.
        assertTrue(requests.none { it.path!!.endsWith("upload_plant_log.php") })
    }

    @Test
    fun galleryPhotoIsScaledTo1024WideUploadedAndTheStripReloads() {
        val activity = open("กำลังเจริญเติบโต", null)
        activity.view<View>(R.id.btnSelectDate).performClick()
        pickDate(2025, 0, 9)
        activity.view<View>(R.id.tvPicSt).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A 2000 by 1500 JPEG is the source picture.
        val photo = File.createTempFile("photo", ".jpg").also {
            ImageIO.write(java.awt.image.BufferedImage(2000, 1500, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
        replies["upload_plant_log.php"] = ok
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        awaitRequests(5)
        val upload = requests.first { it.path!!.endsWith("upload_plant_log.php") }
        // The multipart body is split at the boundary from the Content-Type header, and each
        // part's form name is mapped to its bytes.
        val reader = MultipartReader(upload.body, upload.getHeader("Content-Type")!!.substringAfter("boundary="))
        val parts = generateSequence { reader.nextPart() }
            .associate { it.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore("\"") to it.body.readByteArray() }
        // note is sent empty, and record_date comes from the earlier picker choice.
        assertEquals(listOf("5", "1", "", "2025-01-09"), listOf("idp", "idu", "note", "record_date").map { String(parts.getValue(it)) })
        val sentImage = ImageIO.read(parts.getValue("image").inputStream())
        // Scaled to 1024 wide with the aspect ratio kept: 1500 × 1024 / 2000 = 768.
        assertEquals(1024 to 768, sentImage.width to sentImage.height)
        assertEquals("บันทึกรูปภาพสำเร็จ", ShadowToast.getTextOfLatestToast())
        // A successful upload ends by reloading the photo strip.
        assertEquals("/pyomapp/get_plant_photos.php?idp=5", requests.last().path)
    }

    @Test
    fun photoViewChangesThePhotoDateAndDeletesThePhoto() {
        val detail = open("ออกดอก/ติดผล", null, """[{"id_photo":9,"idp":5,"photo_path":"uploads/log_9.jpg","record_date":"2025-01-09"}]""")
        detail.view<RecyclerView>(R.id.rvPhotos).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(detail).nextStartedActivity
        // The image URL joins the pyom.server property, pyomapp/ and the stored photo_path.
        assertEquals(System.getProperty("pyom.server") + "pyomapp/uploads/log_9.jpg", opened.getStringExtra("IMAGE_URL"))

        // The same intent opens two separate FullImageActivity instances, one for the date change
        // and one for the delete.
        val dated = Robolectric.buildActivity(FullImageActivity::class.java, opened).setup().get()
        dated.view<View>(R.id.btnEditDate).performClick()
        // Month 1 is February, so this picks 3 February 2025.
        pickDate(2025, 1, 3)
        replies["update_plant_photo_date.php"] = ok
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitRequests(4)
        // This date is not zero-padded (2025-2-3), unlike the detail screen, and note carries the
        // tree's status.
        assertEquals("idu=1&id_photo=9&record_date=2025-2-3&note=ออกดอก/ติดผล", URLDecoder.decode(sent("update_plant_photo_date.php"), "UTF-8"))
        // The photo view closes itself after a successful change.
        assertTrue(dated.isFinishing)

        val deleted = Robolectric.buildActivity(FullImageActivity::class.java, opened).setup().get()
        deleted.view<View>(R.id.btnDeleteFull).performClick()
        // The reply only has to be set before the confirmation, since the request is sent on the
        // positive button.
        replies["delete_plant_log.php"] = ok
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitRequests(5)
        assertEquals("id_photo=9", sent("delete_plant_log.php"))
        assertTrue(deleted.isFinishing)
    }

    @Test
    fun qrStickerOfTheTreeIsSavedToTheGallery() {
        val activity = open("กำลังเจริญเติบโต", null)
        activity.view<View>(R.id.btnGenQR).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val sticker = ((shadowOf(dialog).view as ImageView).drawable as BitmapDrawable).bitmap
        // The sticker bitmap is 500 by 590.
        assertEquals(500 to 590, sticker.width to sticker.height)
        // The positive button saves the sticker to the gallery.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("💾 บันทึกป้ายคิวอาร์ต้นที่ 5 ลงแกลเลอรีเรียบร้อยแล้วครับ!", ShadowToast.getTextOfLatestToast())
        context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The saved file name starts with the QR prefix, the tree emoji and the tree name.
            assertTrue(it.getString(0).startsWith("QR_🌳_มะม่วง_"))
        }
    }
}
