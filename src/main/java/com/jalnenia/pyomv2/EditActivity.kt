/*
 * Lets the user edit one plant record received through the intent and send it to the server,
 * optionally with a replacement photo. onCreate fills the form from the record and loads the
 * current server image. The camera and gallery launchers both set imageUri, which saveData reads.
 * saveData copies that image into a cache file, sends every field as multipart text, and handles
 * the JSON status in a Retrofit callback. photoUri must be set before the camera launches, because
 * the camera callback only reports success and reads the target from that field.
 */
package com.jalnenia.pyomv2

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Needs a Botany under the "BOTANY_DATA" extra and finishes at once without one.
 */
class EditActivity : BaseActivity() {

    private lateinit var etName: EditText
    private lateinit var etName1: EditText
    private lateinit var etName2: EditText
    private lateinit var etHarvestdays: EditText
    private lateinit var etSeason: AutoCompleteTextView
    private lateinit var spType: AutoCompleteTextView
    /**
     * Set in onCreate only after the null check. The save button is wired after that, so saveData
     * never reads it unset.
     */
    private lateinit var botany: Botany

    // ตัวแปรเก็บ URI ของรูปภาพ (ได้ทั้งจากกล้อง และ รูปภาพภายนอก)
    private var imageUri: Uri? = null
    // ตัวแปรเก็บ URI ชั่วคราวสำหรับรูปที่ถ่ายจากกล้อง
    private var photoUri: Uri? = null

    /**
     * A category's position in this array is the typeb value that is stored. On load, typeb "2"
     * displays "ไม้เลื้อย", and on save that label is sent back as "2". Reordering the array
     * changes what existing records mean.
     */
    private val categories = arrayOf(
        "ไม้ยืนต้น",
        "ไม้ล้มลุก",
        "ไม้เลื้อย",
        "ไม้ประดับ",
        "พืชผักสวนครัว",
        "สมุนไพร"
    )

    // ------------------------------------------------------------
    // 1. ตัวแปรจัดการ ActivityResultLauncher
    // ------------------------------------------------------------

