/*
 * Records 8 kHz mono 16-bit audio from the voice-recognition source on a background thread and
 * detects sudden loud sounds. Each buffer read becomes a decibel-like value; when it is more than
 * 20 above the average of up to the last 12 values, the history is cleared, message 1 with arg1 55
 * goes to the given Handler and the thread sleeps one second. Recording starts in the constructor,
 * and run loops until pause sets mCancel, two reads in a row return nothing, or startRecording
 * failed, then stops and releases the recorder.
 */
package com.android.hwmirror.steamy.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RecordThread extends Thread {

    protected static final String TAG = RecordThread.class.getSimpleName();
    private int mBufferSize;
    private AudioRecord mAudioRecord;
    private short[] mRecordShortBuffer;
    /**
     * Volatile because pause sets it from another thread while run reads it.
     */
    private volatile boolean mCancel = false;
    private List<Float> mDBStatList = new ArrayList<Float>();
    /**
     * Cleared when startRecording throws; run then skips its loop and goes straight to stop and
     * release.
     */
    private boolean mRecordStarted = true;
    private Handler handler;

    public RecordThread(Handler handler) {
        int sampleRateHz = getSampleRate();
        int minRecordBufferSize = AudioRecord.getMinBufferSize(
                getSampleRate(), AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mBufferSize = getBufferSize(minRecordBufferSize, sampleRateHz);

        mRecordShortBuffer = new short[mBufferSize];

        mAudioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRateHz,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        try {
            mAudioRecord.startRecording(); // 如果麦克风处于被占用的状态，此处startRecording会出错
        } catch (Exception e) {
            mRecordStarted = false;
        }

        this.handler = handler;
    }

    /**
     * Up to 6400, takes the largest whole multiple of the minimum buffer size
     * that does not exceed 6400; larger minimum sizes are used as they are.
     */
    public int getBufferSize(int minRecordBufferSize, int sampleRateHz) {
        // Example: a minimum of 1280 gives 1280 * (6400 / 1280) = 6400, 1500 gives 1500 * 4 =
        // 6000, and 7000 stays 7000.
        return minRecordBufferSize > 6400 ? minRecordBufferSize
                : minRecordBufferSize * (6400 / minRecordBufferSize);
    }

    /**
     * @return 采样频率
     */
    public int getSampleRate() {
        return 8000;
    }

    public void run() {
        boolean bFirstReading = false;
        boolean bNoReadBuffer = false;
        while (mRecordStarted) {
            try {
                // Move sample data from recording object to buffer.
                long startRecordTime = System.currentTimeMillis();
                // The read blocks until data arrives, so mCancel is only checked after it returns.
                int bufferReadResult = mAudioRecord.read(
                        mRecordShortBuffer, 0, mBufferSize);
                Log.v(TAG, "mAudioRecord.read cost:"
                        + (System.currentTimeMillis() - startRecordTime)
                        + " bufferSize:" + mBufferSize);
                if (mCancel) {
                    break;
                } else if (bufferReadResult <= 0) {
                    // two failed reads in a row end the recording
                    if (bNoReadBuffer) {
                        if (mCancel) {
                            break;
                        }
                        break;
                    }
                    bNoReadBuffer = true;
                    continue;
                } else {
                    // reset for re-check
                    bNoReadBuffer = false;
                }
                if (!bFirstReading) {
                    bFirstReading = true;
                } else if (mCancel) {
                    break;
                }

                if (mCancel) {
                    break;
                } else {
                    doProcessRecordBuffer(mRecordShortBuffer, bufferReadResult);
                }
            } catch (Throwable t) {
                Log.e(TAG, "startRecording is Error! " + t);
            }

            if (mCancel) {
                break;
            }
        }
        try {
            mAudioRecord.stop();
            mAudioRecord.release();
        } catch (Exception e) {
            Log.e(TAG, "stop audioRecord failed", e);
        }
    }

    public void doProcessRecordBuffer(short[] shortBuffer, int bufferReadResult) {
        float fDB = getDBValueFromBuffer(shortBuffer);

        // The history must be non-empty, so the first buffer after start or after a trigger only
        // seeds it. Example: history averaging 40 gives threshold 60, and a buffer at 65 triggers.
        if (fDB > getDBThresHold() && mDBStatList.size() != 0) {
            handleVoiceCapture();
            try {
                // No audio is read during this second, which keeps one blow from triggering twice.
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        // The triggering value also becomes the first entry of the fresh history.
        changeDBStatValue(fDB);
    }

    private void handleVoiceCapture() {
        mDBStatList.clear();
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 55;
        handler.sendMessage(msg);

    }

    /**
     * 保存最近12次的分贝值，超出时移除最早的值
     */
    private void changeDBStatValue(float fDB) {
        if (mDBStatList.size() < 12) {
            mDBStatList.add(fDB);
        } else {
            mDBStatList.remove(0);
            mDBStatList.add(fDB);
        }
    }

    /**
     * 阈值：已保存分贝值的平均值加20，列表为空时为0
     */
    private float getDBThresHold() {
        // statNum is the smaller of the history size and 12.
        final int resultCount = 12;
        if (mDBStatList.size() == 0) {
            return 0;
        }

        int statNum = resultCount;
        if (mDBStatList.size() < resultCount) {
            statNum = mDBStatList.size();
        }

        float retVal = 0;
        for (int i = 0; i < statNum; i++) {
            retVal += mDBStatList.get(i);
        }

        return retVal / statNum + 20;

    }

    /**
     * 根据每隔一个采样的平方和计算分贝值
     */
    private float getDBValueFromBuffer(short[] buffer) {
        if (buffer.length == 0) {
            return 0;
        }

        long retVal = 0;
        // the extra i++ makes the loop skip every second sample
        for (int i = 0; i < buffer.length; i++) {
            // Both operands read the same index, since i++ yields the old value, so each term is
            // the square of one sample; an int square of at most 32768 squared fits before it is
            // added to the long.
            retVal += Math.abs(buffer[i]) * Math.abs(buffer[i++]);
        }

        if (retVal <= 0) {
            return 0;
        } else {
            // Example: 640 samples of magnitude 1000 sum 320 squares to 3.2e8; divided by 640 that
            // is 5e5, and 10 * log10 gives about 57.
            return 10 * (float) Math.log10((float) retVal / buffer.length);
        }
    }

    public void pause() {
        // Only sets the flag; run exits after its current read returns, so callers join to wait
        // for the recorder release.
        this.mCancel = true;
    }
}
