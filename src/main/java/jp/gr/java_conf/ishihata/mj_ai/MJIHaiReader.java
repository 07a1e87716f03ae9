package jp.gr.java_conf.ishihata.mj_ai;

/**
 * AIから見た牌（読み取り専用）
 */
public interface MJIHaiReader {
	/** 牌の種類 0-33 */
	int getHaiNo();
	/** 属性を持つか。1 = 赤五 */
	boolean hasAttribute(int attr);
}
