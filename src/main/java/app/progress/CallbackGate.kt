/*
 * Holds back one scheduled action until each acquire has a matching release. schedule stores the
 * action, release re-checks the count, and tryRun invokes the action once count is zero or below.
 */
package app.progress

class CallbackGate() {

    private var pendingAction: (() -> Unit)? = null
    private var count = 0

    @Synchronized
    fun acquire() {
        count++
    }

    @Synchronized
    fun release() {
        count--
        tryRun()
    }

    @Synchronized
    fun schedule(action: () -> Unit) {
        pendingAction = action
        tryRun()
    }

    @Synchronized
    fun tryRun() {
        if (count <= 0) {
            val action = pendingAction
            // Cleared before invoking so the action runs once; a later schedule replaces any
            // action not yet run.
            pendingAction = null
            action?.invoke()
        }
    }
}
