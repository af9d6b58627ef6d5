/*
 * Holds one port number with its SOCKS login, read by Gson from snake_case JSON keys.
 */
package com.galteza.data

import com.google.gson.annotations.SerializedName

data class RegisteredPort(
    val port: Int,
    @SerializedName("socks_username") val socks_username: String,
    @SerializedName("socks_password") val socks_password: String
)
