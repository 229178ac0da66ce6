/*
 * Detects the device flipping between face up and face down by watching the accelerometer's z
 * value, where gravity gives about ±9.8 at rest. Each callback fires only after the opposite
 * extreme was seen first, so the first extreme after registration only arms the detector. The
 * sensor is registered in the constructor and stays registered until unregister, while enable and
 * disable only gate processing.
 */
package com.android.hwmirror.broken.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class TurnListener implements SensorEventListener
{
	private Context context;
	private SensorManager mgr = null;
	private boolean enabled = true;
	/**
	 * Latest z reading, kept only for the threshold checks in onSensorChanged.
	 */
	private double zAxis = 0;
	private boolean turnUp = false;
	private boolean turnDown = false;

	private OnTurnListener mTurnListener;	
    
    public TurnListener(Context context)
    {     
        this.context = context;
        mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);     
        mgr.registerListener(this, 
                mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
                SensorManager.SENSOR_DELAY_UI);
    }
    
    public TurnListener(Context context,OnTurnListener onTurnListener){
    	this(context);
    	mTurnListener = onTurnListener;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
 
    public void disable(){
        this.enabled = false;
    }
    
    public void enable(){
        this.enabled = true;
    }    
     
    public void onSensorChanged(SensorEvent event)
    {        
        int sensorType = event.sensor.getType();
        
    	if(sensorType == Sensor.TYPE_ACCELEROMETER && this.enabled){
    		// Example: z=9.5 sets turnUp with no callback; a later z=-9.5 sets turnDown, clears
    		// turnUp and calls onTurnDown; then z=9.6 calls onTurnUp. Readings between -9.0 and
    		// 9.0 change nothing.
    		zAxis = event.values[2];
    		if(zAxis > 9.0){
    			turnUp = true;
    			if(turnDown){
    				turnDown = false;
    				mTurnListener.onTurnUp();
    			}
    		}
    		if(zAxis < -9.0){
    			turnDown = true;
    			if(turnUp){
    				turnUp = false;
    				mTurnListener.onTurnDown();
    			}
    		}
    	}
    }
    
    public void unregister(){
    	try{
    		// Fetches the sensor service anew, removes this listener from every listed
    		// accelerometer, and prints rather than throws on any exception.
    		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    		List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    		for (Sensor s : list) {
    			sensorManager.unregisterListener(this, s);
    		}
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    public interface OnTurnListener{

    	void onTurnDown();

    	void onTurnUp();
    }
}
