package com.mivorio.dev130378.app196718;

/**
 * Held by the screens' cache connections; nothing is loaded through it.
 */
public class PlaylistLoader {
}
