/*
 * Supplies the how-to-subscribe list to observers as a LiveData of Resource. With no network
 * connection it returns a fresh LiveData that already holds an error resource. Otherwise it maps
 * the repository's LiveData once, Base64-decoding each item's title and description, and caches
 * that mapping for later calls.
 */
package com.motorola.ptt.viewmodel

import android.app.Application
import android.util.Base64

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.motorola.ptt.model.profile.remote.HowToSubscribeItem
import com.motorola.ptt.repository.HowToSubscribeRepository
import com.motorola.ptt.repository.Resource
import com.motorola.ptt.util.NetworkUtils

class HowToSubscribeViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val howToSubscribeRepository = HowToSubscribeRepository(application)
    /**
     * Stays null until the first call made while connected, so offline calls never fill this
     * cache.
     */
    private var howToSubscribeItem: LiveData<Resource<List<HowToSubscribeItem>>>? = null

    fun getHowToSubscribeItems(): LiveData<Resource<List<HowToSubscribeItem>>> {
        if (!NetworkUtils.isNetworkConnected(getApplication())) {
            val status = MutableLiveData<Resource<List<HowToSubscribeItem>>>()
            // The error carries 0 and null data, and the repository is not queried at all.
            status.value = Resource.error(0, null)
            return status
        }
        if (howToSubscribeItem == null) {
            // Titles and descriptions arrive Base64-encoded
            howToSubscribeItem = Transformations.map(howToSubscribeRepository.getHowToSubscribeItems()) {
                // Decoding runs on every emission and overwrites the fields of the item objects
                // themselves; null data skips it.
                it.data?.forEach { howToSubscribeItem ->
                    howToSubscribeItem.description = String(Base64.decode(howToSubscribeItem.description, Base64.DEFAULT))
                    howToSubscribeItem.title = String(Base64.decode(howToSubscribeItem.title, Base64.DEFAULT))
                }
                it
            }
        }
        // Safe to unwrap because the branch above assigns the field whenever it was null.
        return howToSubscribeItem!!
    }
}
