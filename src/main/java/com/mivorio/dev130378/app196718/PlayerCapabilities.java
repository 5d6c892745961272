package com.mivorio.dev130378.app196718;

/**
 * What a player can do with its current source.
 */
public class PlayerCapabilities {

	public enum Capability { SEEK_TO }
}
