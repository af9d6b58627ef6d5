/*
 * One proxy port with its SOCKS login and an optional label.
 */
package com.galteza.model

data class ProxyPort(
    val port: Int,
    val socks_username: String,
    val socks_password: String,
    val label: String? = null
)
