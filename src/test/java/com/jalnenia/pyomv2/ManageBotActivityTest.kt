/*
 * Checks ManageBotActivity, which lists keyword and answer pairs from manage_keywords.php and
 * sends add and delete actions to the same script, reloading the list after each change. bodies()
 * turns every recorded request into its path plus its URL-decoded form body. It reads a clone of
 * each body, so the buffer stays readable for later calls. Empty input is rejected before any
 * request is sent, and refusals from the server appear as toasts.
 */
package com.jalnenia.pyomv2

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class ManageBotActivityTest : AppTestSupport() {
    private fun open() = Robolectric.buildActivity(ManageBotActivity::class.java).setup().get()
    private fun bodies() = requests.map { "${it.path} ${URLDecoder.decode(it.body.clone().readUtf8(), "UTF-8")}" }

    @Test
    fun answersAreListedPickedSavedAndDeleted() {
        // The stored answer uses <br> for its line break. Picking the row must turn it into a
        // newline in the edit field, and saving sends the newline back.
        replies["manage_keywords.php"] = """{"status":"success","data":[{"keyword":"ปุ๋ย","response_text":"เดือนละครั้ง<br>หลังฝน"}]}"""
        val bot = open()
        awaitRequests(1)
        val list = bot.view<ListView>(R.id.lvBotKeywords)
        // List items show only the keyword, behind a key emoji; the answer text is not part of the
        // item.
        assertEquals("🔑 ปุ๋ย", list.adapter.getItem(0))
        shadowOf(list).performItemClick(0)
        assertEquals("เดือนละครั้ง\nหลังฝน", bot.view<EditText>(R.id.etBotResponse).text.toString())
        bot.view<Button>(R.id.btnSaveBotKeyword).performClick()
        // Three requests so far: the first list, the add, and the reload after it.
        awaitRequests(3)
        assertEquals("✨ จัดการคลังข้อมูลสมบูรณ์แบบแล้วครับ!", ShadowToast.getTextOfLatestToast())
        // A successful save empties the keyword field, so the test retypes the keyword before
        // deleting.
        assertEquals("", bot.view<EditText>(R.id.etBotKeyword).text.toString())
        bot.view<EditText>(R.id.etBotKeyword).setText("ปุ๋ย")
        bot.view<Button>(R.id.btnDeleteBotKeyword).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The delete body carries an empty response_text, because the answer field was cleared by
        // the earlier save.
        awaitRequests(5)
        assertEquals(listOf("/pyomapp/manage_keywords.php action=list",
            "/pyomapp/manage_keywords.php action=add&keyword=ปุ๋ย&response_text=เดือนละครั้ง\nหลังฝน",
            "/pyomapp/manage_keywords.php action=list",
            "/pyomapp/manage_keywords.php action=delete&keyword=ปุ๋ย&response_text=",
            "/pyomapp/manage_keywords.php action=list"), bodies())
    }

    @Test
    fun emptyFieldsSendNothing() {
        val bot = open()
        awaitRequests(1)
        bot.view<EditText>(R.id.etBotKeyword).setText("ปุ๋ย")
        bot.view<Button>(R.id.btnSaveBotKeyword).performClick()
        // A keyword without an answer is refused before any request.
        assertEquals("กรุณากรอกข้อมูลให้ครบถ้วนก่อนครับน้า", ShadowToast.getTextOfLatestToast())
        bot.view<EditText>(R.id.etBotKeyword).setText(" ")
        bot.view<Button>(R.id.btnDeleteBotKeyword).performClick()
        // A keyword of only a space counts as empty for delete.
        assertEquals("กรุณาระบุคีย์เวิร์ดที่ต้องการลบก่อนครับ", ShadowToast.getTextOfLatestToast())
        awaitRequests(0)
        // Only the list request sent on start was recorded.
        assertEquals(1, requests.size)
    }

    @Test
    fun aRefusedListOrSaveIsReported() {
        val bot = open()
        awaitRequests(1)
        // No reply is set, so the list call fails and the load-failure toast is shown.
        assertEquals("⚠️ ไม่สามารถโหลดคลังคำศัพท์ได้", ShadowToast.getTextOfLatestToast())
        bot.view<EditText>(R.id.etBotKeyword).setText("ปุ๋ย")
        bot.view<EditText>(R.id.etBotResponse).setText("เดือนละครั้ง")
        bot.view<Button>(R.id.btnSaveBotKeyword).performClick()
        awaitRequests(2)
        // The refusal toast includes the HTTP code, 404 for an unset reply. The fields keep their
        // text so the user can try again.
        assertEquals("❌ ระบบเซิร์ฟเวอร์ปฏิเสธคำขอ: Code 404", ShadowToast.getTextOfLatestToast())
        assertEquals("ปุ๋ย", bot.view<EditText>(R.id.etBotKeyword).text.toString())
    }
}
