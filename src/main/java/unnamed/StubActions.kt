/*
 * Each method throws NullPointerException as soon as it is called.
 */
package unnamed

class StubActions {
    fun startAction() {
        throw NullPointerException()
    }

    fun stopAction() {
        throw NullPointerException()
    }
}
