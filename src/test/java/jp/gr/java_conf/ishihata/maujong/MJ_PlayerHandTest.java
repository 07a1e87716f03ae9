/*
 * Analyses a single MJP_User hand on a fixed table: waits, shanten, call and kan options, and the
 * yaku, han, fu and points of wins. Hands are written as digit runs before a suit letter and
 * turned into tile codes suit × 9 + rank − 1 for m, p, s, z, giving 0–33. A red five also carries
 * 0x40. Points are in hundreds, so 80 is 8000. hais and hai are static so that ComputerTest can
 * use them too.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** 手牌の解析：待ち、鳴き・槓の可否、和了の役・飜・符・点数 */
public class MJ_PlayerHandTest {
	/** src/main/resources/def.properties の既定のルール */
	static final String RULE_DEF = "0,1,1,1,0,0,0,1,0,1,1,0,0,1,3,0,1,15,1,0,250,1,30000,1,1,1,1,17,17,1,17,17,17,17,2,2,18,18,18,34,34,34,34,34,34,34,3,35,35,86,5,13,13,221,221,221,221,221,221,13,13,13,13,13,85,17,221,35,221";
	MJ_App app;
	MJ_Ba ba;
	MJP_User p;

	@Before
	public void setUp() {
		app = new MJ_App();
		app.rule = RULE.fromStringArray(RULE_DEF.split(","), 0);
		ba = app.ba = new MJ_Ba(app);
		Arrays.fill(ba.yama, (byte) 33); // ドラ表示牌 中 → ドラ 白
		ba.tsumo_start = 20;
		ba.doras = 1;
		ba.hai_remain = 50;
		ba.kan_limit = 4;
		ba.hanshiba = 1;
		p = new MJP_User(app, null);
		p.cha = 1; // 南家、東場
	}

	/** "123m456p789s11z" の牌（0 = 赤五） */
	static int[] hais(String s) {
		// Holds at most 14 tiles, the largest hand here.
		int[] r = new int[14];
		int n = 0, from = 0;
		for (int i = 0; i < s.length(); i++) {
			int suit = "mpsz".indexOf(s.charAt(i));
			// Characters other than m, p, s, z are skipped as part of the digit run.
			if (suit < 0) continue;
			for (int j = from; j < i; j++) {
				int d = s.charAt(j) - '0';
				// Addition binds before |, so 0 gives (suit × 9 + 4) | 0x40. For example "0m" is
				// 0x44 and "7z" is 27 + 6 = 33.
				r[n++] = d == 0 ? suit * 9 + 4 | 0x40 : suit * 9 + d - 1;
			}
			// The next digit run starts after this suit letter.
			from = i + 1;
		}
		return Arrays.copyOf(r, n);
	}

	/**
	 * Returns the first tile of the string.
	 */
	static int hai(String s) {
		return hais(s)[0];
	}

	void deal(String s) {
		p.on_start_kyoku();
		for (int h : hais(s)) p.haipai(h);
	}

	MJ_Agari win(String hand, String w, boolean tsumo) {
		deal(hand);
		return p.agari(hai(w), tsumo);
	}

	/**
	 * Lists every tile k that p.machi marks, in ascending order.
	 */
	int[] machi() {
		int n = 0;
		int[] r = new int[34];
		for (int k = 0; k < 34; k++) if (p.machi[k] != 0) r[n++] = k;
		return Arrays.copyOf(r, n);
	}

