/*
 * Holds only a nested enum of three crack strength levels.
 */
package com.android.hwmirror.broken.models;

public class Crack
{
	public enum Type{
		HARD,
		MEDIUM,
		SOFT
    }
}
