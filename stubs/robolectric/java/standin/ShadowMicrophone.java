package standin;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's microphone: a Robolectric shadow of MediaRecorder that, while
 * recording, writes an AMR file of silence (one frame per 20 ms held) to the output file.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone {
	private String file;
	private long started;

	@Implementation
	protected void setAudioSource(int source) {
	}

	@Implementation
	protected void setOutputFormat(int format) {
	}

	@Implementation
	protected void setAudioEncoder(int encoder) {
	}

	@Implementation
	protected void setOutputFile(String path) {
		file = path;
	}

	@Implementation
	protected void prepare() {
	}

	@Implementation
	protected void start() {
		started = System.currentTimeMillis();
	}

	@Implementation
	protected void stop() {
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write("#!AMR\n".getBytes("US-ASCII"));
			long frames = Math.max(50, (System.currentTimeMillis() - started) / 20);
			for (long i = 0; i < frames; i++)
				out.write(new byte[] { 0x7C });
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void release() {
	}
}
