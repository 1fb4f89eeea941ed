/*
 * Values a main tab exposes: two resource ids and a done flag.
 */
package net.beldenor.utils

/**
 * A main tab: its title string, its tab icon selector, and whether its job is done (false shows
 * the tab's alert badge).
 */
interface TitledItem {
    val title: Int
    val level: Int
    val isActive: Boolean
}
