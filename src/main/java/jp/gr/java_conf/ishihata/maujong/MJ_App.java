package jp.gr.java_conf.ishihata.maujong;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

/**
 * アプリケーション本体（設定、対局の進行）
 */
public class MJ_App {
	public MJ_Interface iface;
	public MJ_Ba ba;
	public RULE rule;
	/** 0 = 終了、bit 1 = 対局中、bit 2 = 新規対局の要求 */
	public volatile int game_condition = 1;
	/** 1 = 対局中 */
	public int state;

	public boolean server_flag, client_flag;
	public NetIF netIF;
	public int netMessageCount;
	public boolean netKyokuLogRepeatFlag;
	public ByteArrayInputStream netKyokuLogInput;
	public PrintStream netKyokuLogOutput = new PrintStream(OutputStream.nullOutputStream());

	public MJ_Player[] player = new MJ_Player[4];
	/** ローカルの人間のプレイヤー（居なければ null） */
	public MJ_Player thisPlayer;
	/** 画面の下に表示する席 */
	public int kijun_plno;
	/** この局の点数の増減（100点単位） */
	public int[] sc_inc = new int[4];
	public int reason_end_kyoku;

	/** AIのクラス */
	public Vector ai_list = new Vector();
	/** 各席のクラス（設定） */
	public Class[] mentsu = new Class[4];
	/** ユーザープレイヤーの一覧（{名前, ファイル}） */
	public Vector user_player_list = new Vector();
	public String usd_fname;
	public boolean autoshufl_flag;
	public boolean reachauto_flag;
	public boolean nozokichat_ok;
	public MJD_Chat dlgChat;

	/** 設定ファイルの内容 */
	Properties settings = new Properties();

	/** 設定を読み込み、画面と卓を作る */
	public boolean initialize() {
		try (InputStream in = new File(Maujong.def_file).exists() ? new FileInputStream(Maujong.def_file)
				: MJ_App.class.getResourceAsStream("/" + Maujong.def_file)) {
			settings.load(in);
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
		rule = RULE.fromStringArray(settings.getProperty("rule", "").split(","), 0);
		if (rule == null) return false;
		for (String s : settings.getProperty("ai_list", "").split(",")) {
			try {
				ai_list.add(Class.forName(s.trim()));
			} catch (Exception e) {
				System.out.println("AI class " + s + " is not found.");
			}
		}
		for (int i = 0; i < 4; i++) {
			try {
				mentsu[i] = Class.forName(settings.getProperty("mentsu" + i));
			} catch (Exception e) {
				mentsu[i] = MJ_AI.class;
			}
		}
		usd_fname = settings.getProperty("usd_fname");
		autoshufl_flag = Boolean.parseBoolean(settings.getProperty("autoshufl"));
		server_flag = Boolean.parseBoolean(settings.getProperty("server"));
		client_flag = Boolean.parseBoolean(settings.getProperty("client"));

		new File(MJ_Player.T_USD_DIRECTORY).mkdirs();
		new File(MJ_Player.USD_DIRECTORY).mkdirs();
		user_player_list.add(new String[] { "ゲスト", null });
		File[] files = new File(MJ_Player.USD_DIRECTORY).listFiles();
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File f : files) {
				MJ_PlayerInfo info = new MJ_PlayerInfo();
				if (f.getName().endsWith(".usd") && info.Load(f.getPath()))
					user_player_list.add(new String[] { info.name, f.getPath() });
			}
		}

		ba = new MJ_Ba(this);
		iface = new MJ_Interface(this);
		return true;
	}

	/** 開始時の確認：選ばれているユーザーファイルが無ければゲストに戻す */
	public void start_check() {
		if (usd_fname != null && !new File(usd_fname).exists())
			usd_fname = null;
	}

	/** 設定を def.properties に書き出す */
	public boolean saveSettings() {
		for (int i = 0; i < 4; i++)
			settings.setProperty("mentsu" + i, mentsu[i].getName());
		if (usd_fname != null)
			settings.setProperty("usd_fname", usd_fname);
		else
			settings.remove("usd_fname");
		settings.setProperty("autoshufl", Boolean.toString(autoshufl_flag));
		settings.setProperty("server", Boolean.toString(server_flag));
		settings.setProperty("client", Boolean.toString(client_flag));
		settings.setProperty("rule", rule.toString());
		try (OutputStream out = new FileOutputStream(Maujong.def_file)) {
			settings.store(out, Maujong.game_name);
			return true;
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
	}

	/** 対局（半荘）を一回行う */
	public void Game() {
		// filled by the game issue (4)
	}

	/** 受信したメッセージを一つ取り出す（from < 0 = プレイヤー以外から） */
	public boolean GetNetMessage(int[] from, int[] to, byte[] buf, int[] len) {
		return false; // filled by the network issue (7)
	}

	/** 全マシンの同期を取る */
	public void Synchronize() {
		// filled by the network issue (7)
	}

	/** チャットを送る */
	public void SendChatMessage(int plno, String str) {
		// filled by the network issue (7)
	}
}
