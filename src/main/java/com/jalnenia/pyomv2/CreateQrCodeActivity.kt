/*
 * Builds a QR label in one of two ways and saves the visible label area as an image. Typed text
 * goes straight to generateQRCode. For a tree, the user picks from the server's list and the
 * tree's idp goes to generateWebQRCode. Both paths end in showQr, which draws the bitmap, shows
 * the caption and stores it in label. The save button needs a QR already drawn and uses label for
 * the file name.
 */
package com.jalnenia.pyomv2

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.drawToBitmap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Makes a QR label from typed text or from a tree's link; the QR and gallery helpers are the
 * ones PlantDetailActivity uses.
 */
class CreateQrCodeActivity : BaseActivity() {

    private lateinit var ivQrCodeResult: ImageView
    private lateinit var tvQrLabelView: TextView
    /**
     * Caption of the QR now shown. It changes only when showQr gets a bitmap, so a failed build
     * keeps the earlier caption together with the earlier image.
     */
    private var label = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_create_qr_code)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.toolbarQRCode)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "สร้าง QR Code"
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }

        ivQrCodeResult = findViewById(R.id.ivQrCodeResult)
        tvQrLabelView = findViewById(R.id.tvQrLabelView)
        val etQrContent = findViewById<EditText>(R.id.etQrContent)
        val etQrLabel = findViewById<EditText>(R.id.etQrLabel)

        // QR จากข้อความที่พิมพ์
        findViewById<Button>(R.id.btnGenerateQr).setOnClickListener {
            val content = etQrContent.text.toString().trim()
            if (content.isEmpty()) {
                Toast.makeText(this, "กรุณากรอกข้อความสำหรับสร้าง QR Code", Toast.LENGTH_SHORT).show()
            } else {
                // The caption may be empty; the QR is still shown and label becomes empty too.
                showQr(generateQRCode(content), etQrLabel.text.toString().trim())
            }
        }

        // QR ของต้นไม้ (ลิงก์เดียวกับหน้ารายละเอียดต้นไม้)
        findViewById<Button>(R.id.btnGenerateQrPlant).setOnClickListener { pickPlant() }

        // บันทึกพื้นที่ป้าย (QR + ชื่อ) ลงแกลเลอรี
        findViewById<Button>(R.id.btnSaveQrToGallery).setOnClickListener {
            // An empty ImageView means no QR has been drawn since the screen opened.
            if (ivQrCodeResult.drawable == null) {
                Toast.makeText(this, "กรุณาสร้าง QR Code ก่อน", Toast.LENGTH_SHORT).show()
            } else {
                // Captures the label layout, QR and caption together, as they are laid out on
                // screen. Spaces in the caption become underscores, so "Mango tree 3" gives
                // "Mango_tree_3".
                saveQRCodeToGallery(findViewById<LinearLayout>(R.id.layoutQrPrintArea).drawToBitmap(), label.replace(" ", "_"))
            }
        }
    }

    private fun showQr(bitmap: Bitmap?, text: String) {
        if (bitmap == null) {
            Toast.makeText(this, "❌ เกิดข้อผิดพลาดในการสร้างรูปภาพคิวอาร์", Toast.LENGTH_SHORT).show()
            return
        }
        label = text
        ivQrCodeResult.setImageBitmap(bitmap)
        tvQrLabelView.text = text
    }

    private fun pickPlant() {
        RetrofitClient.getInstance().getPlants().enqueue(object : Callback<List<PlantItem>> {
            override fun onResponse(call: Call<List<PlantItem>>, response: Response<List<PlantItem>>) {
                val plants = response.body() ?: emptyList()
                // A non-2xx reply and an empty list both end here, with the same message.
                if (!response.isSuccessful || plants.isEmpty()) {
                    Toast.makeText(this@CreateQrCodeActivity, "ไม่พบข้อมูลต้นไม้", Toast.LENGTH_SHORT).show()
                    return
                }
                AlertDialog.Builder(this@CreateQrCodeActivity)
                    .setTitle("เลือกต้นไม้")
                    .setItems(plants.map { it.toString() }.toTypedArray()) { _, which ->
                        val plant = plants[which]
                        // which is the tapped row's index. The rows were built from this same list
                        // in the same order, so it selects the matching PlantItem, whose toString
                        // is both the row text and the caption.
                        showQr(generateWebQRCode(plant.idp.toString()), plant.toString())
                    }
                    .setNegativeButton("ยกเลิก", null)
                    .show()
            }
            override fun onFailure(call: Call<List<PlantItem>>, t: Throwable) {
                Toast.makeText(this@CreateQrCodeActivity, "โหลดข้อมูลต้นไม้ล้มเหลว", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
