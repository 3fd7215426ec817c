/*
 * Lets the user edit the MQTT server host, topic prefix and timer prefix stored through
 * DatabaseHelper, and shows either the topic names built from those prefixes or the stored config
 * plus saved AI history entries. onCreate binds the views, fills the fields from getMqttConfig and
 * then calls updateDisplay. The save button validates and writes the three values, and the toggle
 * button flips showTopicsMode. Each updateDisplay call reads the config from the database again
 * rather than from the fields, so unsaved edits never appear in the display text.
 */
package com.jalnenia.pyomv2

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar

class MqttSettingsActivity : BaseActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private lateinit var edtServerHost: EditText
    private lateinit var edtPrefix: EditText
    private lateinit var edtTimerPrefix: EditText
    private lateinit var txtDatabaseDisplay: TextView
    private lateinit var btnSaveConfig: Button
    private lateinit var btnToggleDisplay: Button

    // ⭐️ 1. สร้างตัวแปรสำหรับจำสถานะว่าตอนนี้ยูสเซอร์เปิดเห็นโหมดไหนอยู่
    private var showTopicsMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_mqtt_settings)

        setupWindowInsets()

        // setup toolbar
        val toolbar = findViewById<Toolbar>(R.id.tbMQttSetup)
        setSupportActionBar(toolbar)
        // The back-arrow handler is attached only when an action bar exists, and pressing it just
        // finishes the activity.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }

        dbHelper = DatabaseHelper(this)

        edtServerHost = findViewById(R.id.edtServerHost)
        edtPrefix = findViewById(R.id.edtPrefix)
        edtTimerPrefix = findViewById(R.id.edtTimerPrefix)
        txtDatabaseDisplay = findViewById(R.id.txtDatabaseDisplay)
        btnSaveConfig = findViewById(R.id.btnSaveConfig)
        // All views must be bound before the first updateDisplay call below, which sets this
        // button's text and tint; calling it earlier would throw on an uninitialized lateinit
        // field.
        btnToggleDisplay = findViewById(R.id.btnCheckTopic)

        // โหลดข้อมูลจาก DatabaseHelper มาแสดงตอนเปิดหน้าขึ้นมาใหม่ๆ
        val config = dbHelper.getMqttConfig()
        // A missing key gives null from the map, so the fields are filled only from stored values
        // and not from the defaults that updateDisplay falls back to.
        edtServerHost.setText(config["server_host"])
        edtPrefix.setText(config["prefix_topic"])
        edtTimerPrefix.setText(config["timer_prefix"])

        // อัปเดต UI ครั้งแรก
        updateDisplay()

        btnSaveConfig.setOnClickListener {
            // Values are trimmed before both the emptiness check and the save, so " esp32 " is
            // stored as "esp32" and input made only of spaces is rejected.
            val host = edtServerHost.text.toString().trim()
            val prefix = edtPrefix.text.toString().trim()
            val timerPrefix = edtTimerPrefix.text.toString().trim()

            if (host.isEmpty() || prefix.isEmpty() || timerPrefix.isEmpty()) {
                Toast.makeText(this, "กรุณากรอกข้อมูลให้ครบถ้วน", Toast.LENGTH_SHORT).show()
            } else {
                dbHelper.saveMqttConfig(host, prefix, timerPrefix)
                Toast.makeText(this, "เปลี่ยนโครงข่ายฟาร์มสำเร็จ", Toast.LENGTH_SHORT).show()
                // รีเฟรชการแสดงผลตามค่าที่บันทึกใหม่ทันที
                updateDisplay()
            }
        }

        // ⭐️ 2. ดักจับการกดปุ่ม เพื่อสลับโหมดการอ่านแบบหมุนไปมา
        btnToggleDisplay.setOnClickListener {
            // The flag starts false, so the first press switches from the database view to the
            // topic list.
            showTopicsMode = !showTopicsMode
            updateDisplay()
        }
    }

    // ⭐️ 3. ฟังก์ชันส่วนจัดการเขียน String ส่งลงหน้าจอแบบไดนามิก
    private fun updateDisplay() {
        val config = dbHelper.getMqttConfig()

        // The elvis fallbacks apply only when a key is absent; a stored empty string is used as it
        // is.
        val p = config["prefix_topic"] ?: "esp32"
        val t = config["timer_prefix"] ?: "farm/timer"

        val displayText = StringBuilder()

        if (showTopicsMode) {
            // 🔧 [โหมดที่ 1]: ปุ่มจะเขียนว่า "สลับโหมด: ดูข้อมูลในฐานข้อมูล"
            btnToggleDisplay.text = "สลับโหมด: ดูข้อมูลในฐานข้อมูล"
            btnToggleDisplay.backgroundTintList =
                android.content.res.ColorStateList.valueOf(Color.parseColor("#2196F3")) // เปลี่ยนสีปุ่มเป็นฟ้าเพื่อให้รู้ว่ากำลังโชว์ Topic อยู่

            // Section headers are added as list entries, so they are numbered too. With prefix
            // esp32 the first header is [1], esp32/led/control is [2], and the list runs to [16].
            val mqttTopics = mutableListOf<String>()

            // Publish (ส่งคำสั่ง)
            mqttTopics.add("--ฝั่งควบคุม(Publish Topics)--")
            mqttTopics.add("$p/led/control")
            mqttTopics.add("$p/sw2/control")
            mqttTopics.add("$p/sw3/control")
            mqttTopics.add("$p/sw4/control")

            // Subscribe (ฟังข้อมูล)
            mqttTopics.add("--ฝั่งรับข่าวสาร(Subscribe Topics)--")
            mqttTopics.add("$p/status:สถานะเชื่อมต่อบอร์ด")
            mqttTopics.add("Built_in/Temp:สถานะอุณหภูมิ")
            mqttTopics.add("$p/led/status:สถานะวาล์ว 1")
            mqttTopics.add("$p/sw2/status:สถานะวาล์ว 2")
            mqttTopics.add("$p/sw3/status:สถานะวาล์ว 3")
            mqttTopics.add("$p/sw4/status:สถานะวาล์ว 4")

            // Timer Board
            mqttTopics.add("$t/on_set:ยกเลิกตั้งเวลาเปิด")
            mqttTopics.add("$t/off_set:ยกเลิกตั้งเวลาปิด")
            mqttTopics.add("$t/countdown:นับถอยหลังปิด")
            mqttTopics.add("$t/on_countdown:นับถอยหลังเปิด")

            displayText.append("[รายชื่อ Topic ที่ระบบใช้ Subscribe]\n")
            mqttTopics.forEachIndexed { index, topic ->
                displayText.append("[${index + 1}] $topic\n")
            }

        } else {
            // 📁 [โหมดที่ 2]: ปุ่มจะเขียนว่า "สลับโหมด: ดูรายชื่อ Topic"
            btnToggleDisplay.text = "สลับโหมด: ดูรายชื่อ Topic"
            btnToggleDisplay.backgroundTintList =
                android.content.res.ColorStateList.valueOf(Color.parseColor("#4CAF50")) // เปลี่ยนสีปุ่มเป็นเขียวเพื่อให้รู้ว่ากำลังโชว์ ฐานข้อมูล อยู่

            // History comes from a separate SharedPreferences file, not from DatabaseHelper, and
            // only keys starting with AI_ are counted.
            val prefs = getSharedPreferences("PlantCareDB", MODE_PRIVATE)
            val allData = prefs.all
            val historyMap = allData.filterKeys { it.startsWith("AI_") }
            val historyCount = historyMap.size
            val historyNames = historyMap.keys.map { it.replace("AI_", "") }

            displayText.append("=== [Table: MqttConfig] ===\n")
            displayText.append("Host  : ${config["server_host"]}\n")
            displayText.append("Prefix: $p\n")
            displayText.append("Timer : $t\n\n")

            if (historyCount == 0) {
                displayText.append("🔎 ไม่พบข้อมูลประวัติพรรณไม้ใดๆในระบบ)\n")
            } else {
                displayText.append("=== [Table: History] ===\n")
                displayText.append("คำตอบ AI พรรณไม้ พบทั้งหมด $historyCount รายการ\n")
                historyMap.forEach { (key, _) ->
                    val plantName = key.replace("AI_", "")
                    if (displayText.isNotEmpty()) displayText.append(" ")
                    displayText.append(plantName)
                }
                displayText.append("\n-----------------------------\n")
            }
        }

        // The whole text is rebuilt on each call and replaces what the view showed before.
        txtDatabaseDisplay.text = displayText.toString()
    }
}
