/*
 * Keeps a local SQLite database named PyomDB with two tables: a History log of plant and answer
 * pairs, and a single MqttConfig row holding the broker host and topic prefixes. Every method
 * opens the database, does one operation and closes it, so no connection is held between calls.
 * The MQTT row is pinned to id 1. onCreate and onUpgrade seed it with defaults, saveMqttConfig
 * overwrites it, and getMqttConfig reads it, falling back to the same defaults.
 */
package com.jalnenia.pyomv2

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "PyomDB", null, 2) {

    override fun onCreate(db: SQLiteDatabase) {
        // สร้างตาราง History
        db.execSQL("CREATE TABLE History (id INTEGER PRIMARY KEY AUTOINCREMENT, plant TEXT, answer TEXT)")
        
        // สร้างตารางตั้งค่า MQTT
        db.execSQL("CREATE TABLE MqttConfig (id INTEGER PRIMARY KEY, server_host TEXT, prefix_topic TEXT, timer_prefix TEXT)")
        
        // ใส่ข้อมูลเริ่มต้น (Default Value)
        db.execSQL("INSERT INTO MqttConfig (id, server_host, prefix_topic, timer_prefix) VALUES (1, 'broker.emqx.io', 'esp32', 'farm/timer')")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // With the helper declared at version 2, every upgrade reaches this branch. It drops
        // MqttConfig and reseeds the defaults, which discards saved settings, while History keeps
        // its rows.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS MqttConfig")
            db.execSQL("CREATE TABLE MqttConfig (id INTEGER PRIMARY KEY, server_host TEXT, prefix_topic TEXT, timer_prefix TEXT)")
            db.execSQL("INSERT INTO MqttConfig (id, server_host, prefix_topic, timer_prefix) VALUES (1, 'broker.emqx.io', 'esp32', 'farm/timer')")
        }
    }

    // บันทึกตาราง History
    fun saveHistory(plant: String, answer: String) {
        val db = writableDatabase
        val values = ContentValues()
        values.put("plant", plant)
        values.put("answer", answer)
        db.insert("History", null, values)
        db.close()
    }

    // ดึงข้อมูลตาราง History
    fun getAllHistory(): List<Map<String, String>> {
        val list = mutableListOf<Map<String, String>>()
        val db = readableDatabase
        // With no ORDER BY, the row order is not guaranteed. Each row becomes a map keyed plant
        // and answer, and an empty table yields an empty list.
        val cursor = db.rawQuery("SELECT plant, answer FROM History", null)
        if (cursor.moveToFirst()) {
            do {
                val data = HashMap<String, String>()
                data["plant"] = cursor.getString(0)
                data["answer"] = cursor.getString(1)
                list.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return list
    }

    fun clearAllHistory() {
        val db = writableDatabase
        db.execSQL("DELETE FROM History")
        db.close()
    }

    // --- ฟังก์ชันสำหรับการตั้งค่า MQTT ---
    
    fun saveMqttConfig(serverHost: String, prefixTopic: String, timerPrefix: String) {
        val db = writableDatabase
        val values = ContentValues()
        values.put("id", 1)
        values.put("server_host", serverHost)
        values.put("prefix_topic", prefixTopic)
        values.put("timer_prefix", timerPrefix)
        
        // replace removes any row with the same primary key before it inserts, so with id fixed at
        // 1 the table keeps a single config row.
        db.replace("MqttConfig", null, values)
        db.close()
    }

    fun getMqttConfig(): Map<String, String> {
        val config = HashMap<String, String>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT server_host, prefix_topic, timer_prefix FROM MqttConfig WHERE id = 1", null)
        if (cursor.moveToFirst()) {
            // A NULL column falls back to its default, and the else branch supplies all three
            // defaults when row 1 is missing, so the returned map always holds the same three
            // keys.
            config["server_host"] = cursor.getString(0) ?: "broker.emqx.io"
            config["prefix_topic"] = cursor.getString(1) ?: "esp32"
            config["timer_prefix"] = cursor.getString(2) ?: "farm/timer"
        } else {
            config["server_host"] = "broker.emqx.io"
            config["prefix_topic"] = "esp32"
            config["timer_prefix"] = "farm/timer"
        }
        cursor.close()
        db.close()
        return config
    }
}
