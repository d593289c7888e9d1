/*
 * Selector that maps each channel to its name field, with no other change.
 */
package com.brivetor.player.ui.phone

import com.brivetor.player.data.Channel

internal object ChannelNameSelector : (Channel) -> String {
    override fun invoke(channel: Channel): String = channel.name
}
