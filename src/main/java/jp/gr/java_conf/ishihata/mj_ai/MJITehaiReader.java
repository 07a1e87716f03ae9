package jp.gr.java_conf.ishihata.mj_ai;

/**
 * AIから見た手牌（読み取り専用）
 */
public interface MJITehaiReader {
	/** 手の内の牌（副露を除く）。tehai_max 枚 */
	MJIHaiReader[] getTehai();
}
