/*
 * Asks the auth server for a token and returns the text of the jwt element in its reply, or null.
 * The constructor reads the stored account once into private fields. requestToken then picks one
 * of two XML request builders by login mode, posts the bytes, and parses any body with a SAX
 * handler. A missing or short account leaves the fields empty, and the request still goes out with
 * empty elements. A send error, a reply with no body, or bad XML is logged or passed over, and the
 * result is null, or whatever token was read before the error.
 */
package com.motorola.ptt.subscription

import android.content.Context
import com.motorola.ptt.MainApp
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.HttpsUtils
import com.motorola.ptt.util.UrlUtils
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import java.io.ByteArrayInputStream
import java.io.StringReader
import java.net.URL
import javax.xml.parsers.SAXParserFactory

class TokenRetrieval {

    /**
     * All five start empty and stay empty unless the stored account splits into enough fields for
     * the current mode.
     */
    private var username: String
    private var password: String
    private var build: String
    private var serverAddress: String
    private var ufmi: String

    companion object {
        private const val TAG = "TokenRetrieval"
    }
    init {
        username = ""
        password = ""
        build = ""
        serverAddress = ""
        ufmi = ""

        // In simple login mode the account must hold at least username;password, and the other
        // mode needs at least four fields.
        if (MainApp.isSimpleLoginModeOn()) {
            AccountHelper.getNIIAccount(MainApp.getInstance())?.let {
                // For example, "u;p;x" splits into three parts: cred[0] and cred[1] are used and
                // the rest is ignored.
                val cred = it.split(";")
                if (cred.size >= 2) {
                    username = cred[0]
                    password = cred[1]
                }
            }
        } else {
            AccountHelper.getNdmAccount(MainApp.getInstance())?.let {
                val cred = it.split(";")
                if (cred.size >= 4) {
                    username = cred[0]
                    password = cred[1]
                    build = cred[2]
                    serverAddress = cred[3]
                    // ufmi comes from the app's dispatch id rather than the stored account, and is
                    // set only when the account parses.
                    ufmi = MainApp.getInstance().ipDispatch.dispatchId
                }
            }
        }
    }

    /**
     * The same mode check as in init, so the builder chosen here reads the fields that init
     * filled.
     */
    fun requestToken(context: Context): String? {
        return if (MainApp.isSimpleLoginModeOn()) {
            requestOmicronToken(context)
        } else {
            requestOmegaToken(context)
        }
    }

    private fun requestOmicronToken(context: Context): String? {
        return requestToken(context, getOmicronTokenRequestData())
    }

    private fun requestOmegaToken(context: Context): String? {
        return requestToken(context, getOmegaTokenRequestData())
    }

    /**
     * Any exception while sending is logged and gives a null result. A response with a body goes on
     * to parsing; a refusal carries none (only 200 has a body) and gives null too.
     */
    private fun requestToken(context: Context, request: ByteArray): String? {
        // Stays null if sending throws, and the last line turns that into a null token.
        var response: HttpsUtils.HttpResponse? = null
        // A malformed address throws when URL is built inside the try below, so it also ends in
        // null.
        val tmpAddress: String = UrlUtils.getAuthServerUrl(context)
        OLog.v(TAG, "requesting Token")
        try {
            response = HttpsUtils.sendPayload(
                URL(tmpAddress),
                request,
                "application/xml",
                false
            )
        } catch (e: Exception) {
            OLog.e(TAG, "No response when getting Token from server")
        }

        // HttpsUtils keeps a body only for a 200 answer; a refusal gives no token.
        return response?.body?.let { parseTokenResponse(it) }
    }

    // Escapes XML special characters so credentials cannot alter the request structure
    private fun escapeXml(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")

    private fun getOmicronTokenRequestData(): ByteArray {
        // escapeXml replaces "&" first so the "&" of entities added by later replacements is not
        // escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        val usernameString = "<username>${escapeXml(username)}</username>"
        val passwordString = "<password>${escapeXml(password)}</password>"
        // The omicron element carries only the username and the password.
        val request = "<?xml version=\"1.0\"?>" +
            "<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">" +
            "<auth version=\"1\"><request><omicron>" +
            usernameString + passwordString +
            "</omicron></request></auth></omega>"
        return request.toByteArray()
    }

    private fun getOmegaTokenRequestData(): ByteArray {
        val usernameString = "<username>${escapeXml(username)}</username>"
        // Here the password goes in an ndmpassword element, and buid carries the build field.
        val passwordString = "<ndmpassword>${escapeXml(password)}</ndmpassword>"
        val buidString = "<buid>${escapeXml(build)}</buid>"
        val serverAddressString = "<serveraddress>${escapeXml(serverAddress)}</serveraddress>"
        val ufmiString = "<ufmid>${escapeXml(ufmi)}</ufmid>"
        val request = "<?xml version=\"1.0\"?>" +
            "<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">" +
            "<auth version=\"1\"><request><omega>" +
            usernameString + passwordString + buidString + serverAddressString + ufmiString +
            "</omega></request></auth></omega>"
        // toByteArray encodes as UTF-8, the encoding an XML declaration with no encoding attribute
        // implies.
        return request.toByteArray()
    }

    @Suppress("TooGenericExceptionCaught")
    private fun parseTokenResponse(response: ByteArray): String? {
        // The handler also holds the result, so a token seen before a parse error is still
        // returned.
        val token: TokenResponse = TokenResponse()
        try {
            val spf = SAXParserFactory.newInstance()
            // Only a namespace-aware parser reports the local names the handler matches.
            spf.isNamespaceAware = true
            val sp = spf.newSAXParser()
            val xr = sp.xmlReader
            xr.contentHandler = token
            // Never resolve external entities from the server response
            xr.setEntityResolver { _, _ -> InputSource(StringReader("")) }
            val stream = ByteArrayInputStream(response)
            xr.parse(InputSource(stream))
            stream.close()
        } catch (e: Throwable) {
            OLog.e(TAG, "parseTokenResponse, unable to parse", e)
        }
        return token.token
    }

    private class TokenResponse : DefaultHandler() {
        /**
         * The local name of the element being read, or null between a closing tag and the next
         * opening tag.
         */
        private var currentElement: String? = null
        var token: String? = null

        override fun startElement(
            uri: String,
            localName: String,
            qName: String,
            attributes: Attributes
        ) {
            // For <auth><jwt>abc</jwt></auth>, this is "jwt" when the text "abc" arrives.
            currentElement = localName
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            // It is reset on every end tag, including a child's, so text after a nested element
            // closes is skipped.
            currentElement = null
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (currentElement.isNullOrEmpty()) return
            val content = String(ch, start, length)
            // Only text directly inside a jwt element is kept, and if several jwt elements appear,
            // the last one wins.
            when (currentElement) {
                "jwt" -> token = content
            }
        }
    }
}
