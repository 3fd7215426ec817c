/*
 * Shows the about screen: the navigation bar is hidden on create and comes back only briefly after
 * a swipe, a toolbar back arrow closes the screen, and a button hands the project website to
 * whatever app handles web links.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.activity.enableEdgeToEdge
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class AboutAppActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {

            // แถบล่างจะหายไป และจะกลับมาเมื่อปัดขึ้นมาเท่านั้น
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // ซ่อนแถบล่าง
            hide(WindowInsetsCompat.Type.navigationBars())
        }
        setContentView(R.layout.activity_about_app)
        setupWindowInsets()
        val toolbar: Toolbar = findViewById(R.id.tbAbout)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            // Tinting comes after setDisplayHomeAsUpEnabled because the arrow icon exists only
            // once up navigation is on; the ?. skips tinting when there is no icon.
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }

        val btnOpen = findViewById<Button>(R.id.btnOpenWebsite)
        btnOpen.setOnClickListener {
            // ACTION_VIEW with an https URI lets the system pick a browser to open the page.
            val intent = Intent(
                Intent.ACTION_VIEW,
                "https://pyom.example/pyomapp/index.php".toUri()
            )
            startActivity(intent)
        }
    }
}
