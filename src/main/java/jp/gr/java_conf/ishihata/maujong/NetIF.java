package jp.gr.java_conf.ishihata.maujong;

/**
 * ネットワーク通信（サーバとクライアント）
 */
public class NetIF {
	MJ_App app;

	public NetIF(MJ_App papp) {
		app = papp;
	}

	/** to のプレイヤーへ送信（-1 = 全員） */
	public void Send(int to, byte[] buf, int len) {
		// filled by the network issue (7)
	}
}
