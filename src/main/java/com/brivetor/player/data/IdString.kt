package com.brivetor.player.data

/** Kotlin form of [ModelsKt.idString]: panel ids arrive as numbers or strings. */
fun Any?.idString(): String = ModelsKt.idString(this)
