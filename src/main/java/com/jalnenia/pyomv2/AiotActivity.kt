/*
 * Runs a farm control screen that drives four relay outputs and two on/off timers on a remote
 * board over MQTT, and shows a weather-based watering hint. onCreate binds the views, starts the
 * weather request, creates the notification channel and calls connectMQTT, which reads broker
 * settings through DatabaseHelper, builds the async client and, once connected, enables the
 * buttons, calls subscribeData and asks the board for its status. Incoming status messages restyle
 * each button through updateButtonStyle, and a tap publishes the opposite command by reading that
 * same button text, so the button label is the state shared by both directions. mqttClient is
 * lateinit and is assigned only in connectMQTT, so the click handlers and onDestroy depend on
 * onCreate having called it first.
 */
package com.jalnenia.pyomv2

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.material.snackbar.Snackbar
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client
import java.net.URI
import java.util.Calendar
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AiotActivity : BaseActivity() {
    private lateinit var mqttClient: Mqtt3AsyncClient
    private lateinit var tvSensor: TextView
    private lateinit var tvLedStatus: TextView
    private lateinit var tvSw2Status: TextView
    private lateinit var tvSw3Status: TextView
    private lateinit var tvSw4Status: TextView
    private lateinit var tvConnectionMqtt: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var btnLed: Button
    private lateinit var btnSw2: Button
    private lateinit var btnSw3: Button
    private lateinit var btnSw4: Button
    private lateinit var btnSetOnTime: Button
    private lateinit var btnSetOffTime: Button
    private lateinit var btnGoHome: Button
    private lateinit var btnCancelTimer: Button
    private lateinit var imgStatusMqtt: ImageView
    private lateinit var progressBar: ProgressBar

    private lateinit var tvOnTimeDisplay: TextView
    private lateinit var tvOffTimeDisplay: TextView
    private lateinit var tvOnCountdown: TextView

    /**
     * Built on first access, which is the call from checkFarmWeatherAutomation in onCreate. The
     * base URL comes from the pyom.weather system property when set, and trimEnd plus "/" makes
     * sure it ends in exactly one slash, which Retrofit requires of a base URL.
     */
    private val weatherApi: WeatherApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("pyom.weather", "https://api.open-meteo.com").trimEnd('/') + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WeatherApiService::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_aiot)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.toolbarIoT)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // กดลูกศรซ้ายแล้วให้ปิดหน้าปัจจุบันทันที (กลับไปหน้าที่แล้ว)
        toolbar.setNavigationOnClickListener { finish() }

        // Bind views
        tvSensor = findViewById(R.id.tvSensor)
        tvConnectionMqtt = findViewById(R.id.tvConnectionMqtt)
        tvOffTimeDisplay = findViewById(R.id.tvOffTimeDisplay)
        tvOnTimeDisplay = findViewById(R.id.tvOnTimeDisplay)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvOnCountdown = findViewById(R.id.tvOnCountdown)
        tvLedStatus = findViewById(R.id.tvLedStatus)
        tvSw2Status = findViewById(R.id.tvSw2Status)
        tvSw3Status = findViewById(R.id.tvSw3Status)
        tvSw4Status = findViewById(R.id.tvSw4Status)

        btnCancelTimer = findViewById(R.id.btnCancelTimer)
        btnLed = findViewById(R.id.btnLed)
        btnSw2 = findViewById(R.id.btnSw2)
        btnSw3 = findViewById(R.id.btnSw3)
        btnSw4 = findViewById(R.id.btnSw4)
        btnSetOnTime = findViewById(R.id.btnSetOnTime)
        btnSetOffTime = findViewById(R.id.btnSetOffTime)
        btnGoHome = findViewById(R.id.btnGoHome)

        imgStatusMqtt = findViewById(R.id.imgStatusMqtt)
        progressBar = findViewById(R.id.progressBar)

        // The progress bar stays visible until the broker connects and the board reports ONLINE;
        // the time lines stay hidden until a countdown message makes them visible.
        progressBar.visibility = View.VISIBLE
        tvOnTimeDisplay.visibility = View.GONE
        tvOffTimeDisplay.visibility = View.GONE
        tvOnCountdown.text = ""
        tvCountdown.text = ""

        // The weather request is asynchronous, so it runs alongside the MQTT connect rather than
        // before it.
        checkFarmWeatherAutomation()
        createNotificationChannel()
        connectMQTT()

        // 🌟 Setup UI
        val dbHelper = DatabaseHelper(this)
        // Topic prefixes are read once here and captured by the click lambdas, so a changed
        // configuration takes effect only when the activity is created again.
        val mqttConfig = dbHelper.getMqttConfig()

        val prefixTopic = mqttConfig["prefix_topic"] ?: "esp32"
        val timerPrefix = mqttConfig["timer_prefix"] ?: "farm/timer"

        // Each tap sends the opposite of the state shown on the button; see sendControl for how
        // the command is chosen.
        btnLed.setOnClickListener { sendControl("$prefixTopic/led/control", btnLed.text.toString()) }
        btnSw2.setOnClickListener { sendControl("$prefixTopic/sw2/control", btnSw2.text.toString()) }
        btnSw3.setOnClickListener { sendControl("$prefixTopic/sw3/control", btnSw3.text.toString()) }
        btnSw4.setOnClickListener { sendControl("$prefixTopic/sw4/control", btnSw4.text.toString()) }

        btnCancelTimer.setOnClickListener {
            // An empty payload on both set topics clears the schedule, since the subscriptions in
            // subscribeData treat an empty value as cleared; GET_STATUS then asks the board to
            // republish valve state.
            mqttClient.publishWith().topic("$timerPrefix/on_set").payload("".toByteArray()).send()
            mqttClient.publishWith().topic("$timerPrefix/off_set").payload("".toByteArray()).send()
            mqttClient.publishWith().topic("$prefixTopic/led/control").payload("GET_STATUS".toByteArray()).send()

            btnCancelTimer.visibility = View.GONE

            Snackbar.make(findViewById(android.R.id.content), "ยกเลิกการตั้งเวลาแล้ว", Snackbar.LENGTH_SHORT).apply {
                view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                show()
            }
        }

        btnSetOnTime.setOnClickListener {
            showTimePickerDialog("$timerPrefix/on_set")
        }

        btnSetOffTime.setOnClickListener {
            showTimePickerDialog("$timerPrefix/off_set")
        }

        // From Android 13 notifications need a runtime grant; without it sendAlert returns before
        // posting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        btnGoHome.setOnClickListener { showExitSummary("ReHome") }
    }

    /**
     * Turns the stored server_host string into a host and port for the HiveMQ client and starts an
     * asynchronous connect.
     */
    private fun connectMQTT() {
        // 🌟 ดึงค่าจาก SQLite มาใช้ในการเชื่อมต่อ
        val dbHelper = DatabaseHelper(this)
        val mqttConfig = dbHelper.getMqttConfig()
        val rawHost = mqttConfig["server_host"] ?: "tcp://broker.emqx.io:1883"

        // ✨ Logic แกะค่า IP และ PORT ออกจากข้อความยาวๆ ใน SQLite
        var host = "broker.emqx.io"
        var port = 1883
        try {
            val fullUrl = if (rawHost.startsWith("tcp://") || rawHost.startsWith("ssl://")) rawHost else "tcp://$rawHost"
            val uri = URI(fullUrl)
            host = uri.host ?: "broker.emqx.io"
            val dbPort = uri.port
            if (dbPort != -1) port = dbPort // ถ้าระบบแกะพอร์ตได้ไม่ใช้ค่า -1 ให้ใช้ค่าของจริง
        } catch (e: Exception) {
            // A malformed value is only logged; host and port keep their defaults and the connect
            // still goes ahead.
            e.printStackTrace()
        }

        // สุ่มหมายเลข Client ID
        val randomClientId = "Android_Farm_" + UUID.randomUUID().toString().substring(0, 8)

        mqttClient = Mqtt3Client.builder()
            .identifier(randomClientId)
            .serverHost(host)
            .serverPort(port) // ✨ port ที่แกะได้จากค่าใน SQLite
            .apply { if (rawHost.startsWith("ssl://")) sslWithDefaultConfig() } // ssl:// เชื่อมต่อแบบ TLS
            .buildAsync()

        // whenComplete runs on a client thread, so every view change is posted to the UI thread.
        mqttClient.connectWith().send().whenComplete { connAck, throwable ->
            runOnUiThread {
                progressBar.visibility = View.VISIBLE

                // ถ้าเกิดการ Error หรือเชื่อมต่อไม่ได้ ให้บล็อกปุ่มกง!
                btnLed.isEnabled = throwable == null
                btnSw2.isEnabled = throwable == null
                btnSw3.isEnabled = throwable == null
                btnSw4.isEnabled = throwable == null
                btnSetOnTime.isEnabled = throwable == null
                btnSetOffTime.isEnabled = throwable == null

                if (throwable != null) {
                    tvConnectionMqtt.text = "MQTT ไม่ได้เชื่อมต่อ"
                    tvConnectionMqtt.setTextColor(Color.RED)
                    imgStatusMqtt.setImageResource(android.R.drawable.btn_star_big_off)
                    imgStatusMqtt.imageTintList = ColorStateList.valueOf(Color.RED)

                    Snackbar.make(findViewById(android.R.id.content), "MQTT ไม่ได้เชื่อมต่อ: " + throwable.message, Snackbar.LENGTH_SHORT).apply {
                        // ⚡ มัดงานโค้ดไม่ให้มันแดงแดง เช็คตัวแปรก่อนใช้งาน
                        val tv = view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                        tv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                        show()
                    }
                } else {
                    progressBar.visibility = View.GONE
                    tvConnectionMqtt.text = "MQTT เชื่อมต่ออยู่"
                    tvConnectionMqtt.setTextColor(Color.parseColor("#1B5E20"))
                    imgStatusMqtt.imageTintList = ColorStateList.valueOf(Color.GREEN)
                    imgStatusMqtt.setImageResource(android.R.drawable.btn_star_big_off)
                    val connectedText = "MQTTv3 broker.emqx.io:1883 \nเชื่อมต่อสำเร็จ"

                    Snackbar.make(findViewById(android.R.id.content), connectedText, Snackbar.LENGTH_SHORT).apply {
                        val tv = view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                        tv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                        tv?.maxLines = 2
                        show()
                    }

                    // Subscribing happens only after a successful connect, and GET_STATUS is
                    // published afterwards so the status subscriptions exist before the board
                    // answers.
                    subscribeData()

                    mqttClient.publishWith().topic("${mqttConfig["prefix_topic"] ?: "esp32"}/led/control")
                        .payload("GET_STATUS".toByteArray())
                        .send()
                }
            }
        }
    }

    /**
     * Registers one callback per topic. Each callback runs on a client thread and posts its view
     * updates to the UI thread.
     */
    private fun subscribeData() {
        // 🌟 ดึง Topic ล่าสุดจาก SQLite เพื่อเชื่อมโยงทำงาน
        val dbHelper = DatabaseHelper(this)
        val mqttConfig = dbHelper.getMqttConfig()
        val prefixTopic = mqttConfig["prefix_topic"] ?: "esp32"
        val timerPrefix = mqttConfig["timer_prefix"] ?: "farm/timer"

        mqttClient.subscribeWith()
            .topicFilter("$prefixTopic/status")
            .callback { p ->
                val status = String(p.payloadAsBytes)
                runOnUiThread {
                    // 🌟 เช็คว่าเป็น ONLINE หรือไม่อย่างแม่นยำ
                    if (status.trim().equals("ONLINE", ignoreCase = true)) {
                        progressBar.visibility = View.GONE
                        tvSensor.setTextColor(Color.parseColor("#1B5E20"))
                    } else if (status.trim().equals("OFFLINE", ignoreCase = true)) {
                        progressBar.visibility = View.VISIBLE
                        tvSensor.setTextColor(Color.RED)
                        tvSensor.text = "ESP32: ไม่เชื่อมต่อ"
                    }
                }
            }
            .send()

        mqttClient.subscribeWith()
            .topicFilter("Built_in/Temp")
            .callback { p ->
                val temp = String(p.payloadAsBytes).toFloatOrNull()
                if (temp != null) {
                    runOnUiThread {
                        tvSensor.text = String.format("🌡️ ESP32: %.1f °C", temp)
                        // Every reading above 55 posts an alert; sendAlert always uses id 1, so a
                        // newer alert replaces the older one instead of stacking.
                        if (temp > 55.0f) sendAlert("เตือนภัย: อุณหภูมิสูงเกินไป" + " (${String(p.payloadAsBytes)} °C)")
                    }
                }
            }
            .send()

        mqttClient.subscribeWith().topicFilter("$prefixTopic/led/status")
            .callback { p ->
                val content = String(p.payloadAsBytes)
                // The label passed here becomes the button prefix, e.g. "วาล์ว 1: ON", which
                // sendControl reads back on the next tap.
                runOnUiThread { updateButtonStyle(btnLed, content, "วาล์ว 1", tvLedStatus) }
            }.send()

        mqttClient.subscribeWith().topicFilter("$prefixTopic/sw2/status")
            .callback { p ->
                val content = String(p.payloadAsBytes)
                runOnUiThread { updateButtonStyle(btnSw2, content, "วาล์ว 2", tvSw2Status) }
            }.send()

        mqttClient.subscribeWith().topicFilter("$prefixTopic/sw3/status")
            .callback { p ->
                val content = String(p.payloadAsBytes)
                runOnUiThread { updateButtonStyle(btnSw3, content, "วาล์ว 3", tvSw3Status) }
            }.send()

        mqttClient.subscribeWith().topicFilter("$prefixTopic/sw4/status")
            .callback { p ->
                val content = String(p.payloadAsBytes)
                runOnUiThread { updateButtonStyle(btnSw4, content, "ปั๊มน้ำ", tvSw4Status) }
            }.send()

        mqttClient.subscribeWith().topicFilter("$timerPrefix/on_set")
            .callback { p ->
                val content = String(p.payloadAsBytes)
                runOnUiThread {
                    // Empty or "0" means no schedule. MQTT 3 has no option to skip a client's own
                    // messages, so the empty payloads sent by the cancel button also arrive here
                    // and reset this button's style.
                    if (content.isEmpty() || content == "0") {
                        tvOnTimeDisplay.text = ""
                        tvOnTimeDisplay.setTextColor(Color.GRAY)
                        btnSetOnTime.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E0E0E0"))
                        btnSetOnTime.setTextColor(Color.BLACK)
                    } else {
                        tvOnTimeDisplay.text = "ระบบจะเปิดอัตโนมัติเวลา: $content น."
                        tvOnTimeDisplay.setTextColor(Color.parseColor("#1B5E20"))
                        btnSetOnTime.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#4CAF50"))
                        btnSetOnTime.setTextColor(Color.WHITE)
                    }
                }
            }.send()

        mqttClient.subscribeWith().topicFilter("$timerPrefix/off_set")
            .callback { p ->
                val content = String(p.payloadAsBytes)
                runOnUiThread {
                    if (content.isEmpty() || content == "0") {
                        tvOffTimeDisplay.text = ""
                        tvOffTimeDisplay.setTextColor(Color.GRAY)
                        btnSetOffTime.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E0E0E0"))
                        btnSetOffTime.setTextColor(Color.BLACK)
                    } else {
                        tvOffTimeDisplay.text = "ระบบจะปิดอัตโนมัติเวลา: $content น."
                        tvOffTimeDisplay.setTextColor(Color.parseColor("#B71C1C"))
                        btnSetOffTime.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F44336"))
                        btnSetOffTime.setTextColor(Color.WHITE)
                    }
                }
            }.send()

        mqttClient.subscribeWith().topicFilter("$timerPrefix/countdown")
            .callback { p ->
                val time = String(p.payloadAsBytes)
                runOnUiThread {
                    // A value of "00:00" or an empty payload ends the off countdown and hides the
                    // cancel button together with the off-time line.
                    if (time == "00:00" || time.isEmpty()) {
                        tvCountdown.text = ""
                        tvCountdown.setTextColor(Color.GRAY)
                        btnCancelTimer.visibility = View.GONE
                        tvOffTimeDisplay.visibility = View.GONE
                    } else {
                        tvCountdown.text = time
                        tvCountdown.setTextColor(Color.RED)
                        btnCancelTimer.visibility = View.VISIBLE
                        tvOffTimeDisplay.visibility = View.VISIBLE
                    }
                }
            }.send()

        // This handler shares btnCancelTimer with the off countdown, so whichever countdown
        // message arrives last decides whether the cancel button is shown. Only "00:00" clears
        // this one.
        mqttClient.subscribeWith().topicFilter("$timerPrefix/on_countdown")
            .callback { p ->
                val time = String(p.payloadAsBytes)
                runOnUiThread {
                    if (time == "00:00") {
                        tvOnCountdown.text = ""
                        tvOnCountdown.setTextColor(Color.GRAY)
                        btnCancelTimer.visibility = View.GONE
                        tvOnTimeDisplay.visibility = View.GONE
                    } else {
                        tvOnCountdown.text = time
                        tvOnCountdown.setTextColor(Color.parseColor("#1B5E20"))
                        btnCancelTimer.visibility = View.VISIBLE
                        tvOnTimeDisplay.visibility = View.VISIBLE
                    }
                }
            }.send()
    }

    /**
     * mqttClient is always assigned by connectMQTT during onCreate, so it exists here even when
     * the connect itself failed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // ปิดการเชื่อมต่อ MQTT เมื่อออกจากหน้านี้
        mqttClient.disconnect()
    }

    /**
     * Only the exact string "ON" counts as on; "on", "ON " or an empty payload all show the OFF
     * style and label.
     */
    private fun updateButtonStyle(button: Button, status: String, label: String, tv: TextView) {
        if (status == "ON") {
            button.text = "$label: ON"
            button.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1B5E20"))
            tv.text = "สถานะ: เปิดอยู่"
            tv.setTextColor(Color.parseColor("#1B5E20"))
        } else {
            button.text = "$label: OFF"
            button.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#B71C1C"))
            tv.text = "สถานะ: ปิดอยู่"
            tv.setTextColor(Color.RED)
        }
    }

    /**
     * Toggles by reading the current label: "วาล์ว 2: OFF" contains OFF, so "ON" is published;
     * "วาล์ว 2: ON" publishes "OFF". The button changes only when the board replies on its status
     * topic, not at the moment of the tap.
     */
    private fun sendControl(topic: String, btnText: String) {
        val cmd = if (btnText.contains("OFF", ignoreCase = true)) "ON" else "OFF"
        mqttClient.publishWith().topic(topic).payload(cmd.toByteArray()).send()
    }

    /**
     * Opens a 24-hour picker preset to the current time and publishes the chosen time to the given
     * set topic.
     */
    private fun showTimePickerDialog(topic: String) {
        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)

        val timePickerDialog = TimePickerDialog(this, { _, hourOfDay, minute ->
            val timeString = String.format("%02d:%02d", hourOfDay, minute)
            mqttClient.publishWith().topic(topic).payload(timeString.toByteArray()).send()

            Snackbar.make(findViewById(android.R.id.content), "ตั้งเวลา $timeString น. เรียบร้อย", Snackbar.LENGTH_SHORT).apply {
                val tv = view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                tv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                show()
            }
        }, currentHour, currentMinute, true)

        timePickerDialog.show()
    }

    /**
     * Builds the summary from the text already shown on screen, so it is only as current as the
     * last MQTT message each view received.
     */
    private fun showExitSummary(qui: String) {
        val sw1Status = tvLedStatus.text.toString()
        val sw2Status = tvSw2Status.text.toString()
        val sw3Status = tvSw3Status.text.toString()
        val sw4Status = tvSw4Status.text.toString()
        val tempInfo = tvSensor.text.toString()
        val setOn = tvOnTimeDisplay.text.toString()

        // The timer lines are empty when no schedule is set, which leaves blank lines in the
        // message.
        val message = "สถานะอุปกรณ์:\n" +
                "อุณหภูมิสูงสุด: $tempInfo\n" +
                "- วาล์วน้ำ 1: $sw1Status\n" +
                "- วาล์วน้ำ 2: $sw2Status\n" +
                "- วาล์วน้ำ 3: $sw3Status\n" +
                "- ปั๊มน้ำ/หลอดฟ้า: $sw4Status\n" +
                "การตั้งเวลา:\n" +
                "$setOn\n" +
                "${tvOffTimeDisplay.text}\n" +
                "--------------------------\n"

        val dialog = AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
            .setIcon(R.drawable.icon24)
            .setTitle("สรุปการทำงาน")
            .setMessage(message)
            .setPositiveButton("ตกลง", null)
            .create()

        dialog.show()

    }

    /**
     * The channel id must match the one registered in createNotificationChannel; from Android 8 a
     * notification on an unregistered channel is not shown.
     */
    private fun sendAlert(msg: String) {
        val builder = NotificationCompat.Builder(this, "FARM_CHANNEL")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Smart Farm Alert")
            .setContentText(msg)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Without the Android 13 permission the alert is dropped silently and no error is shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        manager.notify(1, builder.build())
    }

    /**
     * Channels exist only from Android 8; earlier versions post without one. Registering the same
     * id again on later launches does not create a second channel.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Farm Alerts"
            val importance = NotificationManager.IMPORTANCE_HIGH

            val channel = NotificationChannel("FARM_CHANNEL", name, importance)
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Fetches current weather for fixed coordinates and writes one recommendation into
     * tvSmartRecommendation. On Android, Retrofit delivers enqueue callbacks on the main thread,
     * so the views are updated directly.
     */
    private fun checkFarmWeatherAutomation() {
        val lat = 17.7117
        val lon = 100.0912

        weatherApi.getLiveWeather(lat, lon).enqueue(object : Callback<WeatherResponse> {
            override fun onResponse(call: Call<WeatherResponse>, response: Response<WeatherResponse>) {
                // A non-success status or an empty body leaves the recommendation text unchanged.
                if (response.isSuccessful) {
                    val current = response.body()?.current
                    if (current != null) {
                        val temp = current.temperature_2m
                        val rain = current.rain
                        val humidity = current.relative_humidity_2m
                        val weatherCode = current.weather_code

                        // The first matching branch wins, so rain outranks humidity and humidity
                        // outranks heat. Example: rain 0.0, weather_code 3, humidity 85 and
                        // temperature 38 give the humidity message, not the heat one.
                        val smartMessage = when {
                            // 1. เช็คฝน
                            rain > 0.0 || weatherCode >= 51 -> "🌧️ ฝนกำลังตก (ปริมาณ: $rain มม.) ควรปิดวาล์วน้ำป้องกันรากเน่า\n🌡️ อุณหภูมิ:${temp}°C ความชื้นสัมพัทธ์:${humidity}%"
                            // 2. เช็คความชื้น
                            humidity > 80 -> "🌫️ ความชื้นสูงปรี๊ด ดินยังชุ่มชื้นอยู่ แนะนำเลื่อนรอบรดน้ำออกไปก่อนครับ\n🌡️ อุณหภูมิ:${temp}°C ความชื้นสัมพัทธ์:${humidity}%"
                            // 3. เช็คความร้อน
                            temp > 35.0 -> "☀️ แดดจัดอากาศร้อนระอุ ดินแห้งไวมาก แนะนำเปิดวาล์วรดน้ำด่วนครับน้าๆ!\n🌡️ อุณหภูมิ:${temp}°C ความชื้นสัมพัทธ์:${humidity}%"
                            // 4. ปกติ
                            else -> "🌤️ อากาศแจ่มใสปกติ ปฏิบัติตามรอบเวลาเปิด-ปิดวาล์วที่ตั้งไว้ได้เลยครับ\n🌡️ อุณหภูมิ: ${temp}°C ความชื้นสัมพัทธ์: $humidity%"
                        }

                        // แสดงคำแนะนำการเกษตรบน Interface ของบอร์ด Smart Farm โดยตรง
                        findViewById<TextView>(R.id.tvSmartRecommendation).text = "💡 สภาพอากาศวิเคราะห์จากอุณหภูมิท้องถิ่น\n$smartMessage"
                    }
                }
            }

            // Network or parsing failures only replace the recommendation text; nothing is
            // retried.
            override fun onFailure(call: Call<WeatherResponse>, t: Throwable) {
                findViewById<TextView>(R.id.tvSmartRecommendation).text = "💡 สภาพอากาศ: เชื่อมต่อสถานีตรวจอากาศล้มเหลว"
            }
        })
    }


}
