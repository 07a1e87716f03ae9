/*
 * Answers a call offer for tile k with one flag: pon is checked before the three chii shapes, and
 * 0 means no call.
 */
package jp.gr.java_conf.ishihata.mj_ai;

/**
 * 鳴けるときはいつも鳴くAI（ポン、上家からはチー）
 */
public class MJ_AI_Naki extends MJ_AI {
	public String getName() {
		return "鳴きAI";
	}

	protected int naki(int k, boolean fromLeft) {
		if (count(k) >= 2) return 8192;
		if (!fromLeft || k >= 27) return 0;
		// n is the rank 0–8 inside the suit; the range checks keep k-2..k+2 in that suit, so for
		// k=8 (9m, n=8) only the k-2, k-1 shape is possible.
		int n = k % 9;
		// チーの種類 3/4/5：鳴いた牌が順子の下/中/上
		if (n <= 6 && count(k + 1) > 0 && count(k + 2) > 0) return 16384;
		if (n >= 1 && n <= 7 && count(k - 1) > 0 && count(k + 1) > 0) return 32768;
		if (n >= 2 && count(k - 2) > 0 && count(k - 1) > 0) return 65536;
		return 0;
	}
}
