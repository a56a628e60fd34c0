/*
 * Holds a nullable Listener and StubActions pair for callers to set.
 */
package unnamed

internal class ConfigHolder
{
    var bridge: Listener? = null
    var options: StubActions? = null
    fun release()
    {
        throw NullPointerException()
    }
}
