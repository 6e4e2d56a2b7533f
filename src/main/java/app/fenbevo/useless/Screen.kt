/*
 * Holds a screen name with an optional identifier, empty by default.
 */
package app.fenbevo.useless

data class Screen(val name: String, val id: String = "")
