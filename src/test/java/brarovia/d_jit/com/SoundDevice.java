package brarovia.d_jit.com;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The phone's sound device for the tests: Robolectric's SoundPool loads paths only, so a sound
 * loaded from a file descriptor is kept under the path "fd:" + its start offset in the file.
 */
@Implements(SoundPool.class)
public class SoundDevice extends ShadowSoundPool {
	static String path(AssetFileDescriptor afd) {
		return "fd:" + afd.getStartOffset();
	}

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		return load(path(afd), priority);
	}
}
