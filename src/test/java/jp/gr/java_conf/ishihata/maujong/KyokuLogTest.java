/*
 * Checks that the kyoku log records each kyoku's wall and dice, and that replay deals from it
 * before returning to normal dealing. It also checks that sound effects load and play, including a
 * μ-law file that has to be converted to the line's PCM. Replay reads the log written by the first
 * pass, so the order is open, play, close, then reopen with kyoku_log_replay set.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.junit.Test;

import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

/** 牌譜の記録と再戦、効果音 */
public class KyokuLogTest {
	@Test
	public void replayDealsTheRecordedHandsThenDealsAsUsual() throws Exception {
		new File(Maujong.def_file).delete();
		MJ_App app = new MJ_App();
		assertTrue(app.initialize());
		MJ_Interface.wait_ms = 0;
		java.util.Arrays.fill(app.mentsu, MJ_AI.class);
		app.make_players();
		app.init_game();
		app.open_kyoku_log();
		byte[][] yama = new byte[2][];
		int[] sai = new int[2];
		for (int i = 0; i < 2; i++) {
			assertTrue(app.kyoku());
			yama[i] = app.ba.yama.clone();
			// Packs both dice into one number, sai1 × 8 + sai2, so one comparison checks both.
			sai[i] = app.ba.sai1 * 8 + app.ba.sai2;
		}
		app.close_kyoku_log();
		// Each logged kyoku adds 137 bytes to the file.
		assertEquals(2 * 137, new File(MJ_App.KYOKU_LOG).length());

		app.kyoku_log_replay = true;
		app.open_kyoku_log();
		for (int i = 0; i < 3; i++) {
			assertTrue(app.kyoku());
			// The first two replayed kyoku reuse the logged walls; the third runs past the end of
			// the log and gets a fresh wall.
			assertEquals(i < 2, java.util.Arrays.equals(yama[i % 2], app.ba.yama));
			if (i < 2) assertEquals(sai[i], app.ba.sai1 * 8 + app.ba.sai2);
		}
		assertFalse(app.netKyokuLogRepeatFlag);
		app.close_kyoku_log();
		assertEquals(2 * 137, new File(MJ_App.KYOKU_LOG).length()); // 再戦は牌譜を書き換えない
		app.iface.dispose();
	}

	@Test
	public void shippedEffectLoadsAndPlays() {
		Sound s = new Sound();
		s.Initialize(1);
		// The path is relative to the working directory the tests run in.
		assertTrue(s.SetBuffer(0, new File("../../sound/dahai.wav").toURI().toString()));
		assertTrue(s.Play(0));
	}

	/** μ-law is converted to the line's PCM: it plays in that format, with all its frames */
	@Test
	public void aConvertedEffectPlaysInItsNewFormatWithAllItsFrames() throws Exception {
		// 8-bit stereo μ-law at 44.1 kHz has a 2-byte frame, so the 40000 zero bytes are 20000
		// frames.
		AudioFormat ulaw = new AudioFormat(AudioFormat.Encoding.ULAW, 44100, 8, 2, 2, 44100, false);
		File f = new File("ulaw.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[40000]), ulaw, 20000),
				AudioFileFormat.Type.WAVE, f);
		Object[] opened = new Object[2];
		Sound s = new Sound() {
			// The OPEN event arrives on another thread, so the clip's encoding and frame length
			// are copied into the array for the test thread.
			public void update(LineEvent e) {
				if (e.getType() == LineEvent.Type.OPEN) {
					opened[1] = ((Clip) e.getLine()).getFrameLength();
					opened[0] = ((Clip) e.getLine()).getFormat().getEncoding();
				}
				super.update(e);
			}
		};
		s.Initialize(1);
		assertTrue(s.SetBuffer(0, f.toURI().toString()));
		assertTrue(s.Play(0));
		// Polls up to 100 × 50 ms = 5 s for the OPEN event.
		for (int n = 0; n < 100 && opened[0] == null; n++) Thread.sleep(50);
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, opened[0]);
		// Conversion keeps the frame count at 20000.
		assertEquals(20000, opened[1]);
		f.delete();
	}
}
