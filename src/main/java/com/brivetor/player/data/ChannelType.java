/*
 * Enumerates five content kinds, LIVE, MOVIE, SERIES, RADIO and EPG.
 */
package com.brivetor.player.data;

public enum ChannelType {
    LIVE,
    MOVIE,
    SERIES,
    RADIO,
    EPG
}
