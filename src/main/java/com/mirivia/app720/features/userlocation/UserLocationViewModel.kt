/*
 * Holds the latest user location as LiveData. setLocation assigns the value directly, so it must
 * be called on the main thread.
 */
package com.mirivia.app720.features.userlocation

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class UserLocationViewModel : ViewModel() {

    private val location = MutableLiveData<Location?>()

    fun getLocation(): LiveData<Location?> {
        return location
    }

    fun setLocation(location: Location?) {
        this.location.value = location
    }
}
