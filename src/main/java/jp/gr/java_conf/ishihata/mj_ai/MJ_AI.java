package jp.gr.java_conf.ishihata.mj_ai;

import jp.gr.java_conf.ishihata.maujong.MIPIface;

/**
 * 標準のAI。ai_list の各クラスの基底クラス
 */
public class MJ_AI {
	protected MIPIface iface;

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

	/** 捨て牌の選択（getTehai() の位置か 13 = ツモ切り） */
	public int onSutehai(MJITehaiReader tehai, MJIHai tsumo) {
		return 13; // filled by the computer players issue (5)
	}

	/** 他家の行動への応答 */
	public int onAction(int action, int index, int state, MJIHai hai) {
		return 0; // filled by the computer players issue (5)
	}

	public void onStartGame() {
	}

	public void onStartKyoku(int kyoku, int cha) {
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
