/*
 * Holds the splash screen until an interstitial ad has run or a timeout passes. Two LiveData flags
 * drive the flow. onAdLoaded sets adFinished, and its observer shows the interstitial. onAdHidden
 * sets splashDone, and its observer opens the next screen. If no ad has loaded after 8 s, the
 * timeout sets splashDone directly.
 */
package net.beldenor.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.beldenor.R
import net.beldenor.ui.MainActivity
import net.beldenor.ui.PaywallActivity
import net.beldenor.ui.policy.PrivacyPolicyActivity
import net.beldenor.utils.ads.AdsDelegate
import net.beldenor.utils.ads.AdsManager
import net.beldenor.utils.ads.SubscriptionManager

class SplashActivity : AppCompatActivity(R.layout.activity_splash), AdsDelegate {
    /**
     * Only the timeout reads this. Once an ad has loaded, leaving the splash depends on
     * onAdHidden.
     */
    private var adLoaded = false
    /**
     * Set to true by onAdHidden or the timeout, and the observer then calls startMainActivity.
     */
    private val splashDone = MutableLiveData<Boolean>()
    private val adFinished = MutableLiveData<Boolean>()

    override fun onAdClosed() {
        super.onAdClosed()
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        adLoaded = true
        // Posting this triggers the adFinished observer, which shows the interstitial.
        adFinished.value = true
    }

    override fun onAdHidden() {
        splashDone.value = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        privacyPoliceBtn.setOnClickListener {
            val intent = Intent(applicationContext, PrivacyPolicyActivity::class.java)
            startActivity(intent)
        }
        AdsManager.initialize(this)
        AdsManager.preloadAd(this, "ca-app-pub-0000000000000000/0000000000")
        AdsManager.setDelegate(this)
        splashDone.observe(this) {
            // A false value is ignored, and only true moves on.
            if (it) startMainActivity()
        }
        adFinished.observe(this) {
            if (it) AdsManager.showInterstitial(
                this
            )
        }
        // Fall back to the main screen if no ad has loaded in time.
        lifecycleScope.launch {
            delay(8000)
            if (!adLoaded) splashDone.value = true
        }
    }

    private fun startMainActivity() {
        // Unsubscribed users see the paywall first; its close button leads on to MainActivity.
        val next = if (SubscriptionManager.isSubscribed()) MainActivity::class.java else PaywallActivity::class.java
        startActivity(Intent(applicationContext, next))
        // finishAffinity also closes the activities below this one in the task, so Back does not
        // return to the splash.
        finishAffinity()
    }
}
