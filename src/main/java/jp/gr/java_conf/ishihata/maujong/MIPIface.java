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

	public void setParams(MJ_App papp, MJP_Computer pplayer) {
		app = papp;
		player = pplayer;
	}

	/** 手の内の牌（tehai.tehai の順） */
	public MJITehaiReader getTehai() {
		final MJIHaiReader[] hais = new MJIHaiReader[player.tehai.tehai_max];
		for (int i = 0; i < hais.length; i++)
			hais[i] = new MJIHai(player.tehai.tehai[i] & 077, player.tehai.tehai[i] >> 6);
		return new MJITehaiReader() {
			public MJIHaiReader[] getTehai() {
				return hais;
			}
		};
	}
}
