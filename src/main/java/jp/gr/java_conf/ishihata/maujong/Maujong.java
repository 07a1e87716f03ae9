/*
 * Command-line entry point: it stops if the runtime is older than 1.3 or the application fails to
 * initialise. Otherwise it shows the logo and loops on game_condition until that becomes zero,
 * then closes the interface and exits the process.
 */
package jp.gr.java_conf.ishihata.maujong;

import jp.gr.java_conf.ishihata.common.CheckJRE;

public class Maujong {
	public static final String game_name = "まうじゃん for Java";
	public static final String version   = "0.9.1.6";
	public static final String copyright = "Copyright (C) 1997-2004 Taro Yamada";
	public static final String def_file = "def.properties";
	public static String codebase_url = "file:";

	public static void main(String args[]){
		//1.3以上のみ動作（バージョンチェック）
		if (new CheckJRE().checkJRE(1, 3) == false)
			return;

		//アプレットのインスタンス作成
		MJ_App app = new MJ_App();

		//アプレット開始
		if (app.initialize() == false)
			return;

		app.iface.ExeProcess();
		app.iface.PutGameLogo();
		app.start_check();

		while(true){
			if (app.game_condition == 0)
				break;
			else if ((app.game_condition & 2) != 0){
				// A value with bit 2 set asks for a game. Resetting it to 1 first means each
				// request runs one game, while other non-zero values only handle pending messages.
				app.game_condition = 1;
				app.Game();
			} else {
				app.iface.PickMessage();
			}
		}

		app.iface.end_game();
		System.out.println("Exit program.");
		try{
			// 強制終了
			System.exit(0);
		} catch (Exception e){
		}
	}
}
