/*
 * Holds app configuration; each field has a default, so AppSettings() needs no arguments.
 */
package com.galteza.model

data class AppSettings(
    val phoneId: String = "",
    val relayHost: String = "",
    val relayPort: Int = 7000,
    val frpAuthToken: String = "",
    val dashboardUrl: String = "",
    val portCount: Int = 3,
    val autoStartOnBoot: Boolean = true,
)
