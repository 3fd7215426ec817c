/*
 * Tests ManageStatusActivity, which loads plant status names from get_plant_statuses.php into a
 * RecyclerView and adds, renames or deletes them through manage_status.php. row() forces a measure
 * and layout pass so the list has child views to click. edits() searches a view tree depth-first
 * and returns its first EditText. ok() presses the latest dialog's positive button and idles the
 * main looper. Every manage_status.php body carries action, status_name and old_status_name, with
 * any field the action does not use sent empty.
 */
package com.jalnenia.pyomv2

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
class ManageStatusActivityTest : AppTestSupport() {
    private fun open() = Robolectric.buildActivity(ManageStatusActivity::class.java).setup().get()
    /**
     * Without a layout pass the RecyclerView has no children, so getChildAt would return null. A
     * 1000 by 2000 px layout gives room for several rows.
     */
    private fun RecyclerView.row(i: Int): View { measure(0, 0); layout(0, 0, 1000, 2000); return getChildAt(i) }
    private fun edits(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edits(g.getChildAt(it)) } }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun manageBodies() = requests.filter { it.path!!.endsWith("manage_status.php") }.map { URLDecoder.decode(it.body.clone().readUtf8(), "UTF-8") }

    @Test
    fun statusesAreListedAddedRenamedAndDeleted() {
        replies["get_plant_statuses.php"] = """["ออกดอก","เก็บเกี่ยว"]"""
        replies["manage_status.php"] = """{"success":true,"message":"สำเร็จ"}"""
        val screen = open()
        awaitRequests(1)
        val list = screen.view<RecyclerView>(R.id.rvStatus)
        // Row 1 holds the second name, so the list keeps the order of the reply.
        assertEquals("เก็บเกี่ยว", list.row(1).findViewById<TextView>(R.id.tvStatusName).text)
        screen.view<EditText>(R.id.etStatusInput).setText("ตัดแต่ง")
        screen.view<Button>(R.id.btnAddStatus).performClick()
        // Three requests: the load, the add, and the reload after the success.
        awaitRequests(3)
        assertEquals("สำเร็จ", ShadowToast.getTextOfLatestToast())
        list.row(0).findViewById<Button>(R.id.btnEdit).performClick()
        // The rename dialog's field is found by walking the dialog window's views rather than by
        // an id.
        edits(dialog().window!!.decorView)!!.setText("ออกดอกแล้ว")
        ok()
        awaitRequests(5)
        list.row(1).findViewById<Button>(R.id.btnDelete).performClick()
        ok()
        awaitRequests(7)
        // Add fills only status_name, rename fills both names, and delete fills only
        // old_status_name.
        assertEquals(listOf("action=add&status_name=ตัดแต่ง&old_status_name=",
            "action=edit&status_name=ออกดอกแล้ว&old_status_name=ออกดอก",
            "action=delete&status_name=&old_status_name=เก็บเกี่ยว"), manageBodies())
    }

    @Test
    fun anEmptyNameSendsNothingAndARefusalIsShownWithoutReload() {
        replies["get_plant_statuses.php"] = """["ออกดอก"]"""
        replies["manage_status.php"] = """{"success":false,"message":"มีอยู่แล้ว"}"""
        val screen = open()
        awaitRequests(1)
        screen.view<Button>(R.id.btnAddStatus).performClick()
        // An empty input is refused locally, and no request follows.
        assertEquals("กรุณากรอกชื่อสถานะ", ShadowToast.getTextOfLatestToast())
        screen.view<EditText>(R.id.etStatusInput).setText("ออกดอก")
        screen.view<Button>(R.id.btnAddStatus).performClick()
        awaitRequests(2)
        assertEquals("มีอยู่แล้ว", ShadowToast.getTextOfLatestToast())
        // Two requests: the load and the refused add. A reply with success false shows the
        // server's message and skips the reload.
        assertEquals(2, requests.size)
    }

    @Test
    fun failedRepliesAreReported() {
        // An empty body cannot be parsed, so the load and the add each fail with their own toast.
        replies["get_plant_statuses.php"] = ""
        replies["manage_status.php"] = ""
        val screen = open()
        awaitRequests(1)
        assertEquals("โหลดข้อมูลล้มเหลว", ShadowToast.getTextOfLatestToast())
        screen.view<EditText>(R.id.etStatusInput).setText("ตัดแต่ง")
        screen.view<Button>(R.id.btnAddStatus).performClick()
        awaitRequests(2)
        assertEquals("เชื่อมต่อเซิร์ฟเวอร์ล้มเหลว", ShadowToast.getTextOfLatestToast())
    }
}
