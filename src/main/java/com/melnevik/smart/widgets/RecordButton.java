/*
 * Records from the microphone while the button is held. ACTION_DOWN checks the permission and
 * starts a MediaRecorder writing an AMR file under the save path; ACTION_UP or ACTION_CANCEL stops
 * it and reports the file. The recorder and file fields carry the recording between the two events
 * and are null when none is running or setup failed.
 */
package com.melnevik.smart.widgets;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.melnevik.smart.utils.AppAuthorityCheck;

import java.io.File;

/**
 * Hold to record a voice message into the save path; on release the file goes to the
 * OnRecordStatusListener. Without the microphone permission the listener is asked to get it.
 */
public class RecordButton extends ImageButton {
	public static final int MODE_VOICE = 1;
	private String savePath = "";
	private OnRecordStatusListener listener = null;
	private MediaRecorder recorder = null;
	private String file = null;

	public interface OnRecordStatusListener {
		void onPermissionDenied();

		void onFinishedRecord(String path, int mode);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSavePath(String path) {
		savePath = path;
	}

	public void setOnRecordStatusListener(OnRecordStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!AppAuthorityCheck.HasMicPemission(getContext())) {
				if (listener != null)
					listener.onPermissionDenied();
				// The touch is still consumed, so no recording starts, and the later ACTION_UP
				// finds no recorder and does nothing.
				return true;
			}
			startRecording();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopRecording();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void startRecording() {
		// Creates the save directory and any parents before the file is named inside it.
		new File(savePath).mkdirs();
		// The file is named by the current time in milliseconds plus .amr.
		file = new File(savePath, System.currentTimeMillis() + ".amr").getPath();
		try {
			recorder = new MediaRecorder();
			// Source, output format, encoder, output file, then prepare and start: MediaRecorder
			// needs its calls in this order.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// Any setup failure clears both fields, so the following stopRecording returns at once
			// and no file is reported.
			recorder = null;
			file = null;
		}
	}

	private void stopRecording() {
		if (recorder == null)
			return;
		try {
			// stop throws a RuntimeException when no valid audio was captured, as after a very
			// short press; the file is then dropped, but the recorder is still released.
			recorder.stop();
		} catch (RuntimeException e) {
			file = null;
		}
		recorder.release();
		recorder = null;
		if (file != null && listener != null)
			listener.onFinishedRecord(file, MODE_VOICE);
	}
}