	@Test
	public void waitsAndShanten() {
		deal("1112345678999m");
		// The nine-gate shape waits on all nine manzu.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, machi());
		assertEquals(0, p.shanten());
		p.tsumohai = hai("1m");
		// Adding the drawn 1m completes the hand, and a complete hand is shanten −1.
		assertEquals(-1, p.shanten());
		deal("1122m3344p5566s7z");
		// Six pairs and a single 7z wait only on 7z, tile 33.
		assertArrayEquals(new int[] { 33 }, machi());
		deal("123m456p789s1234z");
		assertEquals(2, p.shanten());
		int[] c = new int[34];
		for (int h : hais("456p789s11z234z")) c[h]++;
		assertEquals(1, MJ_Player.shanten(c)); // 副露が一つの 11 枚
		// 2z goes up to three while 3z and 4z are removed, leaving 456p, 789s, 222z and the 11z
		// pair: a complete 11 tiles.
		c[28] += 2;
		c[29]--;
		c[30]--;
		assertEquals(-1, MJ_Player.shanten(c));
	}

	@Test
	public void kokushiThirteenSidedWait() {
		deal("19m19p19s1234567z");
		// The thirteen-sided wait covers every tile in RULE.YAOCHU.
		assertArrayEquals(RULE.YAOCHU, machi());
		assertTrue(p.tehai.mc_kokushi_flag);
		MJ_Agari a = p.agari(hai("9s"), false);
		assertEquals(13, a.yaku_han[RULE.YK_KOKUSHI]);
		assertEquals(1, a.yakuman);
		// A single yakuman by ron for a child is 320, that is 32000.
		assertEquals(320, a.ron_point());
		deal("1122m3344p5566s7z");
		assertFalse(p.tehai.mc_kokushi_flag);
	}

	@Test
	public void pinfuWithAndWithoutPinzumo() {
		MJ_Agari a = win("234m567p678s34s99p", "2s", true);
		assertEquals(1, a.yaku_han[RULE.YK_PINFU]);
		assertEquals(1, a.yaku_han[RULE.YK_TSUMO]);
		assertEquals(20, a.fu);
		// Pinfu and tsumo give 20 fu and 2 han: 400 from each child, 700 from the dealer.
		assertEquals(4, a.tsumo_point(false));
		assertEquals(7, a.tsumo_point(true));
		app.rule.pinzumo = 0;
		// With pinzumo off, pinfu is dropped on a tsumo: 30 fu and 1 han pay 300/500.
		a = p.agari(hai("5s"), true);
		assertEquals(0, a.yaku_han[RULE.YK_PINFU]);
		assertEquals(30, a.fu);
		assertEquals(1, a.han);
		assertEquals(3, a.tsumo_point(false));
		assertEquals(5, a.tsumo_point(true));
		a = p.agari(hai("5s"), false);
		assertEquals(1, a.yaku_han[RULE.YK_PINFU]);
		assertEquals(30, a.fu);
		// The ron keeps pinfu at 30 fu and 1 han: 1000.
		assertEquals(10, a.ron_point());
		p.cha = 0;
		a = p.agari(hai("2s"), true);
		assertEquals(5, a.tsumo_point(false)); // 親の 30符1飜 500 オール
	}

	@Test
	public void pinfuSetToNoneKeepsTheTsumoFu() {
		// With pinfu worth 0 han it does not count as a yaku, and the tsumo scores like a plain
		// closed tsumo.
		app.rule.yaku_han[RULE.YK_PINFU] = 0;
		MJ_Agari a = win("234m567p678s34s99p", "2s", true);
		assertEquals(0, a.yaku_han[RULE.YK_PINFU]);
		assertEquals(30, a.fu);
		assertEquals(1, a.han);
		assertEquals(3, a.tsumo_point(false)); // 300/500
		assertEquals(5, a.tsumo_point(true));
	}

