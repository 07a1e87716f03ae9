/*
 * Base class for players: it keeps seat, score, hand and situation flags, and does the hand
 * analysis that subclasses share (call options, kan candidates, shanten, waits, and win scoring
 * with yaku, fu and points). Tiles are ints whose low six bits give the kind 0-33 (27 suit tiles,
 * then honours) and whose 0x40 bit marks a red five. Analysis runs on 34-entry count arrays from
 * count(); scan splits them recursively, either to find the lowest shanten or to list every
 * complete reading, and evaluate scores each reading with each choice of winning group through
 * finish, keeping the best. haipai, sutehai_exec and kan_exec keep the hand sorted and refresh
 * machi; naki_exec only moves tiles into the meld. Subclasses make the decisions through the
 * abstract methods.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.util.ArrayList;
import java.util.List;

/**
 * プレイヤーの基底クラス（MJP_User / MJP_Computer / MJP_Remote）
 */
public abstract class MJ_Player {
	/** ユーザープレイヤーの成績ファイルのフォルダ */
	public static String USD_DIRECTORY = "usd";
	/** AIの成績ファイルのフォルダ */
	public static String T_USD_DIRECTORY = "tusd";

	/**
	 * ba_instance is taken from papp.ba once, in the constructor.
	 */
	public MJ_App app_instance;
	public MJ_Interface iface_instance;
	public MJ_Ba ba_instance;

	public String name = "";
	/** 席 0-3、4以上は観戦者 */
	public int player_no;
	/** 画面上の位置（kijun_plno からの相対） */
	public int basho_no;
	/** 自風（親からの相対） */
	public int cha;
	public int user_id;
	/** 0 以外 = 空席（自動で打つ） */
	public int auto_flag;
	/** 点数（100点単位） */
	public int score;
	/** ツモ牌（鳴いた後は -1） */
	public int tsumohai = -1;
	/**
	 * Closed tiles only; the drawn tile stays in tsumohai until a discard or kan merges it.
	 */
	public MJ_Tehai tehai = new MJ_Tehai();
	/** 待ち牌（0 以外が待ち） */
	public int[] machi = new int[34];
	/** 0 = リーチなし、1 = リーチ、2 = ダブルリーチ */
	public int reach_flag;
	public int naki_prepare;
	public int agari_sel_state;
	public int agari_sel_hai;
	/** 状況役のフラグ（対局が設定する）：一発、嶺上牌のツモ、槍槓のロン、最初の巡目（鳴きが入る前） */
	public boolean ippatsu_flag, rinshan_flag, chankan_flag, first_turn_flag;
	/** 見逃しの振聴（対局が付ける：自分の次の打牌まで、リーチ中は局の終わりまで） */
	public boolean furiten_flag;

	public MJ_Player(MJ_App papp, MJ_Interface piface) {
		app_instance = papp;
		iface_instance = piface;
		ba_instance = papp.ba;
	}

	//--------------------------------------------------------------------------------
	//  手牌の解析
	//--------------------------------------------------------------------------------

	/** 捨て牌 hai への鳴きの可否（1 ポン、2 大明槓、4/8/0x10 チー、0x20 ロン）。振聴（furiten()）ではロンできない */
	public int nakability(int hai, boolean fromLeft) {
		// n is the rank index 0-8 within a suit.
		int k = hai & 077, r = 0, n = k % 9;
		// Ron needs a wait on this kind, no furiten, and agari finding yaku that reach hanshiba.
		if (machi[k] != 0 && !furiten() && agari(hai, false) != null) r = 0x20;
		// After reach, or with the wall empty, only ron is reported.
		if (reach_flag != 0 || ba_instance.hai_remain == 0) return r;
		int[] c = count();
		if (c[k] >= 2) r |= 1;
		if (c[k] >= 3 && ba_instance.kan_limit > 0) r |= 2;
		// Chii only from the left player and on suit tiles; 4 means the called tile is the lowest
		// of the run, 8 the middle, 0x10 the highest. Calling 5 while holding 3 and 4 sets 0x10.
		if (fromLeft && k < 27) {
			if (n < 7 && c[k + 1] > 0 && c[k + 2] > 0) r |= 4;
			if (n > 0 && n < 8 && c[k - 1] > 0 && c[k + 1] > 0) r |= 8;
			if (n > 1 && c[k - 2] > 0 && c[k - 1] > 0) r |= 0x10;
		}
		return r;
	}

	/** 振聴か：待ちが自分の捨て牌にある、または見逃し（furiten_flag） */
	public boolean furiten() {
		// Any own discard of a waiting kind makes the hand furiten, whoever holds it now.
		for (int i = 0; i < ba_instance.kawa_max[player_no]; i++)
			if (machi[ba_instance.kawa[i][player_no] & 077] != 0) return true;
		return furiten_flag;
	}

