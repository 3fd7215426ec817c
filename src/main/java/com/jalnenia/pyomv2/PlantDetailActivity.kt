/*
 * Shows one tree fetched by the ID in the "IDP" extra. The user can update its growth status with
 * a date, upload a growth photo from the camera or the gallery, browse its photo album, see a
 * harvest countdown, and build a QR sticker that is saved to the gallery. onCreate starts two
 * separate network loads: the status list for the spinner and the tree itself. They can finish in
 * either order, so each callback selects the tree's status once the other's data is present.
 * selectedDate is shared. Both date pickers write it, and uploadPhotoLog reads it as the photo's
 * date. After the tree loads, its callback replaces the save button's listener.
 */
package com.jalnenia.pyomv2

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// The QR and gallery helpers are top-level so CreateQrCodeActivity shares them.

// 🛠️ ฟังก์ชันเพื่อสร้างรูป QR Code จากข้อมูลต้นไม้
// 1. ลิงก์ไปที่ไฟล์ PHP ข้อมูลต้นไม้
internal fun generateWebQRCode(idp: String): Bitmap? = generateQRCode("https://plants.example/app/index.php?idp=$idp")

/**
 * Encodes the text into a 500x500 zxing bit matrix, then copies each module into a black or white
 * pixel. Any exception, including an encoding failure, returns null instead of a bitmap.
 */
