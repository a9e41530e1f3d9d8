/*
 * Holds one subscription step's title, description text and icon location.
 */
package com.motorola.ptt.model.profile.remote

data class HowToSubscribeItem(
    var title : String,
    var description : String,
    var iconUrl : String)
