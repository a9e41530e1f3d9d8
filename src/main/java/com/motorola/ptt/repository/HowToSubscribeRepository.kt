/*
 * Fetches the how-to-subscribe items as raw XML text from the activation service and exposes them
 * as LiveData of Resource. getHowToSubscribeItems first sets loading, sends the device language
 * and the stored subscription status, then in the callback turns the body into items through
 * parseXML, which relies on readXml. readXml turns off doctype declarations and entity expansion
 * before parsing. Malformed XML gives a null document, which parseXML turns into an empty list, so
 * it is still reported as success.
 */
package com.motorola.ptt.repository

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.api.HowToSubscribeApi
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.remote.HowToSubscribeItem
import com.motorola.ptt.util.UrlUtils

import java.io.IOException
import java.io.StringReader
import java.util.Locale

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class HowToSubscribeRepository(application: Application) {
    val api: HowToSubscribeApi

    companion object {
        const val TAG = "HowToSubscribeRepository"
    }

    /**
     * The scalars converter hands the response body to the callback as a plain String, which
     * parseXML then reads as XML.
     */
    init {
        val retrofit = Retrofit.Builder()
                .baseUrl(UrlUtils.getActivationUrl(application))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
        api = retrofit.create(HowToSubscribeApi::class.java)
    }

    fun getHowToSubscribeItems(): LiveData<Resource<List<HowToSubscribeItem>>> {
        val data = MutableLiveData<Resource<List<HowToSubscribeItem>>>()
        val sp = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
        // The plan name is read from default shared preferences under this key; it is null when
        // nothing was stored and is passed to the request as it is.
        val planName = sp.getString("preference_subscription_status", null)
        // Loading is set synchronously before the request is sent, so observers see it first;
        // later values come only from the enqueued callback.
        data.value = Resource.loading()
        val currentLocale = Locale.getDefault()
        val request = api.getHowToSubscribeItems(currentLocale.language, planName)
        OLog.d(TAG, "Request: " + request.request())
        // Retrofit on Android delivers these callbacks on the main thread, which is what allows
        // assigning value directly instead of posting it.
        request.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    val rawstring = response.body()
                    // A successful response with a null body sets no new value, so the LiveData
                    // stays at loading.
                    if (rawstring != null) {
                        val result = parseXML(rawstring)
                        data.value = Resource.success(result)
                    }
                } else {
                    // A non-2xx response reports its HTTP status code, for example 404, with null
                    // data.
                    data.value = Resource.error(response.code(), null)
                }
            }

            // A failure without an HTTP response is reported as an error with code -1.
            override fun onFailure(call: Call<String>, t: Throwable) {
                OLog.e(TAG, "Couldn't get subscribe items: " + t.message)
                data.value = Resource.error(-1, null)
            }
        })
        return data
    }

    private fun parseXML(rawstring: String): List<HowToSubscribeItem> {
        val result = mutableListOf<HowToSubscribeItem>()
        val xml = readXml(rawstring)
        // Only info elements are read, at any depth under the root; a null document or no info
        // elements gives an empty list.
        val infoList = xml?.documentElement?.getElementsByTagName("info")
        if (infoList != null && infoList.length > 0) {
            for (i in 0 until infoList.length) {
                val infoNode = infoList.item(i) as Element
                val title = getValueFromName(infoNode, "title")
                val description = getValueFromName(infoNode, "description")
                val icon = getValueFromName(infoNode, "icon")
                val item = HowToSubscribeItem(title, description, icon)
                result.add(item)
            }
        }
        return result
    }

    private fun getValueFromName(item: Element, name: String): String {
        // Takes the text of the first element with this tag name anywhere below the info element,
        // including nested descendants, so the order of the tags inside info does not matter.
        return item.getElementsByTagName(name).item(0).textContent
    }

    /**
     * Read Xml and returns a Document.
     * @param data: Xml content of data.
     * @return An Optional document.
     */
    private fun readXml(data: String): Document? {
        val dbf = DocumentBuilderFactory.newInstance()
        try {
            // Rejecting any DOCTYPE blocks both internal and external entity definitions; a parser
            // without this feature throws ParserConfigurationException, which is ignored.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (e: ParserConfigurationException) {
            // Not every parser supports this feature; entity expansion is switched off below as well
        }
        dbf.isExpandEntityReferences = false
        // Malformed XML throws from parse; it is logged and null is returned.
        return try {
            dbf.newDocumentBuilder().parse(InputSource(StringReader(data)))
        } catch (e: SAXException) {
            OLog.e(TAG, "Couldn't parse subscribe items: " + e.message)
            null
        } catch (e: IOException) {
            OLog.e(TAG, "Couldn't read subscribe items: " + e.message)
            null
        }
    }
}
