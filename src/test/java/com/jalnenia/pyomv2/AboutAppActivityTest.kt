/*
 * Checks the two ways into the About screen, the terms link on login and the About button on the
 * system screen. Both must start AboutAppActivity. The test also checks that the About screen's
 * website button fires an ACTION_VIEW intent for the app's web page.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutAppActivityTest : AppTestSupport() {

    @Test
    fun termsLinkAndAboutButtonOpenAboutWhoseButtonOpensTheWebsite() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.view<View>(R.id.tvTermsAndPrivacy).performClick()
        val fromLogin = shadowOf(login).nextStartedActivity
        assertEquals(AboutAppActivity::class.java.name, fromLogin.component!!.className)
        val system = Robolectric.buildActivity(SystemActivity::class.java).setup().get()
        system.view<View>(R.id.btnSetAbout).performClick()
        assertEquals(AboutAppActivity::class.java.name, shadowOf(system).nextStartedActivity.component!!.className)
        // The About screen is started with the intent captured from login, so it runs exactly as
        // that launch would.
        val about = Robolectric.buildActivity(AboutAppActivity::class.java, fromLogin).setup().get()
        about.view<View>(R.id.btnOpenWebsite).performClick()
        val web = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://pyom.example/pyomapp/index.php", web.dataString)
    }
}
