/*
 * Default AI that the game drives through callbacks. onStartKyoku stores kyoku and cha for call
 * decisions. onSutehai tries every discard through iface.getShanten and keeps the one with the
 * lowest shanten, breaking ties with the lowest value. Subclasses change behaviour by overriding
 * reach and naki.
 */
package jp.gr.java_conf.ishihata.mj_ai;

import jp.gr.java_conf.ishihata.maujong.MIPIface;

/**
 * 標準のAI。ai_list の各クラスの基底クラス。
 * 向聴数が下がる（同じなら孤立した）牌を捨て、和了れるときは和了り、聴牌すればリーチする。
 */
public class MJ_AI {
	protected MIPIface iface;
	/** 局数と自風（onStartKyoku） */
	protected int kyoku, cha;

	public boolean initialize(MIPIface piface) {
		iface = piface;
		return true;
	}

	public String getName() {
		return "標準AI";
	}

	public boolean isExchangeable() {
		return true;
	}

	/** 捨て牌の選択（getTehai() の位置か 13 = ツモ切り、|0x200 リーチ、2048 ツモ、4096 九種九牌） */
	public int onSutehai(MJITehaiReader tehai, MJIHai tsumo) {
		// Checked in order: win on the drawn tile, then discard the drawn tile when in reach, then
		// declare kyushu when getShanten(13) is at least 3.
		if (tsumo != null && iface.canAgari()) return 2048;
		if (iface.isReach()) return 13;
		if (tsumo != null && iface.canKyushu() && iface.getShanten(13) >= 3) return 4096;
		MJIHaiReader[] hais = tehai.getTehai();
		int best = -1, best_shanten = 99, best_value = 99;
		// i = -1 is the drawn tile at index 13 and is tried first. Because the comparison is
		// strict, ties keep the earlier candidate.
		for (int i = (tsumo != null) ? -1 : 0; i < hais.length; i++) {
			int index = (i < 0) ? 13 : i;
			MJIHaiReader hai = (i < 0) ? tsumo : hais[i];
			int s = iface.getShanten(index);
			int v = value(hais, tsumo, hai);
			if (s < best_shanten || (s == best_shanten && v < best_value)) {
				best = index;
				best_shanten = s;
				best_value = v;
			}
		}
		// 0x200 is combined with the chosen index only at tenpai.
		if (best_shanten == 0 && iface.canReach() && reach()) return best | 0x200;
		return best;
	}

	/** 牌の価値：同じ牌と近い数牌の数（赤五は高い）。小さいほど先に捨てる */
	protected int value(MJIHaiReader[] hais, MJIHai tsumo, MJIHaiReader hai) {
		// A red five starts at 5. Each identical tile adds 3, and a same-suit number at distance 1
		// or 2 adds 2 or 1. Example: a 5 with a 4 and a 6 of its suit scores 4.
		int k = hai.getHaiNo(), v = hai.hasAttribute(1) ? 5 : 0;
		for (int i = -1; i < hais.length; i++) {
			MJIHaiReader h = (i < 0) ? tsumo : hais[i];
			if (h == null || h == hai) continue;
			int d = Math.abs(h.getHaiNo() - k);
			if (d == 0) v += 3;
			else if (k < 27 && d <= 2 && h.getHaiNo() / 9 == k / 9) v += 3 - d;
		}
		return v;
	}

	/** 聴牌したときにリーチするか */
	protected boolean reach() {
		return true;
	}

	/**
	 * 他家の行動への応答：和了れるならロン、捨て牌には naki で鳴きを選ぶ
	 */
	public int onAction(int action, int index, int from_index, MJIHai hai) {
		if (index == 0 || hai == null) return 0;
		if (iface.canAgari()) return 524288;
		if ((action == 256 || action == 512) && !iface.isReach())
			return naki(hai.getHaiNo(), index == 3);
		return 0;
	}

	/** 鳴きの選択：自分の役牌を対子で持っていればポン */
	protected int naki(int k, boolean fromLeft) {
		// Example: kyoku 5 makes 27 + 5/4 = 28 count as a yakuhai.
		boolean yakuhai = k >= 31 || k == 27 + cha || k == 27 + kyoku / 4;
		return (yakuhai && count(k) >= 2) ? 8192 : 0;
	}

	/** 手の内の k の枚数 */
	protected int count(int k) {
		int n = 0;
		for (MJIHaiReader h : iface.getTehai().getTehai())
			if (h.getHaiNo() == k) n++;
		return n;
	}

	public void onStartGame() {
	}

	public void onStartKyoku(int kyoku, int cha) {
		this.kyoku = kyoku;
		this.cha = cha;
	}

	public void onEndKyoku(int reason, int[] scores) {
	}

	public void onEndGame(int rank, int score) {
	}

	/** 場所決め：空いている場所を選ぶ */
	public int onBashogime(int[] ranks) {
		for (int i = 0; i < 4; i++)
			if (ranks[i] >= 4) return i;
		return -1;
	}

	public boolean onExchange(int type) {
		return true;
	}
}