	/** 槓できる手牌の位置（0..tehai_max-1、13 = ツモ牌）を kanable に入れ、その数を返す */
	public int kanability(int[] kanable) {
		// Only a player holding a drawn tile can kan, and only while kans and wall tiles remain.
		if (tsumohai < 0 || ba_instance.kan_limit == 0 || ba_instance.hai_remain == 0) return 0;
		int[] c = count();
		int t = tsumohai & 077, n = 0;
		// The drawn tile is counted so that four of a kind including it qualify.
		c[t]++;
		for (int k = 0; k < 34 && n < kanable.length; k++) {
			boolean ok = c[k] == 4;
			// Added kan: a pon of k plus at least one more k held.
			for (int i = 0; i < tehai.nakis; i++)
				if (tehai.naki_type[i] == 1 && (tehai.naki_hais[i][0] & 077) == k && c[k] > 0) ok = true;
			// リーチ後はツモ牌での暗槓だけ（rule.kan_after_reach）
			if (ok && reach_flag != 0) ok = k == t && c[k] == 4 && reach_kan_ok(k);
			if (!ok) continue;
			// Slot 13 when k is the drawn tile's kind; otherwise the lowest hand index holding k.
			int p = 13;
			for (int i = tehai.tehai_max - 1; i >= 0 && k != t; i--)
				if ((tehai.tehai[i] & 077) == k) p = i;
			kanable[n++] = p;
		}
		return n;
	}

	/** リーチ後の暗槓 k（手の内に3枚）：1 = 待ちが変わらない、2 = 面子構成が変わらない（どの和了形でも k が刻子） */
	private boolean reach_kan_ok(int k) {
		// Mode 0 forbids kan after reach.
		int mode = app_instance.rule.kan_after_reach;
		if (mode == 0) return false;
		int[] c = count();
		for (int w = 0; w < 34; w++) {
			if (mode == 1) {
				// Mode 1 removes the three held k (the kan becomes a meld, so shanten counts one
				// more set) and checks, for every kind w, that w still completes the hand exactly
				// when it is in machi now.
				c[k] -= 3;
				c[w]++;
				boolean m = shanten(c) < 0;
				c[w]--;
				c[k] += 3;
				if (m != (machi[w] != 0)) return false;
			} else if (machi[w] != 0) {
				c[w]++;
				for (TEHAI t : readings(c)) {
					boolean kou = false;
					for (int j = 0; j < t.akos; j++) kou |= t.ankou[j] == k;
					if (!kou) return false;
				}
				c[w]--;
			}
		}
		return true;
	}

	/** 九種九牌が宣言できるか（最初の巡目、鳴きなし、么九牌が九種以上） */
	public boolean kyushukyuhai_check() {
		// Needs the first turn, no calls and a drawn tile.
		if (!first_turn_flag || tehai.nakis > 0 || tsumohai < 0) return false;
		int[] c = count();
		int n = 0;
		c[tsumohai & 077]++;
		// Counts distinct terminal and honour kinds among the 14 tiles.
		for (int y : RULE.YAOCHU) if (c[y] > 0) n++;
		return n >= 9;
	}

	/** 配牌：手の内に一枚加えて整列（13枚で待ちを更新） */
	public void haipai(int hai) {
		// Waits are computed once the hand reaches 13 tiles.
		tehai.tehai[tehai.tehai_max++] = hai;
		sort();
		if (tehai.tehai_max == 13) update_machi();
	}

	/** 捨て牌の実行：slot は手の位置か 13（ツモ牌）。ツモ牌を手に入れて整列し、待ちを更新。捨てた牌を返す */
	public int sutehai_exec(int slot) {
		// Discarding slot 13 returns tsumohai; any other slot is removed and the drawn tile, if
		// any, joins the hand.
		int h = tsumohai;
		if (slot != 13) {
			h = remove(slot);
			if (tsumohai >= 0) tehai.tehai[tehai.tehai_max++] = tsumohai;
		}
		tsumohai = -1;
		sort();
		update_machi();
		return h;
	}

	/**
	 * 鳴きの実行：type 1 ポン、2 大明槓、3/4/5 チー。チーの 3/4/5 は鳴いた牌が順子の下・中・上
	 * （nakability の 4/8/0x10、koe_req・on_action の 5/6/7 から 2 を引いた値）。option の 64（koe_req の +64、
	 * naki_prepare の 0x100）は手の赤五を晒す変種で、無ければ普通の五を晒して赤五を手に残す。
	 * naki_hais[n][0] が鳴いた牌、from がその席。このあとは手の内から捨てる（tsumohai = -1）
	 */
	public void naki_exec(int type, int hai, int from, int option) {
		// lo is the lowest tile of a chii run: type 3 gives k, 4 gives k-1, 5 gives k-2; type 4 on
		// k = 5 takes 4 and 6.
		int k = hai & 077, n = tehai.nakis, lo = k + 3 - type;
		boolean red = (option & 64) != 0;
		int[] h = tehai.naki_hais[n];
		h[0] = hai;
		if (type <= 2) {
			// A pon takes two tiles, an open kan three.
			for (int j = 1; j <= type + 1; j++) h[j] = take(k, red);
		} else {
			for (int x = lo, j = 1; x < lo + 3; x++) if (x != k) h[j++] = take(x, red);
		}
		// Stored meld codes: 1 pon, 2 chii, 3 open kan; kan_exec adds 4 (added kan) and 5 (closed
		// kan).
		tehai.naki_type[n] = type == 1 ? 1 : type == 2 ? 3 : 2;
		tehai.naki_from[n] = from;
		tehai.nakis++;
		tsumohai = -1;
	}