	@Test
	public void sevenPairsAndFu() {
		MJ_Agari a = win("1122m3344p5566s7z", "7z", false);
		assertEquals(2, a.yaku_han[RULE.YK_CHITOI]);
		assertEquals(25, a.fu);
		// Seven pairs at 25 fu and 2 han is 1600 for a child, and 2400 for the dealer in the next
		// line.
		assertEquals(16, a.ron_point());
		p.cha = 0;
		assertEquals(24, p.agari(hai("7z"), false).ron_point());
		// 一気通貫・混一色・場風（東）、単騎、東の暗刻、自風（南）の雀頭：50符6飜 = 跳満
		p.cha = 1;
		a = win("123456789m111z2z", "2z", false);
		assertEquals(2, a.yaku_han[RULE.YK_ITTSU]);
		assertEquals(3, a.yaku_han[RULE.YK_HONITSU]);
		assertEquals(1, a.yaku_han[RULE.YK_FANPAI]);
		assertEquals(50, a.fu);
		assertEquals(120, a.ron_point());
		// 二盃口は七対子より高い読み
		a = win("223344m556677p8s", "8s", false);
		assertEquals(3, a.yaku_han[RULE.YK_RYANPEKO]);
		// The same tiles read as two sequences twice take no seven-pairs or single iipeikou han
		// alongside.
		assertEquals(0, a.yaku_han[RULE.YK_CHITOI]);
		assertEquals(0, a.yaku_han[RULE.YK_IPEKO]);
	}

	@Test
	public void yakuman() {
		MJ_Agari a = win("555666777z123m4m", "4m", false);
		assertEquals(13, a.yaku_han[RULE.YK_DAISANGEN]);
		// Neither fanpai nor dora counts next to a yakuman, even though the 5z triplet is the dora
		// set up in setUp.
		assertEquals(0, a.yaku_han[RULE.YK_FANPAI]);
		assertEquals(0, a.yaku_han[RULE.YK_DORA]);
		assertEquals(1, a.yakuman);
		assertEquals(320, a.ron_point());
		// 四喜和・字一色・四暗刻（単騎）
		a = win("111222333444z5z", "5z", false);
		assertEquals(3, a.yakuman);
		assertEquals(39, a.han);
		// Three yakuman, 39 han, pay 3 × 320 = 960.
		assertEquals(960, a.ron_point());
	}

	@Test
	public void redFivesUraDoraAndMinimumHan() {
		ba.yama[15] = 1; // 裏ドラ表示牌 2m → 裏ドラ 3m
		ba.uradoras = 1;
		deal("340m567p678s34s99p");
		p.reach_flag = 1;
		MJ_Agari a = p.agari(hai("2s"), false);
		assertEquals(1, a.yaku_han[RULE.YK_REACH]);
		assertEquals(2, a.yaku_han[RULE.YK_DORA]); // 赤五と裏ドラ
		// Riichi 1, dora 2 and one more han make 4 han at 30 fu: 7700, shown as 77.
		assertEquals(4, a.han);
		assertEquals(77, a.ron_point());
		app.rule.nananana_mangan = 1;
		// With nananana_mangan on, the same 7700 becomes a mangan of 80.
		assertEquals(80, p.agari(hai("2s"), false).ron_point());
		p.reach_flag = 0;
		a = p.agari(hai("2s"), false);
		assertEquals(1, a.yaku_han[RULE.YK_DORA]); // リーチでなければ裏ドラなし
		ba.hanshiba = 2;
		assertNull(p.agari(hai("2s"), false)); // 役1飜 + ドラ1
	}

