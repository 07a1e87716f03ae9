package jp.gr.java_conf.ishihata.maujong;

/**
 * プレイヤーの手牌（手の内の牌と副露）
 */
public class MJ_Tehai {
	/** 手の内の牌（下位6ビットが種類、0x40 が赤五）。整列済み */
	public int[] tehai = new int[14];
	public int tehai_max;
	/** 国士無双の待ちか */
	public boolean mc_kokushi_flag;
}
