/*
 * Abstract CoroutineScope with no members of its own; subclasses must supply coroutineContext.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

abstract class EngageScope : CoroutineScope
