package com.ralsator.souratalkahfsheikhalijaber;

/** How an episode is played: streamed at once, or downloaded first and played from the cache. */
public enum PlayerMode {
    STREAM, DOWNLOAD_FIRST
}
