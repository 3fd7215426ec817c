/*
 * Gives the app's activities a common base that forces light theme, pins font scale to 1.0, hides
 * the navigation bar whenever the window gains focus, and supplies a shared options menu with a
 * Home action. Subclasses call setupWindowInsets after setting their layout and override
 * shouldShowDefaultMenu to drop the menu.
 */
package com.jalnenia.pyomv2

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setDefaultNightMode applies app-wide, so every activity stays light regardless of the
        // system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * Runs on every focus gain because the system can show the navigation bar again, for example
     * after a dialog; a swipe reveals it only briefly.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val decorView = window.decorView
            val windowInsetsController = WindowCompat.getInsetsController(window, decorView)
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        val originalResources = newBase?.resources
        val configuration = Configuration(originalResources?.configuration)
        // Fixing text size at 1.0 stops the system font setting from enlarging layouts, and doing
        // it here puts the wrapped context in place before the activity uses its resources.
        configuration.fontScale = 1.0f
        super.attachBaseContext(newBase?.createConfigurationContext(configuration))
    }

    /**
     * ฟังก์ชันสำหรับตั้งค่าระยะห่างจอ (Edge-to-Edge) ที่ลูกหลานเรียกใช้ได้
     * @param viewId ID ของ View ที่เป็น Root (เช่น R.id.main)
     */
    fun setupWindowInsets(viewId: Int = R.id.main) {
        val view = findViewById<View>(viewId)
        view?.let {
            // Does nothing if no view has that id; otherwise the view's padding is replaced by the
            // system bar insets, overwriting any layout padding, and the insets are returned
            // unconsumed so children still get them.
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }
    }

    // ระบบเมนูกลาง (Shared Menu)
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (shouldShowDefaultMenu()) {
            menuInflater.inflate(R.menu.home, menu)
            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_home -> {
                // On MainActivity the click is consumed with no action; elsewhere CLEAR_TOP with
                // SINGLE_TOP reuses the existing MainActivity and clears activities above it, and
                // finish closes this one.
                if (this !is MainActivity) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    finish()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // ฟังก์ชันสำหรับให้ลูก Override เพื่อปิดเมนู
    open fun shouldShowDefaultMenu(): Boolean = true
}
