/*
 * Plays three cameras through a PlayView against the Platform stub; by the test names, their audio
 * is AAC, MP3 and GSM. Each test checks the sample rate and channel count of the first audible
 * write to the Robolectric AudioTrack.
 */
package szy.utility;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
	/**
	 * Plays the camera in a PlayView until its AudioTrack is written a sound: returns the track's
	 * sample rate and channels.
	 */
	private static int[] played(String camera) throws Exception
	{
		LinkedBlockingQueue<int[]> writes = new LinkedBlockingQueue<int[]>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> {
			int loudest = 0;
			for (int i = 0; i + 1 < pcm.length; i += 2)
				loudest = Math.max(loudest, Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)));
			writes.add(new int[] {format.getSampleRate(), format.getChannelCount(), loudest});
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		PlayView view = new PlayView(RuntimeEnvironment.getApplication());
		view.Play(new String[] {"127.0.0.1"}, Platform.stub().controlPort(), camera, "demo", "demo123");
		try
		{
			// Writes at or below 1000 are passed over as near silence, and 20 s without any write
			// ends the wait and fails the test.
			for (int[] write; (write = writes.poll(20, TimeUnit.SECONDS)) != null;)
				if (write[2] > 1000)
					return Arrays.copyOf(write, 2);
			throw new AssertionError("no sound from " + camera);
		}
		finally
		{
			// Stopping the view and removing the listener in every case keeps this play from
			// feeding writes into the next test.
			view.Stop();
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void aacIsPlayed() throws Exception
	{
		assertArrayEquals(new int[] {44100, 2}, played("cam1"));
	}

	@Test
	public void mp3IsPlayed() throws Exception
	{
		assertArrayEquals(new int[] {32000, 1}, played("cam2"));
	}

	@Test
	public void gsmIsPlayed() throws Exception
	{
		assertArrayEquals(new int[] {8000, 1}, played("cam3"));
	}
}
