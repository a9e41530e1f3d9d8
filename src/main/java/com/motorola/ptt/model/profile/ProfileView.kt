/*
 * Holds a Profile together with its phones, emails and UFMIs as separately replaceable lists.
 * removeDuplicates keeps the first entry for each email string, phone number or ufmi string,
 * preserving order.
 */
package com.motorola.ptt.model.profile

/**
 * Model class aggregating a profile with other entities - using this allows to get
 * all data in one response.
 */
class ProfileView() {

    var profile: Profile = Profile()
    var phones: MutableList<Phone> = mutableListOf()
    var emails: MutableList<Email> = mutableListOf()
    var ufmis: MutableList<Ufmi> = mutableListOf()

    fun removeDuplicates() {

        hashSetOf<String>().let { set ->

            val filteredList = mutableListOf<Email>()

            for (email in this.emails) {

                // add returns false for a value already seen, so later repeats are dropped, e.g.
                // emails x, y, x become x, y.
                if (set.add(email.email)) {
                    filteredList.add(email)
                }
            }

            // The field now points to a new list, so code holding the old list does not see the
            // change.
            this.emails = filteredList
        }

        hashSetOf<String>().let { set ->

            val filteredList = mutableListOf<Phone>()

            for (phone in this.phones) {

                if (set.add(phone.number)) {
                    filteredList.add(phone)
                }
            }

            this.phones = filteredList
        }

        hashSetOf<String>().let { set ->

            val filteredList = mutableListOf<Ufmi>()

            for (ufmi in this.ufmis) {

                if (set.add(ufmi.ufmi)) {
                    filteredList.add(ufmi)
                }
            }

            this.ufmis = filteredList
        }
    }
}
