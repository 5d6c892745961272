package com.mivorio.dev130378.app196718;

/**
 * How the player gets its tracks.
 */
public enum PlayerType { STREAM }
