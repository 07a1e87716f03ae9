/*
 * Lets an AI query one computer seat. setParams must be called first to bind the app and the
 * player. Each later query reads that player's current hand and flags, or asks MJ_App for the
 * reach rule.
 */
package jp.gr.java_conf.ishihata.maujong;

import jp.gr.java_conf.ishihata.mj_ai.MJIHai;
import jp.gr.java_conf.ishihata.mj_ai.MJIHaiReader;
import jp.gr.java_conf.ishihata.mj_ai.MJITehaiReader;

/**
 * AIが自分の手牌と卓の状態を問い合わせる窓口
 */
public class MIPIface {
	MJ_App app;
	MJP_Computer player;

	/**
	 * Both references must be set before any query, since every method dereferences player or app.
	 */
	public void setParams(MJ_App papp, MJP_Computer pplayer) {
		app = papp;
		player = pplayer;
	}

	/** 手の内の牌（tehai.tehai の順） */
	public MJITehaiReader getTehai() {
		// The low six bits of each stored tile are passed as MJIHai's first argument and the bits
		// above as its second. The array is filled once per call, so the returned reader holds a
		// snapshot taken at that moment.
		final MJIHaiReader[] hais = new MJIHaiReader[player.tehai.tehai_max];
		for (int i = 0; i < hais.length; i++)
			hais[i] = new MJIHai(player.tehai.tehai[i] & 077, player.tehai.tehai[i] >> 6);
		return new MJITehaiReader() {
			public MJIHaiReader[] getTehai() {
				return hais;
			}
		};
	}

	/** index の牌（13 = ツモ牌）を捨てたときの向聴数 */
	public int getShanten(int index) {
		return player.shanten_after(index);
	}

	/**
	 * 和了できるか：捨て牌の選択中はツモ牌で、onAction 中は agari_sel_hai でロン（振聴は不可）
	 */
	public boolean canAgari() {
		// With agari_sel_state 0, a tsumo counts only if there is a drawn tile and it completes a
		// winning hand, and it is refused for a furiten reach when bit 2 of furiten_reach is
		// clear.
		if (player.agari_sel_state == 0)	// 振聴リーチのツモがチョンボになるルールではツモらない
			return player.tsumohai >= 0 && player.agari(player.tsumohai, true) != null
				&& !(player.reach_flag != 0 && (app.rule.furiten_reach & 2) == 0 && player.furiten());
		// In any other state the ron answer is bit 0x20 of nakability for agari_sel_hai.
		return (player.nakability(player.agari_sel_hai, false) & 0x20) != 0;
	}

	/** リーチできるか（門前、未リーチ、点棒と山が残っている） */
	public boolean canReach() {
		return app.reach_ok(player);
	}

	public boolean isReach() {
		return player.reach_flag != 0;
	}

	/** 九種九牌が宣言できるか */
	public boolean canKyushu() {
		return player.kyushukyuhai_check();
	}
}
