/*
 * One decoded widget match row; either logo may be absent and defaults to null.
 */
package widgets

import kotlinx.serialization.Serializable

@Serializable
data class MatchSnippet(
    val id: String,
    val label: String,
    val logo1: String? = null,
    val logo2: String? = null,
    val value: Double
)
