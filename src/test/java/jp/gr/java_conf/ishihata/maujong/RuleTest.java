/*
 * Uses GameTest's setup and Bot players to check that rule options change MJ_App's payments, game
 * end, call and discard handling, and draws. Most checks call a single step such as agari,
 * next_kyoku, ryukyoku or slot_of directly on the bots' state, and a few play a whole kyoku.
 * Scores are in hundreds.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jp.gr.java_conf.ishihata.maujong.GameTest.Bot;

/** ルールの項目（Rule1Panel / Rule2Panel）が対局で働く：支払い、終局、鳴きと打牌、流局 */
public class RuleTest {
	/**
	 * JUnit does not run this instance's hooks, so setUp and tearDown below call them, and app is
	 * taken from it.
	 */
	GameTest g = new GameTest();
	MJ_App app;
	RULE rule;

	@Before
	public void setUp() {
		g.setUp();
		app = g.app;
		rule = app.rule;
	}

	@After
	public void tearDown() {
		g.tearDown();
	}

	//---- 支払い

	@Test
	public void paoAndWareme() {
		Bot[] b = g.bots(0);
		MJ_Tehai t = b[1].tehai;	// 白・發は 2 から、三つ目の中は 3 からポン
		for (int i = 0; i < 3; i++) {
			t.naki_hais[i][0] = 31 + i;
			t.naki_type[i] = 1;
			t.naki_from[i] = i < 2 ? 2 : 3;
		}
		t.nakis = 3;
		MJ_Agari a = GameTest.fixed();
		a.yaku_han[RULE.YK_DAISANGEN] = 13;
		app.agari(b[1], a, -1);		// ツモ：包の 3 が一人で払う
		// The dealer's 40 and two children's 20 make 80, and seat 3 pays all of it as the pao
		// player: 250 → 170.
		assertArrayEquals(new int[] { 250, 330, 250, 170 }, g.scores());
		app.agari(b[1], a, 2);		// ロン：放銃者と半分ずつ
		// On the ron the 80 is split: seat 2 and seat 3 each pay 40.
		assertArrayEquals(new int[] { 250, 410, 210, 130 }, g.scores());
		rule.pao = 0;
		app.agari(b[1], a, -1);
		// Without pao the tsumo is paid normally: the dealer pays 40, and seats 2 and 3 pay 20
		// each.
		assertArrayEquals(new int[] { 210, 490, 190, 110 }, g.scores());

		b = g.bots(0);
		rule.wareme = 1;
		app.ba.wareme = 2;
		app.agari(b[1], GameTest.fixed(), 2);	// 割れ目の席の放銃、ツモの支払いは倍
		app.agari(b[3], GameTest.fixed(), -1);
		// Seat 2, on the wareme, pays 160 for the ron and 40 instead of 20 on the tsumo; seat 3
		// collects 40 + 20 + 40 = 100.
		assertArrayEquals(new int[] { 210, 390, 50, 350 }, g.scores());
	}

	@Test
	public void redFivesDoraPlusAndTwoHanFromHonbaFive() {
		rule.aka5 = 1;
		rule.aka5pin = 2;
		app.ba.seahai();
		int red = 0;
		// A red 5p (13 | 0x40) adds 1 and any other red tile adds 9, so a total of 2 means exactly
		// two red 5p and no other red tiles.
		for (byte h : app.ba.yama) if ((h & 0x40) != 0) red += h == (13 | 0x40) ? 1 : 9;
		assertEquals(2, red);
		assertEquals(1, app.ba.calc_dora(0));	// 表示牌 1m → ドラ 2m
		rule.dora_plus = 0;
		// With dora_plus off the same indicator gives tile 0.
		assertEquals(0, app.ba.calc_dora(0));
		app.ba.honba = 5;
		// At five honba, two han are required only when ryansiba_ari is on.
		assertEquals(1, app.ba.get_hanshiba());
		rule.ryansiba_ari = 1;
		assertEquals(2, app.ba.get_hanshiba());
	}

