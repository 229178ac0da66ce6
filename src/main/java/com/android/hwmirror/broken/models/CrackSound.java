/*
 * Pairs a key, used by SoundManager to find a loaded sample, with a raw resource id and a length
 * category.
 */
package com.android.hwmirror.broken.models;

public class CrackSound
{
    public enum Type{
		SHORT,
		LONG
	}
	
	private final int id;
	private final int resource;
	private final Type type;	
	
	public CrackSound(int id, int resource, Type type){
		this.id = id;
		this.resource = resource;	
		this.type = type;
	}
	
	public int getId(){
		return id;
	}
	
	public int getResource(){
		return resource;
	}	
	
}
