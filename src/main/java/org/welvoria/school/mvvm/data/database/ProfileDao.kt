/*
 * Reads and writes rows of the profile table through AppDatabase. findAll returns every row in
 * query order as Profile objects. insert adds a row without looking for an existing one, so
 * repeated inserts give duplicate rows.
 */
package org.welvoria.school.mvvm.data.database

import android.content.ContentValues
import org.welvoria.school.mvvm.data.models.local.profile.Profile

class ProfileDao(private val database: AppDatabase) {
    fun findAll(): List<Profile> {
        val profiles = ArrayList<Profile>()
        // use closes the cursor even if reading a row throws.
        database.readableDatabase.query("profile", arrayOf("userId", "appUserId", "mobile"), null, null, null, null, null)
            .use { cursor ->
                while (cursor.moveToNext()) {
                    profiles.add(Profile(cursor.getInt(0), cursor.getInt(1), cursor.getString(2)))
                }
            }
        return profiles
    }

    fun insert(profile: Profile) {
        val values = ContentValues()
        values.put("userId", profile.userId)
        values.put("appUserId", profile.appUserId)
        values.put("mobile", profile.mobile)
        database.writableDatabase.insert("profile", null, values)
    }
}