internal fun generateQRCode(content: String): Bitmap? {
    return try {
        val bitMatrix = com.google.zxing.MultiFormatWriter().encode(
            content,
            com.google.zxing.BarcodeFormat.QR_CODE,
            500,
            500,
            // UTF-8, so that Thai text reads back; without it zxing encodes as ISO-8859-1.
            mapOf(com.google.zxing.EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        // These sizes must match the 500x500 passed to encode, because the loop below reads
        // bitMatrix at every coordinate it visits.
        val width = 500
        val height = 500
        // RGB_565 is enough for pure black and white and uses 2 bytes per pixel, so 500*500*2 =
        // 500,000 bytes.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        // Sets pixels one at a time: 250,000 setPixel calls per code.
        for (x in 0 until width) {
            for (y in 0 until height) {
                bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        bitmap
    } catch (e: Exception) {
        android.util.Log.e("QR_ERROR", "เจนคิวอาร์พัง: ${e.message}")
        // Any encoding failure yields null, and the callers answer that with an error toast.
        null
    }
}

/**
 * Adds a MediaStore image row named after the plant and the current millisecond, then writes the
 * bitmap into it as JPEG at quality 100. For example, plantName "Mango" gives
 * "QR_Mango_<millis>.jpg".
 */
internal fun Context.saveQRCodeToGallery(bitmap: Bitmap, plantName: String) {

    // ✅ 1. ตั้งชื่อไฟล์
    val fileName = "QR_${plantName}_${System.currentTimeMillis()}.jpg"

    // ✅ 2. เตรียมข้อมูลไฟล์สำหรับ MediaStore
    val contentValues = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH exists only from API 29 (Q). On older versions the row is inserted without
        // a subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/BotanyQR")
        }
    }

    // insert can return null. Then nothing is written and this helper shows no toast.
    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

    // ✅ 3. เขียนรูปลงไฟล์ แล้วปิด stream อัตโนมัติ
    uri?.let {
        // openOutputStream may return null, which skips the write. use closes the stream even if
        // compress throws, and the toast runs only after compress returns.
        contentResolver.openOutputStream(it)?.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            Toast.makeText(this, "บันทึก QR Code ลงในแกลเลอรีแล้ว", Toast.LENGTH_SHORT).show()
        }
    }
}

class PlantDetailActivity : BaseActivity() {

    private lateinit var tvSelectedDate: TextView
    private lateinit var cvHarvestForecast: CardView
    private lateinit var spPlantSt:Spinner
    private lateinit var btnSaveStatus: Button
    /**
     * Set from the loaded tree. The edit menu passes it on as "" while it is still null.
     */
    private var nameb:String ?= null
    /**
     * onCreate overwrites this with the "IDP" extra, whose default is 0. Later code treats 0, not
     * -1, as the missing ID.
     */
    private var idp = -1
    /**
     * Starts at today. Both date pickers change it, and uploadPhotoLog formats it as the photo
     * date, so a photo taken without picking a date is sent with today's date.
     */
    private var selectedDate: Calendar = Calendar.getInstance()
    /**
     * Empty until loadPlantStatuses succeeds. indexOf on the empty list returns -1, so no spinner
     * selection is made before then.
     */
    private var statusList: List<String> = listOf()
    /**
     * Set by executeCameraCapture right before the camera launches. The TakePicture callback reads
     * it back, because that contract reports only success or failure, not the URI.
     */
    private var photoUri: Uri? = null

    // เก็บข้อมูลพืช
    private var currentPlant: Plant? = null

    // 📸 1. สร้างตัวแปรสำหรับรับค่าจาก Camera
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) photoUri?.let { uploadPhotoLog(it) }
    }

    // 🔑 2. เพิ่ม Permission Launcher อย่างปลอดภัย
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // ได้รับอนุญาตแล้ว ให้เรียกกล้องขึ้นมาบันทึกความคืบหน้าทันที
            executeCameraCapture()
        } else {
            // On denial the camera is not opened. The user can try again through the photo label
            // or the menu, which runs the permission check again.
            Toast.makeText(this, "จำเป็นต้องอนุญาตสิทธิ์การใช้กล้องเพื่อถ่ายภาพพืช", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The order matters: the layout must be inflated before any findViewById, and the lateinit
     * views must be assigned before the async callbacks that use them can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_plant_detail)

        setupWindowInsets()

        // 1. ตั้งค่า Toolbar
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.tbPlantDetail)
        // setSupportActionBar must come first. Without it supportActionBar is null and the also
        // block below is skipped.
        setSupportActionBar(toolbar)

        // The title, the white arrow tint and the back handler are applied only when an action bar
        // exists.
        supportActionBar?.also { ab ->
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
            toolbar.title = "ปรับปรุงสถานะปัจจุบัน"

            // คุมสีลูกศรผ่าน Drawable
            toolbar.navigationIcon?.setTint(Color.WHITE)

            // Tapping the arrow simply finishes this screen and returns to whatever launched it.
            toolbar.setNavigationOnClickListener { finish() }
        }

        // Must be assigned before updateStatusOnServer reads it on success. Reading a lateinit
        // field before assignment throws.
        btnSaveStatus = findViewById(R.id.btnSaveStatus)

        // 2. เตรียม UI Components
        tvSelectedDate = findViewById(R.id.tvSelectedDate)
        // The forecast card starts hidden. Only calculateHarvestForecast or the tree callback
        // shows it.
        cvHarvestForecast = findViewById(R.id.cvHarvestForecast)
        spPlantSt = findViewById(R.id.spPlantSt)

        // ตั้งค่าเริ่มต้น
        cvHarvestForecast.visibility = View.GONE

        // 3. รับค่า IDP และโหลดข้อมูล
        idp = intent.getIntExtra("IDP", 0)

        // An ID of 0 means the extra was missing, so neither load starts and the title and spinner
        // keep their layout defaults. loadPhotos below still runs, with idp 0.
        if (idp != 0) {
            // Both requests are enqueued together and either may answer first. Each callback
            // selects the tree's status in the spinner if the other has already arrived.
            loadPlantStatuses() // ดึง Dropdown
            loadPlantData()     // ดึงข้อมูลพืช
        } else {
            Toast.makeText(this, "ไม่พบรหัสต้นไม้", Toast.LENGTH_SHORT).show()
        }

        // 4. ✅ เปิดกล้อง
        findViewById<TextView>(R.id.tvPicSt).setOnClickListener {
            // Opens the chooser between taking a new photo and picking one from the gallery.
            startCameraIntent()
        }

        // 5. ✅ ระบบเลือกวันที่ (Date Picker)
        findViewById<Button>(R.id.btnSelectDate).setOnClickListener {
            // The picker opens on selectedDate, so reopening it shows the last picked day rather
            // than today.
            val year = selectedDate.get(Calendar.YEAR)
            val month = selectedDate.get(Calendar.MONTH)
            val day = selectedDate.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(this, { _, y, m, d ->
                selectedDate.set(y, m, d)
                // The month from DatePickerDialog is 0-based, so 1 is added. Month and day are
                // zero-padded, as in showDatePicker.
                val formatDate = String.format("%04d-%02d-%02d", y, m + 1, d) // รูปแบบสำหรับ Server
                tvSelectedDate.text = "วันที่บันทึก: $formatDate"
            }, year, month, day)

            // Picking a date only updates selectedDate and the label. Nothing is sent until the
            // save button is tapped.
            datePickerDialog.show()
        }

        // 6. ✅ ระบบบันทึก "สถานะการเจริญเติบโต" (Init Save Button)
        btnSaveStatus.setOnClickListener {
            // The spinner holds the statuses from loadPlantStatuses; without them nothing is saved.
            // Once the tree has loaded, loadPlantData replaces this listener with one that falls
            // back to the tree's stored status.
            val selectedStatus = spPlantSt.selectedItem?.toString() ?: return@setOnClickListener

            // ✅ ดึงเฉพาะวันที่ออกจาก TextView: the text after its label, whichever label a picker wrote
            val rawDateText = tvSelectedDate.text.toString()
                .substringAfter(": ")
                .trim()

            // เรียกใช้งาน API
            updateStatusOnServer(selectedStatus, rawDateText)
        }

        // 7. โหลดอัลบั้มรูปถ่ายพืช
        loadPhotos()

        // 8. ปุ่มสร้าง QR Code สำหรับติดป้าย
        findViewById<Button>(R.id.btnGenQR).setOnClickListener {
            // ✅ ดึงชื่อต้นไม้ แล้วแทนที่ช่องว่างทั้งหมดด้วยขีดล่าง (_)
            val rawTitle = findViewById<TextView>(R.id.tvDetailTitle).text.toString()
            // The title already holds the emoji prefix and a space from loadPlantData, so "🌳 Mango
            // Tree" becomes "🌳_Mango_Tree". Before the tree loads, the layout's own title text is
            // used.
            val plantNameNoSpaces = rawTitle.replace(" ", "_")

            // ✅ ส่งค่าที่จัดฟอร์แมตเสร็จแล้ว (ไม่มีช่องว่าง) เข้า showQRDialog
            showQRDialog(idp.toString(), plantNameNoSpaces)
        }
    }

    /**
     * Does nothing beyond super. The tree is reloaded only after a successful status save, not on
     * return from other screens.
     */
    override fun onResume() {
        super.onResume()
    }

    /**
     * Handles results started with startActivityForResult. In the code here that is the gallery
     * pick, request code 101. Camera photos come through the takePicture launcher instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick returns a non-OK result, so nothing is uploaded.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> photoUri?.let { uploadPhotoLog(it) } // ถ่ายใหม่
                101 -> { // เลือกจากแกลเลอรี
                    // data.data is the content URI of the chosen image. A result without it is
                    // ignored.
                    data?.data?.let { uri -> uploadPhotoLog(uri) }
                }
            }
        }
    }

    /**
     * Offers two choices. The item index follows the options array: 0 is the camera, 1 is the
     * gallery.
     */
    private fun startCameraIntent() {
        val options = arrayOf("ถ่ายรูปใหม่", "เลือกจากแกลเลอรี")

        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("บันทึกการเติบโต")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> openCameraForLog()
                    1 -> openGallery()
                }
            }
            .show()
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK).apply { type = "image/*" }
        startActivityForResult(intent, 101) // ใช้ requestCode 101
    }

    /**
     * Checks the camera permission at runtime. If it is missing, the request launcher calls
     * executeCameraCapture once the user grants it, so the camera opens either way.
     */
    private fun openCameraForLog() {
        // ตรวจสอบก่อนเลย ว่าเครื่องให้สิทธิ์กล้องแล้วหรือยัง? (Android 6.0+)
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.CAMERA
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // ✅ 1. ถ้าอนุญาตแล้ว: เรียกกล้องทำงานทันที
            executeCameraCapture()

        } else {
            // 🔑 2. ถ้ายังไม่อนุญาต: ยิงกล่องขออนุญาต (Permission Dialog)
            requestCameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
        }
    }

    // 📦 ฟังก์ชันกลางสำหรับเปิดกล้องเพื่อไม่ให้โค้ดซ้ำซ้อน
    private fun executeCameraCapture() {
        // The millisecond timestamp gives each capture its own file name in the app's external
        // cache directory.
        val photoFile = File(externalCacheDir, "log_${System.currentTimeMillis()}.jpg")
        // The authority must equal a FileProvider declared in the manifest as
        // "<package>.fileprovider". Otherwise getUriForFile throws IllegalArgumentException.
        photoUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile)
        photoUri?.let {
            takePicture.launch(it)
        }
    }

    /**
     * Decodes the image at full size and scales it to 1024 px wide, keeping the aspect ratio. It
     * then re-encodes it as JPEG 75 and posts it as a multipart form with idp, uid, status and the
     * photo date.
     */
    private fun uploadPhotoLog(uri: Uri) {
        // 1. 🎨 โหลดและย่อรูป
        val originalBitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        // decodeStream returns null for data it cannot decode, and a null stream also leaves the
        // bitmap null. Either way the upload stops here.
        if (originalBitmap == null) {
            Toast.makeText(this, "ไม่สามารถอ่านรูปภาพได้", Toast.LENGTH_SHORT).show()
            return
        }
        val targetWidth = 1024 // 📏 ความกว้างเป้าหมาย
        // Height follows the source's aspect ratio. For example, 4000x3000 gives a ratio of 0.75
        // and a height of 768. Smaller images are enlarged the same way: 800x600 also becomes
        // 1024x768.
        val ratio = originalBitmap.height.toDouble() / originalBitmap.width.toDouble()
        val targetHeight = (targetWidth * ratio).toInt()

        val finalBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true)
        val stream = ByteArrayOutputStream()
        // Quality 75 trades some detail for a smaller upload than the saved QR's quality 100.
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
        val bytes = stream.toByteArray()

        // 2. 📦 เตรียม Part รูปภาพ
        val requestFile = RequestBody.create("image/jpeg".toMediaTypeOrNull(), bytes)
        // "image" is the form field name the server reads the file from. The file name is another
        // timestamped "log_" name, separate from the camera file's name.
        val imagePart = MultipartBody.Part.createFormData("image", "log_${System.currentTimeMillis()}.jpg", requestFile)

        // 3. 📑 ข้อมูลข้อความสำหรับส่งไป PHP (ใส่ idp และ uid ให้ครบสมบูรณ์)
        val idpBody = idp.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        // The logged-in user's ID, stored by SharedPrefManager, is sent so the server can tell who
        // added the photo.
        val uidInt = SharedPrefManager.getInstance(this).userId // ดึงค่า UID
        val uidBody = uidInt.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        // ✅ 1. ดึงข้อมูลวันที่จาก Calendar จะส่งไป PHP เป็น String
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        // Formats selectedDate as yyyy-MM-dd. Without a picked date this is today.
        val dateStr = dateFormat.format(selectedDate.time) // แปลง Calendar เป็น String

        // ✅ 2. ตรวจสอบว่าเป็นสถานะ "ออกดอก" หรือไม่ เพื่อส่งสถานะนั้นไปด้วย
        val selectedItem = spPlantSt.selectedItem?.toString()
        // A status is sent only when the spinner's item equals the flowering literal compared
        // here. It is then sent as the longer flowering/fruiting value; any other item sends an
        // empty string.
        val plantStatus = if (selectedItem == "ออกดอก") "ออกดอก/ติดผล" else ""

        val statusBody = plantStatus.toRequestBody("text/plain".toMediaTypeOrNull())
        val datePhotoBody = dateStr.toRequestBody("text/plain".toMediaTypeOrNull())

        // 4. 🚀 ยิง API
        RetrofitClient.getInstance().uploadPlantLog(idpBody, uidBody, statusBody, datePhotoBody, imagePart)
            .enqueue(PhotoLogUploadCallback(originalBitmap, finalBitmap, this))
    }


    // 🔄 ฟังก์ชันสำหรับเรียกใช้ API ของ Retrofit
    private fun loadPlantData() {
        // Fetches one tree, fills the header texts and the forecast card, selects its status in
        // the spinner and rebinds the date label and the save button.
        RetrofitClient.getInstance().getPlantDetail(idp).enqueue(object : Callback<Plant> {
            override fun onResponse(call: Call<Plant>, response: Response<Plant>) {
                // A non-2xx response or an empty body changes nothing and shows no message.
                if (response.isSuccessful) {
                    response.body()?.let { plant ->
                        // ✅ ให้ Activity นี้ (this@PlantDetailActivity) เป็นคนเรียก ID ของตัวมันเอง
                        val tvSelectedDate = this@PlantDetailActivity.findViewById<TextView>(R.id.tvSelectedDate)
                        // These locals shadow the fields of the same names but find the same
                        // views.
                        val cvHarvestForecast = this@PlantDetailActivity.findViewById<CardView>(R.id.cvHarvestForecast)

                        // 🟩 เช็ค last_photo_date ว่ามีจริงไหม
                        val lastPhotoDate = plant.last_photo_date

                        // A missing, empty or all-zero date counts as no flowering photo yet, so
                        // the card is hidden.
                        if (lastPhotoDate.isNullOrEmpty() || lastPhotoDate == "0000-00-00") {
                            tvSelectedDate.text = "วันที่เริ่มนับ: ยังไม่มีประวัติการถ่ายรูปดอก/ผล"
                            cvHarvestForecast.visibility = View.GONE
                        } else {
                            // 🟩 เรียกใช้ฟังก์ชันภายใน Activity นี้ (หรือใช้ this@PlantDetailActivity)
                            tvSelectedDate.text = "วันที่เริ่มนับ: $lastPhotoDate"
                            // The card is shown before calculateHarvestForecast runs. That method
                            // can hide it again if the date fails to parse or harvest_days is not
                            // positive.
                            cvHarvestForecast.visibility = View.VISIBLE

                            // 🚀 ส่งค่าไปคำนวณพยากรณ์
                            this@PlantDetailActivity.calculateHarvestForecast(lastPhotoDate, plant.harvest_days ?: 120)
                        }

                        // 🍀 เรียกใช้ findViewById ผ่าน this@PlantDetailActivity เสมอ
                        this@PlantDetailActivity.findViewById<TextView>(R.id.tvDetailTitle).text = "🌳 ${plant.nameb ?: "ไม่ระบุชื่อ"}"
                        // Nullable fields in these string templates print as the text "null".
                        this@PlantDetailActivity.findViewById<TextView>(R.id.tvDetailIdp).text = "🆔 ${plant.idp}"
                        this@PlantDetailActivity.findViewById<TextView>(R.id.tvDetailLocation).text = "📍 ${plant.zones} : ${plant.plots}"
                        this@PlantDetailActivity.findViewById<TextView>(R.id.tvDetailPlantDate).text = "📅 วันที่เริ่มปลูก: ${plant.plant_date}"

                        // เก็บชื่อต้นไม้และข้อมูลพืชไว้ใช้ในเมนู
                        this@PlantDetailActivity.nameb = plant.nameb
                        // Kept for the care menu, which reads zones and plots, and for
                        // loadPlantStatuses when the statuses arrive after the tree.
                        this@PlantDetailActivity.currentPlant = plant

                        // ✅ ดึงปุ่มบันทึกจาก XML
                        val btnSaveStatus = this@PlantDetailActivity.findViewById<Button>(R.id.btnSaveStatus)

                        // เลือกสถานะเริ่มต้นตามค่าใน DB
                        val position = this@PlantDetailActivity.statusList.indexOf(plant.status)
                        // -1 when the statuses have not loaded yet or the stored status is not
                        // among them. The spinner is then left as it is.
                        if (position != -1) {
                            this@PlantDetailActivity.spPlantSt.setSelection(position)
                        }

                        // Flowering/fruiting recomputes the forecast, growing hides the card, and
                        // harvest leaves the card exactly as the branch above set it.
                        when (plant.status) {
                            "ออกดอก/ติดผล" -> {
                                // Without a last photo date (missing, empty or all zeros), the
                                // forecast counts from plant_date instead.
                                val safeForecastDate = plant.last_photo_date?.takeUnless { it.isEmpty() || it == "0000-00-00" } ?: plant.plant_date
                                // With a last photo date, this repeats the call above with the
                                // same arguments. Without one, it counts from plant_date and can
                                // show the card the branch above hid.
                                this@PlantDetailActivity.calculateHarvestForecast(safeForecastDate, plant.harvest_days ?: 120)
                            }
                            "กำลังเจริญเติบโต" -> {
                                // A growing tree never shows the forecast, even if it has a last
                                // photo date.
                                this@PlantDetailActivity.findViewById<CardView>(R.id.cvHarvestForecast).visibility = View.GONE
                            }
                            "เก็บเกี่ยวผลผลิต" -> {
                            }
                        }

                        // The date label becomes tappable. Tapping it opens showDatePicker and
                        // makes the save button visible.
                        val btnPickDate = this@PlantDetailActivity.findViewById<TextView>(R.id.tvSelectedDate)
                            // 📅 2. กดที่ "วันที่บันทึก" เพื่อให้ปุ่มบันทึกโผล่
                            btnPickDate.setOnClickListener {
                            // แสดง DatePicker
                            this@PlantDetailActivity.showDatePicker(btnPickDate)
                            // ✅ เสกปุ่มบันทึกให้โผล่ขึ้นมาทันที!
                            btnSaveStatus.visibility = View.VISIBLE
                        }

                        // 🔄 3. กดปุ่มบันทึก -> ส่งค่าวันที่ไป Server
                        btnSaveStatus.setOnClickListener {
                            // Falls back to the tree's stored status when the spinner is empty.
                            val currentStatus = (this@PlantDetailActivity.spPlantSt.selectedItem ?: plant.status).toString()
                            // ✅ ดึงเฉพาะวันที่ออกจาก TextView: the text after its label, whichever label a picker wrote
                            val rawDateText = tvSelectedDate.text.toString()
                                .substringAfter(": ")

                            // Unlike the listener set in onCreate, this one does not trim the
                            // date. substringAfter returns the whole label when it holds no ": ".
                            this@PlantDetailActivity.updateStatusOnServer(currentStatus, rawDateText)
                        }
                    }
                }
            }

            // Network errors show a toast and leave the screen as it was.
            override fun onFailure(call: Call<Plant>, t: Throwable) {
                Toast.makeText(this@PlantDetailActivity, "โหลดข้อมูลล้มเหลว", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ✅ ดึงสถานะจาก Server และใส่ลง Spinner
    private fun loadPlantStatuses() {
        // Fills the spinner from the server's status list.
        RetrofitClient.getInstance().getPlantStatuses().enqueue(object :
            Callback<List<String>> {
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                if (response.isSuccessful) {
                    // A null body becomes an empty list. The spinner then has no selection, and
                    // the listener set in onCreate returns without saving.
                    statusList = response.body() ?: listOf()
                    val adapter = ArrayAdapter(
                        this@PlantDetailActivity,
                        android.R.layout.simple_spinner_item,
                        statusList
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    // Setting a new adapter resets the selection to the first item, so the tree's
                    // status is reselected right after.
                    spPlantSt.adapter = adapter
                    // The tree may have arrived first; select its status now.
                    currentPlant?.let { plant -> statusList.indexOf(plant.status).takeIf { it != -1 }?.let { spPlantSt.setSelection(it) } }
                }
            }
            // Without statuses the spinner stays empty. The save listener that loadPlantData
            // installs then falls back to the stored status.
            override fun onFailure(call: Call<List<String>>, t: Throwable) {
                Toast.makeText(this@PlantDetailActivity, "โหลดข้อมูลสถานะล้มเหลว", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // 🧮 ฟังก์ชันคำนวณพยากรณ์วันเก็บเกี่ยว
    private fun calculateHarvestForecast(dateStr: String, daysToHarvest: Int) {
        // Parses and prints dates as yyyy-MM-dd, matching what the server sends and receives.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())

        // ✅ ดึงชื่อที่เตรียมไว้ใน Layout XML มาใช้
        val tvCountdown = findViewById<TextView>(R.id.tvHarvestCountdown)
        val pbHarvest = findViewById<ProgressBar>(R.id.pbHarvest)

        try {
            // 1. ซ่อนการ์ดถ้า dateStr ว่าง หรือค่าผิดพลาด
            if (dateStr.isEmpty() || dateStr == "0000-00-00" || daysToHarvest <= 0) {
                cvHarvestForecast.visibility = View.GONE
                return
            }

            // 2. ปั้น Date จริง
            val targetDate = sdf.parse(dateStr) ?: return

            // 3. คำนวณ Target Date + จำนวนวันเก็บเกี่ยว
            val calendar = Calendar.getInstance()
            calendar.time = targetDate
            // DAY_OF_YEAR carries past the year end. A start 120 days before today with 120
            // harvest days lands on today.
            calendar.add(Calendar.DAY_OF_YEAR, daysToHarvest)
            val harvestDate = calendar.time

            // 4. คำนวณจำนวนวันที่เหลือ
            val today = Date()
            val diffInMillis = harvestDate.time - today.time
            // The parsed date is midnight, and ceil rounds part-days up. If the harvest is 0.5
            // days away, 1 day remains. If it was 0.5 days ago, ceil gives 0, which counts as due.
            val daysRemaining = Math.ceil(diffInMillis / (1000.0 * 60 * 60 * 24)).toInt()

            // 5. ปั้น UI
            cvHarvestForecast.visibility = View.VISIBLE
            // Progress runs from 0 to the full harvest length in days.
            pbHarvest.max = daysToHarvest

            // เช็ค daysRemaining ว่าติดลบ หรือ ครบเวลาเก็บเกี่ยวแล้วหรือยัง
            if (daysRemaining <= 0) {
                tvCountdown.text = "ถึงกำหนดเก็บเกี่ยวแล้ว!\n(${sdf.format(harvestDate)})"
                tvCountdown.setTextColor(Color.RED)
                // When harvest is due or past, the bar is filled and tinted red.
                pbHarvest.progress = daysToHarvest
                pbHarvest.progressTintList = ColorStateList.valueOf(Color.RED)
            } else {
                tvCountdown.text = "อีกประมาณ $daysRemaining วันจะสุก\n(${sdf.format(harvestDate)})"
                tvCountdown.setTextColor(Color.parseColor("#1976D2"))

                // For example, 120 harvest days with 30 remaining gives 90 elapsed. A start date
                // in the future gives a negative value, which is shown as 0.
                val daysElapsed = daysToHarvest - daysRemaining
                pbHarvest.progress = if (daysElapsed >= 0) daysElapsed else 0
                // Clearing the tint restores the theme color that the red branch may have replaced
                // earlier.
                pbHarvest.progressTintList = null
            }

        } catch (e: Exception) {
            // Errors from parsing or from the views hide the card rather than show partial values.
            cvHarvestForecast.visibility = View.GONE // กันไว้ถ้าการคำนวณพลาด
            e.printStackTrace()
        }
    }

    // 🖼️ ดึงอัลบั้มรูปถ่ายของต้นนี้
    internal fun loadPhotos() {
        // Photos are laid out in one horizontal row.
        val rv = findViewById<RecyclerView>(R.id.rvPhotos)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The response is handled by PhotosCallback, which receives the list and this activity.
        RetrofitClient.getInstance().getPlantPhotos(idp).enqueue(PhotosCallback(rv, this))
    }

    // 💾 ✅ ส่งวันที่กับสถานะไปบันทึกลง Database
    private fun updateStatusOnServer(status: String, date: String) {

        // 1. ดึง UID ของผู้ใช้ที่ล็อกอิน (เพื่อเก็บ Log)
        val userId = SharedPrefManager.getInstance(this).userId

        // 2. ยิง API ส่ง idp, uid, status, date ไปที่ PHP
        RetrofitClient.getInstance().updatePlantStatus(idp, userId, status, date)
            .enqueue(object : Callback<Map<String, String>> {
                // The reply is a string map. Only its "status" and "message" keys are read.
                override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                    if (response.isSuccessful && response.body() != null) {
                        val resMap = response.body()!!
                        val statusVal = resMap["status"]
                        val messageVal = resMap["message"] ?: ""

                        // Only the exact value "success" counts. Any other status shows the
                        // server's message, or an empty one if it sent none.
                        if (statusVal == "success") {
                            Toast.makeText(this@PlantDetailActivity, "บันทึกข้อมูลเรียบร้อย", Toast.LENGTH_SHORT).show()

                            // ✅ สั่ง Refresh ข้อมูลใหม่
                            loadPlantData()

                            // The save button is hidden again until the date label is tapped once
                            // more.
                            btnSaveStatus.visibility = View.GONE
                        } else {
                            Toast.makeText(this@PlantDetailActivity, "ล้มเหลว: $messageVal", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // A non-2xx response or a missing body is reported without details.
                        Toast.makeText(this@PlantDetailActivity, "เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                    // Shows the exception message from the failed call.
                    Toast.makeText(this@PlantDetailActivity, "การเชื่อมต่อล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // 📅 ฟังก์ชันสำหรับสร้างหน้าต่างเลือกวันที่ (DatePicker)
    private fun showDatePicker(textView: TextView) {
        // Always opens on today, unlike the onCreate picker, which opens on selectedDate.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val dateSetListener = DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
            // ปั้น String ให้อยู่ในรูป YYYY-MM-DD
            val formattedDate = String.format("%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay)
            // The label differs from the one onCreate's picker writes, but both keep ": " before
            // the date, so both save listeners can extract it.
            textView.text = "วันที่ออกดอก/ติดผล: $formattedDate"
            // The photo upload reads the same picked date.
            selectedDate.set(selectedYear, selectedMonth, selectedDay)
        }

        // Nothing is saved here. The save button sends the label's date.
        DatePickerDialog(this, dateSetListener, year, month, day).show()
    }

    // 🧬 รวมรูป QR กับข้อความชื่อต้นไม้ด้านล่างเป็นสติ๊กเกอร์
    private fun createFinalSticker(qrSource: Bitmap, labelText: String): Bitmap {
        // สร้าง Bitmap ใหม่ เผื่อพื้นที่ด้านล่างไว้สำหรับข้อความ
        val finalWidth = qrSource.width
        // Adds 90 px below the code for the label. A 500 px code gives a 500x590 sticker.
        val finalHeight = qrSource.height + 90 // เพิ่มความสูงอีก 90 pixel

        // ARGB_8888 rather than the QR's RGB_565, since anti-aliased text is drawn onto it.
        val finalBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(finalBitmap)

        // 1. พ่นสีพื้นหลังเป็นสีขาว
        canvas.drawColor(Color.WHITE)

        // 2. วาดรูป QR เดิมที่มุมบนซ้าย (0,0)
        canvas.drawBitmap(qrSource, 0f, 0f, null)

        // 3. Paint สำหรับตัวอักษรตัวหนา
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 24f
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
            // A bold default typeface at 24 px. Text is centered on x because of Align.CENTER.
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        }

        // 4. ⛓️ วาดข้อความตรงกลางแนวนอน ใต้รูป QR
        val centerX = canvas.width / 2f
        // The text baseline is 50 px below the code, at y 550 in a 590 px bitmap. That leaves room
        // for descenders at 24 px.
        val textY = qrSource.height + 50f // ต่ำกว่ารูป QR 50 pixel

        // A label wider than the bitmap is clipped at both edges, because the text is centered and
        // never wrapped.
        canvas.drawText(labelText, centerX, textY, textPaint)

        return finalBitmap
    }

    // 🚀 แสดง Dialog รูป QR พร้อมปุ่มบันทึกลงเครื่อง
    private fun showQRDialog(idp: String, plantName: String) {

        // Trims the ID before building the link. A null result falls through to the error toast
        // below.
        val qrBitmap = generateWebQRCode(idp.trim())

        if (qrBitmap != null) {

            // 2. ✅ รวมรูป QR กับข้อความชื่อและรหัสต้น
            val finalQrBitmap = createFinalSticker(qrBitmap, "$plantName รหัสประจำต้น $idp")

            // 3. ✅ เตรียม ImageView สำหรับแสดงใน Dialog
            val imageView = ImageView(this).apply {
                // Shows the full sticker, not only the bare code.
                setImageBitmap(finalQrBitmap)
                // Adds 40 px of padding on every side so the white sticker stands apart from the
                // dialog edges.
                setPadding(40, 40, 40, 40)
                adjustViewBounds = true
            }

            // The dialog has a close button and a save button. Only saving touches storage.
            android.app.AlertDialog.Builder(this)
                .setTitle("🖨️ QR Code ติดต้นไม้")
                .setView(imageView)
                .setNegativeButton("ปิด", null)
                .setPositiveButton("บันทึกลงเครื่อง") { _, _ ->
                    try {
                        // ✅ 4. บันทึกรูปสติ๊กเกอร์ลงแกลเลอรี
                        saveQRCodeToGallery(finalQrBitmap, plantName)

                        // Shown after saveQRCodeToGallery returns, alongside any toast the helper
                        // shows itself.
                        Toast.makeText(
                            this,
                            "💾 บันทึกป้ายคิวอาร์ต้นที่ $idp ลงแกลเลอรีเรียบร้อยแล้วครับ!",
                            Toast.LENGTH_LONG
                        ).show()

                    } catch (e: Exception) {
                        // Exceptions thrown while saving are reported here instead of closing the
                        // app.
                        Toast.makeText(this, "❌ เซฟล้มเหลว: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }.show()
        } else {
            // Reached when generateQRCode caught an exception and returned null.
            Toast.makeText(this, "❌ เกิดข้อผิดพลาดในการสร้างรูปภาพคิวอาร์", Toast.LENGTH_SHORT).show()
        }
    }


    // รายการเมนู
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returning true makes the inflated menu visible.
        menuInflater.inflate(R.menu.detailplant_menu, menu)
        return true
    }

    // การจัดการ
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true. Other items go to super.
        return when (item.itemId) {
            R.id.ItemPlantEdit -> {
                // เมื่อกดเมนูนี้ ให้ไปยังหน้า EditPlantActivity
                val intent = Intent(this, EditPlantActivity::class.java)
                // Editing receives the ID and the name. The name is "" if the tree has not loaded
                // yet.
                intent.putExtra("IDP", idp)
                intent.putExtra("NAMEB", nameb ?: "")
                startActivity(intent)
                true // คืนค่า true เพื่อบอกว่าเราจัดการเอง
            }
            R.id.ItemPhoto -> {
                // Same chooser as tapping the photo label.
                startCameraIntent()
                true
            }

            // Builds the same sticker as the QR button, from the current title text.
            R.id.ItemQRPlant -> {
                val rawTitle = findViewById<TextView>(R.id.tvDetailTitle).text.toString()
                val plantNameNoSpaces = rawTitle.replace(" ", "_")
                showQRDialog(idp.toString(), plantNameNoSpaces)
                true
            }
            // Opens the care screen for this tree and passes its location along.
            R.id.ItemShowCare -> {
                val intentCare = Intent(this, PlantCareActivity::class.java)
                intentCare.apply {
                    putExtra("IDP", idp)

                    //ส่งค่าโซน และแปลง ไปให้หน้า PlantCareActivity
                    putExtra("ZONE", currentPlant?.zones ?:"")
                    // Zone and plot are sent as "" when the tree has not loaded.
                    putExtra("PLOT", currentPlant?.plots ?:"")
                }
                startActivity(intentCare)
                return true
            }
            // Starts the main screen and closes this one, so Back does not return here.
            R.id.ItemHome -> {
                // ไปหน้าหลัก แล้วปิดหน้านี้
                startActivity(Intent(this, MainActivity::class.java))
                // finish runs right after startActivity, so this screen leaves the back stack.
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
