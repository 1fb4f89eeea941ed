package net.beldenor.ui.policy

import androidx.appcompat.app.AppCompatActivity
import net.beldenor.R

/**
 * Shows the privacy policy; its text is set in the layout.
 */
class PrivacyPolicyActivity : AppCompatActivity(R.layout.activity_privacy_policy)
