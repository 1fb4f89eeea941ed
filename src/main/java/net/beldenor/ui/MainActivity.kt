/*
 * Runs the main screen: a ViewPager of tool pages under a TabLayout, a frame for a full feature
 * screen, a holder for the battery saver screen and a banner ad. Other screens steer it only
 * through the companion setters. These write LiveData that onCreate observes: title, tab
 * visibility, feature screen, selected tab, a fragment to place and ad visibility. setupViewPager
 * builds a fresh MainPagerAdapter and rewires tabs and selection to it. It runs again when the
 * subscription callback fires, so the page list follows the subscription state.
 */
package net.beldenor.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout

import net.beldenor.R
import net.beldenor.ui.battery.BatterySaverFragment
import net.beldenor.ui.custom.TabIconView
import net.beldenor.ui.features.FeaturesFragment
import net.beldenor.ui.noads.PaywallFragment
import net.beldenor.utils.LoadingState
import net.beldenor.utils.TitledItem
import net.beldenor.utils.ads.AdsDelegate
import net.beldenor.utils.ads.AdsManager
import net.beldenor.utils.ads.SubscriptionManager
import net.beldenor.utils.view.setVisible

/**
 * Screen state lives in companion LiveData, so it is shared by every MainActivity instance and
 * keeps its last value after the activity is recreated. A pending fragment is taken only once.
 */
class MainActivity : AppCompatActivity(R.layout.activity_main), AdsDelegate {
    /**
     * Puts a FeaturesFragment into fl_feature, then lets featureState decide what shows: null
     * hides the frame and shows the banner, while a number shows the frame with the screen for
     * that number.
     */
    private fun setupFeatureFragment() {
        supportFragmentManager.beginTransaction().let {
            it.replace(R.id.fl_feature, FeaturesFragment())
            it.commit()
        }
        featureState.observe(this, object : Observer<Int?> {
            override fun onChanged(integer: Int?) {
                if (integer == null) {
                    findViewById<FrameLayout>(R.id.fl_feature).setVisible(false)
                    findViewById<AdView>(R.id.ad_container).setVisible(true)
                } else {
                    findViewById<FrameLayout>(R.id.fl_feature).setVisible(true)
                    findViewById<AdView>(R.id.ad_container).setVisible(false)


                    // Each non-null state gets a new FeaturesFragment, and
                    // executePendingTransactions runs the commit at once. Without it the commit
                    // would still be queued, so findFragmentById would return the old fragment or
                    // none.
                    supportFragmentManager.beginTransaction().let {
                        it.replace(R.id.fl_feature, FeaturesFragment())
                        it.commit()
                    }
                    supportFragmentManager.executePendingTransactions()
                    val currentFeature =
                        supportFragmentManager.findFragmentById(R.id.fl_feature) as FeaturesFragment?
                    currentFeature?.setupScreen(integer)
                }

                // Checked after both branches, so a subscriber never gets the banner back from
                // either state.
                if (SubscriptionManager.isSubscribed())
                    findViewById<AdView>(R.id.ad_container).setVisible(false)


            }
        })
    }

    override fun onAdClosed() = super.onAdClosed()

    override fun onAdLoaded() = super.onAdLoaded()

    override fun onAdHidden() {

    }

