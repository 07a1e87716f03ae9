/*
 * Standard AI whose naki() returns 0, so it declines every call.
 */
package jp.gr.java_conf.ishihata.mj_ai;

/**
 * 鳴かないAI
 */
public class MJ_AI_Menzen extends MJ_AI {
	public String getName() {
		return "門前AI";
	}

	protected int naki(int k, boolean fromLeft) {
		return 0;
	}
}
