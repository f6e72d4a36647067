package weltaRia.pkg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native client library (libclient-jni): a Robolectric shadow of the
 * natives of clientJNI that the app calls, answered by the stand-in cloud server.
 */
@Implements(clientJNI.class)
public class ShadowClientJNI {
	@Implementation
	protected int JNI_SetEnv() {
		return 0;
	}

	@Implementation
	protected static int TSV_C_Initialize(int flag) {
		return 0;
	}

	@Implementation
	protected static int TSV_C_Uninitialize() {
		return 0;
	}
}
