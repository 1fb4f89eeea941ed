/*
 * Runs the unsubscribed start from SplashActivity under Robolectric, starting each next activity
 * from the intent the previous one recorded. The path goes from splash to paywall on the timeout,
 * then from paywall to main through its close button.
 */
package net.beldenor

import android.view.View
import net.beldenor.ui.MainActivity
import net.beldenor.ui.PaywallActivity
import net.beldenor.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The README's start command: SplashActivity from a fresh state, followed to the main screen. */
class StartTest : AppTest() {
    @Test
    fun splashLeadsThroughThePaywallToTheMainScreen() {
        val splash = start(SplashActivity::class.java)
        idle(7000)
        // Nothing is started by 7 s, so the paywall does not open before the fallback; 1.5 s more
        // carries the clock past 8 s.
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        // No ad fills, so the 8 s fallback opens the paywall for an unsubscribed user
        idle(1500)
        val toPaywall = shadowOf(splash).nextStartedActivity
        assertEquals(PaywallActivity::class.java.name, toPaywall.component!!.className)

        val paywall = start(PaywallActivity::class.java, toPaywall)
        paywall.findViewById<View>(R.id.img_close).performClick()
        val toMain = shadowOf(paywall).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)

        val main = start(MainActivity::class.java, toMain)
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tl_tabs).visibility)
    }
}