    /**
     * Being in the companion, these values outlive any single activity. The setters use setValue,
     * so they must be called on the main thread.
     */
    companion object {
        private val titleId = MutableLiveData<Int>()
        private val tabsVisible = MutableLiveData<Boolean>()
        private var featureState = MutableLiveData<Int?>()
        private var selectedFragmentClass = MutableLiveData<Class<*>>()
        private var pendingFragment = MutableLiveData<Fragment>()
        private val adVisible = MutableLiveData<Boolean>()

        fun setPendingFragment(fragment: Fragment?) {
            pendingFragment.setValue(fragment)
        }

        fun setSelectedFragmentClass(fragment: Class<*>) {
            selectedFragmentClass.setValue(fragment)
        }

        fun setTitleId(id: Int) = titleId.setValue(id)

        fun setFeatureState(integer: Int?) = featureState.setValue(integer)

        fun setTabsVisible(visible: Boolean) = tabsVisible.setValue(visible)

        fun setAdVisible(visible: Boolean) = adVisible.setValue(visible)

        /**
         * Rebuilds every tab's icon from its page's level and active flag, then strips padding and
         * bottom-aligns the tab. It sets loading to false after each pass, even when the pager has
         * no adapter yet.
         */
        private fun MainActivity.styleTabs() {
            (findViewById<ViewPager>(R.id.vp_navigation).adapter as MainPagerAdapter?)?.let { adapter ->
                for (childElement in 0 until adapter.count) {
                    val fragment = adapter.getFragmentAt(childElement)
                    val level = fragment.level
                    // The old custom view is dropped first, so each pass starts from a freshly
                    // built TabIconView.
                    findViewById<TabLayout>(R.id.tl_tabs).getTabAt(childElement)?.setCustomView(null)
                    findViewById<TabLayout>(R.id.tl_tabs).getTabAt(childElement)
                        ?.setCustomView(
                            TabIconView(
                                this,
                                level,
                                !fragment.isActive
                            )
                        )
                    findViewById<TabLayout>(R.id.tl_tabs).getTabAt(childElement)?.view?.setPadding(
                        0,
                        0,
                        0,
                        0
                    )
                    findViewById<TabLayout>(R.id.tl_tabs).getTabAt(childElement)?.view?.gravity =
                        Gravity.BOTTOM


                }
            }
            LoadingState.setLoading(false)
        }

        /**
         * Runs from onCreate and again from the subscription callback. Each run makes a new
         * adapter over the same FragmentManager.
         */
        private fun MainActivity.setupViewPager() {
            val adapter = MainPagerAdapter(supportFragmentManager)
            findViewById<ViewPager>(R.id.vp_navigation).adapter = adapter
            // Six pages either side of the current one are kept, and the adapter has at most six
            // pages, so every page stays created.
            findViewById<ViewPager>(R.id.vp_navigation).offscreenPageLimit = 6
            // A rebuild drops the listener and observer that hold the previous adapter
            findViewById<TabLayout>(R.id.tl_tabs).clearOnTabSelectedListeners()
            selectedFragmentClass.removeObservers(this)
            // Listeners are cleared before this call, so the pager's own tab listener, which
            // setupWithViewPager installs, survives.
            findViewById<TabLayout>(R.id.tl_tabs).setupWithViewPager(findViewById(R.id.vp_navigation))
            findViewById<TabLayout>(R.id.tl_tabs).addOnTabSelectedListener(TabSelectionListener(adapter))
            styleTabs()
            // Every page is a TitledItem, so this cast holds; the title starts from the first
            // page.
            setTitleId((adapter.getItem(0) as TitledItem).title)
            // A new observer gets the last stored class as soon as the activity is started, so a
            // selection made before a rebuild is reapplied to the new adapter.
            selectedFragmentClass.observe(this, object : Observer<Class<*>> {
                override fun onChanged(fragmentClass: Class<*>?) {
                    if (fragmentClass != null) {
                        // Select the first tab showing the requested fragment class, else the first tab
                        var position = 0
                        for (index in 0 until adapter.count) {
                            // Classes must match exactly. For example, asking for the paywall
                            // class when the list has no paywall page leaves position at 0.
                            if (adapter.getItem(index).javaClass == fragmentClass) {
                                position = index
                                break
                            }
                        }
                        findViewById<ViewPager>(R.id.vp_navigation).currentItem = position
                    }
                }
            })


        }
    }


    /**
     * onTabSelected and onTabReselected both set the title from the tab's page and clear the feature state. The tab must be
     * non-null, because !! throws otherwise.
     */
    class TabSelectionListener(val adapter: MainPagerAdapter) : TabLayout.OnTabSelectedListener {

