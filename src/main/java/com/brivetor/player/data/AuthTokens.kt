package com.brivetor.player.data

/** Access and refresh token pair returned by the server. */
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String?
)
