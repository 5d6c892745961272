package com.mivorio.dev130378.app196718;

/**
 * Stand-in for the ad service's settings: the places an ad may be shown.
 */
public class AdSettings {

	public enum Placement { CONTENT }
}
