/*
 * Holds the latest UI state for a BusinessProfile as LiveData and cancels the job it was given
 * when cleared.
 */
package com.mirivia.app720.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.content.model.BusinessProfile
import com.mirivia.app720.UiState
import kotlinx.coroutines.Job

class AppPreferencesViewModel(private val viewModelJob: Job) : ViewModel() {

    private val mutableViewState = MutableLiveData<UiState<BusinessProfile>>()
    val viewState: LiveData<UiState<BusinessProfile>>
        get() = mutableViewState

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
    }

    fun postViewState(viewStateAppPreferences: UiState<BusinessProfile>){
        // postValue may be called off the main thread; if several posts arrive before the main
        // thread runs, observers see only the last one.
        mutableViewState.postValue(viewStateAppPreferences)
    }
}
