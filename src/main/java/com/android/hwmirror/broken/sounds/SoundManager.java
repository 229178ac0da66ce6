/*
 * Loads every long and short sound of a CrackSoundCollection into a SoundPool in the background
 * and plays them by CrackSound key. initSounds must run first, as it creates the pool, the key map
 * and the audio manager that addSound and playSound use. The shorter playSound overloads default
 * the loop to 0 and the volume to the current music-stream volume. release frees the pool.
 */
package com.android.hwmirror.broken.sounds;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;

import com.android.hwmirror.broken.models.CrackSound;
import com.android.hwmirror.broken.models.CrackSoundCollection;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoundManager 
{
	 
	@SuppressWarnings("deprecation")
	private SoundPool soundPool;
	 
	/**
	 * Maps CrackSound key to SoundPool sample id; concurrent because load tasks write it off the
	 * main thread while playSound reads it.
	 */
	private Map<Integer, Integer> soundPoolMap;
	
	private Context context;
	
	private AudioManager mAudioManager;
	  
	public void initSounds(Context context, CrackSoundCollection sounds){
		this.context = context;
		// Up to 10 simultaneous streams on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new ConcurrentHashMap<Integer, Integer>();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		Iterator<CrackSound> itr = sounds.getLongs().iterator();
		while(itr.hasNext()){
			CrackSound sound = itr.next();
			this.addSound(sound);
		}
		
		itr = sounds.getShorts().iterator();
		while(itr.hasNext()){
			CrackSound sound = itr.next();
			this.addSound(sound);
		}
	}
	
	public void addSound(CrackSound sound){
		// Each sound gets its own AsyncTask, so the order in which loading finishes is not fixed.
		new LoadApkSoundTask().execute(sound);
	}
	
	public int playSound(int sound){
		return this.playSound(sound, 0);
	}
	 
	public int playSound(int sound, int loop){	
		return this.playSound(sound, loop, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
	
	/**
	 * An id that has not loaded yet plays nothing and gives 0. A loop of 0 plays once; -1 repeats
	 * until stopped.
	 */
	public int playSound(int sound, int loop, float volume){
		Integer soundId = soundPoolMap.get(sound);
		return soundId == null ? 0 : soundPool.play(soundId, volume, volume, 1, loop, 1f);
	}
	
	public void release(){
		soundPool.release();
	}
	
	private class LoadApkSoundTask extends AsyncTask<CrackSound, Void, Boolean>{
		
		/**
		 * Any exception stops loading the rest of the batch and yields false.
		 */
		protected Boolean doInBackground(CrackSound... sounds){
			try{
				for (CrackSound sound : sounds){
					// A second sound with the same key replaces the earlier sample id in the map.
					soundPoolMap.put(sound.getId(), soundPool.load(context, sound.getResource(), 1));
				}				
			}catch (Exception e){
				return false;
			}
			return true;
		}
	}
}
