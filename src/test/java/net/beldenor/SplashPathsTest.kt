/*
 * Follows three other ways into the app under Robolectric: a splash start after a completed
 * purchase, the privacy button, and the charger broadcast handled by its receiver. Each test
 * checks the intent recorded as the next started activity rather than running that activity. The
 * policy screen is the exception: it is started so that its text can be checked.
 */
package net.beldenor

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import net.beldenor.receivers.PowerConnectedReceiver
import net.beldenor.ui.MainActivity
import net.beldenor.ui.policy.PrivacyPolicyActivity
import net.beldenor.ui.splash.SplashActivity
import net.beldenor.utils.ads.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The ways into the app besides the unsubscribed start: subscribed start, privacy policy, charger. */
class SplashPathsTest : AppTest() {
    @Test
    fun subscribedUserGoesFromSplashStraightToMain() {
        val splash = start(SplashActivity::class.java)
        // completePurchaseForTest pays only a pending product, which BillingClient.launchPurchase
        // leaves behind, so it has an effect only after subscribe.
        SubscriptionManager.subscribe(splash)
        BillingClient.completePurchaseForTest()
        idle(8000)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun privacyButtonShowsThePolicy() {
        val splash = start(SplashActivity::class.java)
        splash.findViewById<View>(R.id.privacyPoliceBtn).performClick()
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)
        val policy = start(PrivacyPolicyActivity::class.java, intent).findViewById<TextView>(R.id.tv_policy)
        assertEquals(app.getString(R.string.privacy_policy_text), policy.text.toString())
        assertTrue(policy.isShown)
    }

    @Test
    fun chargerConnectedOpensMainInANewTask() {
        // The receiver is called directly with the application context, so no broadcast is sent.
        PowerConnectedReceiver().onReceive(app, Intent(Intent.ACTION_POWER_CONNECTED))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
