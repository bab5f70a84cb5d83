/*
 * Keeps one process-wide reference to the application object so that code without a Context, such
 * as the channel objects, can reach one through APP.get(). It also counts started activities
 * through lifecycle callbacks. Since instance is lateinit, get() throws if it is called before
 * onCreate has assigned it.
 */
package com.priderex.doctor

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.multidex.MultiDexApplication

class APP : MultiDexApplication() {

    companion object {
        lateinit var instance: APP
        fun get(): APP {
            return instance
        }
    }

    /**
     * Goes up on each onActivityStarted and down on each onActivityStopped, so a value above zero
     * means at least one activity is started; one start followed by one stop leaves 0.
     */
    var mActivityCount = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
                mActivityCount++
            }

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {
                mActivityCount--

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }

        })
    }

}
