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
 * The Trash tab: tells whether the trash was cleaned and starts the cleaning.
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
        showState()
        // Hides the tabs, then opens the cleaning screen
        btn_clean.setOnClickListener {
            MainActivity.setTabsVisible(false)
            MainActivity.setPendingFragment(JunkFragment(0))
        }
    }

    override fun onResume() {
        super.onResume()
        showState()
    }

    private fun showState() {
        tv_state.setText(if (PrefsHelper.instance.isCleaned()) R.string.cleaned else R.string.trash_not_cleaned)
    }
}
