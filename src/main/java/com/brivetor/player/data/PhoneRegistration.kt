/*
 * Holds a registration's premium flag, tier, quota, usage and playLinked value.
 */
package com.brivetor.player.data

data class PhoneRegistration(
    val premium: Boolean = false,
    val tier: String? = null,
    val quota: PhoneQuota? = null,
    val used: PhoneQuota? = null,
    val playLinked: Boolean? = null,
)
