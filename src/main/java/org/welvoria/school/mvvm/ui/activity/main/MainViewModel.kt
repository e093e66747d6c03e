/*
 * Activity-scoped state shared by the fragments: the current page id and the first stored profile.
 * The profile is loaded from the database on the first getBaseProfile call and cached in the
 * LiveData after that.
 */
package org.welvoria.school.mvvm.ui.activity.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.welvoria.school.controller.MApp
import org.welvoria.school.mvvm.data.models.local.profile.Profile
import org.welvoria.school.mvvm.schema.AppSchema

class MainViewModel : ViewModel() {
    val pageId = MutableLiveData<String>()
    private val baseProfile = MutableLiveData<Profile>()

    fun getBaseBarColor(): String? = AppSchema.getInstance().getBarColor()

    fun getBaseProfile(): LiveData<Profile> {
        // While no profile row exists, each call queries the database again and the LiveData stays
        // empty.
        if (baseProfile.value == null) {
            MApp.database!!.profileDao.findAll().firstOrNull()?.let { baseProfile.value = it }
        }
        return baseProfile
    }

    fun setPageId(id: String) {
        pageId.value = id
    }
}
