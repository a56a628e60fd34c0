package unnamed

/**
 * What ConfigHolder's bridge is handed; its callers call nothing on it.
 */
interface Listener
