package jp.gr.java_conf.ishihata.maujong;

/**
 * プレイヤーの基底クラス（MJP_User / MJP_Computer / MJP_Remote）
 */
public abstract class MJ_Player {
	/** ユーザープレイヤーの成績ファイルのフォルダ */
	public static String USD_DIRECTORY = "usd";
	/** AIの成績ファイルのフォルダ */
	public static String T_USD_DIRECTORY = "tusd";

	public MJ_App app_instance;
	public MJ_Interface iface_instance;
	public MJ_Ba ba_instance;

	public String name = "";
	/** 席 0-3、4以上は観戦者 */
	public int player_no;
	/** 画面上の位置（kijun_plno からの相対） */
	public int basho_no;
	/** 自風（親からの相対） */
	public int cha;
	public int user_id;
	/** 0 以外 = 空席（自動で打つ） */
	public int auto_flag;
	/** 点数（100点単位） */
	public int score;
	/** ツモ牌（鳴いた後は -1） */
	public int tsumohai = -1;
	public MJ_Tehai tehai = new MJ_Tehai();
	/** 待ち牌（0 以外が待ち） */
	public int[] machi = new int[34];
	/** 0 = リーチなし、1 = リーチ、2 = ダブルリーチ */
	public int reach_flag;
	public int naki_prepare;
	public int agari_sel_state;
	public int agari_sel_hai;
	/** 状況役のフラグ（対局が設定する）：一発、嶺上牌のツモ、槍槓のロン、最初の巡目（鳴きが入る前） */
	public boolean ippatsu_flag, rinshan_flag, chankan_flag, first_turn_flag;

	public MJ_Player(MJ_App papp, MJ_Interface piface) {
		app_instance = papp;
		iface_instance = piface;
		ba_instance = papp.ba;
	}

	//--------------------------------------------------------------------------------
	//  手牌の解析（issue 3 で実装）
	//--------------------------------------------------------------------------------

	/** 捨て牌 hai への鳴きの可否（1 ポン、2 大明槓、4/8/0x10 チー、0x20 ロン） */
	public int nakability(int hai, boolean fromLeft) {
		return 0; // filled by the hands issue (3)
	}

	/** 槓できる手牌の位置を kanable に入れ、その数を返す */
	public int kanability(int[] kanable) {
		return 0; // filled by the hands issue (3)
	}

	/** 九種九牌が宣言できるか */
	public boolean kyushukyuhai_check() {
		return false; // filled by the hands issue (3)
	}

	/** 配牌：手の内に一枚加えて整列 */
	public void haipai(int hai) {
		// filled by the hands issue (3)
	}

	/** 捨て牌の実行：slot は手の位置か 13（ツモ牌）。ツモ牌を手に入れて整列し、待ちを更新。捨てた牌を返す */
	public int sutehai_exec(int slot) {
		return -1; // filled by the hands issue (3)
	}

	/** 鳴きの実行：type 1 ポン、2 大明槓、3/4/5 チー（種類 3/4/5）、option 64 = 赤五を含む変種 */
	public void naki_exec(int type, int hai, int from, int option) {
		// filled by the hands issue (3)
	}

	/** 暗槓・加槓の実行（slot の牌で）：1 = 暗槓、2 = 加槓、0 = できない */
	public int kan_exec(int slot) {
		return 0; // filled by the hands issue (3)
	}

	/** 和了の判定：hai で和了したときの役と点数。和了でない、役が無い、縛りに足りないときは null */
	public MJ_Agari agari(int hai, boolean tsumo) {
		return null; // filled by the hands issue (3)
	}

	/** 手の内の向聴数（-1 = 和了形、0 = 聴牌） */
	public int shanten() {
		return 8; // filled by the hands issue (3)
	}

	//--------------------------------------------------------------------------------
	//  ゲームからの呼び出し
	//--------------------------------------------------------------------------------

	/** 捨て牌の選択（コードは MJ_App.Game が解釈する） */
	protected abstract int sutehai_sub();

	public abstract boolean IsLocalPlayer();

	public boolean IsRemote() { return false; }

	public abstract int chankan_req(int hai, int no);

	public abstract int koe_req(int no);

	public abstract int naki(int no_from);

	public int on_action(int action, int playerno, int fromno, int selection) {
		return 0;
	}

	public void on_start_hanchan() {
	}

	/** 局の開始：手牌と状態を初期化 */
	public void on_start_kyoku() {
		tehai.tehai_max = 0;
		tehai.mc_kokushi_flag = false;
		tsumohai = -1;
		reach_flag = 0;
		naki_prepare = 0;
		for (int i = 0; i < 34; i++) machi[i] = 0;
	}

	public void on_end_kyoku() {
	}

	public void on_end_hanchan(int rank) {
	}

	/** 場所決め：空いている場所（ranks[i] >= 4）を選ぶ */
	public int bashogime(int[] ranks) {
		for (int i = 0; i < 4; i++)
			if (ranks[i] >= 4) return i;
		return -1;
	}

	/** 新しいプレイヤーの参加を確認（-512 = 変化なし） */
	public int WaitNewPlayer() {
		return -512; // filled by the network issue (7)
	}

	public abstract String getUsdFname();

	public abstract Class getClassForSave();

	/** 引継ぎ処理 */
	public boolean on_hikitsugi() {
		return true;
	}
}
