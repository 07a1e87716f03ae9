package jp.gr.java_conf.ishihata.maujong;

/**
 * 和了の評価結果（役、飜、符、点数）
 */
public class MJ_Agari {
	/** 役ごとの飜数（RULE.YK_ の位置、役満は 13 の倍数）。YK_DORA はドラ・裏ドラ・赤五の合計 */
	public int[] yaku_han = new int[RULE.YAKUS];
	/** 合計の飜数（ドラを含む）と符、役満の倍数（0 = 役満でない） */
	public int han, fu, yakuman;
	/** 和了者が親か */
	public boolean oya;
	/** 基本点（符 × 2^(飜+2)、満貫以上は 2000/3000/4000/6000/8000×役満の倍数） */
	public int base;

	/** 飜（ドラを含む）と符の基本点：満貫 2000 まで、跳満 3000、倍満 4000、三倍満 6000、13飜以上は 8000 */
	static int base(int han, int fu) {
		return han >= 13 ? 8000 : han >= 11 ? 6000 : han >= 8 ? 4000 : han >= 6 ? 3000 : Math.min(2000, fu << han + 2);
	}

	/** ロンの点数（100点単位） */
	public int ron_point() {
		return (base * (oya ? 6 : 4) + 99) / 100;
	}

	/** ツモのときに payer_oya（親か子か）が払う点数（100点単位） */
	public int tsumo_point(boolean payer_oya) {
		return (base * (oya || payer_oya ? 2 : 1) + 99) / 100;
	}
}
