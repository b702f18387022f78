/*
 * Opens the SQLite database record.db in the network directory at schema version 2. It holds one
 * net_record table with each request's URL, method, header and body sizes, timestamps and response
 * code.
 */
package com.melberen.network.monitor

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.melberen.network.util.getNetworkDir
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import java.io.File

internal class RecordDbHelper(application: Application) :
    SQLiteOpenHelper(application, "${getNetworkDir(application)}${File.separator}record.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        try {
            db.beginTransaction()
            // A failure here is only logged and the transaction is rolled back, so the database
            // can still open without the table.
            db.execSQL("CREATE TABLE net_record ( id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, method TEXT, request_header_size INTEGER, request_body_size INTEGER, response_header_size INTEGER, response_body_size INTEGER, request_time INTEGER, response_time INTEGER, response_code INTEGER, time INTEGER )")
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.log("network", "record db error:${e.message}", LogLevel.LEVEL_ERROR)
        } finally {
            db.endTransaction()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only the step from version 1 to 2 is handled. Version 1 had no response_code column, so
        // it is added here as a nullable column.
        if (oldVersion == 1 && newVersion == 2) {
            db.beginTransaction()
            try {
                db.execSQL("ALTER TABLE net_record ADD response_code INTEGER")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }
}
