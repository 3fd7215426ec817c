/*
 * Serves as the home screen. onCreate wires each card and floating button to another screen, an
 * exit or logout dialog, or a browser tab. It also schedules HarvestWorker twice: once as a single
 * run and once as a unique 24-hour periodic job. onResume reloads the farm name, full name and
 * profile photo from SharedPrefManager each time the screen comes back, so changes made on other
 * screens appear. checkAppUpdate asks the server on a background thread whether a newer version
 * code exists; if the JSON answer says so, it shows a dialog on the UI thread that opens the
 * download link.
 */
package com.jalnenia.pyomv2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        setupWindowInsets()
        // Notifications need this runtime permission only from Android 13 onward, so older
        // versions skip the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
        }

        val btnAiot: CardView = findViewById(R.id.btnAiot)
        val btnBotany: CardView = findViewById(R.id.btnBotany)
        val btnPlant: CardView = findViewById(R.id.btnPlant)
        val btnExit: FloatingActionButton = findViewById(R.id.btnExit)
        val btnHarvest: CardView = findViewById(R.id.btnHarvest)
        val btnFinance: CardView = findViewById(R.id.btnFinance)
        val btnSale: CardView = findViewById(R.id.btnSale)
        val btnSalesHistory: CardView = findViewById(R.id.btnSalesHistory)

        btnAiot.setOnClickListener {
            startActivity(Intent(this, AiotActivity::class.java))
            // overrideActivityTransition exists only from API 34, hence the check; older devices
            // play the default animation. It is called after startActivity so it applies to the
            // transition just started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }

        btnBotany.setOnClickListener {
            startActivity(Intent(this, FarmActivity::class.java))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }

        btnPlant.setOnClickListener {
            startActivity(Intent(this, FarmInventoryActivity::class.java))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }

        btnExit.setOnClickListener {
            // The positive button calls finishAffinity, which finishes this activity and every
            // activity below it in the same task. The negative button's null listener just
            // dismisses the dialog.
            val alertDialog = AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                .setTitle("ยืนยันการออก")
                .setMessage("คุณต้องการออกจากแอพใช่หรือไม่?")
                .setIcon(R.drawable.pyom2_25)
                .setPositiveButton("ใช่") { _, _ -> finishAffinity() }
                .setNegativeButton("ไม่ใช่", null)
                .create()

            // The dialog must be shown before the lookups below, because its views and buttons are
            // created on show and would be null before that.
            alertDialog.show()

            val tvMessage = alertDialog.findViewById<TextView>(android.R.id.message)
            if (tvMessage != null) {
                tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            }

            // The title view has no public id constant, so it is looked up by the framework id
            // name; the null check leaves the default size if it isn't found.
            val tvTitle = alertDialog.findViewById<TextView>(resources.getIdentifier("alertTitle", "id", "android"))
            if (tvTitle != null) {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            }

            val btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            if (btnPositive != null) {
                btnPositive.setTextColor(Color.parseColor("#2E7D32"))
                btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            }

            val btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            if (btnNegative != null) {
                btnNegative.setTextColor(Color.parseColor("#757575"))
                btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            }
        }

        // These three screens open without the custom slide transition used by the cards above.
        btnHarvest.setOnClickListener { startActivity(Intent(this, DashboardActivity::class.java)) }
        findViewById<CardView>(R.id.btnMap).setOnClickListener { startActivity(Intent(this, FarmMapActivity::class.java)) }
        findViewById<CardView>(R.id.btnSetup).setOnClickListener { startActivity(Intent(this, SystemActivity::class.java)) }

        // One HarvestWorker run when the app opens; a screen recreated from saved state (after
        // rotation) queues none.
        val harvestCheckWork = OneTimeWorkRequest.Builder(HarvestWorker::class.java).build()
        if (savedInstanceState == null) WorkManager.getInstance(this).enqueue(harvestCheckWork)
        setupNotificationWorker()
        // Unlike the one-time work above, this runs on every onCreate, including recreation after
        // rotation.
        checkAppUpdate(this)

        btnFinance.setOnClickListener {
            val intent = Intent(this, FarmFinanceActivity::class.java)
            startActivity(intent)
        }

        btnSale.setOnClickListener {
            val intent = Intent(this, AddSaleActivity::class.java)
            startActivity(intent)
        }

        btnSalesHistory.setOnClickListener {
            val intent = Intent(this, SalesHistoryActivity::class.java)
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvPyomApp).setOnClickListener {
            val builder = androidx.browser.customtabs.CustomTabsIntent.Builder()
            builder.setToolbarColor(ContextCompat.getColor(this, R.color.green2))
            val customTabsIntent = builder.build()
            // The portal page opens in a Custom Tab, with the toolbar tinted green2, rather than
            // inside this app.
            customTabsIntent.launchUrl(this, "https://farm-portal.example/pyomapp/index.php".toUri())
        }

        val btnLogout = findViewById<FloatingActionButton>(R.id.btnMainLogout)

        btnLogout.setOnClickListener {
            AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                .setTitle("ยืนยันการออก")
                .setMessage("คุณต้องการออกจากระบบ\n(Logout) ใช่หรือไม่ ?")
                .setIcon(R.drawable.pyom2_25)
                .setPositiveButton("ใช่") { _, _ ->
                    SharedPrefManager.getInstance(this).logout()
                    val intent = Intent(this, LoginActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK makes LoginActivity the root of a fresh
                    // task, so Back cannot return to this screen after logout.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
                .setNegativeButton("ไม่ใช่", null).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the header is filled on first launch and
        // refreshed on every return.
        updateMainUI()
    }

    private fun updateMainUI() {
        val spm = SharedPrefManager.getInstance(this)
        val imgProfile = findViewById<android.widget.ImageView>(R.id.imgHomeProfile)
        val tvFarmName = findViewById<TextView>(R.id.tvMainFarmName)
        val tvFullName = findViewById<TextView>(R.id.tvMainFullName)

        // A non-empty fullname decides between the stored profile and the placeholder texts with
        // the default image.
        if (!spm.fullname.isNullOrEmpty()) {
            tvFarmName.text = spm.farmName
            tvFullName.text = spm.fullname

            val photoName = spm.userPhoto
            if (!photoName.isNullOrEmpty()) {
                // The file name is appended to SERVER_ROOT plus "pyomapp/uploads/"; for example,
                // "a.jpg" yields SERVER_ROOT followed by pyomapp/uploads/a.jpg.
                val fullUrl = "${RetrofitClient.SERVER_ROOT}pyomapp/uploads/$photoName"
                // The ObjectKey signature ties Glide's cache entry to the file name, so a new
                // photo name forces a fresh download while the same name reuses the cached image.
                com.bumptech.glide.Glide.with(this)
                    .load(fullUrl)
                    .circleCrop()
                    .signature(com.bumptech.glide.signature.ObjectKey(photoName))
                    .into(imgProfile)
            } else {
                imgProfile.setImageResource(R.drawable.noname85)
            }
        } else {
            tvFarmName.text = "สวนตัวอย่าง"
            tvFullName.text = "ผู้ใช้งานทั่วไป"
            imgProfile.setImageResource(R.drawable.noname85)
        }
    }

    private fun setupNotificationWorker() {
        // The job runs roughly once a day and only while a network connection is available.
        val workRequest = PeriodicWorkRequestBuilder<HarvestWorker>(24, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // With KEEP, an already scheduled job named HarvestNotifyWork stays as it is, so calling
        // this on each onCreate never resets its timer.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("HarvestNotifyWork", ExistingPeriodicWorkPolicy.KEEP, workRequest)
    }

    /**
     * The context is later cast to Activity for runOnUiThread, so callers must pass an Activity.
     */
    fun checkAppUpdate(context: android.content.Context) {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)

        // แก้ปัญหา Deprecation: เช็คเวอร์ชันของ Android เพื่อเลือกใช้ versionCode ให้ถูกต้อง
        val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode holds versionCodeMajor in its upper 32 bits; toInt keeps the lower
            // 32 bits, which equal the plain versionCode when the major part is zero.
            pInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pInfo.versionCode
        }

        // For example, version code 12 produces check_update.php?version=12.
        val url = "${RetrofitClient.SERVER_ROOT}pyomapp/check_update.php?version=$currentVersionCode"

        // The request runs on a plain background thread because Android forbids network calls on
        // the main thread.
        Thread {
            try {
                val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"

                // Any status other than 200 skips reading the body, so no dialog appears.
                if (connection.responseCode == 200) {
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    // use closes the reader even when reading fails.
                    reader.use {
                        // readLine strips line breaks, so the body is joined into one string; JSON
                        // parsing is unaffected.
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    }

                    // If any of the three keys is missing, getBoolean and getString throw
                    // JSONException, which the catch below absorbs, and nothing is shown.
                    val json = org.json.JSONObject(response.toString())
                    val updateAvailable = json.getBoolean("update_available")
                    val downloadUrl = json.getString("download_url")
                    val message = json.getString("message")

                    if (updateAvailable) {
                        (context as android.app.Activity).runOnUiThread {
                            // Because setCancelable is false, Back and outside taps do not close
                            // this dialog; only the download button dismisses it.
                            android.app.AlertDialog.Builder(context)
                                .setTitle("แจ้งเตือนอัปเดตแอป")
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("ดาวน์โหลดเวอร์ชันใหม่") { _, _ ->
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                                    // ACTION_VIEW hands the link to whichever installed app
                                    // handles it, usually a browser.
                                    context.startActivity(intent)
                                }
                                .show()
                        }
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                // Network, HTTP and parse failures are only printed, and the home screen continues
                // as normal.
                e.printStackTrace()
            }
        }.start()
    }
}
