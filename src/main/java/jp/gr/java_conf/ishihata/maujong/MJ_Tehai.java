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
	/** 副露の数と各副露：種類（1 ポン、2 チー、3 大明槓、4 加槓、5 暗槓）、牌（槓は4枚）、鳴いた相手の席 */
	public int nakis;
	public int[] naki_type = new int[4];
	public int[][] naki_hais = new int[4][4];
	public int[] naki_from = new int[4];
}
