/*
 * A name and device identifier pair that makes up a registration request.
 */
package com.galteza.data

data class RegisterRequest(
    val name: String,
    val deviceId: String
)