	/** 暗槓・加槓の実行（slot の牌で）：1 = 暗槓、2 = 加槓、0 = できない。ツモ牌は手の内に入る */
	public int kan_exec(int slot) {
		// k is the kind in the chosen slot, without the red bit.
		int k = (slot == 13 ? tsumohai : tehai.tehai[slot]) & 077, n = tehai.nakis, p = -1;
		int[] c = count();
		// p ends as the last pon of k, or -1.
		if (tsumohai >= 0) c[tsumohai & 077]++;
		for (int i = 0; i < n; i++)
			if (tehai.naki_type[i] == 1 && (tehai.naki_hais[i][0] & 077) == k) p = i;
		// Returns 0 when there are neither four tiles nor a pon with a fourth tile.
		if (c[k] < 4 && (p < 0 || c[k] == 0)) return 0;
		// The drawn tile joins the hand first, so take can pull it like any other.
		if (tsumohai >= 0) tehai.tehai[tehai.tehai_max++] = tsumohai;
		tsumohai = -1;
		int ret = 2;
		if (c[k] == 4) {
			// A closed kan takes all four, preferring non-red tiles first.
			for (int j = 0; j < 4; j++) tehai.naki_hais[n][j] = take(k, false);
			tehai.naki_type[n] = 5;
			tehai.naki_from[n] = player_no;
			tehai.nakis++;
			ret = 1;
		} else {
			// An added kan puts the fourth tile in the pon and retypes it as 4.
			tehai.naki_hais[p][3] = take(k, false);
			tehai.naki_type[p] = 4;
		}
		sort();
		update_machi();
		return ret;
	}

	/**
	 * 和了の判定：hai（ロンの牌、ツモなら tsumohai：まだ手の内に無い牌）で和了したときの役と点数。
	 * 和了形でない、役が無い、役の飜が ba.hanshiba に足りない、先付け（rule.sakizuke）に反するときは null
	 */
	public MJ_Agari agari(int hai, boolean tsumo) {
		// hai is not in the hand yet, so it is added to the counts.
		int[] c = count();
		c[hai & 077]++;
		MJ_Agari a = evaluate(c, hai, tsumo, ba_instance.hanshiba);
		// Sakizuke is checked only for open hands, and only when the rule is on.
		if (a == null || app_instance.rule.sakizuke == 0 || menzen()) return a;
		c[hai & 077]--;
		// For an open hand, if any kind that completes the tiles leaves no yaku (evaluate with
		// minhan 1), the win is refused.
		for (int w = 0; w < 34; w++) {
			if (c[w] == 4) continue;
			c[w]++;
			boolean nashi = shanten(c) < 0 && evaluate(c, w, tsumo, 1) == null;
			c[w]--;
			if (nashi) return null;
		}
		return a;
	}

	/** 手の内（ツモ牌を含む）の向聴数（-1 = 和了形、0 = 聴牌） */
	public int shanten() {
		int[] c = count();
		// Unlike shanten_after, the drawn tile is counted.
		if (tsumohai >= 0) c[tsumohai & 077]++;
		return shanten(c);
	}

	/** slot の牌（13 = ツモ牌）を捨てたときの向聴数 */
	public int shanten_after(int slot) {
		int[] c = count();
		// Slot 13 needs no change, because count() already leaves the drawn tile out.
		if (slot != 13) {
			c[tehai.tehai[slot] & 077]--;
			if (tsumohai >= 0) c[tsumohai & 077]++;
		}
		return shanten(c);
	}

	/** 牌の種類ごとの枚数 c の向聴数。副露の数は枚数から決まる（(14 - 枚数) / 3） */
	public static int shanten(int[] c) {
		// Sets follow from the tile count: 13 or 14 tiles give 0, 11 give 1, 8 give 2.
		int n = 0, p = 0, k = 0;
		for (int x : c) n += x;
		int[] best = { 8 };
		scan(c, 0, 0, new TEHAI(), (14 - n) / 3, null, best);
		// With fewer than 13 tiles melds exist, so seven pairs and kokushi are not considered.
		if (n < 13) return best[0];
		for (int x : c) {
			if (x >= 2) p++;
			if (x > 0) k++;
		}
		// Seven-pairs shanten is 6 - pairs + max(0, 7 - kinds): 5 pairs among 7 kinds give 1.
		return Math.min(best[0], Math.min(6 - p + Math.max(0, 7 - k), kokushi(c)));
	}