	@Test
	public void callsAndSakizuke() {
		deal("234m567p78p66s45s1z");
		// Return bits: 1 is pon, 2 is open kan, 4, 8 and 0x10 are chii with the called tile as the
		// low, middle or high tile, and 0x20 is ron. 3s with 45s is the low shape.
		assertEquals(4, p.nakability(hai("3s"), true));
		assertEquals(0x11, p.nakability(hai("6s"), true));
		assertEquals(1, p.nakability(hai("6s"), false));
		// 6p fits both 78p (low, 4) and 57p (middle, 8), giving 0xC.
		assertEquals(0xC, p.nakability(hai("6p"), true));
		// naki_exec type 3, a chii with 3s as the low tile, is stored as naki_type 2.
		p.naki_exec(3, hai("3s"), 0, 0);
		assertEquals(2, p.tehai.naki_type[0]);
		assertEquals(hai("3s"), p.tehai.naki_hais[0][0]);
		// After the chii 11 tiles remain, and slot 10 holds the 1z.
		assertEquals(hai("1z"), p.sutehai_exec(10));
		assertArrayEquals(new int[] { 14, 17 }, machi());
		MJ_Agari a = p.agari(hai("6p"), false);
		assertEquals(1, a.yaku_han[RULE.YK_TANYAO]);
		assertEquals(30, a.fu);
		// A 9p win would have no tanyao and no other yaku, so no win is returned.
		assertNull(p.agari(hai("9p"), false));
		app.rule.sakizuke = 1;
		assertNull(p.agari(hai("6p"), false));
		// 赤五：既定は普通の五を晒し、64 で赤五を晒す
		deal("0550m");
		p.naki_exec(1, hai("5m"), 2, 0);
		// The kept tile is the red 5m (0x44); with option 64 the plain 5m (4) stays.
		assertEquals(0x44, p.tehai.tehai[0]);
		deal("0550m");
		p.naki_exec(1, hai("5m"), 2, 64);
		assertEquals(4, p.tehai.tehai[0]);
	}

	@Test
	public void riichiCallsAndKans() {
		int[] kan = new int[4];
		deal("111m234p567s789s6z");
		// Three 1m allow pon or open kan: 1 | 2.
		assertEquals(3, p.nakability(hai("1m"), true));
		p.reach_flag = 1;
		// After riichi, pon is no longer offered.
		assertEquals(0, p.nakability(hai("1m"), true));
		assertEquals(0x20, p.nakability(hai("6z"), false));
		ba.kawa[0][0] = (byte) hai("6z");
		ba.kawa_max[0] = 1;
		assertEquals(0, p.nakability(hai("6z"), false)); // 振聴
		p.tsumohai = hai("1m");
		assertEquals(1, p.kanability(kan));
		// The kan is made with the drawn tile, which is slot 13.
		assertEquals(13, kan[0]);
		app.rule.kan_after_reach = 0;
		assertEquals(0, p.kanability(kan));
		app.rule.kan_after_reach = 2;
		assertEquals(1, p.kanability(kan));
		ba.kan_limit = 0;
		assertEquals(0, p.kanability(kan));
		ba.kan_limit = 4;
		assertEquals(1, p.kan_exec(13));
		assertEquals(5, p.tehai.naki_type[0]);
		// The closed kan leaves 13 − 3 = 10 tiles in hand, still waiting on 6z.
		assertEquals(10, p.tehai.tehai_max);
		assertArrayEquals(new int[] { 32 }, machi());
		// 待ちは変わらないが 333m が刻子でない読みがある
		deal("3334566m123p789s");
		p.reach_flag = 1;
		p.tsumohai = hai("3m");
		app.rule.kan_after_reach = 1;
		// kan_after_reach 1 allows this kan, while 2 refuses it because a reading without the 333m
		// triplet exists.
		assertEquals(1, p.kanability(kan));
		app.rule.kan_after_reach = 2;
		assertEquals(0, p.kanability(kan));
		// 九蓮宝燈の形は 1m の暗槓で待ちが変わる
		deal("1112345678999m");
		p.reach_flag = 1;
		p.tsumohai = hai("1m");
		app.rule.kan_after_reach = 1;
		assertEquals(0, p.kanability(kan));
		// ポンからの加槓
		deal("555z123m456p789s1z");
		p.naki_exec(1, hai("5z"), 3, 0);
		p.sutehai_exec(9);
		p.tsumohai = hai("5z");
		assertEquals(1, p.kanability(kan));
		// Adding the drawn 5z to the pon returns 2 and turns the meld into type 4 without adding a
		// new meld.
		assertEquals(2, p.kan_exec(kan[0]));
		assertEquals(4, p.tehai.naki_type[0]);
		assertEquals(1, p.tehai.nakis);
	}
}
