/*
 * Defines a navigation feature whose every method has a default body, so an implementer overrides
 * only what it needs. By default a feature is unavailable, has an empty name and key, and has no
 * summary or fragment, and its lifecycle hooks do nothing.
 */
package com.mirivia.app720.app.features.navigation

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity

/**
 * Base Feature interface class with default behaviour for every method.
 */

interface Feature {
    fun isAvailable(): Boolean {
        return false
    }

    fun getName(): String {
        return ""
    }

    fun getKey(): String {
        return ""
    }

    fun getSummary(context: Context): String? {
        return null;
    }

    fun initialize(activity: AppActivity, key: String?) {

    }

    fun createFragment(): Fragment? {
        return null;
    }

    fun onAttach(activity: AppActivity) {

    }

    fun onDetach(activity: AppActivity) {

    }

    fun release() {

    }

    fun onNewIntent(intent: Intent?) {

    }

}
