/*
 * Carries the current and next program titles plus a time string, each nullable and null by
 * default.
 */
package com.brivetor.player.data

data class ActiveProgramInfo(
    val currentProgram: String? = null,
    val nextProgram: String? = null,
    val currentTimeStr: String? = null
)
