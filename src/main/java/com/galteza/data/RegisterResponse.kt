/*
 * Registration reply with a phoneId and a nullable list of RegisteredPort entries.
 */
package com.galteza.data

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
    @SerializedName("phoneId") val phoneId: String,
    val ports: List<RegisteredPort>?
)
