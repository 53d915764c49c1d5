/*
 * Tests the lorratec extension under Robolectric, with the extension's own recorder reading from
 * the mic buffer and everything its track plays collected in speaker. The tests use that setup to
 * check that echo copies the mic in order, that the mic is dropped while echo is off, that volume
 * is scaled, and that calling Start again releases the old recorder. The extension's copy thread
 * and the test thread share mic, speaker and idleReads, and the test thread polls them until a
 * condition holds.
 */
package com.lorratec;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.media.AudioRecord;
import android.media.AudioTrack;

import com.google.appinventor.components.runtime.Form;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class lorratecTest implements ShadowAudioRecord.AudioRecordSource {
	/**
	 * Built on a Robolectric Form, and its private fields mRecorder, mSpeaker and bufferSize are
	 * read by reflection.
	 */
	private final lorratec ext = new lorratec(Robolectric.buildActivity(Form.class).setup().get());
	private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	/**
	 * Volatile because the copy thread reads it while a test swaps in new data; it starts empty,
	 * so reads return 0 until a test feeds it.
	 */
	private volatile ByteBuffer mic = ByteBuffer.allocate(0);
	/**
	 * Incremented on the copy thread each time a read finds the mic empty.
	 */
	private volatile int idleReads;

	// Earlier tests' copy threads keep running: only this test's recorder and track are its mic and speaker.
	@Before
	public void setUp() {
		// The recorder field is read on every call, so after a second Start the first recorder no
		// longer counts as the mic.
		ShadowAudioRecord.setSourceProvider(record -> record == getField(ext, "mRecorder") ? this : new ShadowAudioRecord.AudioRecordSource() {});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			if (track == getField(ext, "mSpeaker")) speaker.writeBytes(data);
		});
	}

	/**
	 * Hands over at most size bytes and returns 0 once empty; for example, size 1024 with 100
	 * bytes left gives 100.
	 */
	public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
		byte[] b = new byte[Math.min(size, mic.remaining())];
		mic.get(b);
		buffer.put(b);
		if (b.length == 0) idleReads++;
		return b.length;
	}

	private void hear(byte[] in) throws InterruptedException {
		mic = ByteBuffer.wrap(in);
		// Comparing whole arrays checks byte order and that nothing was added or lost.
		await(() -> speaker.size() >= in.length);
		assertArrayEquals(in, speaker.toByteArray());
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Gives up after about 20 seconds without failing, so the caller's assertion reports what
		// arrived.
		for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) Thread.sleep(5);
	}

	private static byte[] noise(int length) {
		byte[] b = new byte[length];
		// Seeding with the length gives the same bytes for the same length on every run.
		new Random(length).nextBytes(b);
		return b;
	}

	@Test
	public void startCopiesMicToSpeakerInOrder() throws Exception {
		ext.SetStateEcho(true);
		ext.Start();
		// Three buffers plus 100 bytes make the copy loop go round several times and end on a
		// partial buffer; with bufferSize 1024, that is 3172 bytes.
		hear(noise(3 * (int) getField(ext, "bufferSize") + 100));
	}

	@Test
	public void setStateEchoDropsMicWhileOff() throws Exception {
		mic = ByteBuffer.wrap(noise(5000));
		ext.Start();
		// An empty read means the copy thread has taken all 5000 bytes while echo was off.
		await(() -> idleReads > 0);
		assertFalse(mic.hasRemaining());
		assertEquals(0, speaker.size());
		ext.SetStateEcho(true);
		// The speaker must then hold exactly the 3000 new bytes, so none of the earlier bytes came
		// through late.
		hear(noise(3000));
	}

	@Test
	public void setVolumeScalesToMaxVolumeOnceStarted() {
		ext.SetVolume(50);
		ext.Start();
		// Only this call, made after Start, is checked: 50 gives half of getMaxVolume on both
		// channels.
		ext.SetVolume(50);
		AudioTrack track = getField(ext, "mSpeaker");
		assertEquals(AudioTrack.getMaxVolume() / 2, (float) getField(track, "mLeftVolume"), 0);
		assertEquals(AudioTrack.getMaxVolume() / 2, (float) getField(track, "mRightVolume"), 0);
	}

	@Test
	public void startAgainReleasesThePreviousMic() {
		ext.Start();
		AudioRecord first = getField(ext, "mRecorder");
		ext.Start();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
	}

	// The start, left out of the test run: plays App Inventor's part, with the PCM file -Din (16-bit stereo
	// 32 kHz) as the mic and the file -Dout as the speaker.
	@Test
	public void example() throws Exception {
		boolean echo = Boolean.getBoolean("echo");
		// Fails with a NullPointerException unless -Dvolume is set.
		float volume = Float.parseFloat(System.getProperty("volume"));
		byte[] in = Files.readAllBytes(Path.of(System.getProperty("in")));
		ext.SetVolume(volume);
		ext.SetStateEcho(echo);
		ext.Start();
		AudioTrack track = getField(ext, "mSpeaker");
		// Taken between Start and the second SetVolume, so the printout shows what that call
		// changed.
		String before = getField(track, "mLeftVolume") + "/" + getField(track, "mRightVolume");
		ext.SetVolume(volume);
		mic = ByteBuffer.wrap(in);
		// With echo off, this waits only for the mic to drain.
		await(() -> !mic.hasRemaining() && (!echo || speaker.size() >= in.length));
		Files.write(Path.of(System.getProperty("out")), speaker.toByteArray());
		System.out.println("mic read: " + mic.position() + " bytes, speaker written: " + speaker.size() + " bytes, volume: "
				+ before + " -> " + getField(track, "mLeftVolume") + "/" + getField(track, "mRightVolume"));
	}
}
