package com.mirivia.app720

/**
 * The app's Application class, named in the manifest. All its work is done by BaseApplication.
 */
class MyApplication : BaseApplication() {
    val preferenceManager: PreferenceManager get() = myPreferenceManager
}
