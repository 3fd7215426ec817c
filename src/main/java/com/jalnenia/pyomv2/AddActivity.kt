/*
 * Collects a new plant record from a form and posts it, with an optional photo, to the server.
 * onCreate binds the text fields and the two dropdowns. The picker dialog launches either the
 * camera or the gallery contract, and both callbacks store the chosen image in imageUri and
 * preview it. saveNewData turns every field into a text/plain part and copies imageUri into a
 * cache file for the image part. It then enqueues insertBotany, and only a "success" status sets
 * RESULT_OK and closes the screen.
 */
package com.jalnenia.pyomv2

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class AddActivity : BaseActivity() {

    private lateinit var etName: EditText
    private lateinit var etName1: EditText
    private lateinit var etName2: EditText
    private lateinit var etHarvestdays: EditText
    private lateinit var etSeason: AutoCompleteTextView
    private lateinit var spType: AutoCompleteTextView

    /**
     * imageUri is the image that will be uploaded. photoUri is only the camera's target file and
     * is copied into imageUri once a capture succeeds, so a cancelled capture keeps the earlier
     * choice.
     */
    private var imageUri: Uri? = null
    private var photoUri: Uri? = null

    /**
     * The order here sets the number sent as typeb. For example, picking the third entry sends
     * "2", so reordering or inserting entries changes what the server stores.
     */
    private val categories = arrayOf(
        "ไม้ยืนต้น", "ไม้ล้มลุก", "ไม้เลื้อย",
        "ไม้ประดับ", "พืชผักสวนครัว", "สมุนไพร"
    )

    // 1. รับรูปจากอัลบั้ม
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // A gallery pick replaces any earlier image, including a camera photo; a null uri
            // (user backed out) leaves everything unchanged.
            imageUri = it
            findViewById<ImageView>(R.id.ivEditPlant).setImageURI(it)
        }
    }

    // 2. รับรูปจากกล้อง
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // The camera writes into the file behind photoUri, which showImagePickerDialog sets
            // before launching, so the preview reads that same file.
            photoUri?.let { uri ->
                imageUri = uri
                findViewById<ImageView>(R.id.ivEditPlant).setImageURI(uri)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_edit)
        setupWindowInsets()

        // Setup Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbarEditB)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "เพิ่มพรรณไม้ใหม่"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // Init Views
        etName = findViewById(R.id.etEditName)
        etName1 = findViewById(R.id.etEditName1)
        etName2 = findViewById(R.id.etEditName2)
        etHarvestdays = findViewById(R.id.etHarvestdays)
        etSeason = findViewById(R.id.etSeason)
        spType = findViewById(R.id.spEditType)

        // Setup Season
        val seasonList = arrayOf("ฤดูร้อน", "ฤดูฝน", "ฤดูหนาว", "ตลอดปี", "ตามช่วงเวลาดอกออก")
        val seasonAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, seasonList)
        etSeason.setAdapter(seasonAdapter)
        // The dropdown opens on tap, so a value can be chosen without typing; typed text is still
        // accepted as is.
        etSeason.setOnClickListener { etSeason.showDropDown() }

        // Setup Category
        val catAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, categories)
        spType.setAdapter(catAdapter)
        spType.setOnClickListener { spType.showDropDown() }

        findViewById<Button>(R.id.btnSelectImage).setOnClickListener { showImagePickerDialog() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveNewData() }
    }

    /* =======================================
    * การจัดการรูปภาพ (Camera & Uri File)
    * ======================================= */

    private fun createImageUri(): Uri {
        // สร้าง URI ไปที่ไฟล์ในเครื่องผ่าน FileProvider
        val imageFile = File(filesDir, "camera_photo.jpg")
        // The file name is fixed, so each new capture overwrites the previous photo. The authority
        // must match a FileProvider declared for the app, or getUriForFile throws.
        return FileProvider.getUriForFile(this, "${packageName}.fileprovider", imageFile)
    }

    private fun showImagePickerDialog() {
        val options = arrayOf("ถ่ายรูปจากกล้อง", "เลือกรูปจากแกลเลอรี")
        AlertDialog.Builder(this)
            .setTitle("เลือกรูปภาพพรรณไม้")
            .setItems(options) { _, which ->
                if (which == 0) {
                    photoUri = createImageUri()
                    photoUri?.let { takePicture.launch(it) }
                } else {
                    pickImage.launch("image/*")
                }
            }.show()
    }

    private fun getFileFromUri(uri: Uri): File? {
        // Returns null when the resolver cannot open the uri, and the caller then uploads without
        // an image.
        val inputStream: InputStream = contentResolver.openInputStream(uri) ?: return null
        // The content is copied to a fixed cache file, so each save overwrites the previous copy
        // and the upload always carries the name upload_image.jpg.
        val tempFile = File(cacheDir, "upload_image.jpg")
        inputStream.use { input -> FileOutputStream(tempFile).use { input.copyTo(it) } }
        return tempFile
    }

    /* =======================================
     * บันทึกลงเซิร์ฟเวอร์ (insertBotany)
     * ======================================= */
    private fun saveNewData() {
        val textMediaType = "text/plain".toMediaTypeOrNull()

        // สร้าง RequestBodies แปลงข้อความทั้งหมด
        val nameReq = etName.text.toString().toRequestBody(textMediaType)
        // typeb is the category's index "0".."5", as EditActivity reads it back; other text goes as typed
        val typeReq = categories.indexOf(spType.text.toString()).let { if (it >= 0) it.toString() else spType.text.toString() }.toRequestBody(textMediaType)
        val scientificReq = etName1.text.toString().toRequestBody(textMediaType)
        val urlReq = etName2.text.toString().toRequestBody(textMediaType)
        val harvestReq = etHarvestdays.text.toString().toRequestBody(textMediaType)
        val seasonReq = etSeason.text.toString().toRequestBody(textMediaType)

        // ดึง UserId เป็น RequestBody
        val userId = SharedPrefManager.getInstance(this).userId.toString()
        val userIdReq = userId.toRequestBody(textMediaType)

        // ✅ จัดการ Multipart ไฟล์รูปภาพ
        var imagePart: MultipartBody.Part? = null
        // Without a chosen image, imagePart stays null and is passed to insertBotany as null.
        if (imageUri != null) {
            val file = getFileFromUri(imageUri!!)
            if (file != null) {
                val reqFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                // The server receives the file under the form field "image".
                imagePart = MultipartBody.Part.createFormData("image", file.name, reqFile)
            }
        }

        // ✅ ยิง Request ไปยัง API
        RetrofitClient.instance.insertBotany(
            userIdReq,
            nameReq,
            typeReq,
            scientificReq,
            urlReq,
            harvestReq,
            seasonReq,
            imagePart
        ).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // Only a successful HTTP response with a body is read; other responses leave the
                // screen open without a message.
                if (response.isSuccessful && response.body() != null) {
                    // Only the exact status "success" counts as saved; a missing message falls
                    // back to an empty string in the failure toast.
                    val status = response.body()!!["status"] as String?
                    val message = response.body()!!["message"] as String? ?: ""

                    if (status == "success") {
                        Toast.makeText(this@AddActivity, "เพิ่มข้อมูลเรียบร้อย", Toast.LENGTH_SHORT).show()
                        // RESULT_OK tells the launching screen that a record was added before this
                        // one closes.
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(this@AddActivity, "ล้มเหลว: $message", Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                // Network errors, and errors while building or parsing the call, land here and
                // show the throwable's message; the form stays filled so the user can retry.
                Toast.makeText(this@AddActivity, "ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
