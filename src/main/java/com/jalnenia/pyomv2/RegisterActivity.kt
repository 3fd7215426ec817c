/*
 * Collects the five sign-up fields, rejects the form on the device when any trimmed field is
 * blank, and otherwise posts the fields through the shared ApiService. The reply's JSON is read in
 * the callback, which Retrofit runs on the main thread on Android, so the toasts and finish()
 * there are allowed. A "success" status closes this screen and returns to the previous one. Any
 * other status, an HTTP error or a network failure leaves the form open with a toast.
 */
package com.jalnenia.pyomv2

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar

import okhttp3.ResponseBody
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_register)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.tbRegister)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "สมัครสมาชิก"
            toolbar.navigationIcon?.setTint(Color.WHITE)
            // The up arrow works like back: finish() closes this screen and no parent activity is
            // started.
            toolbar.setNavigationOnClickListener { finish() }
        }

        findViewById<Button>(R.id.btnRegister).setOnClickListener { registerUser() }
        // กลับไปหน้าเข้าสู่ระบบ
        findViewById<Button>(R.id.btnRegExit).setOnClickListener { finish() }
    }

    private fun registerUser() {
        // Each value is trimmed, so a field of only spaces counts as empty at the check below, and
        // the trimmed text, the password included, is what gets sent.
        val fullname = findViewById<EditText>(R.id.etFullname).text.toString().trim()
        val farmname = findViewById<EditText>(R.id.etFarmname).text.toString().trim()
        val username = findViewById<EditText>(R.id.etUsername).text.toString().trim()
        val password = findViewById<EditText>(R.id.etPassword).text.toString().trim()
        val phone = findViewById<EditText>(R.id.etPhone).text.toString().trim()

        // For example, if phone is "" while the other four are filled, the fill-every-field toast
        // shows and no request is made.
        if (fullname.isEmpty() || farmname.isEmpty() || username.isEmpty() || password.isEmpty() || phone.isEmpty()) {
            Toast.makeText(this, "กรุณากรอกข้อมูลให้ครบทุกช่อง", Toast.LENGTH_SHORT).show()
            return
        }

        RetrofitClient.getInstance().registerUser(fullname, farmname, username, password, phone)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // The reply is {"status","message"}; a taken username comes back as an error with its message.
                    val json = JSONObject(response.body()?.string() ?: "{}")
                    // Both the HTTP status and the JSON status must agree. A 200 reply whose
                    // status is "error" takes the else branch and shows the server's message, such
                    // as the taken-username reply. On a non-2xx reply, body() is null, so json is
                    // empty and only the prefix is shown.
                    if (response.isSuccessful && json.optString("status") == "success") {
                        Toast.makeText(this@RegisterActivity, "สมัครสมาชิกเรียบร้อย กรุณาเข้าสู่ระบบ", Toast.LENGTH_SHORT).show()
                        finish() // กลับไปหน้าเข้าสู่ระบบ
                    } else {
                        Toast.makeText(this@RegisterActivity, "ล้มเหลว: ${json.optString("message")}", Toast.LENGTH_LONG).show()
                    }
                }
                // Reached only when there is no usable HTTP exchange, such as no connection or a
                // timeout; HTTP error statuses arrive in onResponse instead.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Toast.makeText(this@RegisterActivity, "เชื่อมต่อเซิร์ฟเวอร์ล้มเหลว: ${t.message}", Toast.LENGTH_LONG).show()
                }
            })
    }
}