    // ตัวจัดการการเลือกรูปจากแกลเลอรี/ไฟล์
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // GetContent returns null when the picker is cancelled, so an earlier choice of image
            // is kept.
            imageUri = uri
            findViewById<ImageView>(R.id.ivEditPlant).setImageURI(uri)
        }
    }

    // ตัวจัดการการถ่ายรูป (Camera Capture)
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
        if (isSuccess) {
            // การถ่ายภาพสำเร็จ (ใน photoUri จะเป็นไฟล์รูปที่ถ่ายไว้)
            // กำหนดให้ imageUri เป็น photoUri เพื่อใช้เป็นไฟล์รูปที่จะอัปโหลด
            photoUri?.let { uri ->
                imageUri = uri
                // imageUri only takes the camera file on success. A cancelled capture leaves any
                // earlier pick in place.
                findViewById<ImageView>(R.id.ivEditPlant).setImageURI(uri)
            }
        }
    }

    // ------------------------------------------------------------
    // 2. onCreate
    // ------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_edit)
        setupWindowInsets()

        // 1. Toolbar Setup
        val toolbar = findViewById<Toolbar>(R.id.toolbarEditB)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        findViewById<TextView>(R.id.tvTitleEditB).text = "แก้ไขข้อมูลพรรณไม้"
        // Leaving this way sets no result, so the caller receives the default RESULT_CANCELED.
        toolbar.setNavigationOnClickListener { finish() }

        // 2. รับ Data
        val botanyData = intent.getSerializableExtra("BOTANY_DATA") as? Botany
        // The safe cast turns a missing extra and an extra of another type into the same null
        // case. Returning here skips all view binding and listener setup.
        if (botanyData == null) {
            Toast.makeText(this, "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 3. UI Binding & Set Data
        etName = findViewById(R.id.etEditName)
        etName1 = findViewById(R.id.etEditName1)
        etName2 = findViewById(R.id.etEditName2)
        etHarvestdays = findViewById(R.id.etHarvestdays)
        etSeason = findViewById(R.id.etSeason)
        spType = findViewById(R.id.spEditType)

        // Setup Seasons (ไทย)
        val seasons = arrayOf("ฤดูร้อน", "ฤดูฝน", "ฤดูหนาว", "ตลอดปี", "ตามช่วงเวลาดอกออก")
        val seasonAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, seasons)
        etSeason.setAdapter(seasonAdapter)
        // Opens the suggestion list on tap, so a season can be picked without typing.
        etSeason.setOnClickListener { etSeason.showDropDown() }

        // Setup Spinner (ไทย)
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, categories)
        spType.setAdapter(adapter)
        spType.setOnClickListener { spType.showDropDown() }

        // ------------------------------------------------------------
        // 4. กำหนดค่าเดิมพร้อมแสดงรูปภาพ
        // ------------------------------------------------------------
        botany = botanyData
        etName.setText(botany.nameb)
        etName1.setText(botany.name1)
        etName2.setText(botany.name2)
        etHarvestdays.setText(botany.harvest_days.toString())
        // Passing false sets the text without running the adapter filter, so the dropdown does not
        // pop open while the form is being filled.
        etSeason.setText(botany.season, false)

        // ถ้า typeb ไม่ใช่ตัวเลข ให้ใช้ประเภทแรก
        val typeInt = botany.typeb?.toIntOrNull() ?: 0
        // typeb "3" shows "ไม้ประดับ", while values such as "6" or "-1" fall outside 0..5 and
        // leave the field empty.
        if (typeInt >= 0 && typeInt < categories.size) {
            spType.setText(categories[typeInt], false)
        } else {
            spType.setText("", false)
        }

        // *** UI Config: แสดงรูปเก่ามาให้ดู ***
        val ivEditPlant: ImageView = findViewById(R.id.ivEditPlant)
        // The URL depends only on idb: for idb 15 it is SERVER_ROOT followed by
        // "pyomapp/uploads/plant_15.jpg". A re-upload keeps the same URL, so both Glide caches are
        // skipped here to fetch the current file every time.
        val fixedImageUrl = "${RetrofitClient.SERVER_ROOT}pyomapp/uploads/plant_" + botany.idb + ".jpg"

        Glide.with(this)
            .load(fixedImageUrl) // โหลดรูปเก่าจาก URL ของระบบ
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(R.drawable.ic_launcher_background)
            .into(ivEditPlant)

        // 5. Set Listeners
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveData() }

        // เพิ่ม Listener สำหรับปุ่มเลือกรูปภาพใหม่
        findViewById<Button>(R.id.btnSelectImage).setOnClickListener {
            // สร้าง Builder เพื่อแสดง AlertDialog ให้ผู้ใช้เลือก
            val options = arrayOf<CharSequence>("ถ่ายรูปจากกล้อง", "เลือกรูปจากแกลเลอรี")
            // The which index follows the order of options: 0 is the camera and 1 is the gallery.
            AlertDialog.Builder(this)
                .setTitle("เลือกรูปภาพพรรณไม้")
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> {
                            // ถ่ายรูปจากกล้อง
                            photoUri = createImageUri()
                            // createImageUri never returns null in the code shown, but the let
                            // keeps the launch conditional on a URI existing.
                            photoUri?.let { takePicture.launch(it) }
                        }
                        1 -> {
                            // เลือกจากแกลเลอรี/ไฟล์
                            pickImage.launch("image/*")
                        }
                    }
                }
                .show()
        }
    }

    // ------------------------------------------------------------
    // 6. saveData()
    // ------------------------------------------------------------

    private fun saveData() {
        // 1. Prepare Data Parts
        val idPart = RequestBody.create("text/plain".toMediaTypeOrNull(), botany.idb.toString())

        // ข้อมูลชื่อต่างๆ
        val namePart = RequestBody.create("text/plain".toMediaTypeOrNull(), etName.text.toString())

        // ประเภท (typeb): the category's index "0".."5", as it is read back on load; other text goes as typed
        val typeText = categories.indexOf(spType.text.toString()).let { if (it >= 0) it.toString() else spType.text.toString() }
        val typePart = RequestBody.create("text/plain".toMediaTypeOrNull(), typeText)

        val name1Part = RequestBody.create("text/plain".toMediaTypeOrNull(), etName1.text.toString())
        val name2Part = RequestBody.create("text/plain".toMediaTypeOrNull(), etName2.text.toString())
        // Sent as raw text with no numeric check, so an empty field goes out as an empty string.
        val harvestDaysPart = RequestBody.create("text/plain".toMediaTypeOrNull(), etHarvestdays.text.toString())
        val seasonPart = RequestBody.create("text/plain".toMediaTypeOrNull(), etSeason.text.toString())

        // ID ของผู้ใช้
        val userIdPart = RequestBody.create(
            "text/plain".toMediaTypeOrNull(),
            SharedPrefManager.getInstance(this).userId.toString()
        )


        // 2. *** LOGIC: สร้าง MultipartBody.Part ของไฟล์รูปภาพ ***
        val imagePart: MultipartBody.Part? = imageUri?.let {
            // ใช้ getFileFromUri เพื่อแปลง Uri (ที่ได้จากแกลเลอรี/กล้อง) เป็น File
            getFileFromUri(it)?.let { file ->
                // สร้าง RequestBody สำหรับไฟล์
                val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())

                // สร้าง Part สำหรับ Multipart
                MultipartBody.Part.createFormData("image", file.name, requestFile)
            }
        }

        // 3. Call API
        RetrofitClient.getInstance().updateBotanyWithImage(
            idPart,
            userIdPart,
            namePart,
            typePart,
            name1Part,
            name2Part,
            harvestDaysPart,
            seasonPart,
            imagePart // ส่ง MultipartBody.Part
        ).enqueue(object : Callback<Any> {
            // Retrofit on Android delivers this callback on the main thread, which is why Toasts
            // and finish are called directly.
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.isSuccessful && response.body() != null) {
                    // The body is read as a key/value map. "success" returns RESULT_OK and closes
                    // the screen. "access_denied" closes it without a result. Any other status
                    // keeps the form open so the user can retry.
                    val resMap = response.body() as Map<String, Any>
                    val status = resMap["status"] as String?
                    val message = resMap["message"] as String? ?: ""

                    if (status == "success") {
                        Toast.makeText(this@EditActivity, "บันทึกข้อมูลเรียบร้อย", Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else if (status == "access_denied") {
                        Toast.makeText(this@EditActivity, "ล้มเหลว: $message", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(this@EditActivity, "ข้อผิดพลาด: $message", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Covers non-2xx codes and 2xx responses without a body.
                    Toast.makeText(this@EditActivity, "เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                }
            }

            // Network or conversion failure. The form stays open with its data.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                Toast.makeText(this@EditActivity, "ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ------------------------------------------------------------
    // 7. Helper Functions
    // ------------------------------------------------------------

    /** สร้าง URI ชั่วคราวสำหรับบันทึกรูปที่ถ่ายจากกล้อง */
    private fun createImageUri(): Uri? {
        // Every capture uses the same file name in filesDir, so each new photo overwrites the
        // previous one. The authority must match a FileProvider declared for this package that
        // exposes filesDir.
        val file = File(filesDir, "camera_photo.jpg")
        return FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
    }

    /** แปลง URI (content:// หรือ file://) เป็น File ชั่วคราวในเครื่อง */
    private fun getFileFromUri(uri: Uri): File? {
        // Returns null when the resolver cannot open the URI, and saveData then sends no image.
        val inputStream: InputStream = contentResolver.openInputStream(uri) ?: return null
        // A content URI is not a readable path, so the bytes are copied to a real File that
        // asRequestBody can stream. The fixed name means each save overwrites the previous copy.
        val tempFile = File(cacheDir, "upload_image.jpg")
        // The whole stream is copied before either stream is closed, and use closes both even when
        // the copy throws. The file returned therefore holds the complete image.
        inputStream.use { input -> FileOutputStream(tempFile).use { input.copyTo(it) } }
        // The file stays in cacheDir after the upload and is replaced by the next save.
        return tempFile
    }
}
