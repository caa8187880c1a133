/*
 * Drops, in place, the logged events whose names fail the name pattern.
 */
package eventfilter

import appevents.LoggedAppEvent

object EventFilter {
    /** Letters, digits, '_', '-' and spaces, starting with a letter, digit or '_', at most 40 characters. */
    private val validName = Regex("^[0-9a-zA-Z_][0-9a-zA-Z _-]{0,39}$")

    /** Removes the events that are not to be sent: those whose names the backend would refuse. */
    fun filterEvents(events: MutableList<LoggedAppEvent>) {
        // For example "bad/name" is removed for its '/', " " for its leading space, and "purchase"
        // is kept.
        events.removeAll { !validName.matches(it.name) }
    }
}
