/*
 * Short toast from anywhere, using the App as context; needs the App created.
 */
package net.beldenor.utils

import android.widget.Toast
import net.beldenor.App

fun showToast(text: String) {
    Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show()
}
