/*
 * Plain value with phone and TV counts, both defaulting to zero.
 */
package com.brivetor.player.data

data class PhoneQuota(
    val phones: Int = 0,
    val tvs: Int = 0
)
