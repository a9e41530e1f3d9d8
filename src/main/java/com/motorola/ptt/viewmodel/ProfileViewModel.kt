/*
 * Connects the UI to ProfileRepository for the user's own profile and for other profiles looked up
 * by request. Results from getMyProfile and sendProfile both feed one MediatorLiveData through a
 * shared observer, exposed as myProfileResult. That observer sends a newly built own profile when
 * none is found and the "preference_should_create_profile" flag is set. Lookups of other profiles
 * switchMap from request LiveData fields into repository queries. Two shared-preference flags
 * record whether a profile must be created or still sent to the server.
 */
package com.motorola.ptt.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.repository.ProfileRepository
import com.motorola.ptt.repository.Resource
import com.motorola.ptt.util.NetworkUtils

import org.jetbrains.anko.doAsync

class ProfileViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val profileRepository = ProfileRepository(application)
    private val requestProfileLiveData = MutableLiveData<Profile>()
    private val requestProfilesLiveData = MutableLiveData<List<Profile>>()
    private val myProfileMediator = MediatorLiveData<Profile>()
    /**
     * For example, deleteProfile succeeds and sets the flag, then a later null result here calls
     * sendProfile(ProfileUtils.getMyProfile()). The null is still published to the mediator
     * afterwards.
     */
    private val myProfileMediatorObserver = Observer<Profile> { profile ->
        if (profile == null &&
                PreferenceManager.getDefaultSharedPreferences(
                        application).getBoolean(
                        "preference_should_create_profile", false)) {
            sendProfile(ProfileUtils.getMyProfile())
        }
        myProfileMediator.value = profile
    }
    private var myProfileLiveData: LiveData<Profile>? = null
    private var sendProfileLiveData: LiveData<Profile>? = null
    private var profileLiveData: LiveData<Profile>? = null
    private var profilesLiveData: LiveData<List<Profile>>? = null


    val myProfileResult: LiveData<Profile>
        get() = myProfileMediator

    /**
     * Removes duplicates, writes the profile locally, and sends it to the server only when the
     * network is connected. The server result is routed into myProfileResult.
     */
    fun sendProfile(profile: Profile) {
        val canSendToServer = NetworkUtils.isNetworkConnected(getApplication())
        val myProfile = if (ProfileUtils.hasDuplicates(profile)) {
            ProfileUtils.removeDuplicates(profile)
        } else {
            profile
        }

        // The insert-or-update runs on a background thread, so it is not ordered against the
        // server send below. A row already stored under the ufmi decides between update and
        // insert.
        doAsync {
            val existingProfile = selectProfile(myProfile.ufmi)
            if (existingProfile == null) {
                profileRepository.insert(myProfile)
            } else {
                profileRepository.update(myProfile)
            }
        }

        if (canSendToServer) {
            // Each successful send adds its LiveData as another mediator source, using the same
            // observer.
            sendProfileLiveData = profileRepository.sendProfile(myProfile)
            if (sendProfileLiveData != null) {
                myProfileMediator.addSource(sendProfileLiveData!!, myProfileMediatorObserver)
            }
        }
        // Remember to send the profile later when offline
        PreferenceManager.getDefaultSharedPreferences(getApplication())
                .edit().putBoolean("preference_should_send_profile_to_server", !canSendToServer)
                .apply()
    }

    @JvmOverloads
    fun getMyProfile(shouldForceRequest : Boolean = false) {
        myProfileLiveData = Transformations.map(profileRepository.getProfiles(listOf(ProfileUtils.getMyProfile()), false,
            shouldForceRequest || canRequestFromServer())) {
            if(it.isNotEmpty()) it[0] else null
        }

        if (myProfileLiveData != null) {
            myProfileMediator.addSource(myProfileLiveData!!, myProfileMediatorObserver)
        }
    }

    fun getProfileByUfmi(ufmi: String): LiveData<ProfileView> {
        return profileRepository.select(ufmi)
    }

    @JvmOverloads
    fun getProfileResult(isThumbnail : Boolean = true): LiveData<Profile> {
        if (profileLiveData == null) {
            profileLiveData = Transformations.switchMap(requestProfileLiveData) {

                Transformations.map(profileRepository.getProfiles(listOf(it), isThumbnail,
                    canRequestFromServer())) { profiles ->
                    if (profiles.isNotEmpty()) profiles[0] else it
                }
            }
        }
        return profileLiveData!!
    }

    /**
     * This only has an effect through getProfileResult's switchMap, once that result is observed.
     */
    fun requestProfile(profile: Profile) {
        requestProfileLiveData.value = profile
    }

    @JvmOverloads
    fun getProfilesResult(isThumbnail: Boolean = true): LiveData<List<Profile>> {
        if (profilesLiveData == null) {
            profilesLiveData = Transformations.switchMap(requestProfilesLiveData) {
                profileRepository.getProfiles(it, isThumbnail, canRequestFromServer())
            }
        }

        return profilesLiveData!!
    }

    fun requestProfiles(profiles: List<Profile>) {
        requestProfilesLiveData.value = profiles
    }

    /**
     * Only a SUCCESS status sets the create flag; other statuses pass through without changing
     * preferences.
     */
    fun deleteProfile(profile: Profile): LiveData<Resource<Any>> {
        return Transformations.map(profileRepository.deleteProfile(profile)) {
            if (it.status == Resource.Status.SUCCESS) {
                PreferenceManager.getDefaultSharedPreferences(
                        getApplication()
                ).edit().putBoolean("preference_should_create_profile", true).apply()
            }
            it
        }
    }

    /**
     * Server access depends on the XMPP connection state, not on the general network check used in
     * sendProfile.
     */
    private fun canRequestFromServer(): Boolean {
        return MainApp.getInstance().ipDispatch.isXmppConnected
    }

    /**
     * A direct call to the repository with no LiveData wrapper. sendProfile calls it from its
     * background block.
     */
    fun selectProfile(ufmi: String): ProfileView? {
        return profileRepository.selectProfile(ufmi)
    }

}
