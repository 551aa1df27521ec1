/*
 * Holds three starlight-bar rates as static volatile fields, read through public getters and
 * replaced by update from the same package; each field is written separately, so a reader may see
 * some new and some old.
 */
package com.dratalia.stardragon.util;

public class StarlightBarConfig {
	private static volatile float baseIncreaseRate = 0.005f;
	private static volatile float baseDecreaseRate = 0.005f;
	private static volatile float accelerationStrength = 1.0f;

	public static float getBaseIncreaseRate() { return baseIncreaseRate; }
	public static float getBaseDecreaseRate() { return baseDecreaseRate; }
	public static float getAccelerationStrength() { return accelerationStrength; }

	static void update(float inc, float dec, float acc) {
		baseIncreaseRate = inc;
		baseDecreaseRate = dec;
		accelerationStrength = acc;
	}
}
