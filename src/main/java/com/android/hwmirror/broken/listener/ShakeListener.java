/*
 * Registers itself for the default accelerometer at UI rate as soon as it is constructed. While
 * enabled, it calls the callback's onSlowShake with the same fixed value on every accelerometer
 * reading, whatever the motion. enable and disable only gate that callback; the sensor stays
 * registered until unregister is called.
 */
package com.android.hwmirror.broken.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class ShakeListener implements SensorEventListener
{
	private Context context;
	private SensorManager mgr = null;
	private boolean enabled = true;
	private OnShakeListener mShakeListener;
	
	/**
	 * The fastShakeLevel argument is ignored and construction goes on as in the two-argument form.
	 */
	public ShakeListener(Context context, int fastShakeLevel, OnShakeListener onShakeListener){
		this(context,onShakeListener);
	}
	
	public ShakeListener(Context context, OnShakeListener onShakeListener){
		this(context);
		// The callback is stored only after this(context) has already registered the sensor
		// listener.
		mShakeListener = onShakeListener;
	}
    
    public ShakeListener(Context context)
    {     
        this.context = context;
        mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);     
        mgr.registerListener(this, 
                mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
                SensorManager.SENSOR_DELAY_UI);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
 
	public interface OnShakeListener{
		void onSlowShake(int has);
    }
    
    public void disable(){
        this.enabled = false;
    }
    
    public void enable(){
        this.enabled = true;
    }
    
    /**
     * Accepts a level but stores nothing, so calling it changes no behaviour.
     */
    public void setFastShakeLevel(int fastShakeLevel){
    }
     
    public void onSensorChanged(SensorEvent event)
    {        
        int sensorType = event.sensor.getType();
         
    	// Readings from any other sensor type, and every reading while disabled, are dropped.
    	if(sensorType == Sensor.TYPE_ACCELEROMETER && this.enabled){
        	mShakeListener.onSlowShake(0xce);
        }
    }
    
    public void unregister(){
    	try{
    		// Looks the sensor service up again from the saved context and removes this listener
    		// from every accelerometer in its list. Any exception is printed rather than thrown.
    		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    		List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    		for (Sensor s : list) {
    			sensorManager.unregisterListener(this, s);
    		}
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
}
