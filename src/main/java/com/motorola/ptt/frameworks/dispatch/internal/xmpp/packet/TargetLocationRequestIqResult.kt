/*
 * Represents the reply to a target location request: either a status-only reply for a session, or
 * a list of per-target locations with server dates. The Provider reads the reply from an XML pull
 * parser and walks the location child elements into TargetLocation entries until it reaches the
 * closing element. getChildElementXML builds XML from the same state. The Parcelable members carry
 * the object between components, with the parcel constructor mirroring writeToParcel.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import com.motorola.ptt.frameworks.logger.OLog
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

class TargetLocationRequestIqResult() : IQ(), Parcelable {

    var sessionId: String? = null
    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null
    /**
     * Filled in document order, either by the Provider or by readList, and left empty for status
     * replies.
     */
    val locationList: MutableList<TargetLocation> = mutableListOf()
    var ufmi: String? = null
    var status: String? = null
    init {
        type = Type.RESULT
    }

    /**
     * Read order must match writeToParcel: sid, the two dates, ufmi, the list, then status.
     */
    constructor(parcel: Parcel) : this() {
        sessionId = parcel.readString()
        // writeValue and readValue tag each value with its type, so a null date survives the round
        // trip, and the safe cast keeps it null instead of failing.
        serverCurrentDate = parcel.readValue(Long::class.java.classLoader) as? Long
        serverReceivingDate = parcel.readValue(Long::class.java.classLoader) as? Long
        ufmi = parcel.readString()
        // The unchecked cast lets Parcel.readList append into the typed list, and each entry is
        // rebuilt through the TargetLocation CREATOR using its class loader.
        parcel.readList(locationList as MutableList<Any?>, TargetLocation::class.java.classLoader)
        status = parcel.readString()
    }

    override fun getChildElementXML(): String {
        var stringResponseIQ = ""
        // A set status takes precedence over the list, so the reply becomes one self-closing
        // element.
        if (null != status) {
            stringResponseIQ += "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"$sessionId\" status=\"$status\" />"
        } else {
            stringResponseIQ += "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"$sessionId\" server-current-date=\"" +
                    "${0L}\" server-receiving-date=\"${0L}\" >"
            locationList.forEach { targetLocation ->
                val coords = "${targetLocation.latestLatitude},${targetLocation.latestLongitude}"
                // For latitude 12.5 and longitude -3.25, the text 12.5,-3.25 is Base64 encoded,
                // and NO_WRAP keeps line breaks out of the attribute value.
                val latestLocation = Base64.encodeToString(coords.toByteArray(), Base64.NO_WRAP)
                stringResponseIQ += "<$LOCATION_ELEMENT_NAME ufmi=\"${targetLocation.address}\" " +
                        "latest-location=\"$latestLocation\" " +
                        "isSharing=\"${targetLocation.isSharing}\" " +
                        "duration=\"${targetLocation.duration}\" " +
                        "latest-location-date=\"${targetLocation.latestLocationDate}\" " +
                        "start-sharing-date=\"${targetLocation.startSharingDate}\"/>"
            }
            stringResponseIQ += "</$ELEMENT_NAME>"
        }
        return stringResponseIQ
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionId)
        parcel.writeValue(serverCurrentDate)
        parcel.writeValue(serverReceivingDate)
        parcel.writeString(ufmi)
        parcel.writeList(locationList as List<Any?>)
        parcel.writeString(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Provider : IQProvider {
        @Throws(IOException::class, XmlPullParserException::class)
        override fun parseIQ(xmlPullParser: XmlPullParser?): IQ {
            val targetLocationRequestIqResult = TargetLocationRequestIqResult()

            if (xmlPullParser != null) {
                if (xmlPullParser.namespace != NAMESPACE) {
                    throw Exception("Not an Omicron packet")
                }

                // A status attribute selects the status branch. Only
                // liveLocationNonExistentSession stores sid and status, while any other status is
                // just logged and every field stays unset.
                if (null != xmlPullParser.getAttributeValue("", "status")) {
                    if (xmlPullParser.getAttributeValue("", "status") == "liveLocationNonExistentSession") {
                        targetLocationRequestIqResult.sessionId = xmlPullParser.getAttributeValue("", "sid")
                        targetLocationRequestIqResult.status = xmlPullParser.getAttributeValue("", "status")
                        OLog.d(TAG, "Result IQ contains a session ended")
                    } else {
                        OLog.d(TAG, "Result IQ contains an error.")
                    }
                } else {
                    // The root attributes must be read here, while the parser still sits on the
                    // root start tag and before next() moves it away.
                    targetLocationRequestIqResult.sessionId = xmlPullParser.getAttributeValue("", "sid")
                    targetLocationRequestIqResult.serverCurrentDate =
                            xmlPullParser.getAttributeValue("", "server-current-date").toLong()
                    targetLocationRequestIqResult.serverReceivingDate =
                            xmlPullParser.getAttributeValue("", "server-receiving-date").toLong()
                    targetLocationRequestIqResult.ufmi = xmlPullParser.getAttributeValue("", "ufmi")

                    var done = false
                    // The loop advances one event at a time and acts only on location start tags
                    // and on end tags, skipping text and all other events.
                    while (!done) {
                        when (xmlPullParser.next()) {
                            XmlPullParser.START_TAG -> {
                                if (xmlPullParser.name == LOCATION_ELEMENT_NAME) {
                                    // Decoding base 64 to String
                                    val latestLocation: String = String(
                                            Base64.decode(
                                                    xmlPullParser.getAttributeValue("", "latest-location") as String,
                                                    Base64.DEFAULT))
                                    // The decoded text, in the latitude,longitude form that
                                    // getChildElementXML produces, becomes a LatLng through
                                    // LocationUtils. Each location element then supplies its own
                                    // ufmi, sharing flag, duration and dates.
                                    try {
                                        val latLng: LatLng = LocationUtils.parseStringToLatLng(latestLocation)
                                        val targetLocation = TargetLocation(
                                                xmlPullParser.getAttributeValue("", "ufmi"),
                                                latLng.latitude,
                                                latLng.longitude,
                                                xmlPullParser.getAttributeValue("", "isSharing").toBoolean(),
                                                xmlPullParser.getAttributeValue("", "duration").toInt(),
                                                xmlPullParser.getAttributeValue("", "latest-location-date").toLong(),
                                                xmlPullParser.getAttributeValue("", "start-sharing-date").toLong())

                                        targetLocationRequestIqResult.locationList.add(targetLocation)
                                    } catch (ilE: IllegalArgumentException) {
                                        OLog.e(TAG, ilE.toString())
                                        // IllegalArgumentException also covers the
                                        // NumberFormatException from toInt or toLong. One
                                        // malformed entry therefore ends parsing, and the result
                                        // keeps only the locations added before it.
                                        done = true
                                    }
                                }
                            }

                            // Closing location tags do not stop the loop; only the end of the
                            // target-location-request element does, which leaves the parser on
                            // that end tag.
                            XmlPullParser.END_TAG -> done = (xmlPullParser.name == ELEMENT_NAME)
                        }
                    }
                }
            }

            return targetLocationRequestIqResult
        }
    }

    /**
     * The companion serves as the Parcelable CREATOR and also holds the element, namespace and log
     * tag constants shared by parsing and serialization.
     */
    companion object CREATOR : Parcelable.Creator<TargetLocationRequestIqResult> {
        const val ELEMENT_NAME = "target-location-request"
        const val LOCATION_ELEMENT_NAME = "location"
        const val NAMESPACE = "omic1"

        const val TAG = "TargetLocationRequestIqResult"
        override fun createFromParcel(parcel: Parcel): TargetLocationRequestIqResult {
            return TargetLocationRequestIqResult(parcel)
        }

        override fun newArray(size: Int): Array<TargetLocationRequestIqResult?> {
            return arrayOfNulls(size)
        }
    }
}
