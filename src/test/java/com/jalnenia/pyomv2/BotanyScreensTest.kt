/*
 * Exercises the botany list in FarmActivity, AddActivity and EditActivity against canned server
 * replies, with a user signed in before each test. The list test checks the result count as the
 * name search and the type filter combine, and that a lifecycle restart refetches while keeping
 * the query. It also checks the two scroll buttons. The add and edit tests read their multipart
 * bodies field by field with part() and check how each activity ends. Add finishes, and its result
 * makes the list reload; edit finishes with RESULT_OK on success, finishes with RESULT_CANCELED on
 * access_denied, and stays open on any other error.
 */
package com.jalnenia.pyomv2

import android.app.Activity
import android.content.Intent
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The botany list (FarmActivity), adding (AddActivity) and editing (EditActivity) a botany. */
@RunWith(RobolectricTestRunner::class)
class BotanyScreensTest : AppTestSupport() {
    /**
     * Shared success reply for the insert and update paths.
     */
    private val ok = """{"status":"success","message":"ok"}"""
    /**
     * Minimal botany JSON; every row built with it has 120 harvest days.
     */
    private fun botany(idb: Int, name: String, type: String) = """{"idb":$idb,"nameb":"$name","typeb":"$type","harvest_days":120}"""

    /** The value of one part of a multipart body. */
    private fun part(body: String, name: String) = Regex("name=\"$name\"[\\s\\S]*?\r\n\r\n(.*?)\r\n").find(body)!!.groupValues[1]

    @Before
    fun login() = signIn()

