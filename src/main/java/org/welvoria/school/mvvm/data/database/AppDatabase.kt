/*
 * SQLite helper for the local welvoria.db, which holds a single profile table; any version upgrade
 * drops and recreates that table, so stored profiles are lost.
 */
package org.welvoria.school.mvvm.data.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class AppDatabase(context: Context) : SQLiteOpenHelper(context, "welvoria.db", null, 1) {
    val profileDao = ProfileDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE profile (userId INTEGER, appUserId INTEGER, mobile TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS profile")
        onCreate(db)
    }
}
