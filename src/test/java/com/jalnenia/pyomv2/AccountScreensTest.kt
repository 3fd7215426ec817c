/*
 * Drives the registration and profile screens under Robolectric against the mock backend from
 * AppTestSupport. The tests check what each screen sends and how it reacts to success and refusal
 * replies. Register tests fill the five fields, click, wait, and compare the decoded form body.
 * Profile tests first store a signed-in user, then read multipart parts with part and compare the
 * user that SharedPrefManager saved afterwards.
 */
package com.jalnenia.pyomv2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLDecoder

/** RegisterActivity and ProfileActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest : AppTestSupport() {
    /**
     * A getter, so each use reads the values stored at that moment rather than a snapshot.
     */
    private val spm get() = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication())

    /**
     * values must come in field order (full name, farm, username, password, phone); fewer than
     * five throws IndexOutOfBoundsException.
     */
    private fun fill(a: Activity, vararg values: String) =
        listOf(R.id.etFullname, R.id.etFarmname, R.id.etUsername, R.id.etPassword, R.id.etPhone)
            .forEachIndexed { i, id -> a.view<EditText>(id).setText(values[i]) }

    /** The value of one multipart part. */
    private fun part(body: String, name: String) =
        Regex("name=\"$name\"[^\r]*\r\n(?:[^\r]+\r\n)*\r\n([^\r]*)\r\n").find(body)!!.groupValues[1]

    @Test
    fun registerFromLoginSendsTheFiveFieldsAndGoesBack() {
        // The reply is set before anything is clicked, because the dispatcher looks it up when the
        // request arrives.
        replies["register.php"] = """{"status":"success","message":"ok"}"""
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.view<View>(R.id.tvGoToRegister).performClick()
        // Building the screen from login's started intent also proves that the register link leads
        // here.
        val activity = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        fill(activity, "สมหญิง", "ไร่ส้ม", "som", "pw", "081")
        activity.view<View>(R.id.btnRegister).performClick()
        awaitRequests()
        // The body is form-encoded, so it is decoded before comparing; the field order matches
        // registerUser's arguments.
        assertEquals("fullname=สมหญิง&farmname=ไร่ส้ม&username=som&password=pw&phone=081",
            URLDecoder.decode(sent("register.php"), "UTF-8"))
        assertEquals("สมัครสมาชิกเรียบร้อย กรุณาเข้าสู่ระบบ", ShadowToast.getTextOfLatestToast())
        // isFinishing shows that finish() ran after the success reply.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registerNeedsEveryFieldAndShowsTheServerRefusal() {
        replies["register.php"] = """{"status":"error","message":"ชื่อผู้ใช้นี้ถูกใช้แล้ว"}"""
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Phone is left blank, so the request must be stopped on the device.
        fill(activity, "a", "b", "c", "d", "")
        activity.view<View>(R.id.btnRegister).performClick()
        assertEquals("กรุณากรอกข้อมูลให้ครบทุกช่อง", ShadowToast.getTextOfLatestToast())
        // Zero recorded requests confirms that nothing reached the server.
        assertEquals(0, requests.size)
        activity.view<EditText>(R.id.etPhone).setText("081")
        activity.view<View>(R.id.btnRegister).performClick()
        // With all fields filled, the request goes out, and the "error" reply takes the failure
        // branch.
        awaitRequests()
        assertEquals("ล้มเหลว: ชื่อผู้ใช้นี้ถูกใช้แล้ว", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun profileFromSystemSendsPhotoAndFieldsAndUpdatesTheSavedUser() {
        // Stores user id 1 and the names that the profile screen prefills from.
        signIn()
        // The two replies carry different photo names, so the saved photo shows which reply was
        // applied last.
        replies["upload_profile.php"] = """{"status":"success","message":"ok","photo":"p1.jpg"}"""
        replies["update_profile.php"] = """{"status":"success","message":"ok","photo":"p2.jpg"}"""
        val system = Robolectric.buildActivity(SystemActivity::class.java).setup().get()
        system.view<View>(R.id.cvProfileSet).performClick()
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(system).nextStartedActivity).setup().get()
        assertEquals("สมชาย", activity.view<EditText>(R.id.etProfileName).text.toString())

        activity.view<View>(R.id.tvChangePic).performClick()
        val picture = File(activity.cacheDir, "pick.jpg").apply { writeText("PICTURE") }
        // Stands in for the picker by delivering a RESULT_OK whose data is a file Uri holding
        // known text.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picture)))
        // awaitRequests counts every request made so far, so the upload is 1 and the later save is
        // 2.
        awaitRequests(1)
        val upload = sent("upload_profile.php")
        // idu "1" comes from signIn, and the image part must be the file's raw contents.
        assertEquals("1" to "PICTURE", part(upload, "idu") to part(upload, "image"))
        assertEquals("p1.jpg", spm.userPhoto)

        activity.view<EditText>(R.id.etProfileFarm).setText("ไร่ใหม่")
        activity.view<View>(R.id.btnSaveProfile).performClick()
        awaitRequests(2)
        assertEquals("ไร่ใหม่", part(sent("update_profile.php"), "farmname"))
        assertEquals("บันทึกข้อมูลเรียบร้อย", ShadowToast.getTextOfLatestToast())
        // The name is unchanged, the farm takes the edited text, and the photo comes from the
        // update reply (p2.jpg), not the upload reply.
        assertEquals(listOf("สมชาย", "ไร่ใหม่", "p2.jpg"), listOf(spm.fullname, spm.farmName, spm.userPhoto))
    }

    @Test
    fun profileRefusalShowsTheMessageAndKeepsTheSavedUser() {
        signIn()
        replies["update_profile.php"] = """{"status":"error","message":"ชื่อผู้ใช้นี้ถูกใช้แล้ว"}"""
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        activity.view<EditText>(R.id.etProfileUsername).setText("taken")
        activity.view<View>(R.id.btnSaveProfile).performClick()
        awaitRequests()
        assertEquals("ล้มเหลว: ชื่อผู้ใช้นี้ถูกใช้แล้ว", ShadowToast.getTextOfLatestToast())
        // After a refusal, the saved username is still the one stored by signIn.
        assertEquals("som", spm.username)
    }
}
