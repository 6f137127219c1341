package com.bradator.badbunnynewsongs;

/** How tracks are played: streamed from their source. */
public enum PlayerType {
    STREAM
}
