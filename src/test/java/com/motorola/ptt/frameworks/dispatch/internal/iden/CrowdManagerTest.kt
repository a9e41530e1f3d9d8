/*
 * Drives CrowdManager against the local REST server that the signed-in session starts, covering
 * crowd creation and crowd queries whose results arrive only through listener callbacks. Each test
 * registers a listener that stores what it is given into local variables. It then waits with
 * awaitUntil until a callback has set them and removes the listener from the singleton manager at
 * the end, since the manager outlives the test.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden

import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.repository.SignedInRest
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrowdManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = SignedInRest.start(SignedInRest.USER)

    @After
    fun stop() = SignedInRest.stop()

    @Test
    fun aCrowdCreatedOnTheServerComesBackWithAQuery() {
        var created: Pair<String?, CrowdManager.CrowdManagerException?>? = null
        var queried = false
        // Extends the abstract listener so only the callbacks under test are overridden. A query
        // counts as successful only if its callback gets no exception.
        val listener = object : AbstractCrowdManagerListener() {
            override fun onCreateCrowdResultReceived(crowdGroupAddress: String?, e: CrowdManager.CrowdManagerException?) {
                created = crowdGroupAddress to e
            }

            override fun onCrowdsQueryAllCompleted(e: CrowdManager.CrowdManagerException?) {
                queried = e == null
            }
        }
        val manager = CrowdManager.getInstance().apply { addCrowdManagerListener(listener) }

        manager.createCrowd("Field team", listOf("55*100*2", "55*100*3"))
        awaitUntil { created != null }
        assertNull(created!!.second)
        // The address the server assigned is what the later local lookup needs.
        val address = created!!.first!!

        // Another device (no crowds stored) learns of the crowd from the server.
        CrowdDAO().deleteAllCrowds(app)
        manager.queryAllCrowds()
        awaitUntil { queried }
        // Read from the local store after the query, so these values were written by the query's
        // handling of the server answer.
        val crowd = CrowdDAO().getCrowd(app, address, true)
        assertEquals("Field team", crowd.alias)
        assertEquals(SignedInRest.USER, crowd.ownerAddress)
        assertEquals(1, crowd.version)
        // Compared as sets, so member order does not matter. The stored crowd holds one address
        // beyond the two passed to createCrowd.
        assertEquals(setOf("55*100*1", "55*100*2", "55*100*3"), crowd.crowdMembers.map { it.address }.toSet())
        manager.removeCrowdManagerListener(listener)
    }

    @Test
    fun aQueryForACrowdTheServerDoesNotKnowReportsAnError() {
        var updated: Pair<String?, CrowdManager.CrowdManagerException?>? = null
        val listener = object : AbstractCrowdManagerListener() {
            override fun onCrowdUpdated(crowdGroupAddress: String?, e: CrowdManager.CrowdManagerException?) {
                updated = crowdGroupAddress to e
            }
        }
        val manager = CrowdManager.getInstance().apply { addCrowdManagerListener(listener) }

        // The server does not know this crowd, so the failure arrives through onCrowdUpdated with
        // the same address and a non-null exception, not as a thrown exception.
        manager.queryCrowd("no-such-crowd")
        awaitUntil { updated != null }
        assertEquals("no-such-crowd", updated!!.first)
        assertNotNull(updated!!.second)
        manager.removeCrowdManagerListener(listener)
    }
}
