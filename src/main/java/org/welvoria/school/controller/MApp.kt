/*
 * Holds process-wide state that code without a Context reaches through the companion. onCreate
 * stores the single instance and opens the database before any activity starts, so
 * applicationContext() and database work only after it has run. A lifecycle callback tracks which
 * activity is in the foreground.
 */
package org.welvoria.school.controller

import android.app.Activity
import android.app.Application
import android.os.Bundle
import org.welvoria.school.controller.utils.AppUtils
import org.welvoria.school.controller.utils.DataParser
import org.welvoria.school.mvvm.data.database.AppDatabase

class MApp : Application() {
    /**
     * Set when an activity resumes and cleared when it pauses, so it is null whenever no activity
     * is resumed.
     */
    var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        database = AppDatabase(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // Clears only when the paused activity is the stored one, so a late pause from
                // another activity does not wipe the current reference.
                if (currentActivity == activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private lateinit var instance: MApp
        var database: AppDatabase? = null

        fun applicationContext(): MApp = instance

        /**
         * appUtils() and getDataParser() each build a new object on every call; nothing is cached.
         */
        fun appUtils() = AppUtils()

        fun getDataParser() = DataParser()
    }
}
