/*
 * Immutable constructor-only bundle of device id, notification, timezone and an Int weekAtAGlance.
 */
package com.cybemex.discoverdailymi.data.request

class PushDeviceIdConfig (
    val deviceId: String, val notification: String, val timezone: String, val weekAtAGlance: Int
)