	/** 国士無双の向聴数 */
	private static int kokushi(int[] c) {
		// All 13 kinds plus a pair give 13 - 13 - 1 = -1, a complete hand.
		int k = 0, p = 0;
		for (int y : RULE.YAOCHU) {
			if (c[y] > 0) k++;
			if (c[y] > 1) p = 1;
		}
		return 13 - k - p;
	}

	/**
	 * 手を TEHAI t（面子・対子・搭子・孤立牌）に分けながら i 以降を探す。sets は副露の数。i から始まる組は
	 * 種類 g（0 刻子、1 順子、2 対子、3 両面・辺張、4 嵌張）の順に g0 以上を取り、残りの i は孤立牌にする。
	 * out != null：完成形（面子と雀頭一つ）の読みを out に集める。out == null：向聴数の最小を best[0] に
	 */
	private static void scan(int[] c, int i, int g0, TEHAI t, int sets, List<TEHAI> out, int[] best) {
		// Skipping to a new kind resets g0, since the order rule only applies within one kind.
		for (; i < 34 && c[i] == 0; i++) g0 = 0;
		// m counts complete sets, including calls; b counts partial blocks (pairs, adjacent pairs,
		// one-gap pairs).
		int m = sets + t.ass + t.akos, b = t.ts + t.rps + t.kcs, r = i % 9;
		if (i == 34) {
			if (out == null) {
				// 8 - 2m - min(b, 4 - m); with a pair as head, 7 - 2m - min(b - 1, 4 - m). Four
				// sets and one pair give min(0, -1) = -1.
				int sh = 8 - 2 * m - Math.min(b, 4 - m);
				if (t.ts > 0) sh = Math.min(sh, 7 - 2 * m - Math.min(b - 1, 4 - m));
				best[0] = Math.min(best[0], sh);
			} else if (t.ts == 1) {
				TEHAI s = new TEHAI();
				s.copy_from(t);
				out.add(s);
			}
			return;
		}
		// Once a complete hand is found, no lower shanten is possible, so the search stops.
		if (out == null && best[0] < 0) return;
		boolean num = i < 27;
		// g0 fixes the order in which group types may be taken at the same kind, so each split is
		// tried once.
		if (g0 == 0 && c[i] >= 3) {
			c[i] -= 3;
			t.ankou[t.akos++] = i;
			scan(c, i, 0, t, sets, out, best);
			t.akos--;
			c[i] += 3;
		}
		// A run needs rank index below 7, so it stays in one suit.
		if (g0 <= 1 && num && r < 7 && c[i + 1] > 0 && c[i + 2] > 0) {
			c[i]--; c[i + 1]--; c[i + 2]--;
			t.anshun[t.ass++] = i;
			scan(c, i, 1, t, sets, out, best);
			t.ass--;
			c[i]++; c[i + 1]++; c[i + 2]++;
		}
		// In shanten mode sets plus blocks are capped at 5; in reading mode only one pair is
		// allowed.
		if (g0 <= 2 && c[i] >= 2 && (out == null ? m + b < 5 : t.ts == 0)) {
			c[i] -= 2;
			t.toitsu[t.ts++] = i;
			scan(c, i, 2, t, sets, out, best);
			t.ts--;
			c[i] += 2;
		}
		// Reading mode takes no partial blocks or leftover tiles, so any branch with leftovers
		// ends without a result.
		if (out != null) return;
		// d = 1 gives an adjacent block and d = 2 a one-gap block, each limited by g0 and by suit
		// bounds.
		for (int d = 1; d <= 2 && m + b < 5; d++) {
			if (g0 > d + 2 || !num || r + d > 8 || c[i + d] == 0) continue;
			c[i]--; c[i + d]--;
			if (d == 1) t.ryanpen[t.rps++] = i; else t.kanchan[t.kcs++] = i;
			scan(c, i, d + 2, t, sets, out, best);
			if (d == 1) t.rps--; else t.kcs--;
			c[i]++; c[i + d]++;
		}
		// The rest of kind i become isolated tiles and the search moves on to i + 1.
		int x = c[i];
		c[i] = 0;
		for (int j = 0; j < x; j++) t.bara[t.bs++] = i;
		scan(c, i + 1, 0, t, sets, out, best);
		t.bs -= x;
		c[i] = x;
	}

	/** 完成形（4面子1雀頭）の読みのすべて */
	private List<TEHAI> readings(int[] c) {
		List<TEHAI> l = new ArrayList<TEHAI>();
		scan(c, 0, 0, new TEHAI(), tehai.nakis, l, null);
		return l;
	}