	/** 親の第一打に三人がロン（本場 1、供託 1）。1 の申告は w1（null = 和了でない） */
	void ronByAll(MJ_Agari w1) {
		Bot[] b = g.bots(0);
		// Both one riichi stick and one honba are on the table.
		app.ba.reach_bou = app.ba.honba = 1;
		for (int i = 1; i < 4; i++) {
			b[i].ans = 4;
			b[i].win = i == 1 ? w1 : GameTest.fixed();
		}
		assertTrue(app.kyoku());
	}

	@Test
	public void multipleRonAndFalseRon() {
		ronByAll(GameTest.fixed());	// ダブロンまで：次の二人、供託は最初の人、本場は各自
		// Seats 1 and 2 win. Seat 0 pays 80 + 3 twice: 250 − 166 = 84. Seat 1 also takes the
		// stick: 250 + 83 + 10 = 343.
		assertArrayEquals(new int[] { 84, 343, 333, 250 }, g.scores());
		rule.ron_sel = 2;
		ronByAll(GameTest.fixed());
		// With three winners, seat 0 pays 3 × 83 and is left with 1.
		assertArrayEquals(new int[] { 1, 343, 333, 333 }, g.scores());
		rule.ron_sel = 0;		// 頭ハネ
		ronByAll(GameTest.fixed());
		// Head bump: only seat 1 wins, and seat 0 pays 83.
		assertArrayEquals(new int[] { 167, 343, 250, 250 }, g.scores());
		ronByAll(null);		// 正当なロンがあれば誤ロンは無効
		// Seat 1's claim is not a win, so the head bump passes to seat 2.
		assertArrayEquals(new int[] { 167, 250, 343, 250 }, g.scores());
		rule.dblron_chonbo = 1;
		ronByAll(null);
		assertEquals(MJ_App.END_CHONBO, app.reason_end_kyoku);
		assertEquals(1, app.stat[1].chonbos);
		// The false ron is a child's chonbo: seat 1 pays 80, with 40 to the dealer and 20 to each
		// other child, and the stick stays out of it.
		assertArrayEquals(new int[] { 290, 170, 270, 270 }, g.scores());
	}

	//---- 終局

	@Test
	public void endOfGame() {
		Bot[] b = g.bots(3);
		app.ba.kyoku = 7;		// 西入はトップが 30000 点未満のときだけ
		b[0].score = 299;
		assertTrue(app.next_kyoku());
		// Top score 299 is under 300, so play goes on to kyoku 8.
		assertEquals(8, app.ba.kyoku);
		app.ba.kyoku = 11;
		b[0].score = 300;
		assertFalse(app.next_kyoku());
		rule.nan_nyu = 30000;
		app.ba.kyoku = 3;
		// With nan_nyu at the same 30000 line, the game ends after kyoku 3 because the top already
		// has 300.
		assertFalse(app.next_kyoku());
		app.ba.kyoku = 0;
		b[1].score = -1;		// ぶっとび
		assertFalse(app.next_kyoku());
		rule.buttobi = 0;
		// With buttobi off, a negative score no longer ends the game.
		assertTrue(app.next_kyoku());
		// オーラスの親の和了：トップなら終局
		app.ba.kyoku = 7;
		app.ba.oya = 3;
		app.reason_end_kyoku = MJ_App.END_AGARI;
		app.oya_keep = true;
		b[3].score = 300;
		// At 300 seat 3 only ties seat 0, and play goes on. At 400 it is alone on top and the game
		// ends, unless topoya_agariend is 0.
		assertTrue(app.next_kyoku());
		b[3].score = 400;
		assertFalse(app.next_kyoku());
		rule.topoya_agariend = 0;
		assertTrue(app.next_kyoku());
	}

	//---- 鳴きと打牌

