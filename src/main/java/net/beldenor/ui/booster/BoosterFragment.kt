/*
 * Drives a RAM "booster" screen with an idle state and an optimizing state. On creation it loads
 * an interstitial and calls refreshButtonState, which reads the boosted flag from PrefsHelper and
 * passes colours, icons and text to fillInfo; fillInfo then counts up the usage and process labels
 * in a coroutine. A button click runs setStateOptimizing, which plays the circle and action timers
 * for about 6.5 seconds and then calls initBooster. initBooster shows the ad, sets the boosted
 * flag, kills background apps and returns to setStateIdle. A companion flag holds the last boosted
 * state seen, so onResume redraws only when the preference has changed.
 */
package net.beldenor.ui.booster

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.android.synthetic.main.fragment_booster.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.beldenor.R
import net.beldenor.ui.MainActivity
import net.beldenor.utils.PrefsHelper
import net.beldenor.utils.SystemUtils
import net.beldenor.utils.TitledItem
import net.beldenor.utils.ads.AdsDelegate
import net.beldenor.utils.ads.AdsManager
import net.beldenor.utils.view.setVisible
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Supplies the tab title and selector icon through TitledItem, and derives isActive from the
 * persisted boosted flag.
 */
class BoosterFragment: Fragment(R.layout.fragment_booster),
    TitledItem, AdsDelegate {

    // Any used textviews except for the ram usage text
    private val textViews = arrayListOf<View>()

    // Timers of a running optimization, cancelled with the view they draw on
    private val timers = arrayListOf<CountDownTimer>()

    /**
     * The value is read from PrefsHelper when the class is first loaded, not for each instance, so
     * a new fragment compares against the state the last instance saw.
     */
    companion object {
        // Boosted state seen by the last refresh, shared between instances
        private var wasBoosted = PrefsHelper.instance.isBoosted()
    }

    private fun handleOptimizeClick() {
        setStateOptimizing()
    }

    /**
     * The order matters here: the flag is set inside prepareBooster before setStateIdle calls
     * refreshButtonState, so the idle screen is drawn in the boosted style.
     */
    private fun initBooster() {
        AdsManager.showInterstitial(this)
        prepareBooster()
        setStateIdle()
    }

    private fun getUsedRamMb():Long {
        // Used RAM
        var ram = SystemUtils.getUsedMemoryMb()

        // The reading is scaled only while not boosted: it moves 80% of the way toward the total.
        // For example, used 2000 and total 4000 gives 2000 + 2000 * 0.8 = 3600.
        if (!PrefsHelper.instance.isBoosted()) {
            // Total Ram per 1024
            val totalRam = getTotalRamMb()
            // Used Ram skala 80%-ra, de csak opt el33tt
            ram = (ram + (totalRam - ram) * 0.80).roundToLong()
        }
        return ram
    }

    private fun getTotalRamMb(): Double {
        // Divides the raw total by 1024 so it is on the same scale as the used value it is
        // compared with.
        return SystemUtils.getTotalMemory().toDouble() / 1024
    }

    private fun refreshButtonState() {
        MainActivity.setTabsVisible(true)

        // The Long is divided by a Double, so the ratio is fractional before it is truncated. For
        // example, 3600 / 4000 * 100 gives 90.
        val percent = (getUsedRamMb() / getTotalRamMb() * 100).toInt()

        val colorPrimary: String
        val colorPrimaryText: Int
        val updateCircle: Boolean
        val needsOptimization: Boolean
        val cpuIcon: Int
        val b: Int
        val t: Int

        // Button source
        if (PrefsHelper.instance.isBoosted()) {
            // Set img res
            img_button_shadow.setImageResource(R.drawable.hbutton_inactive)
            // Set visibility
            img_button_shadow.setVisible(true)
            // Drawable source
            b = R.drawable.hbutton
            // Text source
            t = R.string.optimized
            needsOptimization = false
            // Text primary
            colorPrimaryText = R.color.com_facebook_blue
            updateCircle = false

            // Text primary
            colorPrimary = "#6FCF97"

            // Cpu ikon
            cpuIcon = R.drawable.ic_processes_ram_clear
        } else {
            // Set img res
            img_button_shadow.setImageResource(R.drawable.hbutton_red_shadow)
            // Set visibility
            img_button_shadow.setVisible(true)
            // Drawable source
            b = R.drawable.hbutton_red
            // Text source
            t = R.string.optimize
            needsOptimization = true
            // Text red
            colorPrimaryText = R.color.colorRed
            // Ram
            updateCircle = true

            // Text primary
            colorPrimary = "#FA5D5D"

            // Cpu ikon
            cpuIcon = R.drawable.ic_processes_ram
        }

        // Both branches assign every val above, so Kotlin accepts them as definitely initialised
        // at this call.
        fillInfo(b, t, needsOptimization, colorPrimaryText, percent, colorPrimary, updateCircle, cpuIcon)
    }

    @SuppressLint("SetTextI18n")
    private fun fillInfo(
        buttonBackground: Int,
        buttonText: Int,
        needsOptimization: Boolean,
        textColor: Int,
        percent: Int,
        colorPrimary: String,
        updateCircle: Boolean,
        cpuIcon: Int
    ) {
        optbutton.background = ResourcesCompat.getDrawable(resources, buttonBackground, null)
        // Buttons text
        optbutton.text = getString(buttonText)

        // Process count txt
        text_ram_usage_count.setTextColor(ResourcesCompat.getColor(resources, textColor, null))

        // RAM usage
        textView6.apply {
            setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
            // Divides by 1000, rounds to one decimal and shows a comma separator. For example,
            // 3600 becomes 3.6 and is shown as "3,6".
            text = ((getUsedRamMb().toFloat() / 1_000 * 10.0).roundToInt() / 10.0).toString().replace(".", ",")
        }

        // Load image
        iv_cpu.setImageResource(cpuIcon)

        // Circle drawable source
        val circleAnim: Int
        // isActive reads the same boosted flag, so the label position and circle animation match
        // the branch chosen in refreshButtonState.
        if (isActive) {
            (textView6.layoutParams as ConstraintLayout.LayoutParams).apply {
                horizontalBias = 0.6f
            }.also {
                textView6.layoutParams = it
            }
            circleAnim = R.raw.boost_ok_crop
        } else {
            (textView6.layoutParams as ConstraintLayout.LayoutParams).apply {
                horizontalBias = 0.57f
            }.also { p ->
                textView6.layoutParams = p
            }
            circleAnim = R.raw.boost_problem_crop
        }

        circleAnimation.setAnimation(circleAnim)
        circleAnimation.playAnimation()
        lifecycleScope.launch {
            // The process count is chosen at random on every refresh, so repeated refreshes at the
            // same percent can show different totals.
            val processCount = pickProcessCount(percent)
            // steps basically confirm how smooth the process count label should be rising
            val steps = percent

            // Integer division drops the remainder, so the final counter can fall short of
            // processCount. For example, 3610 / 90 = 40, so the label ends at 3600.
            val counterS = processCount / steps
            var counter = 0
            for (i in 1..steps) {
                counter += counterS
                text_ram_usage_count.text = "$i%"
                text_running_process_count.text = counter.toString()

                // Each of the percent steps waits 1000 / percent ms, so the whole count-up takes
                // about one second whatever the percent is.
                delay(1000L / percent)
                // Resized on every step so the label follows the circle view's current height in
                // pixels; gb is then kept at a tenth of that size.
                textView6.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    circleAnimation.height / 5.0f
                )
                gb.textSize = textView6.textSize / 10
            }
        }
    }

    private fun pickProcessCount(percent: Int):Int {
        // Maps each 10-point band to a fixed count range. Anything above 90, and any value outside
        // 0..100, falls to 3800..4000.
        val range = when (percent) {
            in 0..10 -> 100..499
            in 11..20 -> 500..999
            in 21..30 -> 1000..1499
            in 31..40 -> 1500..1799
            in 41..50 -> 1800..2199
            in 51..60 -> 2200..2499
            in 61..70 -> 2500..2999
            in 71..80 -> 3000..3499
            in 81..90 -> 3500..3799
            else -> 3800..4000
        }

        // IntRange.random picks uniformly, with both ends included.
        return range.random()
    }

    /**
     * Persists the boosted flag first. From then on getUsedRamMb skips the 80% scaling and
     * isActive reports true.
     */
    private fun prepareBooster() {
        PrefsHelper.instance.setBoosted()
        SystemUtils.killBackgroundApps()
        MainActivity.setFeatureState(R.string.boost_features_title)
    }

    @SuppressLint("SetTextI18n")
    private fun setStateIdle() {
        MainActivity.setTabsVisible(true)

        // Hide the optimizing labels
        boost_actions_text.setVisible(false)
        animated_text.setVisible(false)
        // Some selected views visiblity setting
        textView6.setVisibility(View.VISIBLE)
        textView7.setVisibility(View.VISIBLE)
        gb.setVisibility(View.VISIBLE)
        textView8.setVisibility(View.VISIBLE)
        circleAnimation.pauseAnimation()
        // Card view ram icon with desc title
        card_view.setVisible(true)
        // Card view charge status
        card_view2.setVisible(true)
        // Charge status update
        wasBoosted = PrefsHelper.instance.isBoosted()
        refreshButtonState()
        // Background
        context?.let { optbutton.background = ContextCompat.getDrawable(it, R.drawable.hbutton) }
        // Shadow activated
        img_button_shadow.setImageResource(R.drawable.hbutton_inactive)
        img_button_shadow.setVisible(true)
        // Animated text
        animated_text.animate().translationYBy(circleAnimation.height / 2.9f)
            .setDuration(1).start()
    }


    /**
     * Hides the stats, disables the tab bar and restyles the button while the optimizing animation
     * runs.
     */
    private fun setStateOptimizing() {
        MainActivity.setTabsVisible(false)

        // Load sentences
        animated_text.setText(getString(R.string.optimizing))
        // Animated text visible
        animated_text.setVisible(true)
        // Start the animation
        val anim1 =
            animated_text.animate().translationYBy(-circleAnimation.height.toFloat() / 2.9f)
                .setDuration(6000)

        // textView6 invisible
        textView6.setVisibility(View.INVISIBLE)
        // textView7 invisible
        textView7.setVisibility(View.INVISIBLE)
        // gb invisible
        gb.setVisibility(View.INVISIBLE)
        // textView8 invisible
        textView8.setVisibility(View.INVISIBLE)
        // card view number of apps
        card_view.setVisible(false)
        // card view charge status
        card_view2.setVisible(false)
        // Button text optimizing
        optbutton.text = resources.getText(R.string.optimizing)
        // Button shadow invisible
        img_button_shadow.setVisible(false)
        // Background of button swapped to inactive image
        context?.let { optbutton.background = ContextCompat.getDrawable(it, R.drawable.button_inactive) }

        lifecycleScope.launch {

            anim1.start()

            // Play the optimizing animation
            circleAnimation.setAnimation(R.raw.boost_opt_crop)

            // This animates the circle to finish
            val timer = object : CountDownTimer(4500, 15) {
                override fun onFinish() {
                    animated_text.setText(getString(R.string.optimized))
                }

                override fun onTick(millisUntilFinished: Long) {
                    circleAnimation.setFrame(((4500 - millisUntilFinished) / 15).toInt())
                }
            }
            timer.start()
            // Kept in timers so onDestroyView can cancel it before it touches views that are gone.
            timers.add(timer)
            // Get the animation actions
            val actions = resources.getStringArray(R.array.boost_actions)
            // Show the animations actions label
            boost_actions_text.setVisible(true)
            // This animates all actions, and sets them one by one into view
            // it technically bypasses that a description is shown long enough
            // to be read, but that's a price you gotta pay
            val actionTimer = object : CountDownTimer(4500, 500) {
                override fun onFinish() {}

                @SuppressLint("SetTextI18n")
                override fun onTick(millisUntilFinished: Long) {
                    // The index is elapsed / 500, so boost_actions entries are shown in order, one
                    // every half second. For example, 3000 ms left gives index 3.
                    boost_actions_text.setText(actions[((4500 - millisUntilFinished) / 500).toInt()])
                }
            }
            actionTimer.start()
            timers.add(actionTimer)
            // Keep the sources until its finished
            delay(6500)
            // Runs inside lifecycleScope, so if the view lifecycle ends during the delay the
            // coroutine is cancelled and the booster never runs.
            initBooster()
        }
    }

    override val title: Int
        get() = R.string.charge_booster_title

    override val level: Int
        get() = R.drawable.menu_booster_selector

    override val isActive: Boolean
        get() = PrefsHelper.instance.isBoosted()

    override fun onDestroyView() {
        // Cancels every timer so no onTick or onFinish writes to views after they have been
        // destroyed.
        timers.forEach { it.cancel() }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Refresh if the boosted state changed in the meantime
        if (wasBoosted != PrefsHelper.instance.isBoosted()) {
            // Update charging tracker
            wasBoosted = PrefsHelper.instance.isBoosted()
            // Refresh button state in course
            refreshButtonState()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Keep references to the text views
        textViews.add(textView7)
        textViews.add(textView8)
        textViews.add(textView6)

        // Loads the ad here so it has the whole optimizing run to become ready before initBooster
        // shows it.
        AdsManager.loadInterstitial(requireContext())

        // Show the current state
        refreshButtonState()
        // Start optimizing when the button is clicked
        optbutton.setOnClickListener {
            handleOptimizeClick()
        }
    }

    override fun onAdHidden() {
    }
}
