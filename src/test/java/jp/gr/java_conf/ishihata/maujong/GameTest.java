/*
 * Plays real kyoku and whole games through MJ_App, using either the shipped AI or scripted Bot
 * players, and checks turn order, call priority, payments, riichi sticks and stopping a game from
 * the menu. Scores are in hundreds, so 250 is 25000 points. Each test deletes the settings file so
 * that the defaults load. Setting wait_ms to 0 removes the pauses in play.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

public class GameTest {
	MJ_App app;
	List<Integer> order = new ArrayList<Integer>();

	@Before
	public void setUp() {
		new File(Maujong.def_file).delete();
		app = new MJ_App();
		assertTrue(app.initialize());
		MJ_Interface.wait_ms = 0;
	}

	@After
	public void tearDown() {
		app.iface.dispose();
	}

	/** 手の解析を持たない、台本どおりに打つプレイヤー */
	class Bot extends MJ_Player {
		/**
		 * codes is the discard script that sutehai_sub replays. ans is the answer to the next
		 * on_action from another seat and is used only once. last keeps that answer for naki.
		 * tenpai is the shanten value reported: 8 unless a test sets it to 0. The naki_* fields
		 * record the last naki_exec.
		 */
		int turns, ans, last, tenpai = 8, naki_type, naki_hai, naki_from, naki_opt;
		int[] codes = {};
		MJ_Agari win;
		List<String> seen = new ArrayList<String>();

		Bot(int no) {
			super(app, app.iface);
			player_no = basho_no = no;
		}

		protected int sutehai_sub() {
			// Records "reach_flag ippatsu_flag" before every discard so that the riichi test can
			// check the flags turn by turn.
			seen.add(reach_flag + " " + ippatsu_flag);
			int t = turns++;
			// When the script runs out, the bot discards slot 13, which is the drawn tile.
			return t < codes.length ? codes[t] : 13;
		}

		public void haipai(int hai) {
			tehai.tehai[tehai.tehai_max++] = hai;
		}

		public int sutehai_exec(int slot) {
			order.add(player_no);
			// Slot 13 discards the drawn tile. Any other slot takes the drawn tile into its place.
			// With no drawn tile, as after a call, the hand shrinks by one.
			if (slot == 13) return tsumohai;
			int hai = tehai.tehai[slot];
			if (tsumohai >= 0) tehai.tehai[slot] = tsumohai;
			else tehai.tehai_max--;
			return hai;
		}

		public void naki_exec(int type, int hai, int from, int option) {
			naki_type = type;
			naki_hai = hai;
			naki_from = from;
			naki_opt = option;
			// A call uses two tiles from the hand; the called tile is not added back.
			tehai.tehai_max -= 2;
		}

		public int shanten() { return tenpai; }
		public MJ_Agari agari(int hai, boolean tsumo) { return win; }

		public int on_action(int action, int playerno, int fromno, int selection) {
			// A bot answers 0 to its own actions, so ans is spent only on another seat's discard.
			if (playerno == player_no) return 0;
			last = ans;
			ans = 0;
			return last;
		}

		public boolean IsLocalPlayer() { return false; }
		public int chankan_req(int hai, int no) { return 0; }
		public int koe_req(int no) { return 0; }
		/**
		 * Maps the low three bits of the last answer to a call flag: 1 gives 8192 (pon), and 5, 6
		 * and 7 give the chii flags 16384, 32768 and 65536.
		 */
		public int naki(int no_from) { return new int[] { 0, 8192, 131072, 0, 0, 16384, 32768, 65536 }[last & 7]; }
		public String getUsdFname() { return null; }
		public Class getClassForSave() { return null; }
	}

	/**
	 * Installs four new Bots and resets the game, then sets the dealer seat after init_game.
	 */
	Bot[] bots(int oya) {
		Bot[] b = new Bot[4];
		for (int i = 0; i < 4; i++) app.player[i] = b[i] = new Bot(i);
		app.init_game();
		app.ba.oya = oya;
		return b;
	}

	/**
	 * A win that ignores the hand: 8000 by ron, or 4000 from the dealer and 2000 from each child
	 * by tsumo.
	 */
	static MJ_Agari fixed() {
		return new MJ_Agari() {
			public int ron_point() { return 80; }
			public int tsumo_point(boolean payer_oya) { return payer_oya ? 40 : 20; }
		};
	}

	int[] scores() {
		int[] s = new int[4];
		for (int i = 0; i < 4; i++) s[i] = app.player[i].score;
		return s;
	}

	@Test
	public void fourComputersPlayAWholeGame() {
		String f = MJP_Computer.getUsdFname(MJ_AI.class);
		MJ_PlayerInfo before = new MJ_PlayerInfo();
		// Reads the AI's saved play count beforehand. All four seats use the same AI class, so one
		// game adds 4 to the count.
		int games = before.Load(f) ? before.play_games : 0;
		for (int i = 0; i < 4; i++) app.mentsu[i] = MJ_AI.class;
		app.Game();
		assertEquals(0, app.state);
		assertNull(app.thisPlayer);
		// Each riichi stick left on the table is worth 10 score units, so points are conserved.
		int sum = app.ba.reach_bou * 10;
		for (MJ_Player p : app.player) sum += p.score;
		assertEquals(4 * app.rule.mochiten, sum);
		MJ_PlayerInfo after = new MJ_PlayerInfo();
		assertTrue(after.Load(f));
		assertEquals(games + 4, after.play_games);
		assertEquals(after.play_games, after.ranks[0] + after.ranks[1] + after.ranks[2] + after.ranks[3]);
	}

	@Test
	public void turnsGoRoundFromTheDealerAndRiichiPaysAStick() {
		Bot[] b = bots(1);
		b[1].codes = new int[] { 256 | 13 };	// 親は一巡目にリーチ（聴牌）
		b[1].tenpai = b[2].tenpai = 0;
		app.rule.karaten_ok = 1;		// Bot は待ち（machi）を持たない
		b[3].codes = new int[] { 256 | 13 };	// 不聴のリーチは通らない
		assertTrue(app.kyoku());
		assertEquals(70, order.size());	// 122 - 配牌 52
		// Seat 1 is dealer, so discards start there and go round 1, 2, 3, 0.
		for (int i = 0; i < order.size(); i++) assertEquals((1 + i) % 4, (int) order.get(i));
		assertEquals("2 true", b[1].seen.get(1));	// ダブルリーチ、一発は次の打牌まで
		assertEquals("2 false", b[1].seen.get(2));
		assertEquals(MJ_App.KAWA_REACH, app.ba.kawa_condition[0][1]);
		assertEquals(0, b[3].reach_flag);
		assertEquals(1, app.ba.reach_bou);
		assertEquals(1, app.ba.reach_bou_player[1]);
		// 荒牌流局：聴牌の二人が不聴の二人から1500点ずつ
		assertEquals(MJ_App.END_RYUKYOKU, app.reason_end_kyoku);
		// Seat 1: 250 − 10 for the riichi stick + 15 = 255. Seat 2: 250 + 15 = 265. Seats 0 and 3
		// each pay 15.
		assertArrayEquals(new int[] { 235, 255, 265, 235 }, scores());
		assertTrue(app.next_kyoku());	// 親の聴牌：連荘、一本場
		assertEquals(1, app.ba.oya);
		assertEquals(1, app.ba.honba);
	}

	@Test
	public void ronBeatsPonAndPonBeatsChii() {
		Bot[] b = bots(0);
		b[1].ans = 5;			// チー
		// Pon with option bit 64 set; the second round shows that naki_opt receives the 64
		// unchanged.
		b[2].ans = 1 | 64;		// ポン（赤五の方）
		b[3].ans = 4;			// ロン
		b[3].win = fixed();
		assertTrue(app.kyoku());
		assertEquals(MJ_App.END_AGARI, app.reason_end_kyoku);
		assertEquals(0, b[2].naki_type);
		// The dealer pays the 80 ron alone: 250 − 80 = 170, and seat 3 reaches 330.
		assertArrayEquals(new int[] { 170, 250, 250, 330 }, scores());

		// order keeps growing across kyoku, so it is emptied before the second deal.
		order.clear();
		b = bots(0);
		b[1].ans = 5;
		b[2].ans = 1 | 64;
		b[3].ans = 5;			// 上家でないチーは無効
		assertTrue(app.kyoku());
		assertEquals(1, b[2].naki_type);
		assertEquals(64, b[2].naki_opt);
		assertEquals(0, b[2].naki_from);
		assertEquals(app.ba.kawa[0][0], (byte) b[2].naki_hai);
		assertEquals(MJ_App.KAWA_NAKARE, app.ba.kawa_condition[0][0]);
		assertEquals(1, app.stat[2].nakis);
		// 鳴いた人がツモらずに打牌し、その下家から続く
		assertEquals(List.of(0, 2, 3, 0, 1), order.subList(0, 5));
		assertEquals(0, b[1].naki_type + b[3].naki_type);
	}

	@Test
	public void paymentsWithHonbaSticksAndChonbo() {
		Bot[] b = bots(0);
		MJ_Ba ba = app.ba;
		ba.honba = 2;
		ba.reach_bou = 1;
		app.agari(b[1], fixed(), 2);	// 子のロン：本場 600、供託 1000 は和了者へ
		// Seat 1 gets 80 + 6 for two honba + 10 for the stick = 96. Seat 2, who dealt in, pays 86.
		assertArrayEquals(new int[] { 250, 346, 164, 250 }, scores());
		assertEquals(0, ba.reach_bou);
		assertTrue(app.next_kyoku());	// 子の和了：親が流れ、本場は 0
		assertEquals(1, ba.oya);
		assertEquals(0, ba.honba);

		ba.honba = 1;
		app.agari(b[3], fixed(), -1);	// 子のツモ：親 4000、子 2000、本場は一人 100
		// Dealer seat 1 pays 40 + 1 (346 → 305); seats 0 and 2 pay 21 each; seat 3 collects 83.
		assertArrayEquals(new int[] { 229, 305, 143, 333 }, scores());
		app.agari(b[1], fixed(), 0);	// 親の和了：連荘で一本付け
		assertTrue(app.next_kyoku());
		assertEquals(1, ba.oya);
		assertEquals(2, ba.honba);

		app.chonbo(b[2]);		// 子のチョンボ：親に 4000、子に 2000
		// Before this, seat 1's ron took 83 (80 + 3 for one honba) from seat 0, leaving 146 and
		// 388. The chonbo then moves 80 from seat 2: 40 to the dealer and 20 to each other child,
		// with no honba added.
		assertArrayEquals(new int[] { 166, 428, 63, 353 }, scores());
		assertTrue(app.next_kyoku());
		assertEquals(1, ba.oya);
		assertEquals(2, ba.honba);
	}

	@Test(timeout = 20000)
	public void newGameFromTheMenuStopsAGameWaitingForTheUser() throws Exception {
		app.mentsu[0] = MJP_User.class;
		// The interface is set up on the Swing event thread before the game thread starts.
		SwingUtilities.invokeAndWait(app.iface::ExeProcess);
		Thread t = new Thread(app::Game);
		t.start();
		while (app.iface.basho_ranks == null) Thread.sleep(20);	// 場所決めで人間を待っている
		SwingUtilities.invokeAndWait(() -> app.iface.mi_new.doClick());
		// The game thread must notice the new-game request and return within five seconds.
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(0, app.state);
		assertEquals(2, app.game_condition);
	}
}
