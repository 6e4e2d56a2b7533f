/*
 * Kotlinx-serializable shelf record holding its title, a group value and the course ids it lists.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Shelf(val id: String, val title: String, val group: String, val courseIds: List<String>)
