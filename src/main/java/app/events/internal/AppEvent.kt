/*
 * Names the two kinds of app event bundle that can be built.
 */
package app.events.internal

class AppEvent {
    /** The kinds of event that a bundle is built for. */
    enum class Type {
        MOBILE_INSTALL_EVENT,
        CUSTOM_APP_EVENTS,
    }
}