        /**
         * Clearing the feature state goes through the featureState observer, which hides
         * fl_feature and shows the banner, so changing tabs closes any open feature screen.
         */
        override fun onTabSelected(tab: TabLayout.Tab?) {
            setTitleId((adapter.getItem(tab!!.position) as TitledItem).title)
            setFeatureState(null)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {

        }

        /**
         * Tapping the tab already shown also closes a feature screen; plain selection would not
         * fire for it.
         */
        override fun onTabReselected(tab: TabLayout.Tab?) {
            setTitleId((adapter.getItem(tab!!.position) as TitledItem).title)
            setFeatureState(null)
        }
    }


    @SuppressLint("LongLogTag")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PaywallFragment().onActivityResult(requestCode, resultCode, data)
        Log.i("FR3", "Fragment: ${null}")

    }

    /**
     * The layout is passed to the AppCompatActivity constructor and inflated during
     * super.onCreate, so findViewById works from here on. setTabsVisible(false) comes before the
     * observer is added, so its first delivery hides the tabs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTabsVisible(false)
        AdsManager.loadBanner(findViewById<AdView>(R.id.ad_container))
        setupFeatureFragment()
        tabsVisible.observe(this, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                if (b) {
                    findViewById<TabLayout>(R.id.tl_tabs).visibility = View.VISIBLE
                    findViewById<View>(R.id.navigation_shadow).setVisible(true)
                    // A finished run has just changed its tab's state: its badge follows.
                    styleTabs()
                    try {
                        // endFakeDrag throws when no fake drag is in progress, as on a show with
                        // no hide before it; that case is swallowed.
                        findViewById<ViewPager>(R.id.vp_navigation).endFakeDrag()
                    } catch (e: Exception) {
                        // Failures here are ignored
                    }
                } else {
                    findViewById<TabLayout>(R.id.tl_tabs).visibility = View.INVISIBLE
                    findViewById<View>(R.id.navigation_shadow).setVisible(false)
                    // While fake dragging, the pager consumes touch events, so pages can't be
                    // swiped while the tabs are hidden.
                    findViewById<ViewPager>(R.id.vp_navigation).beginFakeDrag()
                }
            }
        })

        titleId.observe(this, object : Observer<Int> {
            override fun onChanged(id: Int) {
                setTitle(id)
            }
        })

        adVisible.observe(this, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                // A subscriber never sees the banner, even when asked to show it.
                findViewById<AdView>(R.id.ad_container).setVisible(b && !SubscriptionManager.isSubscribed())
            }
        })

        // A new MainPagerAdapter reads the subscription state again, so the rebuild drops the
        // paywall page once the user subscribes.
        SubscriptionManager.setSubscriptionCallback {
            findViewById<AdView>(R.id.ad_container).visibility = View.GONE
            setupViewPager()
        }
        setupViewPager()
        // Any change in loading state redraws the tab icons.
        LoadingState.loadingState.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                styleTabs()
            }
        })

        // Clearing the value re-enters this observer with null, which the null check ignores.
        pendingFragment.observe(this, object : Observer<Fragment> {
            override fun onChanged(fragment: Fragment?) {
                if (fragment != null) {
                    // Taken once: a recreated activity gets its screens back from its own state.
                    setPendingFragment(null)
                    // The battery saver goes into its own holder under the BATTERY_TAG tag and
                    // hides fl_feature; any other fragment replaces what fl_feature holds.
                    if (fragment.javaClass != BatterySaverFragment::class.java) {
                        supportFragmentManager.beginTransaction().let {
                            it.replace(R.id.fl_feature, fragment)
                            it.commit()
                        }
                        findViewById<FrameLayout>(R.id.fl_feature).setVisible(true)
                    } else {
                        supportFragmentManager.beginTransaction().let {
                            it.replace(R.id.battery_save_mode_holder, fragment, "BATTERY_TAG")
                            it.commit()
                        }
                        findViewById<FrameLayout>(R.id.battery_save_mode_holder).setVisible(true)
                        findViewById<FrameLayout>(R.id.fl_feature).setVisible(false)

                    }
                }
            }

        })
    }

}
