@file:JvmName("ViewExtensions")

package net.beldenor.utils.view

import android.view.View

// Kotlin form of ViewVisibilityKt.setVisible: true shows the view, false makes it GONE.
fun View.setVisible(visible: Boolean) = ViewVisibilityKt.setVisible(this, visible)
