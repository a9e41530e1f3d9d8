/*
 * Carries an end-location IQ of type SET in both directions. For sending, getChildElementXML
 * writes the opening element with its session, date, sharing and originator attributes. It then
 * appends getAllLocationsXML, which adds one child per locationList entry and closes the element.
 * For receiving, Provider reads the same attributes and walks the child events until the closing
 * end-location tag. It keeps only locations whose UFMI matches the originator.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.text.TextUtils
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

class EndLocationIQ : IQ() {
    var sid: String? = null
    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null
    var originator: String? = null
    /**
     * Starts at false, and the parser overwrites it only when the is-some-member-sharing attribute
     * is present.
     */
    var isSomeMemberSharing: Boolean? = false
    var locationList = arrayListOf<LocationByUfmi>()

    /**
     * A function named setSid beside the var sid would clash with the property's own JVM setter,
     * so this one is exposed to Java as assignSid.
     */
    @JvmName("assignSid")
    fun setSid(sid: String?) {
        this.sid = sid
    }

    init {
        type = IQ.Type.SET
    }

    /**
     * Also emits the closing tag, so the opening element is only complete once this text is
     * appended last. For two locations the result is a newline, two location lines and then
     * </end-location>.
     */
    private fun getAllLocationsXML(): String {
        var xml = "\n"

        for (location in locationList) {
            // Text attributes are escaped with htmlEncode. A null ufmi or locationBase64 is
            // written as the text "null" through toString.
            xml += "<$CHILD_ELEMENT_NAME ufmi=\"${TextUtils.htmlEncode(location.ufmi.toString())}\" latest-location=\"${TextUtils.htmlEncode(location.locationBase64.toString())}\" latest-location-date=\"${location.latestLocationDate}\"/>\n"
        }

        xml += "</$ELEMENT_NAME>"

        return xml
    }

    override fun getChildElementXML(): String {
        // A null date is written as the text "null", and it will not parse back as a number in
        // Provider.
        return "<$ELEMENT_NAME xmlns='$NAMESPACE' sid='${TextUtils.htmlEncode(sid.toString())}' server-current-date='$serverCurrentDate' server-receiving-date='$serverReceivingDate' is-some-member-sharing='$isSomeMemberSharing' originator='${TextUtils.htmlEncode(originator.toString())}'>${getAllLocationsXML()}"
    }

    companion object {
        const val ELEMENT_NAME = "end-location"
        const val CHILD_ELEMENT_NAME = "location"
        const val NAMESPACE = "omic1"
    }

    class Provider : IQProvider {
        @Throws(IOException::class, XmlPullParserException::class)
        override fun parseIQ(parser: XmlPullParser): IQ {
            var eventType: Int
            if (parser.namespace != NAMESPACE) {
                throw Exception("Not an Omicron packet")
            }

            val eiq = EndLocationIQ()

            eiq.sid = parser.getAttributeValue("", "sid")
            // toLong throws when the attribute is absent or not numeric, so both date attributes
            // are required for parsing to succeed.
            eiq.serverCurrentDate = parser.getAttributeValue("", "server-current-date").toLong()
            eiq.serverReceivingDate = parser.getAttributeValue("", "server-receiving-date").toLong()

            // If the attribute is absent, isSomeMemberSharing keeps its default of false. The
            // inner null check cannot yield null here, because the outer check already ran.
            if (parser.getAttributeValue("", "is-some-member-sharing") != null)
            {
                val liveLocationTimeout =
                    parser.getAttributeValue("", "is-some-member-sharing")
                eiq.isSomeMemberSharing = if (liveLocationTimeout != null) {
                    liveLocationTimeout.toBoolean()
                } else {
                    null
                }
            }

            eiq.originator = parser.getAttributeValue("", "originator")

            var done = false
            // Every event other than the location start tag and the end-location end tag is
            // skipped.
            while (!done) {

                eventType = parser.next()

                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.name == CHILD_ELEMENT_NAME) {
                        val locationBase64 =
                            parser.getAttributeValue("", "latest-location")

                        // The decoded location is "latitude, longitude"
                        val latattt = Base64.decode(locationBase64, Base64.DECODE).toString(Charsets.UTF_8).split(" *?, *?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toDouble()
                        // For decoded text "12.5,-3.25", index 0 gives 12.5 and index 1 gives
                        // -3.25. Text without a comma leaves one element, so index 1 throws.
                        val lonnggg = Base64.decode(locationBase64, Base64.DECODE).toString(Charsets.UTF_8).split(" *?, *?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toDouble()

                        val locationDate =
                            parser.getAttributeValue("", "latest-location-date")

                        val ufmi = DispatchNumberUtils.getUfmiFromJid(parser.getAttributeValue("", "ufmi"))

                        // Location entries for any other member are parsed and then dropped, so
                        // the list holds at most the originator's own entries. Each kept entry is
                        // marked as sharing.
                        if (ufmi == DispatchNumberUtils.getUfmiFromJid(eiq.originator)) {
                            val locationByUfmi = LocationByUfmi(
                                ufmi = ufmi,
                                latitude = latattt,
                                longitude = lonnggg,
                                locationBase64 = locationBase64,
                                latestLocationDate = locationDate.toLong(),
                                isSharing = true
                            )
                            eiq.locationList.add(locationByUfmi)
                        }
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the end-location end tag ends the loop. End tags of nested location
                    // elements are skipped.
                    if (parser.name == ELEMENT_NAME) {
                        done = true
                    }
                }
            }

            return eiq
        }
    }
}
