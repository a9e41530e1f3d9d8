/*
 * Keeps user profiles in step between a local database and a remote profile server reached through
 * Retrofit. Reads first hand back cached rows. They then fetch, on a background thread, any
 * requested profiles that are missing or expired, download images whose hash changed, and store
 * the results through insert or update. Sending and deleting are enqueued calls that report
 * through LiveData. Default shared preferences carry flags between calls, such as whether the next
 * send must create the profile rather than update it.
 */
package com.motorola.ptt.repository

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.api.PublicProfileApi
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.model.profile.remote.ProfileImageResponse
import com.motorola.ptt.model.profile.remote.ProfileRequest
import com.motorola.ptt.model.profile.remote.ProfileResponse
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.UrlUtils
import android.webkit.URLUtil
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.IOException
import java.util.Calendar

class ProfileRepository(private val application: Application) : BaseRepository(application) {

    /**
     * All four DAOs come from the same database; phone, email and ufmi rows belong to a profile
     * and are removed by the profile's ufmi.
     */
    private val profileDao = AppDatabase.getInstance(application).profileDao()
    private val phoneDao = AppDatabase.getInstance(application).phoneDao()
    private val emailDao = AppDatabase.getInstance(application).emailDao()
    private val ufmiDao = AppDatabase.getInstance(application).ufmiDao()
    private val mSharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * Built once per repository, reusing the `client` from BaseRepository and the base URL from
     * UrlUtils.
     */
    private val api: PublicProfileApi = Retrofit.Builder()
            .baseUrl(UrlUtils.getPublicProfileServerUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PublicProfileApi::class.java)

