/*
 * Carries a tile number and an attribute bit mask, and hasAttribute tests the mask.
 */
package jp.gr.java_conf.ishihata.mj_ai;

/**
 * AIに渡す牌
 */
public class MJIHai implements MJIHaiReader {
	private int haiNo;
	private int attr;

	public MJIHai(int haiNo, int attr) {
		this.haiNo = haiNo;
		this.attr = attr;
	}

	public int getHaiNo() {
		return haiNo;
	}

	public boolean hasAttribute(int a) {
		return (attr & a) != 0;
	}
}
