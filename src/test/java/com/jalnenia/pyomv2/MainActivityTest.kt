/*
 * Exercises MainActivity's home screen, its exit and logout confirmations, the update check and
 * the harvest reminder worker, all under Robolectric with a test WorkManager. started() drains the
 * queue of started intents, so calling it before a click makes started().last() the intent that
 * click produced. notices() flattens posted notifications into title|text strings. confirm()
 * presses the latest dialog's positive button and then idles the main looper. The counts passed to
 * awaitRequests include the background calls the home screen and its worker make when the activity
 * starts.
 */
package com.jalnenia.pyomv2

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestSupport() {
    /**
     * A getter, so the application is read on every access rather than captured once.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Robolectric creates no manifest provider at start, so WorkManager's startup initializer does not run. */
    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    /**
     * Polls nextStartedActivity until it returns null, so it returns every intent started so far,
     * in order, and consumes them.
     */
    private fun Activity.started() = generateSequence { shadowOf(this).nextStartedActivity }.toList()
    /**
     * Each notification becomes "title|text", so a whole set can be compared with one list. An
     * empty list means nothing was posted.
     */
    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}|${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
    /**
     * The looper is idled so that work posted by the button's click handler runs before the caller
     * asserts.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeShowsTheSavedUserAndEveryCardOpensItsScreen() {
        // The saved photo name is fetched from /pyomapp/uploads/, which the request assertion
        // below checks.
        SharedPrefManager.getInstance(app).saveUser(idu = 1, fullname = "สมชาย", farmname = "ไร่ส้ม", photoString = "me.png", phone = "", username = "", password = "")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Four requests here against three in the no-user test; the extra one is the profile photo
        // download.
        awaitRequests(4)
        assertEquals("ไร่ส้ม", main.view<TextView>(R.id.tvMainFarmName).text)
        assertEquals("สมชาย", main.view<TextView>(R.id.tvMainFullName).text)
        assertTrue(requests.any { it.path == "/pyomapp/uploads/me.png" })
        // Drains the intents started during setup, so each card is checked against its own intent.
        main.started()
        mapOf(R.id.btnBotany to FarmActivity::class, R.id.btnPlant to FarmInventoryActivity::class, R.id.btnHarvest to DashboardActivity::class,
            R.id.btnMap to FarmMapActivity::class, R.id.btnSale to AddSaleActivity::class, R.id.btnSalesHistory to SalesHistoryActivity::class,
            R.id.btnFinance to FarmFinanceActivity::class, R.id.btnAiot to AiotActivity::class, R.id.btnSetup to SystemActivity::class
        ).forEach { (id, screen) ->
            main.view<android.view.View>(id).performClick()
            // last() is the newest intent, the one this card's click queued.
            assertEquals(screen.java.name, main.started().last().component!!.className)
        }
        main.view<android.view.View>(R.id.cvPyomApp).performClick()
        // The portal card opens a URL instead of an activity, so its data string is compared.
        assertEquals("https://farm-portal.example/pyomapp/index.php", main.started().last().dataString)
        main.view<android.view.View>(R.id.btnExit).performClick()
        // Exit only finishes the activity after the confirmation's positive button.
        confirm()
        assertTrue(main.isFinishing)
    }

    @Test
    fun withoutAUserOrAReplyHomeShowsPlaceholdersAndNoNotice() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitRequests(3)
        // No user is saved and no update reply is set, so the home screen shows placeholder names
        // and raises no update dialog or notice.
        assertEquals("สวนตัวอย่าง", main.view<TextView>(R.id.tvMainFarmName).text)
        assertEquals("ผู้ใช้งานทั่วไป", main.view<TextView>(R.id.tvMainFullName).text)
        // createdFromResId confirms the profile image fell back to the placeholder drawable.
        assertEquals(R.drawable.noname85, shadowOf(main.view<ImageView>(R.id.imgHomeProfile).drawable).createdFromResId)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(emptyList<String>(), notices())
    }

    @Test
    fun logoutClearsTheUserAndOpensLoginOnAClearedTask() {
        // signIn stores a user before the activity is created, so logout has something to clear.
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.started()
        main.view<android.view.View>(R.id.btnMainLogout).performClick()
        confirm()
        val login = main.started().last()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // With both flags the login screen starts a fresh task, so Back cannot return to the
        // signed-out home screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertEquals(false, SharedPrefManager.getInstance(app).isLoggedIn())
        // Logout clears the saved profile fields as well as the logged-in state.
        assertNull(SharedPrefManager.getInstance(app).fullname)
    }

    @Test
    fun anUpdateIsNoticedByTheWorkerAndByTheHomeDialog() {
        // A positive update reply is served to both the worker and the home screen.
        replies["check_update.php"] = """{"update_available":true,"message":"มีเวอร์ชัน 2","download_url":"http://dl.example/app.apk"}"""
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitRequests(3)
        // Every call to check_update.php, from either caller, must carry version=1.
        assertTrue(requests.filter { it.path!!.contains("check_update.php") }.all { it.path!!.endsWith("?version=1") })
        // Exactly one notification is posted, by the worker. The home screen shows its dialog
        // instead of a second notice.
        assertEquals(listOf("พบพยอมแอพเวอร์ชันใหม่!|มีเวอร์ชัน 2"), notices())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("มีเวอร์ชัน 2", shadowOf(dialog).message)
        main.started()
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog's positive button opens download_url as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, main.started().last().action)
    }

    @Test
    fun theHarvestWorkerNotifiesOfDueTreesAndIsScheduledDaily() {
        // Three trees are served: days_left 0 and -3 are due and 9 is not. That is why the notice
        // below counts 2 trees.
        replies["get_harvest_data.php"] = """[{"idp":1,"plant_name":"ส้ม","harvest_date":"2025-01-01","days_left":0,"percent":100},
            {"idp":2,"plant_name":"ส้ม","harvest_date":"2025-01-02","days_left":-3,"percent":100},
            {"idp":3,"plant_name":"ส้ม","harvest_date":"2099-01-01","days_left":9,"percent":10}]"""
        Robolectric.buildActivity(MainActivity::class.java).setup().recreate() // rotated: no second run
        assertEquals(listOf("🧺 ถึงเวลาเก็บเกี่ยว!|วันนี้มีต้นไม้พร้อมเก็บทั้งหมด 2 ต้น"), notices())
        // The unique work name must hold exactly one request, so single() fails if the daily work
        // was enqueued twice or never. ENQUEUED means it is waiting for its next period.
        val daily = WorkManager.getInstance(app).getWorkInfosForUniqueWork("HarvestNotifyWork").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, daily.state)
    }

    @Test
    fun theHarvestWorkerRetriesOnAFailedReply() {
        // No harvest reply is set, so the worker's request fails.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val runs = WorkManager.getInstance(app).getWorkInfosByTag(HarvestWorker::class.java.name).get()
        // A tagged run with runAttemptCount 1 that is back in ENQUEUED shows the failed first run
        // asked for a retry, and no notice was posted.
        assertEquals(WorkInfo.State.ENQUEUED, runs.single { it.runAttemptCount == 1 }.state)
        assertEquals(emptyList<String>(), notices())
    }
}
