/*
 * Shows a header for this device's dispatch id, with its name, photo and an online or offline
 * indicator. Once the view exists, getProfile asks the fragment's ProfileViewModel for a LiveData
 * keyed by that id and observes it. Each emission either binds the profile through bindView or
 * falls back to setupDefaultHeader. The observer is kept in a field so removeProfileObserver can
 * detach it when the fragment is destroyed.
 */
package com.motorola.ptt.settings.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.viewmodel.ProfileViewModel

import de.hdodenhof.circleimageview.CircleImageView

class UserProfileHeaderFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance(): UserProfileHeaderFragment {
            return UserProfileHeaderFragment().apply {
                arguments = Bundle()
            }
        }

        val TAG: String = UserProfileHeaderFragment::class.java.simpleName
    }

    private var profileByUfmi: LiveData<ProfileView>? = null
    private var profileViewModel: ProfileViewModel? = null
    private var observe: Observer<ProfileView>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_profile_header, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model has to exist before getProfile runs, and getProfile needs
        // viewLifecycleOwner, which is only available once the view is created, so the order here
        // matters.
        profileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        super.onViewCreated(view, savedInstanceState)
        getProfile()
    }

    /**
     * The pair holds the profile and the id text, and each emission also refreshes the status row.
     * A null name leaves the name view as the layout set it.
     */
    private fun bindView(userProfileData: Pair<Profile, String>) {
        requireView().findViewById<TextView>(R.id.text_view_user_ufmi).text = userProfileData.second
        updateServiceStatus()
        val profile = userProfileData.first
        ProfileUtils.loadImage(
                profile,
                requireView().findViewById<CircleImageView>(R.id.image_view_user_photo),
                ProfileUtils.AvatarSize.PROFILE
        )
        profile.name?.let { name ->
            requireView().findViewById<TextView>(R.id.text_view_user_name).text = name
        }
    }

    private fun getProfile() {
        // The same dispatch id is used as the lookup key and as the id text shown in the header.
        val ufmi = MainApp.getInstance().ipDispatch.dispatchId
        // If the view model is null, profileByUfmi stays null and nothing is observed, so the
        // layout's default views remain.
        profileByUfmi = profileViewModel?.getProfileByUfmi(ufmi)
        observe = object : Observer<ProfileView> {
            // A null emission shows the placeholder photo and always sets the offline status,
            // whatever isAttached holds.
            override fun onChanged(t: ProfileView?) {
                if (t != null) {
                    bindView(Pair(t.profile, ufmi))
                } else
                    setupDefaultHeader()
            }
        }
            // The view is the lifecycle owner here, so updates stop arriving once this
            // fragment's view is destroyed.
            profileByUfmi?.observe(viewLifecycleOwner, observe!!)
    }

    private fun setupDefaultHeader() {
        requireView().findViewById<CircleImageView>(R.id.image_view_user_photo)
            .setImageResource(R.drawable.ic_contact_picture_holo_light)
        requireView().findViewById<TextView>(R.id.text_view_user_ufmi).text = MainApp.getInstance().ipDispatch.dispatchId
        requireView().findViewById<TextView>(R.id.text_view_user_status).text = getString(R.string.service_offline_indicator)
        requireView().findViewById<CircleImageView>(R.id.image_view_status).setBackgroundResource(R.drawable.circle_offline)
    }

    /**
     * Reads the attached flag only at call time, and within this fragment it runs only from
     * bindView, so other callers must call it again when the state changes.
     */
    fun updateServiceStatus() {
        if (MainApp.getInstance().isAttached) {
            requireView().findViewById<TextView>(R.id.text_view_user_status).text = getString(R.string.service_online_indicator)
            requireView().findViewById<CircleImageView>(R.id.image_view_status).setBackgroundResource(R.drawable.circle_online)
        } else {
            requireView().findViewById<TextView>(R.id.text_view_user_status).text = getString(R.string.service_offline_indicator)
            requireView().findViewById<CircleImageView>(R.id.image_view_status).setBackgroundResource(R.drawable.circle_offline)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the observer explicitly as well as through the view's lifecycle.
        removeProfileObserver()
    }

    /**
     * Calling this after the observer is already gone has no effect, since LiveData ignores
     * observers it does not hold.
     */
    fun removeProfileObserver() {
        if (observe != null) profileByUfmi?.removeObserver(observe!!)
    }
}
