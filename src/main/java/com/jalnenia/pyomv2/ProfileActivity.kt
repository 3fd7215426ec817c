/*
 * Lets the signed-in user change their details and profile picture, starting from the copy saved
 * on the phone. Picking a picture uploads it at once. Saving sends every text field plus an image
 * part, and each successful reply rewrites the saved user so other screens show the change.
 * imagePart builds that image part for both requests and sends an empty part when no picture is
 * pending.
 */
package com.jalnenia.pyomv2

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : BaseActivity() {

    private lateinit var imgProfile: ImageView
    private lateinit var etName: EditText
    private lateinit var etFarm: EditText
    private lateinit var etUsername: EditText
    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    /**
     * A picture chosen but not yet accepted by the server. A successful upload clears it, so after
     * a failed upload saveProfile sends it again.
     */
    private var imageUri: Uri? = null

    // เลือกรูปโปรไฟล์จากแกลเลอรี แล้วอัปโหลดทันที
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // A cancelled pick gives null and nothing changes. The preview shows the chosen
            // picture before the server has it.
            imageUri = it
            Glide.with(this).load(it).circleCrop().into(imgProfile)
            uploadProfileImage(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_profile)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.tbProfile)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "แก้ไขข้อมูลส่วนตัว"
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }

        imgProfile = findViewById(R.id.imgProfile)
        etName = findViewById(R.id.etProfileName)
        etFarm = findViewById(R.id.etProfileFarm)
        etUsername = findViewById(R.id.etProfileUsername)
        etPhone = findViewById(R.id.etProfilePhone)
        etPassword = findViewById(R.id.etProfilePassword)

        // เติมข้อมูลผู้ใช้ที่บันทึกไว้ในเครื่อง
        val spm = SharedPrefManager.getInstance(this)
        etName.setText(spm.fullname)
        etFarm.setText(spm.farmName)
        etUsername.setText(spm.username)
        etPhone.setText(spm.phone)
        // Filled from the saved user, so saving without touching this field sends the same value
        // back.
        etPassword.setText(spm.password)
        val photoName = spm.userPhoto
        if (!photoName.isNullOrEmpty()) {
            // The same URL and cache signature as MainActivity, so both screens show the same picture.
            Glide.with(this)
                .load("${RetrofitClient.SERVER_ROOT}pyomapp/uploads/$photoName")
                .circleCrop()
                .signature(com.bumptech.glide.signature.ObjectKey(photoName))
                .into(imgProfile)
        } else {
            imgProfile.setImageResource(R.drawable.noname85)
        }

        findViewById<TextView>(R.id.tvChangePic).setOnClickListener { pickImage.launch("image/*") }
        findViewById<Button>(R.id.btnSaveProfile).setOnClickListener { saveProfile() }
    }

    /**
     * Wraps a value as a text/plain form part, the type every text field in both requests uses.
     */
    private fun text(value: String): RequestBody = value.toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * The server requires the image part, so with no picture chosen an empty part is sent, which
     * keeps the stored photo.
     */
    private fun imagePart(uri: Uri?): MultipartBody.Part {
        // Reads the whole file into memory. A null uri, or a stream the resolver cannot open,
        // gives zero bytes.
        val bytes = uri?.let { contentResolver.openInputStream(it)?.use { s -> s.readBytes() } } ?: ByteArray(0)
        // With a picture, the name is profile_ followed by the current milliseconds and .jpg;
        // without one, the name is empty as well.
        val fileName = if (uri != null) "profile_${System.currentTimeMillis()}.jpg" else ""
        return MultipartBody.Part.createFormData("image", fileName, bytes.toRequestBody("image/*".toMediaTypeOrNull()))
    }

    private fun uploadProfileImage(uri: Uri) {
        // The user id goes as a text part alongside the picture.
        val idu = text(SharedPrefManager.getInstance(this).userId.toString())
        RetrofitClient.getInstance().uploadProfileImage(idu, imagePart(uri)).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A missing body, as on a non-2xx reply, is parsed as an empty object, so status
                // is empty and the failure toast shows no message.
                val json = JSONObject(response.body()?.string() ?: "{}")
                if (response.isSuccessful && json.optString("status") == "success") {
                    // The server replaces the old file, so the saved user takes the new name at once, and
                    // save no longer needs to send the picture again.
                    imageUri = null
                    val spm = SharedPrefManager.getInstance(this@ProfileActivity)
                    // Rewrites only the photo name and keeps the other saved fields. optString
                    // gives an empty name if the reply has no photo key.
                    spm.saveUser(spm.userId, spm.fullname ?: "", spm.farmName ?: "", json.optString("photo"),
                        spm.phone ?: "", spm.username ?: "", spm.password ?: "")
                    Toast.makeText(this@ProfileActivity, "อัปโหลดรูปโปรไฟล์เรียบร้อย", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ProfileActivity, "อัปโหลดรูปล้มเหลว: ${json.optString("message")}", Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(this@ProfileActivity, "เชื่อมต่อเซิร์ฟเวอร์ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Values are trimmed once and that same trimmed text is both sent and saved.
     */
    private fun saveProfile() {
        val spm = SharedPrefManager.getInstance(this)
        val fullname = etName.text.toString().trim()
        val farmname = etFarm.text.toString().trim()
        val username = etUsername.text.toString().trim()
        val phone = etPhone.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // imagePart(imageUri) is usually empty here because a successful upload cleared imageUri;
        // it carries the picture only after a failed upload.
        RetrofitClient.getInstance().updateProfile(
            text(spm.userId.toString()), text(fullname), text(farmname), text(username),
            text(phone), text(password), imagePart(imageUri)
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val json = JSONObject(response.body()?.string() ?: "{}")
                // Only a 2xx reply with status success updates the saved user; otherwise the edits
                // stay on screen but the saved copy is unchanged. The photo name falls back to the
                // stored one when the reply has no photo key.
                if (response.isSuccessful && json.optString("status") == "success") {
                    // The reply names the stored photo; MainActivity shows it with the new name and farm.
                    spm.saveUser(
                        idu = spm.userId,
                        fullname = fullname,
                        farmname = farmname,
                        photoString = json.optString("photo", spm.userPhoto),
                        phone = phone,
                        username = username,
                        password = password
                    )
                    Toast.makeText(this@ProfileActivity, "บันทึกข้อมูลเรียบร้อย", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ProfileActivity, "ล้มเหลว: ${json.optString("message")}", Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(this@ProfileActivity, "เชื่อมต่อเซิร์ฟเวอร์ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