	@Test
	public void kuikaeScore0ReachAndTemporaryFuriten() {
		Bot[] b = g.bots(0);
		MJ_Tehai t = b[1].tehai;	// 2m を 3m4m でチーした直後、手の内は 2m 5m 9m
		t.naki_hais[0] = new int[] { 1, 2, 3, 0 };
		t.naki_type[0] = 2;
		t.nakis = 1;
		t.tehai = new int[] { 1, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		t.tehai_max = 3;
		assertEquals(2, app.slot_of(b[1], 0));	// 鳴いた牌
		assertEquals(2, app.slot_of(b[1], 1));	// チーの反対側
		rule.kuikae = 1;
		// With kuikae on, slot 1 (5m, the tile across the 3m4m chii from 2m) is chosen.
		assertEquals(1, app.slot_of(b[1], 1));

		b[2].tsumohai = 5;
		b[2].score = 9;
		app.ba.hai_remain = 50;
		// A score of 9, under 1000 points, allows riichi only when score0reach is on.
		assertFalse(app.reach_ok(b[2]));
		rule.score0reach = 1;
		assertTrue(app.reach_ok(b[2]));

		b[3].machi[5] = 1;
		b[3].win = GameTest.fixed();
		int[] ans = new int[4];
		assertEquals(-1, app.ron_player(ans, 0, 5));	// 見逃し：振聴
		// While furiten the ron bit 0x20 is cleared.
		assertEquals(0, b[3].nakability(5, false) & 0x20);
		ans[3] = 4;
		// Seat 3's furiten ron on seat 1's discard of the same tile is a chonbo.
		assertEquals(MJ_App.END_CHONBO, app.ron_player(ans, 1, 5));
		// 見逃しの振聴は自分の打牌で解け、リーチ中は解けない
		b = g.bots(0);
		app.ba.init_start_kyoku();
		b[2].furiten_flag = b[3].furiten_flag = true;
		b[3].reach_flag = 1;
		app.play();
		assertFalse(b[2].furiten_flag);
		assertTrue(b[3].furiten_flag);
	}

	//---- 流局

	@Test
	public void drawsKaratenNotenDealerAndFuritenRiichi() {
		Bot[] b = g.bots(0);
		b[0].tenpai = b[1].tenpai = 0;
		b[0].machi[5] = b[1].machi[6] = 1;
		app.ba.visible_hais[5] = 4;		// 親の待ちは四枚とも見えている
		assertEquals(MJ_App.END_RYUKYOKU, app.ryukyoku());
		// The dealer's wait is all visible, so only seat 1 counts as tenpai and takes 10 from each
		// of the other three.
		assertArrayEquals(new int[] { 240, 280, 240, 240 }, g.scores());
		assertFalse(app.oya_keep);
		rule.noten_oyanagare = 14;		// 東場は不聴の親も流れない
		app.ryukyoku();
		assertTrue(app.oya_keep);
		rule.karaten_ok = 1;
		app.ryukyoku();
		// The previous draw repeated 230, 310, 230, 230. With karaten allowed, seats 0 and 1 each
		// take 15 from seats 2 and 3.
		assertArrayEquals(new int[] { 245, 325, 215, 215 }, g.scores());
		// 振聴リーチ：流局時チョンボ（bit 1 が 0）、ツモ時チョンボ（bit 2 が 0）
		b[1].reach_flag = 1;
		b[1].furiten_flag = true;
		assertEquals(MJ_App.END_RYUKYOKU, app.ryukyoku());
		rule.furiten_reach = 2;
		assertEquals(MJ_App.END_CHONBO, app.ryukyoku());
		for (int fr : new int[] { 1, 3 }) {
			rule.furiten_reach = (byte) fr;
			b = g.bots(0);
			app.ba.init_start_kyoku();
			b[0].codes = new int[] { 8192 };
			b[0].win = GameTest.fixed();
			b[0].reach_flag = 1;
			b[0].furiten_flag = true;
			// furiten_reach 1 makes the furiten riichi tsumo a chonbo; 3 lets it stand as a win.
			assertEquals(fr == 1 ? MJ_App.END_CHONBO : MJ_App.END_AGARI, app.play());
		}
	}

	@Test
	public void nagashiManganIsPaidAsAManganTsumo() {
		for (int oya : new int[] { 1, 2 }) {
			g.bots(oya);
			for (int k : new int[] { 0, 9, 27, 33 }) app.ba.kawa_put(2, (byte) k);	// 么九牌だけの河
			// Seat 1 discards a 5m, which is not a terminal or honour, so only seat 2 qualifies.
			app.ba.kawa_put(1, (byte) 4);
			assertEquals(MJ_App.END_RYUKYOKU, app.ryukyoku());
			// 子は 2000/4000、親は 4000 オール。不聴の支払いは無い
			assertArrayEquals(oya == 1 ? new int[] { 230, 210, 330, 230 } : new int[] { 210, 210, 370, 210 }, g.scores());
		}
	}
}
