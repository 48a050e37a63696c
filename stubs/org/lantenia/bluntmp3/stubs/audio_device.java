/*
 * Stand-in for the phone's audio device under Robolectric: a shadow of AudioTrack that answers the
 * playback rate that the track was made with, and hands 16-bit writes on to ShadowAudioTrack's own
 * byte write as little-endian bytes, so that its audio data listeners get the PCM.
 */
package org.lantenia.bluntmp3.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class audio_device extends ShadowAudioTrack
{
	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_get_playback_rate()
	{
		return ReflectionHelpers.getField(track, "mSampleRate");
	}

	@Implementation
	protected int native_write_short(short[] data, int off, int len, int format, boolean blocking)
	{
		ByteBuffer b = ByteBuffer.allocate(len * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(data, off, len);
		int r = native_write_byte(b.array(), 0, len * 2, format, blocking);
		return r < 0 ? r : r / 2;
	}
}
