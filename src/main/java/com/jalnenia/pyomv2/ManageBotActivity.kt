/*
 * Lets a user view, add and delete chatbot keyword/response pairs stored on a server. onCreate
 * wires the form and list, then starts an asynchronous load that fills keywordItemList and the
 * ListView together. The save and delete buttons both go through sendKeywordViaRetrofit, which
 * reloads the list after a successful request, so list positions keep matching keywordItemList
 * entries.
 */
package com.jalnenia.pyomv2

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ManageBotActivity : BaseActivity() {

    /**
     * Built on first use, which is the load call in onCreate, with its own Retrofit instance
     * against SERVER_ROOT and Gson for JSON bodies.
     */
    private val myApiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(RetrofitClient.SERVER_ROOT)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Index i here is row i of the ListView, because the adapter is built from this same list each
     * time the list is replaced.
     */
    private var keywordItemList: List<KeywordItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_manage_bot)
        setupWindowInsets()

        val toolbar: Toolbar = findViewById(R.id.toolbarManageBot)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "จัดการคำตอบแชทบอท"
            toolbar.navigationIcon?.setTint(android.graphics.Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }

        val etBotKeyword = findViewById<EditText>(R.id.etBotKeyword)
        val etBotResponse = findViewById<EditText>(R.id.etBotResponse)
        val btnSaveBotKeyword = findViewById<Button>(R.id.btnSaveBotKeyword)
        val btnDeleteBotKeyword = findViewById<Button>(R.id.btnDeleteBotKeyword)
        val lvBotKeywords = findViewById<ListView>(R.id.lvBotKeywords)

        loadKeywordListFromServer()

        // position indexes keywordItemList directly, which holds because both are replaced
        // together in loadKeywordListFromServer.
        lvBotKeywords.setOnItemClickListener { _, _, position, _ ->
            val selected = keywordItemList[position]
            etBotKeyword.setText(selected.keyword)
            // Turn stored HTML line breaks back into newlines for editing
            etBotResponse.setText(selected.response_text.replace("<br>", "\n").replace("<br />", "\n"))
        }

        btnSaveBotKeyword.setOnClickListener {
            // Both fields are trimmed before the check, so input made only of spaces counts as
            // empty.
            val keywordSet = etBotKeyword.text.toString().trim()
            val responseSet = etBotResponse.text.toString().trim()

            if (keywordSet.isEmpty() || responseSet.isEmpty()) {
                Toast.makeText(this, "กรุณากรอกข้อมูลให้ครบถ้วนก่อนครับน้า", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The "add" action sends the response text as typed, newlines included.
            sendKeywordViaRetrofit("add", keywordSet, responseSet)
        }

        btnDeleteBotKeyword.setOnClickListener {
            val kwInput = etBotKeyword.text.toString().trim()
            if (kwInput.isEmpty()) {
                Toast.makeText(this, "กรุณาระบุคีย์เวิร์ดที่ต้องการลบก่อนครับ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Deletion needs only the keyword and asks for confirmation first; the negative button
            // has no listener and just closes the dialog.
            AlertDialog.Builder(this)
                .setTitle("🗑️ ยืนยันลบข้อมูลบอท")
                .setMessage("คุณต้องการลบคำสำคัญคำว่า '$kwInput' ออกจากสมองของน้องพยอมใช่หรือไม่?")
                .setPositiveButton("ลบข้อมูล") { _, _ -> sendKeywordViaRetrofit("delete", kwInput, "") }
                .setNegativeButton("ยกเลิก", null)
                .show()
        }
    }

    private fun loadKeywordListFromServer() {
        // The "list" action fetches all keywords; Retrofit runs these callbacks on the main thread
        // on Android, so views can be touched directly.
        myApiService.getChatbotKeywords("list").enqueue(object : Callback<KeywordListResponse> {
            override fun onResponse(call: Call<KeywordListResponse>, response: Response<KeywordListResponse>) {
                val lvBotKeywords = findViewById<ListView>(R.id.lvBotKeywords)
                // Both an HTTP 2xx code and a body status of "success" are required; otherwise
                // keywordItemList and the list view stay as they were.
                if (response.isSuccessful && response.body()?.status == "success") {
                    // A missing data field gives an empty list, which clears the ListView.
                    keywordItemList = response.body()?.data ?: emptyList()
                    val displayNames = keywordItemList.map { "🔑 ${it.keyword}" }
                    lvBotKeywords.adapter = ArrayAdapter(this@ManageBotActivity, android.R.layout.simple_list_item_1, displayNames)
                } else {
                    Toast.makeText(this@ManageBotActivity, "⚠️ ไม่สามารถโหลดคลังคำศัพท์ได้", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<KeywordListResponse>, t: Throwable) {
                Toast.makeText(this@ManageBotActivity, "🌐 การเชื่อมต่อขัดข้อง: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun sendKeywordViaRetrofit(actionType: String, keywordSet: String, responseSet: String) {
        // Only the HTTP code decides success here; the response body is not read.
        myApiService.manageChatbotKeyword(actionType, keywordSet, responseSet).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    Toast.makeText(this@ManageBotActivity, "✨ จัดการคลังข้อมูลสมบูรณ์แบบแล้วครับ!", Toast.LENGTH_LONG).show()
                    findViewById<EditText>(R.id.etBotKeyword).setText("")
                    findViewById<EditText>(R.id.etBotResponse).setText("")
                    // Clears both fields and reloads so the ListView and keywordItemList reflect
                    // the server after the change.
                    loadKeywordListFromServer()
                } else {
                    Toast.makeText(this@ManageBotActivity, "❌ ระบบเซิร์ฟเวอร์ปฏิเสธคำขอ: Code ${response.code()}", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // t.message may be null, in which case the toast shows the text "null".
                Toast.makeText(this@ManageBotActivity, "🌐 เครือข่ายติดขัด: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
