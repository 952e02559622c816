/*
 * Opens the default Realm for the view model's lifetime and closes it when the view model is
 * cleared.
 */
package com.mirivia.app720.viewmodel

import androidx.lifecycle.ViewModel
import app.data.dao.AppDao
import io.realm.Realm

class RealmViewModel : ViewModel() {
    val realmRepository: AppDao = AppDao(Realm.getDefaultInstance())

    override fun onCleared() {
        super.onCleared()
        realmRepository.realm.close()
    }
}
