/*
 * Android App Inventor extension that loops microphone audio back to the speaker. Start releases
 * any earlier recorder and track, then startMic builds a new pair at 32000 Hz, 16-bit stereo, and
 * starts a background thread that copies each buffer read from the mic to the track. SetStateEcho
 * flips a shared volatile flag that the thread checks before each write, so echo can be muted
 * without stopping capture, and SetVolume sets the current track's gain.
 */
package com.lorratec;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;

import java.nio.ByteBuffer;

@SimpleObject(external = true)
@DesignerComponent(version = lorratec.VERSION, description = "A simple Mic Loop Echo", category = ComponentCategory.EXTENSION, nonVisible = true, iconName = "https://static.example/icon.png")
@UsesPermissions(permissionNames = "android.permission.RECORD_AUDIO")

public class lorratec extends AndroidNonvisibleComponent implements Component {
	public static final int VERSION = 1;
	private ComponentContainer container;
	private Context context;
	private static final String LOG_TAG = "";
	/**
	 * Written on the caller's thread and read by the copying thread; volatile makes each change
	 * visible to the loop.
	 */
	private volatile boolean mIsMicToSpeakerEnabled = false;
	private AudioRecord arec;
	private AudioTrack atrack;
	private int soundlevel = 0;
	private Activity Acty;
	private boolean mIsMicON = true;
	
    public lorratec(ComponentContainer container) {
    	super(container.$form());
        this.container = container;
        this.context = container.$context();
        Log.d(LOG_TAG, "lorratec");
        Acty = (Activity)context;
    }
     
	@SimpleFunction(description = "Sets state of echo, on off")
	public void SetStateEcho(boolean state) {
		mIsMicToSpeakerEnabled = state;
	}

	@SimpleFunction(description = "Sets volume speaker")
	public void SetVolume(float value) {
		if (mSpeaker != null) {
			// Scales a 0-100 value to the track's volume range
			maxValue = AudioTrack.getMaxVolume();
			// With AudioTrack.getMaxVolume() at 1.0, a value of 50 gives 0.5 for both channels.
			valueSet = value * maxValue / 100f;
			mSpeaker.setStereoVolume(valueSet,valueSet);
		}
	}	

	@SimpleFunction(description = "")
	public void Start() {
		// Each call releases the previous recorder and track, then builds new ones.
		if (mRecorder != null) {
			// Recorder and track are assigned together in startMic, so a non-null recorder means
			// there is a track to release too; on the first call both are null and this is
			// skipped.
			mRecorder.release();
			mSpeaker.release();
		}
		startMic();	
	}
	
	private AudioTrack mSpeaker;
	private AudioRecord mRecorder;
	private int bufferSize;
	private float maxValue;
	private float valueSet;
	
	private void startMic() {
        // The minimum size for this input format sizes the recorder, the track and both copy
        // buffers in the thread.
        bufferSize = AudioRecord.getMinBufferSize(32000,
        		AudioFormat.CHANNEL_IN_STEREO, 
        		AudioFormat.ENCODING_PCM_16BIT);
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
        		32000,
        		AudioFormat.CHANNEL_IN_STEREO,
        		AudioFormat.ENCODING_PCM_16BIT,
        		bufferSize);
        mSpeaker = new AudioTrack(AudioManager.STREAM_MUSIC, 32000,
        		AudioFormat.CHANNEL_IN_STEREO,
        		AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        mSpeaker.play();
        mRecorder.startRecording();
        // The thread captures this pair, so a later Start that reassigns the fields does not
        // change which objects an earlier thread reads and writes.
        final AudioRecord recorder = mRecorder;
        final AudioTrack speaker = mSpeaker;
        // Copies mic input to the speaker while echo is enabled, until the recorder is released
        new Thread(new Runnable() {
            public void run() {
                ByteBuffer bytes = ByteBuffer.allocateDirect(bufferSize);
                byte[] b = new byte[bufferSize];
                while (mIsMicON && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                	int bytesRead = recorder.read(bytes, bufferSize);
                    bytes.get(b);
                    // get advanced the position by the whole buffer; rewinding lets the next get
                    // copy from the start again.
                    bytes.rewind();
                	if (mIsMicToSpeakerEnabled) {
                		// Only the bytes this read returned are written, not the full buffer.
                		speaker.write(b, 0, bytesRead);
                	}
                }
            }
        }).start();  		
	}
}
