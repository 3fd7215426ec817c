/*
 * Login screen. A ticked terms box gates both credential login and anonymous entry into
 * MainActivity, and a stored session skips straight there. Credential login sends the trimmed
 * username and password through RetrofitClient asynchronously. A success status saves the returned
 * user through SharedPrefManager before switching screens; any other result shows a toast.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val sharedPrefManager = SharedPrefManager.getInstance(this)
        // An existing session opens MainActivity and finishes this screen, but finish() does not
        // return from onCreate, so the layout and listeners below are still set up.
        if (sharedPrefManager.isLoggedIn()) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        setContentView(R.layout.activity_login)

        setupWindowInsets()

        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val tvGoToRegister = findViewById<TextView>(R.id.tvGoToRegister)
        val cbAcceptTerms = findViewById<CheckBox>(R.id.cbAcceptTerms)
        val tvTermsAndPrivacy = findViewById<TextView>(R.id.tvTermsAndPrivacy)

        tvTermsAndPrivacy.setOnClickListener {
            val intent = Intent(this, AboutAppActivity::class.java)
            startActivity(intent)
        }

        btnLogin.setOnClickListener {
            if (cbAcceptTerms.isChecked) {
                loginUser()
            } else {
                Toast.makeText(this, "กรุณาติ๊กยอมรับเงื่อนไขการใช้งานก่อนเข้าสู่ระบบ", Toast.LENGTH_SHORT).show()
            }
        }

        tvGoToRegister.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }

        val btnLoginExit: com.google.android.material.floatingactionbutton.FloatingActionButton = findViewById(R.id.btnLoginExit)
        // Asks for confirmation first. The positive button calls finishAffinity(), which closes
        // this activity and those below it in the same task.
        btnLoginExit.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("ยืนยันการออก")
                .setMessage("คุณต้องการออกจากแอพใช่หรือไม่?")
                .setIcon(R.drawable.pyom2_25)
                .setPositiveButton("ใช่") { _, _ ->
                    finishAffinity()
                }
                .setNegativeButton("ไม่ใช่", null)
                .show()
        }

        // Anonymous entry, still gated on accepting the terms
        val cvLoginNoname: androidx.cardview.widget.CardView = findViewById(R.id.cvLoginNoname)
        cvLoginNoname.setOnClickListener {
            if (cbAcceptTerms.isChecked) {
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("NAME", "เข้าสู่ระบบแบบไม่ระบุตัวตน")
                // Unlike credential login, this does not finish LoginActivity, so Back from
                // MainActivity returns here. The NAME extra carries a fixed label, and no session
                // is saved.
                startActivity(intent)
            } else {
                Toast.makeText(this, "กรุณาติ๊กยอมรับเงื่อนไขการใช้งานก่อนเข้าสู่ระบบ", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loginUser() {
        val username = findViewById<EditText>(R.id.etUserLogin).text.toString().trim()
        val password = findViewById<EditText>(R.id.etPassLogin).text.toString().trim()
        val loginService = RetrofitClient.getInstance()

        // enqueue runs the call off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so showing toasts and starting activities there is
        // allowed.
        loginService.login(username, password).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val result = response.body()
                // Success needs both a 2xx HTTP code and a status of exactly "success". An error
                // body, a null body or any other status falls through to the error toast.
                if (response.isSuccessful && result?.status == "success") {
                    val user = result?.user
                    // A success response with no user still opens MainActivity but saves nothing.
                    // Null fields are stored as 0 or empty strings, while photo is passed on
                    // unchanged.
                    if (user != null) {
                        SharedPrefManager.getInstance(this@LoginActivity).saveUser(
                            idu = user.idu ?: 0,
                            fullname = user.fullname ?: "",
                            farmname = user.farmname ?: "",
                            photoString = user.photo,
                            phone = user.phone ?: "",
                            username = user.username ?: "",
                            password = user.password ?: ""
                        )
                    }
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, "ชื่อผู้ใช้หรือรหัสผ่านผิด", Toast.LENGTH_SHORT).show()
                }
            }
            // Called for network errors or failed parsing, not for HTTP error codes, which reach
            // onResponse instead.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Toast.makeText(this@LoginActivity, "ล้มเหลว: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }
}