    /**
     * The returned LiveData gets a value only on a successful response; on failure or an error
     * status it never emits. Create versus update is chosen by "preference_should_create_profile",
     * which getProfiles sets and a successful send clears.
     */
    fun sendProfile(profile: Profile): LiveData<Profile> {
        val liveData = MutableLiveData<Profile>()

        // This clears the hash on the caller's own object, so the request is built without it.
        profile.imageHash = null
        val profileRequest = ProfileRequest.to(application, profile)

        val call = if (mSharedPreferences.getBoolean("preference_should_create_profile", false))
            api.sendProfile(profileRequest) else api.updateProfile(profileRequest, profileRequest.ufmi)

        call.enqueue(object : Callback<ProfileResponse> {
            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                OLog.d(TAG, t.toString())
                // Records that the profile still has to reach the server after a network failure.
                mSharedPreferences.edit()
                        .putBoolean("preference_should_send_profile_to_server", true).apply()
            }

            override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    // The caller's object is stamped, so it matches what getProfiles stamps on
                    // stored profiles when judging expiry.
                    profile.lastUpdated = Calendar.getInstance().time
                    liveData.setValue(profile)
                    mSharedPreferences.edit().putBoolean("preference_should_create_profile", false).apply()
                }
            }
        })

        return liveData
    }

    /**
     * May post twice: the cached profiles first, then the requested list after the server round
     * trip. It posts an empty list when the server knows nothing of this device's own id.
     */
    fun getProfiles(profiles: List<Profile>, thumbnail: Boolean = true, shouldRequestFromServer: Boolean): LiveData<List<Profile>> {
        val liveData = MutableLiveData<List<Profile>>()
        val ufmis = profiles.map { it.ufmi }

        doAsync {
            val cachedProfiles = selectProfiles(ufmis)
            if (cachedProfiles.isNotEmpty()) {
                if (ProfileUtils.hasDuplicates(cachedProfiles)) {
                    OLog.d(TAG, "Duplicate profile from DB")
                }

                // Expiry example: with an expiry time of 3,600,000 ms, a row stamped two hours ago
                // gives time + 3,600,000 < now, so it is removed below and fetched again.
                liveData.postValue(cachedProfiles)
                // Expired profiles are dropped so they get requested from the server again.
                cachedProfiles.removeAll { (it.lastUpdated!!.time + ProfileUtils.getProfileExpiredTime(application)) < System.currentTimeMillis() }
            }

            // With no server request wanted, callers only ever see the cached post, or nothing if
            // the cache was empty.
            if (!shouldRequestFromServer) {
                return@doAsync
            }

            // Uses contains, so which profiles are refetched depends on how Profile defines
            // equality between caller objects and rows from the database.
            val profileRequestList = profiles.filter { !cachedProfiles.contains(it) }
            if (profileRequestList.isEmpty()) {
                return@doAsync
            }

            // For ufmis 12 and 34 this yields ["12","34"], the form getImages also sends.
            val ufmiList = profileRequestList.joinToString(separator = ",", prefix = "[", postfix = "]") {
                "\"" +
                it.ufmi + "\""
            }

            val call = api.getProfile(ufmiList)

            OLog.d(TAG, "Request: ${call.request()}")

            // Synchronous call on the doAsync worker thread.
            val response = call.execute()

            if (response.isSuccessful) {
                response.body()?.let {
                    if (it.isNotEmpty()) {
                        for (profileResponse in it) {
                            val profile = profileResponse.convert()
                            OLog.d(TAG, "Profile information: $profile")
                            profile.lastUpdated = Calendar.getInstance().time

                            // Only the device's own profile carries the location tracking answer
                            // that is kept in preferences.
                            if (profile.ufmi == MainApp.getInstance().ipDispatch.dispatchId) {
                                profile.trackLocationPermission?.let { permission ->
                                    mSharedPreferences.edit().putInt(
                                            "preference_track_location_response", permission.value).apply()

                                    if (mSharedPreferences.getInt("preference_track_location_response", -1) == -1) {
                                        mSharedPreferences.edit().putBoolean("preference_track_location_status", false).apply()
                                    }
                                }
                            }

                            // No hash means no picture, so stale local image files are removed.
                            if (profile.imageHash.isNullOrEmpty()) {
                                File(profile.getThumbnailImagePath(application)).delete()
                                File(profile.getImagePath(application)).delete()
                            }

                            // Thumbnails use the URL from the profile response. A full image needs
                            // a second synchronous getImages call and takes the first entry's URL.
                            // It gets "" when the list is empty and null when the body is null;
                            // neither passes the download check.
                            val imagePath = if (thumbnail) {
                                profileResponse.thumbnailUrl
                            } else {
                                val array = getImages(listOf(profile), thumbnail)
                                array?.let {
                                    if (array.isNotEmpty()) {
                                        array[0].url
                                    } else {
                                        ""
                                    }
                                }
                            }

                            // A download happens only when there is no stored row, the hash
                            // changed, or a requested full image is not on disk, and the URL is
                            // valid.
                            val cachedProfile = selectProfile(profile.ufmi)
                            if (imagePath != null
                                    && (cachedProfile == null
                                            || cachedProfile.profile.imageHash != profile.imageHash
                                            || (!thumbnail && !profile.imageExists(application)))
                                            && URLUtil.isValidUrl(imagePath)
                            ) {
                                val result = ImageUtils.getBitmapFromURL(imagePath) // Download image.

                                // A failed download leaves files untouched and raises an error
                                // flag in preferences.
                                if (result != null) {
                                    ProfileUtils.saveProfileImage(application, profile, result, thumbnail)
                                } else {
                                    PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                                            .putBoolean("preference_profile_image_error", true).apply()
                                }
                            }

                            // For an existing row the child rows are first deleted by ufmi, then
                            // update writes the profile and its children; a new profile is
                            // inserted.
                            cachedProfile?.let {
                                with(cachedProfile.profile.ufmi) {
                                    ufmiDao.deleteByProfileUfmi(this)
                                    phoneDao.deleteByProfileUfmi(this)
                                    emailDao.deleteByProfileUfmi(this)
                                    update(profile)
                                }
                            } ?: insert(profile)
                        }

                        // Posts the caller's requested profiles, not the objects converted from
                        // the response.
                        liveData.postValue(profileRequestList)
                    } else {
                        // An empty body for a request that includes this device's id means the
                        // server has no profile for it, so the next sendProfile creates one. This
                        // is a substring check on the joined string.
                        if (ufmiList.contains(MainApp.getInstance().ipDispatch.dispatchId)) {
                            mSharedPreferences.edit().putBoolean("preference_should_create_profile", true).apply()
                            liveData.postValue(emptyList())
                        }
                    }
                }
            }
        }

        return liveData
    }

    /**
     * The local row and the own profile picture are removed only after the server confirms the
     * delete.
     */
    fun deleteProfile(profile: Profile): LiveData<Resource<Any>> {
        val liveData = MutableLiveData<Resource<Any>>()

        api.delete(profile.ufmi).enqueue(object : Callback<Any> {
            // A failure without an HTTP response is reported as an error with code -1.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                OLog.d(TAG, t.toString())
                liveData.value = Resource.error(-1, null)
            }

            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    ProfileUtils.removeMyProfilePicture(application)
                    delete(profile)
                    liveData.value = Resource.success(null)
                } else {
                    // Passes the HTTP status code on so callers can tell server errors apart from
                    // the -1 used for network failures.
                    liveData.value = Resource.error(response.code(), null)
                }
            }
        })

        return liveData
    }

    /**
     * Blocks on the network, so it must run off the main thread. Retrofit returns a null body for
     * unsuccessful responses, which callers must handle.
     */
    @Throws(IOException::class)
    fun getImages(profiles: List<Profile>, thumbnail: Boolean = true): List<ProfileImageResponse>? {
        val ufmiList = profiles.joinToString(separator = ",", prefix = "[", postfix = "]") {
            "\"" +
            it.ufmi + "\""
        }
        val call = api.getImages(ufmiList, thumbnail)

        OLog.d(TAG, "Request: ${call.request()}")

        val response = call.execute()

        OLog.d(TAG, "Response: $response")

        return response.body()
    }

    /**
     * Duplicates are removed before writing. The parent row is written first, then each non-empty
     * child list, all on a background thread, so the caller returns before the writes finish.
     */
    fun insert(profile: Profile) {
        val p = ProfileUtils.removeDuplicates(profile)
        doAsync {
            profileDao.insert(p)
            if (p.phones.isNotEmpty()) { phoneDao.insert(p.phones) }
            if (p.emails.isNotEmpty()) { emailDao.insert(p.emails) }
            if (p.ufmis.isNotEmpty()) { ufmiDao.insert(p.ufmis) }
        }
    }

    /**
     * Children with an id are updated and those without are inserted. Children missing from the
     * new lists are not deleted here, which is why getProfiles deletes by ufmi before calling
     * this.
     */
    fun update(profile: Profile) {
        val p = ProfileUtils.removeDuplicates(profile)
        doAsync {
            profileDao.update(p)

            val phones = p.phones
            if (!phones.isNullOrEmpty()) {
                for (phone in phones) {
                    if (phone.id != null) {
                        phoneDao.update(phone)
                    } else {
                        phoneDao.insert(phone)
                    }
                }
            }

            val emails = p.emails
            if (!emails.isNullOrEmpty()) {
                for (email in emails) {
                    if (email.id != null) {
                        emailDao.update(email)
                    } else {
                        emailDao.insert(email)
                    }
                }
            }

            val ufmis = p.ufmis
            if (!ufmis.isNullOrEmpty()) {
                for (ufmi in ufmis) {
                    if (ufmi.id != null) {
                        ufmiDao.update(ufmi)
                    } else {
                        ufmiDao.insert(ufmi)
                    }
                }
            }
        }
    }

    /**
     * Deletes the profile and the child lists it currently holds, asynchronously and without
     * deduplication.
     */
    fun delete(profile: Profile) {
        doAsync {
            profileDao.delete(profile)
            if (profile.phones.isNotEmpty()) { phoneDao.delete(profile.phones) }
            if (profile.emails.isNotEmpty()) { emailDao.delete(profile.emails) }
            if (profile.ufmis.isNotEmpty()) { ufmiDao.delete(profile.ufmis) }
        }
    }

    /**
     * Observable query; the DAO pushes new lists as the table changes.
     */
    fun select(): LiveData<List<ProfileView>> {
        return profileDao.select()
    }

    fun select(ufmi: String): LiveData<ProfileView> {
        return profileDao.select(ufmi)
    }

    /**
     * Synchronous lookup; getProfiles calls it on its worker thread for each fetched profile.
     */
    fun selectProfile(ufmi: String) = profileDao.selectProfile(ufmi)

    internal fun selectProfiles(ufmis: List<String>): MutableList<Profile> {
        return profileDao.selectProfiles(ufmis)
    }

    companion object {
        const val TAG: String = "ProfileRepository"
    }
}
