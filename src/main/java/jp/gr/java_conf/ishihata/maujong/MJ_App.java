/*
 * Runs the application. initialize loads def.properties (from the working directory or the
 * classpath), the AI classes, the seat classes and the user profiles, then builds the table and
 * the window. Game plays one hanchan: it opens the kyoku log, creates seats, draws seats, and
 * alternates kyoku and next_kyoku until the game ends, then ranks the players and adds stats to
 * their .usd files. Inside a kyoku, play alternates draws and discards, gathers call and ron
 * answers, and settles points through pay into score and sc_inc. In network games, NetIF carries
 * the seat draw, the discards and the answers so that all machines agree. game_condition, tested
 * by running(), and mentsu_change let the menu stop a game or swap a seat between discards.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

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
	/**
	 * Starts as a sink that discards its output, so log writes do nothing when no file is open;
	 * close_kyoku_log puts this sink back.
	 */
	public PrintStream netKyokuLogOutput = new PrintStream(OutputStream.nullOutputStream());
	/** 局の記録（牌譜）のファイル：一局 137 バイト（山 136 枚とサイコロ） */
	static final String KYOKU_LOG = "kyoku.log";
	/** 次の対局を牌譜の配牌で行う（メニュー「牌譜から再戦」） */
	public volatile boolean kyoku_log_replay;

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
		// A def.properties in the working directory takes priority over the one on the classpath.
		// If neither can be read, load throws and initialize returns false.
		try (InputStream in = new File(Maujong.def_file).exists() ? new FileInputStream(Maujong.def_file)
				: MJ_App.class.getResourceAsStream("/" + Maujong.def_file)) {
			settings.load(in);
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
		// A null result from fromStringArray aborts startup.
		rule = RULE.fromStringArray(settings.getProperty("rule", "").split(","), 0);
		if (rule == null) return false;
		// Names that fail to load are reported and skipped, so ai_list holds only classes that
		// loaded.
		for (String s : settings.getProperty("ai_list", "").split(",")) {
			try {
				ai_list.add(Class.forName(s.trim()));
			} catch (Exception e) {
				System.out.println("AI class " + s + " is not found.");
			}
		}
		for (int i = 0; i < 4; i++) {
			try {
				// A missing key makes forName throw, so the seat falls back to MJ_AI, as it does
				// for any unloadable class.
				mentsu[i] = Class.forName(settings.getProperty("mentsu" + i));
			} catch (Exception e) {
				mentsu[i] = MJ_AI.class;
			}
		}
		usd_fname = settings.getProperty("usd_fname");
		// parseBoolean gives false for a missing key.
		autoshufl_flag = Boolean.parseBoolean(settings.getProperty("autoshufl"));
		server_flag = Boolean.parseBoolean(settings.getProperty("server"));
		client_flag = Boolean.parseBoolean(settings.getProperty("client"));
		reachauto_flag = Boolean.parseBoolean(settings.getProperty("reachauto"));

		new File(MJ_Player.T_USD_DIRECTORY).mkdirs();
		new File(MJ_Player.USD_DIRECTORY).mkdirs();
		// The guest entry is always first and has no file.
		user_player_list.add(new String[] { "ゲスト", null });
		File[] files = new File(MJ_Player.USD_DIRECTORY).listFiles();
		if (files != null) {
			// Sorting by path keeps the profile list in a stable file-name order; files that fail
			// to load are left out.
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
		// A saved profile path that no longer exists reverts to guest (null).
		if (usd_fname != null && !new File(usd_fname).exists())
			usd_fname = null;
	}

	/** 設定を def.properties に書き出す */
	public boolean saveSettings() {
		// Only the keys owned here are set on the loaded Properties, so other keys such as port
		// survive; put_setting then adds the rule and writes the file.
		for (int i = 0; i < 4; i++)
			settings.setProperty("mentsu" + i, mentsu[i].getName());
		if (usd_fname != null)
			settings.setProperty("usd_fname", usd_fname);
		else
			settings.remove("usd_fname");
		settings.setProperty("autoshufl", Boolean.toString(autoshufl_flag));
		settings.setProperty("server", Boolean.toString(server_flag));
		settings.setProperty("client", Boolean.toString(client_flag));
		settings.setProperty("reachauto", Boolean.toString(reachauto_flag));
		return put_setting("rule", rule.toString());
	}

	/** 対局（半荘）を一回行う */
	public void Game() {
		// Order matters. The log must be open before any kyoku, seats must exist before init_game
		// resets their scores, and seat_draw sets the first dealer.
		start_check();
		open_kyoku_log();
		make_players();
		init_game();
		if (seat_draw())
			while (kyoku() && next_kyoku());
		// Ranking and stats are done only for a game that was not stopped.
		if (running()) end_hanchan();
		state = 0;
		close_kyoku_log();
		iface.table.repaint();
	}

	/** 牌譜：再戦ならファイルの局を読み込む（書き出さない）。でなければファイルを作り直して各局を書き出す */
	void open_kyoku_log() {
		// The replay request is consumed here, so it applies to one game only.
		netKyokuLogRepeatFlag = kyoku_log_replay;
		kyoku_log_replay = false;
		try {
			// If the log cannot be read, normal dealing is used; if it cannot be created, the
			// output stays as it was.
			if (netKyokuLogRepeatFlag) netKyokuLogInput = new ByteArrayInputStream(Files.readAllBytes(Paths.get(KYOKU_LOG)));
			else netKyokuLogOutput = new PrintStream(new FileOutputStream(KYOKU_LOG));
		} catch (IOException e) {
			System.out.println(e);
			netKyokuLogRepeatFlag = false;
		}
	}

	void close_kyoku_log() {
		// Swapping back to the null sink keeps the field usable between games.
		netKyokuLogOutput.close();
		netKyokuLogOutput = new PrintStream(OutputStream.nullOutputStream());
		netKyokuLogRepeatFlag = false;
	}

	/** 局の終わり方（reason_end_kyoku）：1 和了、2 荒牌流局、3 九種九牌の途中流局、4 チョンボ */
	static final int END_AGARI = 1, END_RYUKYOKU = 2, END_TOCHU = 3, END_CHONBO = 4;
	/** 河の印（ba.kawa_condition）：1 リーチ宣言牌、2 鳴かれた牌 */
	static final int KAWA_REACH = 1, KAWA_NAKARE = 2;

	/** この対局の成績（席ごと、終局時に .usd へ足す） */
	MJ_PlayerInfo[] stat = new MJ_PlayerInfo[4];
	/** 起家 */
	int first_oya;
	/** 局の結果：親が続けるか、次の本場 */
	boolean oya_keep;
	int next_honba;
	/** 結果画面の行 */
	Vector<String> result = new Vector<String>();

	boolean running() {
		return (game_condition & 1) != 0;
	}

	/** 設定の面子から席を作る（自動シャッフルなら AI を選び直す）。通信対局は NetIF が参加者を待って席を決める */
	void make_players() {
		// A copy is shuffled, so the configured ai_list order is kept.
		Vector ais = new Vector(ai_list);
		Collections.shuffle(ais);
		thisPlayer = null;
		kijun_plno = 0;
		// Any previous connection is closed before the seats are rebuilt.
		if (netIF != null) netIF.Close();
		netIF = null;
		boolean net = client_flag;
		for (int i = 0; i < 4; i++) {
			// A client makes every seat remote, so all seats are played from other machines.
			Class c = client_flag ? MJP_Remote.class : mentsu[i];
			MJ_Player p = null;
			// Only the first MJP_User seat becomes the local human; any later one gets no player
			// here and falls back to the default computer player below.
			if (c == MJP_User.class && thisPlayer == null) {
				p = thisPlayer = new MJP_User(this, iface);
				p.name = user_name();
				kijun_plno = i;
			} else if (MJ_AI.class.isAssignableFrom(c)) {
				// With auto shuffle, seat i takes shuffled entry i modulo the list size; for
				// example, two AIs give seats 0 to 3 the entries 0, 1, 0, 1.
				if (autoshufl_flag && ais.size() > 0) c = (Class) ais.get(i % ais.size());
				try {
					// A constructor failure leaves p null, and the default AI replaces it below.
					p = new MJP_Computer(this, iface, c);
				} catch (RuntimeException e) {
				}
			} else if (c == MJP_Remote.class && (server_flag || client_flag)) {
				// A remote seat is created only in server or client mode, and it marks the game as
				// networked.
				p = new MJP_Remote(this, iface);
				net = true;
			}
			// MJP_Remote の席は、通信対局が無い間は標準の AI が打つ
			if (p == null || p instanceof MJP_Computer && ((MJP_Computer) p).ai == null)
				p = new MJP_Computer(this, iface);
			p.player_no = i;
			player[i] = p;
		}
		if (net) {
			netIF = new NetIF(this);
			// If listening or connecting fails, the game is stopped before any kyoku.
			if (!(client_flag ? netIF.StartClient() : netIF.StartServer())) stop();
		}
		iface.btn_chat.setVisible(netIF != null && running());
		// basho_no rotates the table so the local human's seat is place 0; for example, with
		// kijun_plno 2, seat 0 gets place 2 and seat 3 gets place 1.
		for (MJ_Player p : player) p.basho_no = (p.player_no - kijun_plno + 4) % 4;
	}

	void init_game() {
		state = 1;
		mentsu_change = null;	// 前の対局で求められた面子変更は行わない
		ba.initialize();
		java.util.Arrays.fill(ba.kawa_max, 0);	// 前の対局の河を場所決めの間に見せない
		for (int i = 0; i < 4; i++) {
			// Scores are kept in units of 100 points, as pay and the result lines show.
			player[i].score = rule.mochiten;
			stat[i] = new MJ_PlayerInfo();
			player[i].on_start_hanchan();
		}
	}

	/** 場所決め：各自が空いている場所を引き、東を引いた人が起家。通信対局はサーバが引いて送る（パケット 11）。false = 中断 */
	boolean seat_draw() {
		// Each entry holds the seat that drew that place, with 4 meaning the place is still free;
		// ranks[0] ends as the seat that drew east.
		int[] ranks = { 4, 4, 4, 4 };
		// A client waits for the server's packet; other machines build a blank packet of the same
		// layout to fill in and send.
		byte[] b = client_flag ? net_wait(NetIF.BASHO) : new byte[] { NetIF.BASHO, 0, 0, 0, 0 };
		if (b == null) return false;
		for (int i = 0; i < 4; i++) {
			// Clients take the server's picks; otherwise each player chooses through bashogime,
			// which can see which places are taken.
			int k = client_flag ? b[1 + i] : player[i].bashogime(ranks);
			if (!running()) return false;
			// An out-of-range or taken pick becomes the first free place; for example, with places
			// 0 and 2 taken, a bad pick becomes 1.
			if (k < 0 || k > 3 || ranks[k] < 4)
				for (k = 0; ranks[k] < 4; k++);
			ranks[k] = i;
			b[1 + i] = (byte) k;
		}
		// The server broadcasts the final draw so clients can mirror it.
		if (server_flag && netIF != null) netIF.Send(-1, b);
		first_oya = ba.oya = ranks[0];
		return true;
	}

	/** 一局：配牌、打牌の繰り返し、精算、結果表示。false = 中断 */
	boolean kyoku() {
		// 牌譜に一局分が残っていなければ普通に配る
		if (netKyokuLogRepeatFlag && netKyokuLogInput.available() < 137) netKyokuLogRepeatFlag = false;
		// A stop during the kyoku setup ends the game here.
		ba.init_start_kyoku();
		if (!running()) return false;
		result.clear();
		for (int i = 0; i < 4; i++) {
			MJ_Player p = player[i];
			// Every seat gets a fresh hand; cha is the seat's offset from the dealer, 0 for the
			// dealer.
			p.tehai = new MJ_Tehai();
			p.cha = (i - ba.oya + 4) % 4;
			p.on_start_kyoku();
			p.first_turn_flag = true;
			sc_inc[i] = 0;
			stat[i].kyokus++;
		}
		// 4枚ずつ3回、最後に1枚ずつ、親から
		for (int n = 0; n < 52; n++)
			player[(ba.oya + (n < 48 ? n / 4 : n)) % 4].haipai(ba.get_nexttsumo());
		// play returns -1 when interrupted, otherwise an END_ code that next_kyoku later reads
		// from reason_end_kyoku.
		int r = play();
		if (r < 0) return false;
		reason_end_kyoku = r;
		for (MJ_Player p : player) p.on_end_kyoku();
		for (MJ_Player p : player)
			result.add(p.name + "  " + p.score * 100 + " (" + (sc_inc[p.player_no] >= 0 ? "+" : "") + sc_inc[p.player_no] * 100 + ")");
		// The same list is reused; the next kyoku clears it first.
		iface.show_result(result);
		return running();
	}

	/** ツモと打牌の繰り返し。局の終わり方を返す（-1 = 中断） */
	int play() {
		// draw is false only when the same seat must be asked again, and rinshan marks a
		// replacement draw after a kan.
		int turn = ba.oya;
		boolean draw = true, rinshan = false;
		while (running()) {
			if (mentsu_change != null) apply_change();
			MJ_Player p = player[turn];
			if (draw) {
				// An empty wall at draw time ends the kyoku as an exhaustive draw.
				if (ba.hai_remain <= 0) return ryukyoku();
				p.tsumohai = rinshan ? ba.get_rinshan() : ba.get_nexttsumo();
				p.rinshan_flag = rinshan;
			}
			draw = true;
			rinshan = false;
			iface.table.repaint();
			// net_sutehai forwards the decision code before it is acted on, so every machine
			// applies the same code.
			int code = p.sutehai_sub();
			net_sutehai(p, code);
			if (!running()) break;
			if (code == 65536) {		// 席の持ち主が代わった：もう一度聞く
				draw = false;
				continue;
			}
			// Code 8192 is handled as a tsumo; an invalid hand, or a furiten reach tsumo that the
			// rule forbids, becomes chonbo.
			if (code == 8192 && p.tsumohai >= 0) {
				MJ_Agari a = p.agari(p.tsumohai, true);
				// 振聴リーチのツモは rule.furiten_reach の bit 2 が 0 ならチョンボ
				if (a == null || p.reach_flag != 0 && (rule.furiten_reach & 2) == 0 && p.furiten()) return chonbo(p);
				iface.koe(p, "ツモ");
				return agari(p, a, -1);
			}
			// Code 4096 aborts the kyoku only on the player's first turn with a qualifying hand;
			// otherwise it falls through and discards the tile at slot code & 0xFF.
			if (code == 4096 && p.first_turn_flag && p.kyushukyuhai_check()) return kyushukyuhai(p);
			// Bit 0x800 asks for a kan on slot code & 0xFF. A positive result is a chankan ron
			// that ends the kyoku, 0 gives the same seat a replacement draw, and -1 falls through
			// to an ordinary discard.
			if ((code & 0x800) != 0) {
				int r = kan(p, code & 0xFF);
				if (r > 0) return r;
				if (r == 0) {
					draw = rinshan = true;
					continue;
				}
			}
			// A reach is requested when the high bits are exactly 256; for example, 261 means
			// reach and discard slot 5. It also needs reach_ok now and tenpai after the discard.
			boolean reach = (code & ~0xFF) == 256 && reach_ok(p);
			int hai = p.sutehai_exec(slot_of(p, code & 0xFF));
			// Clearing tsumohai records that the seat holds no drawn tile, which reach_ok, kan and
			// kuikae test.
			p.tsumohai = -1;
			p.rinshan_flag = false;
			reach = reach && p.shanten() == 0;
			ba.kawa_put(turn, (byte) hai);
			// The flag is read before it is cleared, so a reach on the first discard can become a
			// double reach.
			boolean first = p.first_turn_flag;
			p.ippatsu_flag = p.first_turn_flag = false;
			if (p.reach_flag == 0) p.furiten_flag = false;	// 見逃しの振聴は自分の打牌まで（リーチ中は局の終わりまで）
			if (reach) {
				ba.kawa_condition[ba.kawa_max[turn] - 1][turn] |= KAWA_REACH;
				iface.koe(p, "リーチ");
			}
			iface.redraw();
			// A ron is checked before the reach is settled, so a reach declaration that is robbed
			// never pays its 1000.
			int[] ans = ask_calls(turn, hai, reach);
			if (!running()) break;
			int w = ron_player(ans, turn, hai);
			if (w >= 0) return w;
			if (reach) reach(p, first);
			// type stays 0 when nobody calls or the caller declines, and the turn then passes to
			// the next seat.
			int c = caller(ans, turn), type = 0;
			if (c >= 0) type = call(player[c], turn, hai, ans[c]);
			if (type == 0) {
				turn = (turn + 1) % 4;
			} else {
				turn = c;
				// After a call the caller discards without drawing, except after an open kan (type
				// 2), which draws a replacement tile.
				draw = rinshan = type == 2;
			}
		}
		return -1;
	}

	/** 打牌の位置：無い位置やツモ牌の無いときの 13 は手の最後の牌、リーチ中はツモ切り、喰い替えになる牌なら捨てられる最初の牌 */
	int slot_of(MJ_Player p, int slot) {
		if (p.tsumohai >= 0 && (p.reach_flag != 0 || slot > 13 || slot != 13 && slot >= p.tehai.tehai_max)) return 13;
		if (p.tsumohai < 0 && slot >= p.tehai.tehai_max) slot = p.tehai.tehai_max - 1;
		// If the chosen tile is barred by kuikae, slot moves through the indices from 0 and stops
		// at the first allowed tile; if every tile is barred, it ends at the last index.
		for (int i = 0; slot != 13 && kuikae(p, p.tehai.tehai[slot]) && i < p.tehai.tehai_max; i++) slot = i;
		return slot;
	}

	/**
	 * 喰い替え（rule.kuikae が 0）：鳴いた直後（ツモ牌が無い）は、鳴いた牌とチーの反対側の牌を捨てられない。
	 * 手の内がそれだけなら捨てられる
	 */
	boolean kuikae(MJ_Player p, int hai) {
		MJ_Tehai t = p.tehai;
		// n is the latest call, h is the discard's kind, and e is the other barred kind (-1 if
		// none).
		int n = t.nakis - 1, h = hai & 077, e = -1;
		if (rule.kuikae != 0 || p.tsumohai >= 0 || n < 0) return false;
		int k = t.naki_hais[n][0] & 077, a = t.naki_hais[n][1] & 077, b = t.naki_hais[n][2] & 077;
		// For a chii (naki_type 2), the tile on the far end is barred too. For example, claimed 2
		// with 3 and 4 exposed gives e = 5, and claimed 5 with 3 and 4 gives e = 2. The % 9 tests
		// keep e in the same suit, and a middle claim leaves e at -1.
		if (t.naki_type[n] == 2 && k < a && k % 9 < 6) e = k + 3;
		if (t.naki_type[n] == 2 && k > b && k % 9 > 2) e = k - 3;
		for (int i = 0; i < t.tehai_max; i++)
			if ((t.tehai[i] & 077) != k && (t.tehai[i] & 077) != e) return h == k || h == e;
		return false;
	}

	/** リーチできる状態か（門前、未リーチ、1000点以上、残り4枚以上、ツモの後）。聴牌は打牌の後で見る */
	boolean reach_ok(MJ_Player p) {
		// Score is in hundreds, so 10 means 1000 points; score0reach lifts that limit.
		return p.reach_flag == 0 && p.tsumohai >= 0 && p.menzen() && (p.score >= 10 || rule.score0reach != 0) && ba.hai_remain >= 4;
	}

	/** リーチの成立（宣言牌が通った）：供託に千点 */
	void reach(MJ_Player p, boolean first) {
		// A reach on the player's first discard becomes 2 (double reach) when ba.dbl_reach_flag is
		// set.
		p.reach_flag = first && ba.dbl_reach_flag ? 2 : 1;
		p.ippatsu_flag = true;
		// The 10 units go to the pot (-1), and reach_bou_player records who put them in.
		pay(p.player_no, -1, 10);
		ba.reach_bou++;
		ba.reach_bou_player[p.player_no] = 1;
	}

	/** 暗槓・加槓（ツモの後、slot の牌で）：槍槓のロンなら局の終わり方、0 = 嶺上牌をツモる、-1 = 槓できない（打牌にする） */
	int kan(MJ_Player p, int slot) {
		// The kan is refused when no kans are left, the wall is empty, no tile was drawn, or the
		// slot is outside the hand.
		if (ba.kan_limit <= 0 || ba.hai_remain <= 0 || p.tsumohai < 0 || slot != 13 && slot >= p.tehai.tehai_max) return -1;
		int hai = slot == 13 ? p.tsumohai : p.tehai.tehai[slot];
		int k = p.kan_exec(slot);
		if (k == 0) return -1;
		// A result of 1 makes all four tiles newly visible; otherwise only the added tile is.
		ba.visible_hais[hai & 077] += k == 1 ? 4 : 1;
		iface.kan(p);
		for (MJ_Player q : player) q.ippatsu_flag = q.first_turn_flag = false;
		// Dora and the kan limit change only if nobody robs the kan.
		int r = chankan(p, hai, k == 2);
		if (r != 0) return r;
		ba.inc_dora();
		ba.kan_limit--;
		return 0;
	}

	/** 槍槓（加槓、暗槓は国士だけ）：ロンがあればその局の終わり方、無ければ 0 */
	int chankan(MJ_Player p, int hai, boolean kakan) {
		int[] ans = new int[4];
		// chankan_flag marks every other seat as able to rob while answers are gathered, and it is
		// cleared before returning.
		for (MJ_Player q : player) q.chankan_flag = q != p;
		for (MJ_Player q : player) {
			// on_action is passed 131072 for an added kan and 262144 for a closed kan, and any
			// positive answer from another seat counts as ron.
			if (q.on_action(kakan ? 131072 : 262144, p.player_no, p.player_no, hai & 077) > 0 && q != p) ans[q.player_no] = 4;
			// The local human is offered the rob only for an added kan or a kokushi-waiting hand,
			// and only with a valid win that is not furiten.
			if (q == thisPlayer && q != p && (kakan || q.tehai.mc_kokushi_flag))
				if (q.agari(hai, false) != null && !q.furiten() && q.chankan_req(hai, p.player_no) > 0) ans[q.player_no] = 4;
		}
		ans = net_answers(ans, p.player_no, true);
		// 暗槓は国士の申告が無ければ見逃しにもならない
		int r = (kakan || ans[0] + ans[1] + ans[2] + ans[3] > 0) ? ron_player(ans, p.player_no, hai) : -1;
		for (MJ_Player q : player) q.chankan_flag = false;
		// Both "no ron" (-1) and the skipped case become 0.
		return Math.max(r, 0);
	}

	/** 捨て牌への各家の応答（koe_req / on_action の値：0 なし、1 ポン、2 明槓、4 ロン、5-7 チー） */
	int[] ask_calls(int from, int hai, boolean reach) {
		int[] ans = new int[4];
		// The discard is passed as 512 instead of 256 when it declares reach.
		for (int i = 0; i < 4; i++)
			ans[i] = player[i].on_action(reach ? 512 : 256, from, from, hai);
		// The local human's answer replaces on_action's whenever PrepareKoe offers a choice.
		if (thisPlayer instanceof MJP_User && thisPlayer.player_no < 4 && thisPlayer.player_no != from && ((MJP_User) thisPlayer).PrepareKoe(from) != 0)
			ans[thisPlayer.player_no] = thisPlayer.koe_req(from);
		return net_answers(ans, from, false);
	}

	/**
	 * ロンの申告（ans の 4）：和了でない申告（和了形・役が無い、振聴）はチョンボ。ただし rule.dblron_chonbo が 0 なら同じ牌に
	 * 正当なロンがあるとき無効。和了は放銃者の次から順に rule.ron_sel + 1 人まで（0 = 頭ハネ、1 ダブロン、2 トリプル）、
	 * それぞれ放銃者が払う。供託は最初の人へ、本場は和了者それぞれへ。局の終わり方を返す。
	 * ロンが無ければ -1 で、その牌を待っていた人は振聴（見逃し）
	 */
	int ron_player(int[] ans, int from, int hai) {
		MJ_Agari[] a = new MJ_Agari[4];
		int bad = -1, valid = 0, n = 0;
		// Seats are scanned in turn order after the discarder, so bad holds the nearest false
		// claim.
		for (int k = 1; k < 4; k++) {
			MJ_Player q = player[(from + k) % 4];
			// Only the low six bits carry the answer type.
			if ((ans[q.player_no] & 0x3F) != 4) continue;
			a[q.player_no] = q.furiten() ? null : q.agari(hai, false);
			if (a[q.player_no] != null) valid++;
			else if (bad < 0) bad = q.player_no;
		}
		// One valid ron plus one false claim ends in chonbo only if dblron_chonbo is set; with no
		// valid ron, any false claim is chonbo.
		if (bad >= 0 && (valid == 0 || rule.dblron_chonbo != 0)) return chonbo(player[bad]);
		if (valid == 0) {
			// Every seat waiting on this kind becomes furiten after passing it.
			for (MJ_Player q : player)
				if (q.player_no != from && q.machi[hai & 077] != 0) q.furiten_flag = true;
			return -1;
		}
		stat[from].furikomis++;
		boolean keep = false;
		// With ron_sel 0, only the first valid winner after the discarder scores; with 1, up to
		// two winners score, each paid by the discarder.
		for (int k = 1; k < 4 && n <= rule.ron_sel; k++) {
			int i = (from + k) % 4;
			if (a[i] == null) continue;
			n++;
			// The first agari call takes the pot and clears it, so later winners get none of it;
			// each winner gets the honba.
			agari(player[i], a[i], from);
			// Each agari overwrites oya_keep, so the results are ORed together: the dealer stays
			// if any winner is the dealer.
			keep |= oya_keep;
		}
		oya_keep = keep;
		next_honba = keep ? ba.honba + 1 : 0;
		return END_AGARI;
	}

	/** 鳴く人：ポン・明槓が先、チーは下家だけ。河底牌は鳴けない。-1 = 無し */
	int caller(int[] ans, int from) {
		if (ba.hai_remain <= 0) return -1;
		for (int k = 1; k < 4; k++) {
			// Pon and kan are checked first in turn order, so they beat a chii by the next seat;
			// an open kan also needs a kan left.
			int t = ans[(from + k) % 4] & 0x3F;
			if (t == 1 || t == 2 && ba.kan_limit > 0) return (from + k) % 4;
		}
		int t = ans[(from + 1) % 4] & 0x3F;
		return t >= 5 && t <= 7 ? (from + 1) % 4 : -1;
	}

	/** 鳴きの実行：naki_exec の種類（1 ポン、2 大明槓、3-5 チー）を返す。0 = 鳴かなかった */
	int call(MJ_Player c, int from, int hai, int ans) {
		// Any naki value other than the five mapped here means the caller declined.
		int n = c.naki(from);
		int type = n == 8192 ? 1 : n == 131072 ? 2 : n == 16384 ? 3 : n == 32768 ? 4 : n == 65536 ? 5 : 0;
		if (type == 0) return 0;
		c.tsumohai = -1;
		c.naki_exec(type, hai, from, ans & 64);
		// Pon counts 2 more visible tiles and open kan counts 3. For chii, type 3 gives lo = k,
		// type 4 gives lo = k-1 and type 5 gives lo = k-2, and the two tiles other than k are
		// counted.
		int k = hai & 077, lo = k + 3 - type;		// 晒した手の内の牌も見えている牌に
		if (type <= 2) ba.visible_hais[k] += type + 1;
		else for (int x = lo; x < lo + 3; x++) if (x != k) ba.visible_hais[x]++;
		// The claimed discard is marked, so nagashi sees it was taken.
		ba.kawa_condition[ba.kawa_max[from] - 1][from] |= KAWA_NAKARE;
		for (MJ_Player q : player) q.ippatsu_flag = q.first_turn_flag = false;
		stat[c.player_no].nakis++;
		if (type == 2) {
			ba.inc_dora();
			ba.kan_limit--;
		}
		return type;
	}

	/** 点の移動（100点単位、-1 = 場の供託） */
	void pay(int from, int to, int x) {
		// -1 on either side stands for the pot, so only the player side changes.
		if (from >= 0) {
			player[from].score -= x;
			sc_inc[from] -= x;
		}
		if (to >= 0) {
			player[to].score += x;
			sc_inc[to] += x;
		}
	}

	/**
	 * 和了の精算（from = 放銃者、-1 = ツモ）：本場は一本300点、供託は和了者へ。割れ目（rule.wareme）の席が払う・受け取る
	 * 点は倍。包（pao）はツモなら一人で払い、ロンなら放銃者と半分ずつ（本場は放銃者）。役満が重なっても全体をこう払う
	 */
	int agari(MJ_Player w, MJ_Agari a, int from) {
		// f is the main payer: the discarder on ron, the pao seat on tsumo, or -1 when every other
		// seat pays.
		int pao = pao(w, a), f = from >= 0 ? from : pao, x = a.ron_point();
		// For example, a ron of 80 units with a different pao seat makes pao pay 40 and the
		// discarder pay the other 40 plus honba.
		if (pao >= 0 && from >= 0 && pao != from) {
			pay(pao, w.player_no, ware(x / 2, pao, w.player_no));
			x -= x / 2;
		}
		if (f >= 0) {
			// A single payer adds 3 per honba (300 points); on a split tsumo, each payer adds 1.
			pay(f, w.player_no, ware(x + ba.honba * 3, f, w.player_no));
		} else {
			for (MJ_Player q : player)
				if (q != w) pay(q.player_no, w.player_no, ware(a.tsumo_point(q.player_no == ba.oya) + ba.honba, q.player_no, w.player_no));
		}
		// The whole pot, 10 units per stick, goes to the winner.
		pay(-1, w.player_no, ba.reach_bou * 10);
		ba.ClearReachBou();
		oya_keep = w.player_no == ba.oya;
		next_honba = oya_keep ? ba.honba + 1 : 0;

		MJ_PlayerInfo s = stat[w.player_no];
		// nashi removes the dora total, giving the han without dora for the statistics.
		int nashi = a.han - a.yaku_han[RULE.YK_DORA];
		s.agaris++;
		s.agari_hans_doraari += a.han;
		s.agari_hans_doranashi += nashi;
		s.agari_hans_doraari_hi = Math.max(s.agari_hans_doraari_hi, a.han);
		s.agari_hans_doranashi_hi = Math.max(s.agari_hans_doranashi_hi, nashi);
		if (w.menzen()) s.agari_menzens++;

		result.add(w.name + (from < 0 ? " ツモ" : " ロン (" + player[from].name + " から)") + (pao >= 0 ? "  包 " + player[pao].name : ""));
		for (int k : MJ_Interface.yaku_jun)
			if (a.yaku_han[k] != 0) {
				s.agari_yakus[k]++;
				result.add("  " + RULE.YAKU_NAME[k] + "  " + (a.yaku_han[k] >= 13 ? "役満" : a.yaku_han[k] + "飜"));
			}
		result.add(a.yakuman > 0 ? "役満" : a.fu + "符 " + a.han + "飜");
		return END_AGARI;
	}

	/** 割れ目：rule.wareme があり、払う人 a か受け取る人 b が ba.wareme の席なら x の倍 */
	int ware(int x, int a, int b) {
		// For example, x = 20 becomes 40 when the payer or the winner sits on ba.wareme.
		return rule.wareme != 0 && (a == ba.wareme || b == ba.wareme) ? 2 * x : x;
	}

	/** 包（rule.pao）：大三元の三つ目の三元牌・大四喜の四つ目の風牌を鳴かせた人。-1 = 無し */
	int pao(MJ_Player w, MJ_Agari a) {
		MJ_Tehai t = w.tehai;
		int d = 0, k = 0;
		// Open sets of kinds 27 and up are counted, skipping naki_type 2: kinds 31 and up count
		// toward daisangen, and 27 to 30 toward sushiho.
		for (int i = 0; i < t.nakis && rule.pao != 0; i++) {
			int h = t.naki_hais[i][0] & 077;
			if (t.naki_type[i] == 2 || h < 27) continue;
			// The set that completes the third dragon or the fourth wind names the pao seat; a
			// naki_type 5 set gives none.
			if (h >= 31 ? ++d == 3 && a.yaku_han[RULE.YK_DAISANGEN] >= 13 : ++k == 4 && a.yaku_han[RULE.YK_SUSHIHO] >= 13)
				return t.naki_type[i] == 5 ? -1 : t.naki_from[i];
		}
		return -1;
	}

	/** チョンボ：満貫を払う。親はそのまま、本場も変わらない */
	int chonbo(MJ_Player p) {
		// A non-dealer pays the dealer 40 and each other seat 20, 8000 in all; a dealer pays 40 to
		// each seat, 12000 in all.
		for (MJ_Player q : player)
			if (q != p) pay(p.player_no, q.player_no, p.player_no == ba.oya || q.player_no == ba.oya ? 40 : 20);
		stat[p.player_no].chonbos++;
		result.add(p.name + " チョンボ");
		oya_keep = true;
		next_honba = ba.honba;
		return END_CHONBO;
	}

	/** 九種九牌：途中流局、親がそのまま続ける */
	int kyushukyuhai(MJ_Player p) {
		result.add(p.name + " 九種九牌 (途中流局)");
		oya_keep = true;
		next_honba = ba.honba + 1;
		return END_TOCHU;
	}

	/** 荒牌流局：流し満貫があればその払い、無ければ聴牌料（不聴が計3000点を払う） */
	int ryukyoku() {
		for (MJ_Player p : player)	// 振聴リーチは rule.furiten_reach の bit 1 が 0 ならチョンボ
			if (p.reach_flag != 0 && (rule.furiten_reach & 1) == 0 && p.furiten()) return chonbo(p);
		result.add("流局");
		boolean[] tenpai = new boolean[4];
		int n = 0;
		// n counts the tenpai seats.
		for (int i = 0; i < 4; i++)
			if (tenpai[i] = tenpai(player[i])) n++;
		boolean nagashi = false;
		for (int i = 0; i < 4; i++) {
			if (!nagashi(i)) continue;
			nagashi = true;
			MJ_Agari a = new MJ_Agari();
			// The han is the low four bits of the rule's setting for this yaku.
			a.han = a.yaku_han[RULE.YK_NAGASHIMANGAN] = rule.yaku_han[RULE.YK_NAGASHIMANGAN] & 15;
			a.yakuman = a.han >= 13 ? 1 : 0;
			a.fu = 30;
			a.base = MJ_Agari.base(a.han, a.fu);
			a.oya = i == ba.oya;
			// Every other seat pays as for a tsumo; if several seats qualify, each one is paid.
			for (MJ_Player q : player)
				if (q.player_no != i) pay(q.player_no, i, a.tsumo_point(q.player_no == ba.oya));
			result.add(player[i].name + " 流し満貫");
		}
		for (int i = 0; i < 4; i++) {
			// Fees apply only when some but not all seats are tenpai and nobody has nagashi. With
			// one tenpai seat, it gets 30 and each other seat pays 10; with three, each gets 10
			// and the noten seat pays 30.
			if (!nagashi && n > 0 && n < 4) {
				if (tenpai[i]) pay(-1, i, 30 / n);
				else pay(i, -1, 30 / (4 - n));
			}
			result.add(player[i].name + (tenpai[i] ? " 聴牌" : " 不聴"));
		}
		// 不聴の親は、その場の rule.noten_oyanagare の bit があれば流れる
		oya_keep = tenpai[ba.oya] || (rule.noten_oyanagare >> ba.kyoku / 4 % 4 & 1) == 0;
		next_honba = ba.honba + 1;
		return END_RYUKYOKU;
	}

	/** 流局時の聴牌：待ちの四枚がすべて見えている（手の内と ba.visible_hais）カラテンは rule.karaten_ok のときだけ */
	boolean tenpai(MJ_Player p) {
		// When the hand is not tenpai or karaten is allowed, the shanten test alone decides.
		if (p.shanten() != 0 || rule.karaten_ok != 0) return p.shanten() == 0;
		int[] c = new int[34];
		for (int i = 0; i < p.tehai.tehai_max; i++) c[p.tehai.tehai[i] & 077]++;
		// For example, a wait with 1 copy in hand and 3 visible totals 4 and does not count; any
		// wait with fewer than 4 seen keeps the hand tenpai.
		for (int k = 0; k < 34; k++)
			if (p.machi[k] != 0 && c[k] + ba.visible_hais[k] < 4) return true;
		return false;
	}

	/** 流し満貫：捨て牌がすべて么九牌で、どれも鳴かれていない（役の飜数が「なし」なら無効） */
	boolean nagashi(int i) {
		// A han setting of 0 disables nagashi, and a seat with no discards cannot qualify.
		if (rule.yaku_han[RULE.YK_NAGASHIMANGAN] == 0 || ba.kawa_max[i] == 0) return false;
		for (int k = 0; k < ba.kawa_max[i]; k++) {
			int h = ba.kawa[k][i] & 077;
			if ((ba.kawa_condition[k][i] & KAWA_NAKARE) != 0 || !MJ_Player.yaochu(h)) return false;
		}
		return true;
	}

	/** 次の局へ：親の連荘か親の移動。false = 終局 */
	boolean next_kyoku() {
		// next_honba was decided by the settlement that ended this kyoku.
		ba.honba = next_honba;
		// オーラスの親の和了で親がトップなら終局（rule.topoya_agariend）
		boolean end = oya_keep && reason_end_kyoku == END_AGARI && rule.topoya_agariend != 0 && ba.IsAllas();
		for (MJ_Player p : player) {
			// With rule.buttobi set, any seat below 0 ends the hanchan before any other test.
			if (rule.buttobi != 0 && p.score < 0) return false;	// ぶっとび
			// Any other seat tied with or ahead of the dealer cancels the top-dealer end.
			if (p.player_no != ba.oya && p.score >= player[ba.oya].score) end = false;
		}
		if (end) return false;
		if (oya_keep) return true;
		// If the dealer passes on the last kyoku, the hanchan ends.
		if (ba.IsAllas()) return false;
		ba.kyoku++;
		ba.oya = (ba.oya + 1) % 4;
		return true;
	}

	/** 終局：順位（同点は起家から近い順）、on_end_hanchan、成績の保存、順位の表示 */
	void end_hanchan() {
		// Rank is 1 plus the number of seats with more points, or with equal points and a seat
		// nearer the first dealer; for example, with first_oya 1 and seats 1 and 3 tied, seat 1
		// ranks above seat 3.
		int[] rank = new int[4];
		for (int i = 0; i < 4; i++) {
			rank[i] = 1;
			for (int j = 0; j < 4; j++)
				if (player[j].score > player[i].score
						|| player[j].score == player[i].score && (j - first_oya + 4) % 4 < (i - first_oya + 4) % 4)
					rank[i]++;
		}
		for (int i = 0; i < 4; i++) player[i].on_end_hanchan(rank[i]);
		save_stats(rank);
		result.clear();
		result.add("終局");
		for (int r = 1; r <= 4; r++)
			for (int i = 0; i < 4; i++)
				if (rank[i] == r) result.add(r + "位  " + player[i].name + "  " + player[i].score * 100);
		iface.show_result(result);
	}

	/** getUsdFname() のある席の .usd にこの対局の成績を足す（無ければ作る）。最高点・最低点は点で持つ */
	void save_stats(int[] rank) {
		for (int i = 0; i < 4; i++) {
			// Seats without a profile file are skipped.
			String f = player[i].getUsdFname();
			if (f == null) continue;
			MJ_PlayerInfo s = stat[i], u = new MJ_PlayerInfo();
			// A missing or unreadable file starts a new profile, and its directory is created.
			if (!u.Load(f)) {
				u.NewPlayer(player[i].name);
				new File(f).getAbsoluteFile().getParentFile().mkdirs();
			}
			u.kyokus += s.kyokus;
			u.agaris += s.agaris;
			u.chonbos += s.chonbos;
			u.furikomis += s.furikomis;
			u.nakis += s.nakis;
			u.agari_hans_doranashi += s.agari_hans_doranashi;
			u.agari_hans_doraari += s.agari_hans_doraari;
			u.agari_hans_doranashi_hi = Math.max(u.agari_hans_doranashi_hi, s.agari_hans_doranashi_hi);
			u.agari_hans_doraari_hi = Math.max(u.agari_hans_doraari_hi, s.agari_hans_doraari_hi);
			u.agari_menzens += s.agari_menzens;
			for (int k = 0; k < RULE.YAKUS; k++) u.agari_yakus[k] += s.agari_yakus[k];
			u.play_games++;
			u.ranks[rank[i] - 1]++;
			int sc = player[i].score;
			u.end_score += sc;
			// -1 means no previous record; highs and lows are stored in points (score × 100).
			if (u.end_score_hi == -1 || sc * 100 > u.end_score_hi) u.end_score_hi = sc * 100;
			if (u.end_score_low == -1 || sc * 100 < u.end_score_low) u.end_score_low = sc * 100;
			u.Save(f);
		}
	}

	/** 受信したメッセージを一つ取り出す（from < 0 = プレイヤー以外から）。切断（to = -2）は空のメッセージ（buf[0] = 0） */
	public boolean GetNetMessage(int[] from, int[] to, byte[] buf, int[] len) {
		// Without a network there are no messages.
		Object[] m = netIF == null ? null : net_get();
		if (m == null) return false;
		byte[] b = (byte[]) m[2];
		from[0] = ((int[]) m[1])[0];
		to[0] = ((int[]) m[1])[1];
		// len is in and out: the buffer capacity goes in and the copied length comes out.
		len[0] = Math.min(b.length, len[0]);
		System.arraycopy(b, 0, buf, 0, len[0]);
		if (b.length == 0) buf[0] = 0;
		return true;
	}

	/** 全マシンの同期を取る：クライアントはサーバへ同期を送って応答を待つ（サーバは受けたときにすぐ応答する） */
	public void Synchronize() {
		if (client_flag && netIF != null) netIF.sync();
	}

	/** チャットを送る（吹き出しの文は送った人の場所、観戦者は 4） */
	public void SendChatMessage(int plno, String str) {
		// Observers (plno 4 or above) use speech-bubble slot 4.
		iface.fukidashi[plno < 4 ? player[plno].basho_no : 4] = str;
		if (netIF != null) netIF.Send(-1, NetIF.pkt(NetIF.CHAT, plno, str));
	}

	//--------------------------------------------------------------------------------
	//  通信対局と面子変更
	//--------------------------------------------------------------------------------

	/** 対局を止める（4 = 終了でも新規対局でもない） */
	void stop() {
		// Only the value 1 is changed, so an existing quit or new-game request is kept; 4 has bit
		// 0 clear, so running() becomes false.
		if (game_condition == 1) game_condition = 4;
	}

	/** キューから一つ取り出す。クライアントでサーバとの接続が切れていたら知らせて対局を止める */
	Object[] net_get() {
		Object[] m = netIF.get();
		// to = -2 marks a lost connection, which ends the game for a client.
		if (m != null && client_flag && ((int[]) m[1])[1] == -2) {
			stop();
			// The notice is queued on the Swing event thread, so this call does not block.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(iface, "サーバとの接続が切れました。"));
		}
		return m;
	}

	/** 次の受信を待つ（{接続, {from, to}, 本体}）。中断なら null */
	Object[] net_next() {
		// Polls every 500 ms under the interface's lock; a notify on pick_message_obj wakes it
		// early, and a stop ends it with null.
		synchronized (iface.pick_message_obj) {
			while (running()) {
				Object[] m = net_get();
				if (m != null) return m;
				try {
					iface.pick_message_obj.wait(500);
				} catch (InterruptedException e) {
				}
			}
		}
		return null;
	}

	/** 種類 type のパケットを待つ（ほかは読み捨てる）。中断なら null */
	byte[] net_wait(int type) {
		for (Object[] m; (m = net_next()) != null;) {
			byte[] b = (byte[]) m[2];
			// Empty bodies and packets of other types are dropped.
			if (b.length > 0 && b[0] == type) return b;
		}
		return null;
	}

	/** この機械が打つ席（サーバは参加者のいない席も）の打牌を全員へ送る（パケット 7、65536 はパケット 20） */
	void net_sutehai(MJ_Player p, int code) {
		// Only the machine that plays a seat sends its discard: a client never sends for remote
		// seats, and the server sends for remote seats only when auto_flag is set.
		if (netIF == null || p.IsRemote() && (client_flag || p.auto_flag == 0)) return;
		netIF.Send(-1, code == 65536 ? new byte[] { 20 } : NetIF.ints(7, code));
	}

	/**
	 * 鳴き・槍槓（kan）の応答をそろえる。クライアントは自分の席の応答を送り（パケット 9）、サーバが決めた四人の応答
	 * （パケット 10）を使う。サーバは参加者のいるリモートの席の応答を待ってから四人の応答を送る。from の席は応答しない。
	 * リモートの席の応答は発声を表示し、鳴きなら naki_prepare に置く
	 */
	int[] net_answers(int[] ans, int from, boolean kan) {
		if (netIF == null) return ans;
		int me = netIF.my_seat;
		if (client_flag) {
			// A client sends only its own seat's answer, and not when it is the discarder.
			if (me >= 0 && me < 4 && me != from) netIF.Send(-1, NetIF.ints(NetIF.ANSWER, ans[me]));
			byte[] b = net_wait(NetIF.ANSWERS);
			// If the game stops while waiting, every answer becomes 0.
			if (b == null) return new int[4];
			for (int i = 0; i < 4; i++) ans[i] = NetIF.le(b, i);
		} else {
			boolean[] got = new boolean[4];
			while (running()) {
				// w is the next seat still awaited: a remote seat with auto_flag 0 that is not
				// from and has not answered. When none remain, the loop ends.
				int w = 0;
				while (w < 4 && (w == from || got[w] || !player[w].IsRemote() || player[w].auto_flag != 0)) w++;
				Object[] m = w < 4 ? net_next() : null;
				if (m == null) break;
				int f = ((int[]) m[1])[0];
				byte[] b = (byte[]) m[2];
				if (b.length == 5 && b[0] == NetIF.ANSWER && f >= 0 && f < 4) {
					ans[f] = NetIF.le(b, 0);
					got[f] = true;
				}
				// A disconnect hands abandoned seats over to the server through net_hikitsugi.
				if (b.length == 0) net_hikitsugi(-1);
			}
			// The combined answers, including the server's own seats, go to every client.
			netIF.Send(-1, NetIF.ints(NetIF.ANSWERS, ans));
		}
		for (MJ_Player q : player) {
			int t = ans[q.player_no] & 0x3F;
			if (!q.IsRemote() || ans[q.player_no] <= 0) continue;
			if (kan || t == 4) iface.ron(q);
			else if (t == 1) iface.pon(q);
			else if (t == 2) iface.kan(q);
			else iface.chii(q);
			// Chii answers 5 to 7 become naki_prepare 3 to 5, matching call's chii types; other
			// values pass through unchanged.
			q.naki_prepare = t > 4 ? t - 2 : t;
		}
		return ans;
	}

	/** サーバ：接続の切れた参加者の席を引き継ぐ（on_hikitsugi で空席になり、以後はサーバが打つ）。席 s を引き継いだら true */
	boolean net_hikitsugi(int s) {
		boolean r = false;
		for (MJ_Player p : player)
			if (p.IsRemote() && p.auto_flag == 0 && !netIF.seated(p.player_no)) {
				p.on_hikitsugi();
				r |= p.player_no == s;
			}
		return r;
	}

	/** 面子変更の要求（席ごとのクラス、null = そのまま）。次の打牌の後に play が行う */
	volatile Class[] mentsu_change;

	/** メニューの面子変更（対局中だけ） */
	void change_mentsu() {
		if (state != 1) return;
		MJD_ChangeMentsu d = new MJD_ChangeMentsu(this);
		// The clone keeps later dialog edits from changing the pending request; play applies it
		// before the next turn.
		if (d.DoModal(iface)) mentsu_change = d.getChangedMentsu().clone();
	}

	/** 面子変更を行う。通信対局ではこの機械が打つ席だけ（サーバは参加者のいない席、クライアントは自分の席）で、名前を送る */
	void apply_change() {
		Class[] c = mentsu_change;
		mentsu_change = null;
		for (int i = 0; i < 4; i++) {
			MJ_Player o = player[i];
			// Seats without a change are skipped, and so are seats this machine does not play in a
			// network game.
			if (c[i] == null || netIF != null && (client_flag ? i != netIF.my_seat : o.IsRemote() && o.auto_flag == 0)) continue;
			MJ_Player p = change_player(i, c[i]);
			// Other machines learn the new player's name.
			if (netIF != null) netIF.Send(-1, NetIF.pkt(NetIF.NAME, i, p.name));
		}
	}

	/** 席 i を クラス c の新しいプレイヤーに代える。対局中なら手牌・点数などを引き継ぐ（on_hikitsugi） */
	MJ_Player change_player(int i, Class c) {
		MJ_Player o = player[i], p;
		if (c == MJP_User.class) {
			p = new MJP_User(this, iface);
			p.name = user_name();
		} else if (c == MJP_Remote.class) {
			p = new MJP_Remote(this, iface);
		} else {
			p = new MJP_Computer(this, iface, c);
			if (((MJP_Computer) p).ai == null) p = new MJP_Computer(this, iface);
		}
		if (c == MJP_User.class && thisPlayer != null && thisPlayer != o) {	// 人間が席を移る：元の席は標準の AI が打つ
			// The recursive call uses MJ_AI, so it never re-enters this branch.
			MJ_Player q = change_player(thisPlayer.player_no, MJ_AI.class);
			if (netIF != null) netIF.Send(-1, NetIF.pkt(NetIF.NAME, q.player_no, q.name));
		}
		if (o == thisPlayer) thisPlayer = null;
		if (c == MJP_User.class) thisPlayer = p;
		p.player_no = i;
		p.basho_no = o.basho_no;
		p.cha = o.cha;
		// The start callbacks run before the state is copied in, so the copied hand, score and
		// flags are not reset by them.
		if (state == 1) {
			p.on_start_hanchan();
			p.on_start_kyoku();
		}
		p.score = o.score;
		p.tehai = o.tehai;
		p.tsumohai = o.tsumohai;
		p.machi = o.machi;
		p.reach_flag = o.reach_flag;
		p.ippatsu_flag = o.ippatsu_flag;
		p.first_turn_flag = o.first_turn_flag;
		player[i] = p;
		p.on_hikitsugi();
		return p;
	}

	/** ユーザーの名前（.usd の名前、無ければ MJP_User の既定） */
	String user_name() {
		MJ_PlayerInfo info = new MJ_PlayerInfo();
		return info.Load(usd_fname) ? info.name : "Player";
	}

	/** 通信対局のポート（def.properties） */
	int port() {
		try {
			return Integer.parseInt(settings.getProperty("port"));
		} catch (Exception e) {
			// A missing or non-numeric port falls back to 10000.
			return 10000;
		}
	}

	/** 設定を書き加えて def.properties に保存（ほかは読んだときのまま） */
	boolean put_setting(String... kv) {
		// Arguments are read as key/value pairs; an odd trailing key is ignored.
		for (int i = 0; i + 1 < kv.length; i += 2) settings.setProperty(kv[i], kv[i + 1]);
		try (OutputStream out = new FileOutputStream(Maujong.def_file)) {
			// The whole Properties object is written back, including the keys read at startup.
			settings.store(out, Maujong.game_name);
			return true;
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
	}
}