	/** 和了形 c（hai で和了）のすべての読みを評価して最も高いもの。役が無い、役の飜が minhan 未満なら null */
	private MJ_Agari evaluate(int[] c, int hai, boolean tsumo, int minhan) {
		MJ_Ba ba = ba_instance;
		// rnd is the round wind kind and jik the seat wind kind; dora starts with the winning
		// tile.
		int w = hai & 077, n = tehai.nakis, rnd = 27 + ba.kyoku / 4 % 4, jik = 27 + cha, dora = dora(hai), suits = 0;
		boolean menzen = menzen(), hon = false, term = false, simple = false, green = true;
		// all adds the called tiles, for yaku based on which kinds appear.
		int[] all = c.clone(), y = new int[RULE.YAKUS];
		MJ_Agari best = null;
		for (int i = 0; i < tehai.tehai_max; i++) dora += dora(tehai.tehai[i]);
		for (int i = 0; i < n; i++)
			for (int j = 0; j < (tehai.naki_type[i] > 2 ? 4 : 3); j++) {
				dora += dora(tehai.naki_hais[i][j]);
				all[tehai.naki_hais[i][j] & 077]++;
			}
		y[RULE.YK_DORA] = dora;
		// 牌の種類で決まる役
		for (int k = 0; k < 34; k++) {
			if (all[k] == 0) continue;
			if (k >= 27) hon = true;
			else {
				suits |= 1 << k / 9;
				if (yaochu(k)) term = true; else simple = true;
			}
			// Green allows only kinds 19, 20, 21, 23, 25 and 32.
			if (k != 32 && (k < 19 || k > 25 || k == 22 || k == 24)) green = false;
		}
		// Tanyao requires no honours and no terminals.
		if (!hon && !term) y[RULE.YK_TANYAO] = 1;
		// With one suit, honitsu is chosen if honours appear, otherwise chinitsu.
		if (Integer.bitCount(suits) == 1) y[hon ? RULE.YK_HONITSU : RULE.YK_CHINITSU] = 1;
		if (suits == 0) y[RULE.YK_TSUISO] = 1;
		if (!simple && !hon) y[RULE.YK_CHINROUTOU] = 1;
		if (!simple && hon && term) y[RULE.YK_HONROUTOU] = 1;
		if (green) y[RULE.YK_RYUISO] = 1;
		// 状況役
		if (reach_flag != 0) y[reach_flag == 2 ? RULE.YK_DOUBLEREACH : RULE.YK_REACH] = 1;
		if (reach_flag != 0 && ippatsu_flag) y[RULE.YK_IPPATSU] = 1;
		if (tsumo) {
			y[RULE.YK_TSUMO] = 1;
			if (rinshan_flag) y[RULE.YK_RINSHAN] = 1;
			else if (ba.hai_remain == 0) y[RULE.YK_HAITEI] = 1;
			if (first_turn_flag) y[cha == 0 ? RULE.YK_TENHO : RULE.YK_CHIHO] = 1;
		} else {
			if (ba.hai_remain == 0) y[RULE.YK_HOTEI] = 1;
			if (chankan_flag) y[RULE.YK_CHANKAN] = 1;
			if (first_turn_flag) y[RULE.YK_RENHO] = 1;
		}
		// 七対子・国士無双・十三不塔
		int pairs = 0, kinds = 0, kt = 0, ps = 0;
		// The thirteen-unconnected yaku needs a closed first-turn tsumo; the loop clears it on any
		// triplet or any tile with a neighbour one or two ranks up.
		boolean daisharin = true, sputo = n == 0 && tsumo && first_turn_flag;
		for (int k = 0; k < 34; k++) {
			if (c[k] == 2) pairs++;
			// Daisharin needs exactly two of each kind 10 to 16.
			if (k > 9 && k < 17 && c[k] != 2) daisharin = false;
			if (c[k] > 2 || k < 27 && c[k] > 0 && (k % 9 < 8 && c[k + 1] > 0 || k % 9 < 7 && c[k + 2] > 0)) sputo = false;
		}
		for (int k : RULE.YAOCHU) {
			if (c[k] > 0) kinds++;
			kt += c[k];
		}
		// Seven pairs needs seven kinds with exactly two tiles each, so four of a kind is not two
		// pairs; it is scored at 25 fu.
		if (pairs == 7) {
			int[] z = y.clone();
			z[RULE.YK_CHITOI] = 1;
			if (daisharin) z[RULE.YK_DAISHARIN] = 1;
			best = finish(z, true, 25, minhan, best);
		}
		// Kokushi needs all 13 kinds, with all 14 tiles among them.
		if (kinds == 13 && kt == 14) {
			int[] z = y.clone();
			z[RULE.YK_KOKUSHI] = 1;
			best = finish(z, true, 30, minhan, best);
		}
		if (sputo && pairs == 1) {
			int[] z = new int[RULE.YAKUS];
			z[RULE.YK_SISANPUTO] = 1;
			best = finish(z, true, 30, minhan, best);
		}
		// 九蓮宝燈
		boolean churen = n == 0 && Integer.bitCount(suits) == 1 && !hon;
		int s = Integer.numberOfTrailingZeros(suits) * 9;
		for (int j = 0; j < 9 && churen; j++) churen = c[s + j] >= (j == 0 || j == 8 ? 3 : 1);
		// 4面子1雀頭の読みごと、和了牌の入った面子（-1 = 雀頭）ごとに評価
		for (TEHAI t : readings(c)) for (int p = -1; p < 4; p++) {
			int[] gt = new int[4], gh = new int[4], z = y.clone(), sq = new int[34], tr = new int[34];
			boolean[] go = new boolean[4];
			int g = 0, jan = t.toitsu[0], wf = 2;
			for (int i = 0; i < n; i++, g++) {
				int ty = tehai.naki_type[i];
				// Meld codes map to group types: chii becomes 0 (run), pon 1 (triplet), kans 2.
				gt[g] = ty == 2 ? 0 : ty == 1 ? 1 : 2;
				gh[g] = Math.min(tehai.naki_hais[i][0] & 077, Math.min(tehai.naki_hais[i][1] & 077, tehai.naki_hais[i][2] & 077));
				// Only a closed kan counts as concealed.
				go[g] = ty != 5;
			}
			for (int j = 0; j < t.ass; j++) gh[g++] = t.anshun[j];
			for (int j = 0; j < t.akos; j++, g++) {
				gt[g] = 1;
				gh[g] = t.ankou[j];
			}
			if (p < 0) {
				if (jan != w) continue;
			} else {
				int h = gh[p];
				// The winning group must be a closed group holding w. For a run, w in the middle,
				// 7 in 789 or 3 in 123 keeps the 2 wait fu; any other run wait sets wf to 0. A
				// pair wait also keeps 2.
				if (p < n || (gt[p] == 1 ? h != w : w < h || w > h + 2)) continue;
				// Winning on a triplet is a two-pair wait with no wait fu, and ron makes that
				// triplet count as open.
				if (gt[p] == 1) {
					wf = 0;
					go[p] = !tsumo;
				} else if (w != h + 1 && (w != h || h % 9 != 6) && (w != h + 2 || h % 9 != 0)) wf = 0;
			}
			// Base 20 plus wait fu; the pair adds 2 for a dragon, 2 for the round wind and 2 for
			// the seat wind, so a double-wind pair adds 4.
			int seqs = 0, kans = 0, anko = 0, fu = 20 + wf, jf = (jan >= 31 ? 2 : 0) + (jan == rnd ? 2 : 0) + (jan == jik ? 2 : 0), peko = 0;
			boolean ch = yaochu(jan);
			for (int i = 0; i < 4; i++) {
				int h = gh[i];
				if (gt[i] == 0) {
					seqs++;
					sq[h]++;
					// Outside-hand yaku allow only 123 or 789 runs.
					if (h % 9 != 0 && h % 9 != 6) ch = false;
					continue;
				}
				// Triplet fu: 2 for simples, 4 for terminals or honours, doubled if concealed,
				// times 4 for a kan. A concealed honour kan gives 4*2*4 = 32.
				int f = yaochu(h) ? 4 : 2;
				tr[h] = 1;
				if (!yaochu(h)) ch = false;
				if (!go[i]) {
					anko++;
					f *= 2;
				}
				if (gt[i] == 2) {
					kans++;
					f *= 4;
				}
				fu += f;
				// One yakuhai count per dragon triplet, plus one each for round wind and seat
				// wind.
				z[RULE.YK_FANPAI] += (h >= 31 ? 1 : 0) + (h == rnd ? 1 : 0) + (h == jik ? 1 : 0);
			}
			if (ch && seqs > 0) z[hon ? RULE.YK_CHANTA : RULE.YK_JUNCHAN] = 1;
			for (int k = 0; k < 27; k++) {
				// peko counts pairs of identical runs.
				peko += sq[k] / 2;
				if (sq[k] > 2) z[sq[k] > 3 ? RULE.YK_ISSHOKUYONJUN : RULE.YK_ISSHOKUSANJUN] = 1;
				if (k < 9 && sq[k] * sq[k + 9] * sq[k + 18] > 0) z[RULE.YK_SANSHOKUDOUJUN] = 1;
				if (k < 9 && tr[k] + tr[k + 9] + tr[k + 18] == 3) z[RULE.YK_SANSHOKUDOUKOU] = 1;
				if (k % 9 == 0 && sq[k] * sq[k + 3] * sq[k + 6] > 0) z[RULE.YK_ITTSU] = 1;
				// Three consecutive triplets give sanrenkou, or surenkou if a fourth follows.
				if (k % 9 < 7 && tr[k] + tr[k + 1] + tr[k + 2] == 3)
					z[k % 9 < 6 && tr[k + 3] > 0 ? RULE.YK_SURENKOU : RULE.YK_SANRENKOU] = 1;
			}
			if (z[RULE.YK_SURENKOU] > 0) z[RULE.YK_SANRENKOU] = 0;
			if (peko > 0 && z[RULE.YK_ISSHOKUYONJUN] + z[RULE.YK_ISSHOKUSANJUN] == 0) z[peko > 1 ? RULE.YK_RYANPEKO : RULE.YK_IPEKO] = 1;
			if (seqs == 0) z[RULE.YK_TOITOI] = 1;
			if (anko > 2) z[anko == 4 ? RULE.YK_SUANKOU : RULE.YK_SANANKOU] = 1;
			if (kans > 2) z[kans == 4 ? RULE.YK_SUKANTSU : RULE.YK_SANKANTSU] = 1;
			int d = tr[31] + tr[32] + tr[33], kaze = tr[27] + tr[28] + tr[29] + tr[30];
			if (d == 3) z[RULE.YK_DAISANGEN] = 1;
			if (d == 2 && jan >= 31) z[RULE.YK_SHOUSANGEN] = 1;
			if (kaze == 4 || kaze == 3 && jan >= 27 && jan < 31) z[RULE.YK_SUSHIHO] = 1;
			// Pinfu: four runs, a two-sided wait and no pair fu, on ron or when rule.pinzumo
			// allows tsumo.
			if (seqs == 4 && wf == 0 && jf == 0 && (!tsumo || app_instance.rule.pinzumo != 0)) z[RULE.YK_PINFU] = 1;
			if (churen) z[RULE.YK_CHUREN] = 1;
			// A concealed ron adds 10 fu.
			if (menzen && !tsumo) fu += 10;
			// Tsumo adds 2 fu except for a closed pinfu whose closed han value is non-zero.
			if (tsumo && !(menzen && z[RULE.YK_PINFU] > 0 && (app_instance.rule.yaku_han[RULE.YK_PINFU] & 15) != 0)) fu += 2;
			// Pair fu is added, then the total is rounded up to tens: 32 becomes 40.
			fu = (fu + jf + 9) / 10 * 10;
			// A 20-fu ron (open pinfu shape) is scored as 30 fu.
			best = finish(z, menzen, fu == 20 && !tsumo ? 30 : fu, minhan, best);
		}
		return best;
	}

