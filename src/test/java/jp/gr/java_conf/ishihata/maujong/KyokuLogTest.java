package jp.gr.java_conf.ishihata.maujong;

import static org.junit.Assert.*;

import java.io.File;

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
			sai[i] = app.ba.sai1 * 8 + app.ba.sai2;
		}
		app.close_kyoku_log();
		assertEquals(2 * 137, new File(MJ_App.KYOKU_LOG).length());

		app.kyoku_log_replay = true;
		app.open_kyoku_log();
		for (int i = 0; i < 3; i++) {
			assertTrue(app.kyoku());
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
		assertTrue(s.SetBuffer(0, new File("../../sound/dahai.wav").toURI().toString()));
		assertTrue(s.Play(0));
	}
}
