/*
 * Builds a numbered list of labelled entries for one kind of profile detail (emails, phones or
 * UFMIs), reading values from a ProfileView and label text from string resources. The item type
 * chooses both the label and which list is read, and empty strings are skipped. For PTT, the
 * profile's own ufmi is placed first. If the list is still empty, one placeholder entry is added;
 * its text depends on whether the target profile's ufmi equals the local dispatch id.
 */
package com.motorola.ptt.model.profile

import android.content.Context
import com.motorola.ptt.MainApp
import com.motorola.ptt.R

object ProfileItemFactory {

    enum class ProfileItemType {
        Email,
        Phone,
        PTT
    }

    /**
     * Creates the labelled profile information items (emails, phones or UFMIs) of
     * [targetProfile] for the given [profileItemType].
     */
    fun createProfileItem (context: Context,
                           profileItemType: ProfileItemType,
                           targetProfile: ProfileView?
    ): List<ProfileItem> {

        // profileList is the result; profileItems gathers the raw strings first so that numbering
        // happens in one loop further down.
        val profileList = mutableListOf<ProfileItem>()
        val profileItems = mutableListOf<String>()

        val label = when (profileItemType) {
            ProfileItemType.Email -> context.resources.getString(R.string.profile_email)
            ProfileItemType.Phone -> context.resources.getString(R.string.phone)
            ProfileItemType.PTT -> context.resources.getString(R.string.ptt)
        }

        when(profileItemType) {
            ProfileItemType.Email -> {
                targetProfile?.emails?.forEach {
                    if (it.email.isNotEmpty()) {
                        profileItems.add(it.email)
                    }
                }
            }
            ProfileItemType.Phone -> {
                targetProfile?.phones?.forEach {
                    if (it.number.isNotEmpty()) {
                        profileItems.add(it.number)
                    }
                }
            }
            ProfileItemType.PTT -> {
                targetProfile?.ufmis?.forEach {
                    if (it.ufmi.isNotEmpty()) {
                        profileItems.add(it.ufmi)
                    }
                }
                /**
                 * The first UFMI is always the profile UFMI.
                 */
                targetProfile?.profile?.let {
                    // This is added before the loop over profileItems, so it is labelled 1 and the
                    // collected UFMIs follow it, e.g. own ufmi A with ufmis B and C gives labels
                    // 1, 2 and 3.
                    profileList.add(ProfileItem(
                        information = it.ufmi,
                        label = "$label ${profileList.size + 1}"))
                }
            }
        }

        /* Adding all phones, emails, or ufmis of this profile. */
        profileItems.forEach {
            // The number is the list size plus one at the moment of adding, so labels run 1..n
            // without gaps, because empty values were already filtered out.
            val profileItem = ProfileItem(
                information = it,
                label = "$label ${profileList.size + 1}"
            )
            profileList.add(profileItem)
        }

        /**
         * If nothing was added, add a placeholder item: a prompt to insert one for the own
         * profile, otherwise an item telling there is no information.
         */
        if (profileList.isEmpty()) {
            val myUffi = MainApp.getInstance().ipDispatch.dispatchId

            // A null targetProfile makes the right side null, so that case is compared like any
            // other profile.
            if (myUffi != targetProfile?.profile?.ufmi) {
                profileList.add(
                    ProfileItem(
                        information = context.resources.getString(R.string.no_info),
                        label = "$label ${profileList.size + 1}"
                    )
                )
            } else {
                profileList.add(
                    ProfileItem(
                        information = when (profileItemType) {
                            ProfileItemType.Email -> context.resources.getString(R.string.profile_insert_email)
                            ProfileItemType.Phone -> context.resources.getString(R.string.profile_insert_phone)
                            else -> context.resources.getString(R.string.no_info)
                        },
                        label = "$label ${profileList.size + 1}"
                    )
                )
            }
        }

        return profileList
    }

}
