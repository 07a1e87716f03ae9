/*
 * Standard AI whose reach() returns false, so it never declares reach.
 */
package jp.gr.java_conf.ishihata.mj_ai;

/**
 * リーチしないAI
 */
public class MJ_AI_Dama extends MJ_AI {
	public String getName() {
		return "ダマAI";
	}

	protected boolean reach() {
		return false;
	}
}