    @Test
    fun botanyListCountsFiltersByNameAndTypeAndScrolls() {
        // Ids 4 to 30, all of type 1 and none matching the searched text, so with the three named
        // rows the list holds 30 entries.
        val fillers = (4..30).joinToString("") { "," + botany(it, "ส้ม$it", "1") }
        replies["get_botany.php"] = "[" + botany(1, "มะม่วง", "0") + "," + botany(2, "กะเพรา", "5") + "," + botany(3, "มะนาว", "0") + fillers + "]"
        val controller = Robolectric.buildActivity(FarmActivity::class.java).setup()
        val farm = controller.get()
        awaitRequests(2)
        val count = farm.view<TextView>(R.id.tvResultCount)
        assertEquals("พบข้อมูลทั้งหมด: 30 รายการ", count.text)
        val search = farm.view<Toolbar>(R.id.toolbarFarm).menu.findItem(R.id.menu_search).actionView as SearchView
        // Two of the named rows match the name text.
        search.setQuery("มะ", false)
        assertEquals("พบข้อมูลทั้งหมด: 2 รายการ", count.text)
        // Type 5 combined with the name filter leaves none, because the only type 5 row does not
        // match the name.
        shadowOf(farm).clickMenuItem(R.id.type_5)
        assertEquals("พบข้อมูลทั้งหมด: 0 รายการ", count.text)
        // Clearing the name keeps the type 5 filter, leaving its one row.
        search.setQuery("", false)
        assertEquals("พบข้อมูลทั้งหมด: 1 รายการ", count.text)
        // type_all lifts the type filter while the empty name keeps all 30.
        shadowOf(farm).clickMenuItem(R.id.type_all)
        assertEquals("พบข้อมูลทั้งหมด: 30 รายการ", count.text)
        search.setQuery("มะ", false)
        controller.pause().stop().restart().start().resume() // leaving the app and coming back reloads the list
        // The restart brings the total to three requests, and the count shows the name filter
        // still applied to the refreshed list.
        awaitRequests(3)
        assertEquals("พบข้อมูลทั้งหมด: 2 รายการ", count.text)
        search.setQuery("", false)

        val rv = farm.view<RecyclerView>(R.id.recyclerView)
        farm.view<android.view.View>(R.id.fabGoToBottom).performClick()
        awaitRequests(2)
        // 29 is the last of the 30 rows, so the bottom button scrolls to the end.
        assertEquals(29, (rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
        farm.view<android.view.View>(R.id.fabGoToTop).performClick()
        awaitRequests(2)
        assertEquals(0, (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun addBotanySendsTheFormAndTheListReloads() {
        // An empty list, so the only later requests are the insert and the reload.
        replies["get_botany.php"] = "[]"
        val farm = Robolectric.buildActivity(FarmActivity::class.java).setup().get()
        awaitRequests(2)
        shadowOf(farm).clickMenuItem(R.id.menu_AddBotany)
        // AddActivity is started for a result; the same intent is handed back to receiveResult
        // below.
        val launch = shadowOf(farm).nextStartedActivityForResult.intent
        val add = Robolectric.buildActivity(AddActivity::class.java, launch).setup().get()
        add.view<EditText>(R.id.etEditName).setText("กะเพรา")
        // The type is picked by its label, with filtering off so no dropdown opens; it is sent as
        // typeb 5.
        add.view<AutoCompleteTextView>(R.id.spEditType).setText("สมุนไพร", false)
        add.view<EditText>(R.id.etHarvestdays).setText("45")
        replies["insert_botany.php"] = ok
        add.view<Button>(R.id.btnSave).performClick()
        awaitRequests(3)
        val body = sent("insert_botany.php")
        // idu comes from signIn, and the type label is sent as its code.
        assertEquals(listOf("1", "กะเพรา", "5", "45"), listOf("idu", "nameb", "typeb", "harvest_days").map { part(body, it) })
        // No photo was picked, so the body carries no image part.
        assertFalse(body.contains("name=\"image\""))
        assertTrue(add.isFinishing)

        replies["get_botany.php"] = "[" + botany(1, "กะเพรา", "5") + "]"
        // Handing AddActivity's result code back to FarmActivity triggers the reload, which is the
        // fourth request.
        shadowOf(farm).receiveResult(launch, shadowOf(add).resultCode, null)
        awaitRequests(4)
        assertEquals("พบข้อมูลทั้งหมด: 1 รายการ", farm.view<TextView>(R.id.tvResultCount).text)
    }

    /**
     * An explicit intent carrying a Botany with id 7, type code 5 and an empty second name.
     */
    private fun openEdit() = Robolectric.buildActivity(EditActivity::class.java, Intent(RuntimeEnvironment.getApplication(), EditActivity::class.java)
        .putExtra("BOTANY_DATA", Botany(7, "มะม่วง", "5", "Mangifera", "", 120, "ฤดูร้อน", null))).setup().get()

    @Test
    fun editBotanySendsTheChangedFormAndClosesWithOk() {
        val edit = openEdit()
        // Type code 5 is shown with the same label that AddActivity sends as 5.
        assertEquals("สมุนไพร", edit.view<AutoCompleteTextView>(R.id.spEditType).text.toString())
        edit.view<EditText>(R.id.etEditName).setText("มะม่วงมัน")
        replies["update_botany.php"] = ok
        edit.view<Button>(R.id.btnSave).performClick()
        awaitRequests()
        val body = sent("update_botany.php")
        // Unchanged fields are resent as they came in, with idu from signIn.
        assertEquals(listOf("7", "1", "มะม่วงมัน", "5", "120"), listOf("idb", "idu", "nameb", "typeb", "harvest_days").map { part(body, it) })
        assertTrue(edit.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
    }

    @Test
    fun accessDeniedClosesTheEditScreenOtherErrorsKeepIt() {
        replies["update_botany.php"] = """{"status":"access_denied","message":"ไม่มีสิทธิ์"}"""
        val denied = openEdit()
        denied.view<Button>(R.id.btnSave).performClick()
        awaitRequests()
        assertEquals("ล้มเหลว: ไม่มีสิทธิ์", ShadowToast.getTextOfLatestToast())
        // access_denied closes the screen without setting a result, leaving RESULT_CANCELED.
        assertTrue(denied.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).resultCode)

        // A fresh activity for the second case; together with the first one's request the total is
        // two.
        replies["update_botany.php"] = """{"status":"error","message":"ชื่อซ้ำ"}"""
        val failed = openEdit()
        failed.view<Button>(R.id.btnSave).performClick()
        awaitRequests(2)
        // Other errors use a different toast prefix and keep the form open for another try.
        assertEquals("ข้อผิดพลาด: ชื่อซ้ำ", ShadowToast.getTextOfLatestToast())
        assertFalse(failed.isFinishing)
    }
}
