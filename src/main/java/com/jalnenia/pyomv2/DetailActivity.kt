/*
 * Shows one botany record passed in the intent. From here the user can fetch, edit and upload its
 * AI care guide, edit or delete the record, or open related tree screens. onCreate fills the views
 * once; if the extra is missing or is not a Botany, the screen closes before any view is filled.
 * askAi and syncAiGuide both write the accepted guide to the local store under guideKey, and askAi
 * reads it back when the network call fails.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows one botany record from the "BOTANY_DATA" extra, with its AI care guide. The guide is kept on
 * the phone in "PlantCareDB" under "AI_<idb>" as plain text, the entries SystemActivity,
 * OfflineViewerActivity and MqttSettingsActivity read.
 */
class DetailActivity : BaseActivity() {

    /**
     * Set in onCreate before any listener or menu handler that reads it can run; when onCreate
     * returns early it stays unset.
     */
    private lateinit var botany: Botany
    private lateinit var etAIResult: EditText
    /**
     * Looked up on each use; the store is shared with the other screens that list saved guides.
     */
    private val guides get() = getSharedPreferences("PlantCareDB", MODE_PRIVATE)
    /**
     * For a record with idb 12 the key is AI_12, so each record keeps one guide and a newer one
     * replaces it.
     */
    private val guideKey get() = "AI_${botany.idb}"

    // EditActivity returns RESULT_OK after a save; this screen still shows the old record, so it closes.
    private val editBotany = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_detail)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.tbDetail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon?.setTint(Color.WHITE)
        toolbar.setNavigationOnClickListener { finish() }

        // as? turns both a missing extra and an extra of another type into null, which closes the
        // screen here.
        val botanyData = intent.getSerializableExtra("BOTANY_DATA") as? Botany
        if (botanyData == null) {
            Toast.makeText(this, "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        botany = botanyData

        // Null text fields show a dash instead of the word null that string templates would print.
        findViewById<TextView>(R.id.tvDetailName).text = "🌳 ${botany.nameb ?: "-"}"
        findViewById<TextView>(R.id.tvDetailScience).text = botany.name1 ?: "-"
        findViewById<TextView>(R.id.tvDetailFull).text = botany.name2 ?: "-"
        findViewById<TextView>(R.id.tvTypeLabel).text = "🍃 ประเภท: ${botany.thaiTypeName}"
        findViewById<TextView>(R.id.tvHarvestDay).text = "⏳ เก็บเกี่ยวได้ใน: ${botany.harvest_days ?: "-"} วัน"
        findViewById<TextView>(R.id.tvSeason).text = "☀️ ฤดูกาล: ${botany.season ?: "-"}"

        // image_path is relative to pyomapp/. Caches are skipped as in EditActivity, because a new
        // upload keeps the same file name.
        Glide.with(this)
            .load(botany.imagePath?.let { RetrofitClient.SERVER_ROOT + "pyomapp/" + it })
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(R.drawable.ic_launcher_background)
            .into(findViewById<ImageView>(R.id.ivDetailImage))

        etAIResult = findViewById(R.id.etAIResult)
        findViewById<Button>(R.id.btnAskAI).setOnClickListener { askAi() }
        findViewById<Button>(R.id.btnSyncServer).setOnClickListener { syncAiGuide() }
    }

    private fun askAi() {
        RetrofitClient.getInstance().getAiGuide(botany.idb).enqueue(object : Callback<Map<String, String>> {
            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                val res = response.body()
                val guide = res?.get("care_guide")
                // The guide counts only when status is success and care_guide is present. A
                // non-2xx reply has no body, so it falls to the failure toast with an empty
                // message.
                if (res?.get("status") == "success" && guide != null) {
                    etAIResult.setText(guide)
                    // Keeps the server's answer so a later offline request can still show it.
                    guides.edit().putString(guideKey, guide).apply()
                } else {
                    Toast.makeText(this@DetailActivity, "ล้มเหลว: ${res?.get("message") ?: ""}", Toast.LENGTH_SHORT).show()
                }
            }

            // No network: show the copy kept on the phone, if any.
            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                // Only a transport failure reaches here; a server error reply goes through
                // onResponse and never shows the saved copy.
                val saved = guides.getString(guideKey, null)
                if (saved != null) {
                    etAIResult.setText(saved)
                    Toast.makeText(this@DetailActivity, "ออฟไลน์: แสดงคำตอบที่บันทึกไว้ในเครื่อง", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@DetailActivity, "🌐 ไม่มีเครือข่าย และยังไม่มีคำตอบในเครื่อง", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun syncAiGuide() {
        // Sends whatever is in the text box, so the user's own edits to the guide are uploaded
        // along with the AI's text. An empty box is sent as an empty guide.
        val guide = etAIResult.text.toString()
        RetrofitClient.getInstance().updateAiGuide(botany.idb, guide)
            .enqueue(object : Callback<Map<String, String>> {
                override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                    val res = response.body()
                    if (res?.get("status") == "success") {
                        // Keep the accepted text, so the saved answers and their bulk sync send it, not the earlier one.
                        guides.edit().putString(guideKey, guide).apply()
                        Toast.makeText(this@DetailActivity, "☁️ บันทึกคำแนะนำขึ้นเซิร์ฟเวอร์แล้ว", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@DetailActivity, "ล้มเหลว: ${res?.get("message") ?: ""}", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                    // A network failure on upload leaves the earlier guide in the local store.
                    Toast.makeText(this@DetailActivity, "ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * The delete request is sent only from the positive button, and it carries the current user's
     * id. On success the screen closes because its record no longer exists.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("ยืนยันการลบ")
            .setMessage("ต้องการลบพรรณไม้ ${botany.nameb} ใช่หรือไม่?")
            .setPositiveButton("ลบ") { _, _ ->
                val userId = SharedPrefManager.getInstance(this).userId
                RetrofitClient.getInstance().deleteBotany(botany.idb, userId).enqueue(object : Callback<Map<String, String>> {
                    override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                        val res = response.body()
                        if (res?.get("status") == "success") {
                            Toast.makeText(this@DetailActivity, "ลบข้อมูลสำเร็จ", Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            Toast.makeText(this@DetailActivity, "ล้มเหลว: ${res?.get("message") ?: ""}", Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                        Toast.makeText(this@DetailActivity, "ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
                    }
                })
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * Uses the shared main_menu. Its edit, delete, add-tree and tree-history items are handled
     * below; any other item goes to the base class.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit -> {
                editBotany.launch(Intent(this, EditActivity::class.java).putExtra("BOTANY_DATA", botany))
                true
            }
            R.id.action_delete -> {
                confirmDelete()
                true
            }
            R.id.action_addplant -> {
                // The add-tree screen is given this record's id and name.
                val intent = Intent(this, AddPlantActivity::class.java)
                intent.putExtra("IDB", botany.idb)
                intent.putExtra("NAMEB", botany.nameb)
                startActivity(intent)
                true
            }
            R.id.action_planthistory -> {
                // The history screen gets the id under BOTANY_ID, not IDB.
                startActivity(Intent(this, PlantHistoryActivity::class.java).putExtra("BOTANY_ID", botany.idb))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
