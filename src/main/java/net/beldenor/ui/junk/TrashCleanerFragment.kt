/*
 * A tab page whose TitledItem values come from resources and from the persisted cleaned flag.
 * isActive reads PrefsHelper on every access, so the badge follows the flag once CleaningTracker
 * sets it. The clean button hides the tab bar and gives MainActivity a JunkFragment built with 0
 * as the fragment to open.
 */
package net.beldenor.ui.junk

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_trash_cleaner.*
import net.beldenor.R
import net.beldenor.ui.MainActivity
import net.beldenor.utils.PrefsHelper
import net.beldenor.utils.TitledItem

/**
 * The Trash tab: starts the cleaning; its tab badge tells whether the trash was cleaned.
 */
class TrashCleanerFragment : Fragment(R.layout.fragment_trash_cleaner), TitledItem {
    override val title: Int
        get() = R.string.trash_cleaner_title

    override val level: Int
        get() = R.drawable.menu_trash_selector

    override val isActive: Boolean
        get() = PrefsHelper.instance.isCleaned()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the tabs, then opens the cleaning screen
        btn_clean.setOnClickListener {
            MainActivity.setTabsVisible(false)
            MainActivity.setPendingFragment(JunkFragment(0))
        }
    }
}
