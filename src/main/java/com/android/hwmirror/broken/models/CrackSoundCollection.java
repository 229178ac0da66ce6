/*
 * Process-wide list of crack sounds split by length, created lazily by getInstance. The context
 * passed on the first call fills it once, and later contexts are ignored. As filled here, it holds
 * one short sound and no long ones.
 */
package com.android.hwmirror.broken.models;

import android.content.Context;

import com.android.hwmirror.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class CrackSoundCollection
{
	private static CrackSoundCollection instance = null;
		
	private List<CrackSound> cracksSoundsAll = new ArrayList<CrackSound>();	
	private List<CrackSound> cracksSoundsLong = new ArrayList<CrackSound>();
	private List<CrackSound> cracksSoundsShort = new ArrayList<CrackSound>();
	
	private void feed(Context ctx){
		// The only entry: key 0, marked SHORT.
		cracksSoundsShort.add(new CrackSound(0, ResourceUtil.getRawId(ctx, "ck_crack"), CrackSound.Type.SHORT));
	}
	
	public List<CrackSound> getLongs(){
		return cracksSoundsLong;
	}
	
	public List<CrackSound> getShorts(){
		return cracksSoundsShort;
	}
	
	public CrackSound getRandomLong(){
		// Math.random() is in [0,1), so the index runs from 0 to size-1; with one entry it is
		// always 0. On an empty list the index is 0 and get throws IndexOutOfBoundsException.
		int rand = (int) (Math.random() * cracksSoundsLong.size());
		return cracksSoundsLong.get(rand);
	}
	
	public CrackSound getRandomShort(){
		int rand = (int) (Math.random() * cracksSoundsShort.size());
		return cracksSoundsShort.get(rand);
	}

	/**
	 * Synchronized so concurrent first calls cannot build and fill two instances.
	 */
	public static synchronized CrackSoundCollection getInstance(Context ctx) {
		if (instance == null) {
			instance = new CrackSoundCollection();
			instance.feed(ctx);
		}
		return instance;
	}
}
