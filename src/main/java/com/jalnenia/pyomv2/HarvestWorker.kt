/*
 * Runs as a WorkManager job that first asks the server whether a newer app build exists and then
 * fetches the harvest dashboard, posting a notification for each result that calls for one. Both
 * network calls use Retrofit's blocking execute(), which works here because Worker.doWork runs off
 * the main thread. The update check catches its own exceptions, so only the harvest request
 * decides whether the job reports success, retry or failure. The two notification helpers each
 * register their own channel and differ in where a tap leads: a download URL for updates, the
 * dashboard screen for harvests.
 */
package com.jalnenia.pyomv2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class HarvestWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {

        // เช็คอัปเดตแอปก่อนเป็นอันดับแรก
        checkAppUpdateInBackground()

        return try {
            // ดึงข้อมูลแดชบอร์ดการเก็บเกี่ยว
            val response =
                RetrofitClient.getInstance().getDashboardHarvest().execute()
            if (response.isSuccessful) {
                // A null body is treated as no plants, so the job still succeeds but posts
                // nothing.
                val items = response.body() ?: emptyList()
                // เช็คว่ามีตัวไหนเลยกำหนด (days_left <= 0) ไหม
                val overCount = items.count { it.days_left <= 0 }
                if (overCount > 0) {
                    sendNotification("🧺 ถึงเวลาเก็บเกี่ยว!", "วันนี้มีต้นไม้พร้อมเก็บทั้งหมด $overCount ต้น")
                }
                Result.success()
            } else {
                // A non-2xx HTTP response asks WorkManager to run the job again under its backoff
                // policy, whereas a thrown exception below, such as no network, ends this run as
                // failure with no retry.
                Result.retry()
            }
        } catch (e: Exception) {
            Result.failure()
        }
    }

    // 🌟 ฟังก์ชันเช็คอัปเดต (ใส่ Log ไว้เช็คบัคทั้งหมด)
    private fun checkAppUpdateInBackground() {
        Log.d("PayomUpdate", "=== เริ่มต้นทำงานระบบเช็คอัปเดตเบื้องหลัง ===")
        try {
            val pInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
            // API 28 and later expose the 64-bit longVersionCode; toInt keeps only its low 32
            // bits, which hold the classic versionCode, while older releases only have the
            // deprecated int field.
            val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toInt()
            } else {
                pInfo.versionCode
            }
            Log.d("PayomUpdate", "เวอร์ชันแอปในเครื่องปัจจุบันคือ: $currentVersionCode")

            // The installed version code is sent as the argument, and the reply's
            // update_available, message and download_url fields drive the notification below.
            val response = RetrofitClient.getInstance().checkUpdate(currentVersionCode).execute()
            if (response.isSuccessful && response.body() != null) {
                val updateResult = response.body()!!
                // พิมพ์ค่าที่ Backend (PHP) ส่งกลับมา
                Log.d("PayomUpdate", "เชื่อมต่อ PHP สำเร็จ! ผลลัพธ์ที่ได้: update_available = ${updateResult.update_available}, message = ${updateResult.message}")

                if (updateResult.update_available) {
                    Log.d("PayomUpdate", "เงื่อนไขเป็น TRUE -> กำลังจะสั่งเปิดระบบยิง Notification แจ้งเตือน...")
                    sendUpdateNotification("พบพยอมแอพเวอร์ชันใหม่!", updateResult.message, updateResult.download_url)
                } else {
                    Log.d("PayomUpdate", "เงื่อนไขเป็น FALSE -> ไม่แจ้งเตือนเนื่องจากเป็นเวอร์ชันล่าสุดแล้ว")
                }
            } else {
                Log.e("PayomUpdate", "เชื่อมต่อ PHP พลพลาด! Response Code: ${response.code()} หรือเนื้อหาใน Body ว่างเปล่า")
            }
        } catch (e: Exception) {
            Log.e("PayomUpdate", "เกิดข้อผิดพลาดรุนแรง (Exception) ระหว่างทำงาน: ${e.message}")
            e.printStackTrace()
        }
    }

    private fun sendUpdateNotification(title: String, message: String?, downloadUrl: String?) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating the app_updates channel again on a later run
        // does not reset settings the user has changed for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("app_updates", "แจ้งเตือนอัปเดตแอป", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        // Tapping the notification opens download_url with ACTION_VIEW; NEW_TASK is required
        // because the activity is started from a non-activity context.
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(downloadUrl))
        intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        // Request code 1 keeps this PendingIntent apart from the harvest one, which uses 0; an
        // explicit mutability flag such as FLAG_IMMUTABLE is mandatory when targeting API 31 or
        // later.
        val pendingIntent = android.app.PendingIntent.getActivity(applicationContext, 1, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(applicationContext, "app_updates")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // The fixed id 999 makes a later update notice replace the earlier one instead of
        // stacking.
        notificationManager.notify(999, notification)
    }

    private fun sendNotification(title: String, message: String) {
        val notificationManager = applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "harvest_notifications",
                "แจ้งเตือนการเก็บเกี่ยว",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }
        val intent = Intent(applicationContext, DashboardActivity::class.java)
        // CLEAR_TASK together with NEW_TASK discards any existing task for the app, so the
        // dashboard opens as the only screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(applicationContext, "harvest_notifications")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Truncating the millisecond clock to Int gives each harvest notice a different id in
        // practice, so successive reminders stack rather than replace each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
