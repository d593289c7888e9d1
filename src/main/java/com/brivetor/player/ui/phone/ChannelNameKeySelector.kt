/*
 * Selector returning a channel's name unchanged, as a (Channel) -> String key function.
 */
package com.brivetor.player.ui.phone

import com.brivetor.player.data.Channel

internal object ChannelNameKeySelector : (Channel) -> String {
    override fun invoke(channel: Channel): String = channel.name
}
