/*
 * Holds the serializable data for one widget match row, decoded from stored JSON, with type read
 * through SmiTypeSerializer.
 */
package app.widgets.live_insights

import kotlinx.serialization.Serializable
import widget.SmiType
import widget.SmiTypeSerializer

@Serializable
data class MatchSnippet(
        val id: String,
@Serializable(with = SmiTypeSerializer::class) val type: SmiType,
        val logo1: String? = null,
        val logo2: String? = null,
        val value: Int,
        val state: String,
        val isLive: Boolean,)