	/** 役 z（役ごとの数、YK_DORA はドラの枚数）を rule.yaku_han で飜にし、点数を付けて best と比べる */
	private MJ_Agari finish(int[] z, boolean menzen, int fu, int minhan, MJ_Agari best) {
		RULE r = app_instance.rule;
		MJ_Agari a = new MJ_Agari();
		int han = 0, ym = 0;
		for (int i = 0; i < RULE.YAKUS; i++) {
			// yaku_han packs the closed value in bits 0-3 and the open value in bits 4-7; 13 marks
			// a yakuman.
			int v = r.yaku_han[i] >> (menzen ? 0 : 4) & 15;
			if (z[i] == 0 || v == 0) continue;
			// A yakuman is stored as 13; other yaku store value times count, as with dora.
			a.yaku_han[i] = v == 13 ? 13 : v * z[i];
			if (v == 13) ym += 13;
			else if (i != RULE.YK_DORA) han += v * z[i];
		}
		// Any yakuman drops the normal yaku; base is 8000 per yakuman, so a double gives 16000.
		if (ym > 0) {
			for (int i = 0; i < RULE.YAKUS; i++) if (a.yaku_han[i] != 13) a.yaku_han[i] = 0;
			a.han = ym;
			a.yakuman = ym / 13;
			a.base = 8000 * a.yakuman;
		} else {
			// han leaves out dora here, so dora alone never qualifies as a win.
			if (han == 0 || han < minhan) return best;
			han += a.yaku_han[RULE.YK_DORA];
			a.han = han;
			a.base = MJ_Agari.base(han, fu);
			// With the rule on, 30 fu 4 han and 60 fu 3 han are raised to a base of 2000.
			if (r.nananana_mangan != 0 && (fu == 30 && han == 4 || fu == 60 && han == 3)) a.base = 2000;
		}
		a.fu = fu;
		a.oya = cha == 0;
		// The best is chosen by base, then han, then fu.
		if (best == null || a.base > best.base || a.base == best.base && (a.han > best.han || a.han == best.han && a.fu > best.fu)) return a;
		return best;
	}

