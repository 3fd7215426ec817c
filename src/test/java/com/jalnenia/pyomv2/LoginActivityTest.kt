/*
 * Drives LoginActivity under Robolectric against canned server replies keyed by script name. It
 * checks that both the login button and the no-account card are gated on the terms checkbox, that
 * a refused login keeps the screen open, and that an accepted login stores the user and starts
 * MainActivity. Each test builds a fresh activity. A reply must be placed in replies before the
 * click that sends the request.
 */
package com.jalnenia.pyomv2

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTestSupport() {

    @Test
    fun loginWithoutAcceptingTermsShowsTheTermsToast() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.etUserLogin))
        activity.view<Button>(R.id.btnLogin).performClick()
        assertEquals("กรุณาติ๊กยอมรับเงื่อนไขการใช้งานก่อนเข้าสู่ระบบ", ShadowToast.getTextOfLatestToast())
        // No request is recorded, so the terms check runs before any network call is made.
        assertEquals(0, requests.size)
    }

    @Test
    fun wrongPasswordShowsAToastAndStays() {
        // Any status other than success takes the wrong-password path. The toast shows the
        // screen's own text rather than the server's message.
        replies["login.php"] = """{"status":"error","message":"bad"}"""
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.view<android.widget.CheckBox>(R.id.cbAcceptTerms).isChecked = true
        activity.view<Button>(R.id.btnLogin).performClick()
        awaitRequests()
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านผิด", ShadowToast.getTextOfLatestToast())
        assertEquals(false, activity.isFinishing)
    }

    @Test
    fun loginSavesTheUserAndOpensMain() {
        // photo is null here, so storing the user must cope with a missing photo. idu 7 is the
        // value the userId assertion below reads back.
        replies["login.php"] = """{"status":"success","user":{"idu":7,"fullname":"สมชาย","farmname":"ไร่ส้ม","photo":null,"phone":"081","username":"som","password":"pw"}}"""
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.view<android.widget.EditText>(R.id.etUserLogin).setText("som")
        activity.view<android.widget.EditText>(R.id.etPassLogin).setText("pw")
        activity.view<android.widget.CheckBox>(R.id.cbAcceptTerms).isChecked = true
        activity.view<Button>(R.id.btnLogin).performClick()
        awaitRequests()
        // The form body carries the typed fields in this order: username first, then password.
        assertEquals("username=som&password=pw", sent("login.php"))
        assertEquals(7, SharedPrefManager.getInstance(activity).userId)
        assertEquals(MainActivity::class.java.name, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun enterWithoutAnAccountIsGatedOnTheTerms() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val card = activity.view<android.view.View>(R.id.cvLoginNoname)
        card.performClick()
        assertEquals("กรุณาติ๊กยอมรับเงื่อนไขการใช้งานก่อนเข้าสู่ระบบ", ShadowToast.getTextOfLatestToast())
        // No intent is queued while the box is unticked, so the card does nothing beyond the
        // toast.
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity)
        activity.view<android.widget.CheckBox>(R.id.cbAcceptTerms).isChecked = true
        card.performClick()
        assertEquals(MainActivity::class.java.name, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.component!!.className)
        // The no-account path reaches MainActivity without contacting the server.
        assertEquals(0, requests.size)
    }
}