	/** 牌 t のドラの数（ドラ、リーチ中は裏ドラ、赤五） */
	private int dora(int t) {
		// A red five counts 1; ura dora count only for a reaching player.
		int d = (t & 0x40) != 0 ? 1 : 0;
		for (int i = 0; i < ba_instance.doras; i++) if (ba_instance.get_dora(i) == (t & 077)) d++;
		for (int i = 0; i < ba_instance.uradoras && reach_flag != 0; i++) if (ba_instance.get_uradora(i) == (t & 077)) d++;
		return d;
	}

	/**
	 * Honours, and ranks 1 and 9 of each suit.
	 */
	static boolean yaochu(int k) {
		return k >= 27 || k % 9 == 0 || k % 9 == 8;
	}

	/** 門前か（暗槓のほかに副露が無い） */
	boolean menzen() {
		// Only closed kans keep a hand concealed.
		for (int i = 0; i < tehai.nakis; i++) if (tehai.naki_type[i] != 5) return false;
		return true;
	}

	/** 手の内（ツモ牌を除く）の種類ごとの枚数 */
	private int[] count() {
		int[] c = new int[34];
		for (int i = 0; i < tehai.tehai_max; i++) c[tehai.tehai[i] & 077]++;
		return c;
	}

	/** 手の内の 13 枚から待ち（machi）と国士無双の聴牌（mc_kokushi_flag）を求める */
	private void update_machi() {
		int[] c = count();
		for (int k = 0; k < 34; k++) {
			// Each kind is tried as the 14th tile; a complete shape marks it as a wait.
			c[k]++;
			machi[k] = shanten(c) < 0 ? 1 : 0;
			c[k]--;
		}
		// Kokushi shanten 0 on the 13 closed tiles means a kokushi tenpai.
		tehai.mc_kokushi_flag = tehai.nakis == 0 && kokushi(c) == 0;
	}

	/** 手の内から種類 k の牌を一枚抜く（red なら赤五を、そうでなければ普通の牌を優先） */
	private int take(int k, boolean red) {
		int p = -1;
		// Picks the last index whose red bit matches red, or else the first tile of kind k found.
		for (int i = 0; i < tehai.tehai_max; i++)
			if ((tehai.tehai[i] & 077) == k && (p < 0 || ((tehai.tehai[i] & 0x40) != 0) == red)) p = i;
		return remove(p);
	}

	private int remove(int p) {
		int h = tehai.tehai[p];
		// tehai_max is decremented first, so the copy length is the number of tiles after p.
		System.arraycopy(tehai.tehai, p + 1, tehai.tehai, p, --tehai.tehai_max - p);
		return h;
	}

	/** 手の内を種類順に整列（赤五は普通の五の後） */
	private void sort() {
		int[] t = tehai.tehai;
		// The sort key is kind*2 plus the red bit, so red 5p (key 27) follows normal 5p (key 26).
		for (int i = 1; i < tehai.tehai_max; i++)
			for (int j = i; j > 0 && ((t[j - 1] & 077) << 1 | t[j - 1] >> 6) > ((t[j] & 077) << 1 | t[j] >> 6); j--) {
				int x = t[j];
				t[j] = t[j - 1];
				t[j - 1] = x;
			}
	}

	//--------------------------------------------------------------------------------
	//  ゲームからの呼び出し
	//--------------------------------------------------------------------------------

	/** 捨て牌の選択（コードは MJ_App.Game が解釈する） */
	protected abstract int sutehai_sub();

	public abstract boolean IsLocalPlayer();

	/**
	 * Default for non-remote players.
	 */
	public boolean IsRemote() { return false; }

	public abstract int chankan_req(int hai, int no);

	public abstract int koe_req(int no);

	public abstract int naki(int no_from);

	public int on_action(int action, int playerno, int fromno, int selection) {
		// Default: no reaction, returns 0.
		return 0;
	}

	public void on_start_hanchan() {
	}

	/** 局の開始：手牌と状態を初期化 */
	public void on_start_kyoku() {
		// Hand and flags reset per hand; name and score are kept.
		tehai.tehai_max = 0;
		tehai.mc_kokushi_flag = false;
		tehai.nakis = 0;
		ippatsu_flag = rinshan_flag = chankan_flag = first_turn_flag = furiten_flag = false;
		tsumohai = -1;
		reach_flag = 0;
		naki_prepare = 0;
		for (int i = 0; i < 34; i++) machi[i] = 0;
	}

	public void on_end_kyoku() {
	}

	public void on_end_hanchan(int rank) {
	}

	/** 場所決め：空いている場所（ranks[i] >= 4）を選ぶ */
	public int bashogime(int[] ranks) {
		// Picks the first free place.
		for (int i = 0; i < 4; i++)
			if (ranks[i] >= 4) return i;
		return -1;
	}

	/** 新しいプレイヤーの参加を確認（-512 = 変化なし）。サーバでこの席の参加者が抜けていたら、引き継いで 65536（もう一度聞く） */
	public int WaitNewPlayer() {
		MJ_App a = app_instance;
		// 65536 is returned only when this is a server with a network interface and net_hikitsugi
		// takes over the seat.
		return a.server_flag && a.netIF != null && a.net_hikitsugi(player_no) ? 65536 : -512;
	}

	public abstract String getUsdFname();

	public abstract Class getClassForSave();

	/** 引継ぎ処理 */
	public boolean on_hikitsugi() {
		// Default: hand-over always succeeds.
		return true;
	}
}
