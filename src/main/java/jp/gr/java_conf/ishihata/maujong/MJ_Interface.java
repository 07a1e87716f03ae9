/*
 * Builds the Swing main window of a mahjong table: menus, a custom-painted table panel and a
 * button strip that hands the user's choices back to the game thread. The game thread calls ask(),
 * which posts buttons and selectable hand slots to the event thread and then waits on
 * pick_message_obj until choose() sets sel or bit 0 of app.game_condition is cleared. Menu items
 * and the window close box change game_condition through setCondition, which also wakes that
 * waiter. Every repaint rebuilds click_rect/click_val, so mouse presses only hit regions drawn in
 * the latest paint. Display fields such as yama_taken, koe_text, basho_ranks and result_lines are
 * written by game-thread calls and read while painting.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * メインウィンドウ（卓の表示とユーザーの操作）
 */
public class MJ_Interface extends JFrame implements ActionListener {
	/** 役の表示順（RULE.YK_ の並べ替え） */
	public static final int[] yaku_jun = {
		0, 11, 1, 6, 2, 4, 3, 5, 7, 8, 9, 10, 42, 12, 17, 18, 16, 15, 14, 13, 19, 20, 21, 22,
		44, 23, 24, 25, 26, 41, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 43, 45 };

	/** 対局スレッドが待つオブジェクト（ユーザー操作や受信で notify される） */
	public final Object pick_message_obj = new Object();

	/**
	 * Shared game state: painting reads from it and the menu handlers write to it.
	 */
	MJ_App app;
	/**
	 * The table is painted by paintTable after the normal background fill, so the green colour set
	 * in ExeProcess shows under the tiles.
	 */
	JPanel table = new JPanel() {
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			paintTable(g);
		}
	};
	JMenuItem mi_new = new JMenuItem("新規ゲーム");
	JMenuItem mi_settings = new JMenuItem("設定...");
	JMenuItem mi_exit = new JMenuItem("終了");
	JMenuItem mi_replay = new JMenuItem("牌譜から再戦");
	JCheckBoxMenuItem mi_reachauto = new JCheckBoxMenuItem("リーチ後は自動でツモ切り");
	JCheckBoxMenuItem mi_no_naki = new JCheckBoxMenuItem("ロン以外は鳴きを聞かない");
	/** 効果音：sound/ のファイル名。0-5 は発声（KOE）と同じ並び */
	static final String[] SND_FILE = { "pon", "chii", "kan", "ron", "tsumo", "reach", "saikoro", "dahai", "fukidashi" };
	/**
	 * koe() looks up its text in this array and uses that index as the sound number, which works
	 * because entries 0-5 of SND_FILE follow the same order.
	 */
	static final String[] KOE = { "ポン", "チー", "カン", "ロン", "ツモ", "リーチ" };
	/**
	 * Indices into SND_FILE for the sounds that have no spoken text.
	 */
	static final int SND_SAIKORO = 6, SND_DAHAI = 7, SND_FUKIDASHI = 8;
	Sound sound = new Sound();
	/**
	 * Set only by PutGameLogo; the logo is drawn only while app.state is 0.
	 */
	private boolean logo_flag;

	public MJ_Interface(MJ_App papp) {
		super(Maujong.game_name);
		app = papp;
	}

	/** ウィンドウとメニューを作って表示する */
	public void ExeProcess() {
		JMenuBar mb = new JMenuBar();
		JMenu m = new JMenu("ゲーム");
		for (JMenuItem mi : new JMenuItem[] { mi_new, mi_settings, mi_exit }) {
			if (mi == mi_exit) m.addSeparator();
			m.add(mi);
			mi.addActionListener(this);
		}
		// net_controls inserts mi_change at index 2, after the separator and exit were added,
		// giving new, settings, change, separator, exit.
		net_controls(m);
		mb.add(m);
		// Inserting replay at index 1 gives the final order new, replay, settings, change,
		// separator, exit.
		m.insert(mi_replay, 1);
		JMenu o = new JMenu("オプション");
		// The checkboxes start from the saved state; parseBoolean of a missing property yields
		// false.
		mi_reachauto.setSelected(app.reachauto_flag);
		mi_no_naki.setSelected(Boolean.parseBoolean(app.settings.getProperty("no_naki_check")));
		// mi_replay is not in the first loop, so it gets its listener here together with the two
		// option checkboxes.
		for (JMenuItem mi : new JMenuItem[] { mi_replay, mi_reachauto, mi_no_naki }) mi.addActionListener(this);
		o.add(mi_reachauto);
		o.add(mi_no_naki);
		mb.add(o);
		setJMenuBar(mb);
		// One buffer per SND_FILE entry, so the sound numbers used by Play are indices into
		// SND_FILE.
		sound.Initialize(SND_FILE.length);
		for (int i = 0; i < SND_FILE.length; i++)
			sound.SetBuffer(i, Maujong.codebase_url + "sound/" + SND_FILE[i] + ".wav");
		table.setBackground(new Color(0, 96, 48));
		table.setPreferredSize(new Dimension(W, H));
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Every recorded rectangle that contains the point calls choose; if regions
				// overlap, the later one's value is what sel keeps.
				for (int i = 0; i < click_rect.size(); i++)
					if (click_rect.get(i).contains(e.getPoint())) choose(click_val.get(i));
			}
		});
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(table, BorderLayout.CENTER);
		// The button strip has a fixed height under the table; ask() fills it and empties it
		// again.
		btn_panel.setPreferredSize(new Dimension(W, 40));
		pane.add(btn_panel, BorderLayout.SOUTH);
		setContentPane(pane);
		// Closing the window does not dispose it; the close box clears game_condition so the game
		// thread can stop, and end_game disposes the frame later.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setCondition(0);
			}
		});
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** タイトルロゴを表示 */
	public void PutGameLogo() {
		// Takes effect on the next repaint.
		logo_flag = true;
		table.repaint();
	}

	/** 卓を描く */
	void paintTable(Graphics g) {
		// Regions are rebuilt from scratch on each paint; without this step, clicks could hit
		// tiles that are no longer drawn.
		click_rect.clear();
		click_val.clear();
		// A non-zero app.state draws the game; otherwise only the logo is drawn, and only if
		// requested.
		if (app.state != 0) paintGame(g);
		else if (logo_flag) {
			g.setColor(Color.white);
			g.setFont(new Font(Font.SERIF, Font.BOLD, 40));
			g.drawString(Maujong.game_name, 150, 260);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
			g.drawString("Version " + Maujong.version, 150, 300);
			g.drawString(Maujong.copyright, 150, 330);
		}
		// Bubbles are painted last so they lie over tiles and the result box.
		paintFukidashi(g);
	}

	/** 次のイベント（ユーザー操作、受信、メニュー）を待つ */
	public void PickMessage() {
		synchronized (pick_message_obj) {
			try {
				// The 500 ms timeout makes callers re-check their loop conditions even when nobody
				// calls notify.
				pick_message_obj.wait(500);
			} catch (InterruptedException e) {
			}
		}
	}

	/** game_condition を変えて対局スレッドを起こす */
	void setCondition(int cond) {
		// ask() treats bit 0 as "keep waiting"; setCondition(0) clears every bit, which ends any
		// pending ask.
		app.game_condition = cond;
		synchronized (pick_message_obj) {
			pick_message_obj.notifyAll();
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Clears bit 0 and sets bit 1: condition 1 becomes 2, which also aborts a pending ask with
		// NONE.
		if (src == mi_new)
			setCondition((app.game_condition & ~1) | 2);
		else if (src == mi_settings)
			new MJD_Settings().DoModal(app);
		else if (src == mi_exit)
			setCondition(0);
		else if (src == mi_replay) {
			// Replay is refused in networked play: as a client, or as a server when any seat holds
			// a remote player class.
			if (app.client_flag || app.server_flag && java.util.Arrays.asList(app.mentsu).contains(MJP_Remote.class)) return;	// 通信対局では使わない
			app.kyoku_log_replay = true;
			setCondition((app.game_condition & ~1) | 2);
		} else if (src == mi_reachauto || src == mi_no_naki) {
			app.reachauto_flag = mi_reachauto.isSelected();
			app.settings.setProperty("no_naki_check", Boolean.toString(mi_no_naki.isSelected()));
			app.saveSettings();
		}
	}

	/** ウィンドウを閉じる */
	public void end_game() {
		try {
			// invokeAndWait waits until dispose has run; it cannot be called from the event thread
			// itself.
			SwingUtilities.invokeAndWait(() -> dispose());
		} catch (Exception e) {
		}
	}

	//--------------------------------------------------------------------------------
	//  対局の表示と操作
	//--------------------------------------------------------------------------------

	/** 表示の待ち時間（ミリ秒）：打牌ごと。人間がいないときの結果表示はその10倍。テストでは 0 */
	public static int wait_ms = 150;
	/**
	 * Returned by ask when no choice was made; it cannot clash with button values such as -1, -100
	 * or -101.
	 */
	static final int NONE = Integer.MIN_VALUE;
	/**
	 * W and H give the table size; CX and CY are the centre used as origin for the KAWA and YAMA
	 * offsets.
	 */
	static final int W = 800, H = 640, CX = 400, CY = 315;
	/**
	 * Indexed by tile kind minus 27, and by seat wind cha for the player labels.
	 */
	static final String JIHAI = "東南西北白發中";
	/** 手牌の並び（basho ごと）：始点 x, y、進む向き dx, dy、牌の幅と高さ */
	static final int[][] HAND = { { 50, 594, 1, 0, 28, 38 }, { 752, 546, 0, -1, 34, 24 }, { 680, 10, -1, 0, 24, 32 }, { 16, 70, 0, 1, 34, 24 } };
	/** 捨て牌（6枚で次の段）：始点、一枚ごと、一段ごと、牌の幅と高さ（中心から） */
	static final int[][] KAWA = { { -66, 124, 22, 0, 0, 29, 22, 29 }, { 124, 44, 0, -22, 29, 0, 29, 22 },
		{ 44, -153, -22, 0, 0, -29, 22, 29 }, { -153, -66, 0, 22, -29, 0, 29, 22 } };
	/** 山（17山）：始点、一山ごと、大きさ（中心から） */
	static final int[][] YAMA = { { 83, 98, -11, 0, 11, 12 }, { 96, -94, 0, 11, 12, 11 }, { -94, -110, 11, 0, 11, 12 }, { -108, 83, 0, -11, 12, 11 } };
	/** 名前と点数の位置 */
	static final int[][] LABEL = { { 50, 586 }, { 640, 606 }, { 480, 60 }, { 16, 60 } };

	/** ユーザーの選択（NONE = まだ） */
	volatile int sel = NONE;
	/**
	 * Rebuilt on the event thread by ask for each prompt.
	 */
	JPanel btn_panel = new JPanel();
	/** クリックできる所（paintTable が作る）とその値 */
	Vector<Rectangle> click_rect = new Vector<Rectangle>();
	/**
	 * Parallel to click_rect: entry i is the value passed to choose when rectangle i is clicked.
	 */
	Vector<Integer> click_val = new Vector<Integer>();
	/** 選べる手牌の位置（0-12、13 = ツモ牌）、null = 選択中でない */
	boolean[] hand_ok;
	/** 場所決めの表示（null = 場所決め中でない）と並び */
	int[] basho_ranks, basho_perm;
	/** 結果画面の行（null = 表示しない）、手牌を全部開けるか、鳴きを聞いているか */
	Vector<String> result_lines;
	/**
	 * open_hands is set by show_result and reset by throw_saikoro; koe_offer is set by PrepareKoe
	 * and cleared by naki.
	 */
	boolean open_hands, koe_offer;
	/**
	 * Wall positions 0-135, 34 per side (17 stacks of two); throw_saikoro replaces the array for
	 * each new hand.
	 */
	boolean[] yama_taken = new boolean[136];
	/**
	 * sai1 > 0 makes paintGame draw the centre; user_bashogime sets it to 0 to hide the centre.
	 */
	int sai1, sai2;
	/**
	 * Indexed by screen place (basho_no), each with its expiry time in koe_until.
	 */
	String[] koe_text = new String[4];
	long[] koe_until = new long[4];

	/**
	 * Low six bits give the kind: 0-26 are three suits of nine, 27-33 are honours.
	 */
	static String hai_name(int hai) {
		// For example k = 13 gives 13 % 9 + 1 = 5 and suit index 1, so "5p"; k = 30 gives the
		// fourth honour character. The 0x40 bit is ignored here and drawHai uses it for red.
		int k = hai & 077;
		return k < 27 ? (k % 9 + 1) + "mps".substring(k / 9, k / 9 + 1) : JIHAI.substring(k - 27, k - 26);
	}

	/** 牌を一枚描く：hai < 0 は裏、cond は河の印（1 リーチ、2 鳴かれた）と 4 = 鳴きを聞いている牌、dim = 選べない */
	void drawHai(Graphics g, int x, int y, int w, int h, int hai, int cond, boolean dim) {
		// A negative tile is drawn face down.
		if (hai < 0) {
			g.setColor(new Color(220, 150, 40));
			g.fillRect(x, y, w - 1, h - 1);
			g.setColor(Color.darkGray);
			g.drawRect(x, y, w - 1, h - 1);
			return;
		}
		// A called discard or a tile that cannot be chosen gets a grey face.
		g.setColor((cond & MJ_App.KAWA_NAKARE) != 0 || dim ? Color.lightGray : Color.white);
		g.fillRect(x, y, w - 1, h - 1);
		g.setColor((cond & 4) != 0 ? Color.orange : (cond & MJ_App.KAWA_REACH) != 0 ? Color.red : Color.darkGray);
		g.drawRect(x, y, w - 1, h - 1);
		// Bits 1 (reach) and 4 (call offered) add a second inner border.
		if ((cond & 5) != 0) g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor((hai & 0x40) != 0 ? Color.red : Color.black);
		// The font scales with the shorter side: a 28x38 tile gives 28*11/24 = 12 pt.
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(w, h) * 11 / 24));
		String s = hai_name(hai);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(s, x + (w - fm.stringWidth(s)) / 2, y + (h + fm.getAscent()) / 2 - 2);
	}

	/**
	 * The region is valid only until the next paint clears the lists.
	 */
	void clickable(int x, int y, int w, int h, int val) {
		click_rect.add(new Rectangle(x, y, w, h));
		click_val.add(val);
	}

	/** 対局中の卓：山、中央の情報（局が始まってから）、各家の手牌・副露・河・名前、場所決め、結果 */
	void paintGame(Graphics g) {
		// The centre (wall, hand info, dice) appears only after dice are thrown.
		if (sai1 > 0) paintCenter(g);
		for (MJ_Player p : app.player)
			if (p != null) paintPlayer(g, p);
		if (basho_ranks != null) {
			for (int j = 0; j < 4; j++) {
				// Shown in shuffled order: slot j is place basho_perm[j] at x = CX-62+32j, so j =
				// 0 is at 338.
				int k = basho_perm[j], x = CX - 62 + 32 * j;
				// Places already taken (rank < 4) show their wind 27+k face up; free places stay
				// face down and clickable with value k.
				drawHai(g, x, CY + 50, 28, 38, basho_ranks[k] < 4 ? 27 + k : -1, 0, false);
				if (basho_ranks[k] >= 4) clickable(x, CY + 50, 28, 38, k);
			}
		}
		if (result_lines != null) {
			// The box grows by 18 px per line; 5 lines give a height of 114, centred on CY.
			int h = 24 + 18 * result_lines.size();
			g.setColor(new Color(255, 255, 240));
			g.fillRect(CX - 190, CY - h / 2, 380, h);
			g.setColor(Color.black);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
			for (int i = 0; i < result_lines.size(); i++)
				g.drawString(result_lines.get(i), CX - 175, CY - h / 2 + 26 + 18 * i);
		}
	}

	/** 山（山 w は席 (4 - w) % 4 の前）と、局・本場・供託・残り枚数・ドラ表示牌・サイコロ */
	void paintCenter(Graphics g) {
		MJ_Ba ba = app.ba;
		for (int w = 0; w < 4; w++) {
			// Wall w lies before seat (4-w)%4 and is rotated into screen position by kijun_plno:
			// w=1 with kijun_plno 0 uses YAMA[3], and with kijun_plno 1 uses YAMA[2].
			int[] m = YAMA[((4 - w) % 4 - app.kijun_plno + 4) % 4];
			for (int k = 0; k < 17; k++) {
				// Stack k of wall w covers positions 34w+2k and 34w+2k+1; n counts how many
				// remain, empty stacks are skipped and full ones drawn darker.
				int n = (yama_taken[34 * w + 2 * k] ? 0 : 1) + (yama_taken[34 * w + 2 * k + 1] ? 0 : 1);
				if (n == 0) continue;
				g.setColor(n == 2 ? new Color(200, 130, 30) : new Color(240, 200, 120));
				g.fill3DRect(CX + m[0] + m[2] * k, CY + m[1] + m[3] * k, m[4], m[5], true);
			}
		}
		g.setColor(Color.white);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
		// kyoku/4 % 4 is the round wind and kyoku % 4 + 1 the hand number, so kyoku 5 shows the
		// second character with 2.
		g.drawString("東南西北".charAt(ba.kyoku / 4 % 4) + "" + (ba.kyoku % 4 + 1) + "局  " + ba.honba + "本場", CX - 60, CY - 60);
		g.drawString("供託 " + ba.reach_bou + "  残り " + ba.hai_remain, CX - 60, CY - 40);
		g.drawString("ドラ表示", CX - 60, CY - 16);
		g.drawString("サイコロ " + sai1 + " " + sai2, CX - 60, CY + 40);
		// At most five indicators are drawn; indicator i is at tsumo_start-6-2i, and +136 keeps
		// the index non-negative (tsumo_start 3, i 0 gives 133).
		for (int i = 0; i < ba.doras && i < 5; i++)
			drawHai(g, CX - 60 + 24 * i, CY - 10, 23, 30, ba.yama[(ba.tsumo_start - 6 - 2 * i + 136) % 136], 0, false);
	}

	void paintPlayer(Graphics g, MJ_Player p) {
		MJ_Ba ba = app.ba;
		int b = p.basho_no;
		int[] m = HAND[b];
		// Faces show for the local player, or for everyone once show_result opens the hands.
		boolean up = p == app.thisPlayer || open_hands;
		MJ_Tehai t = p.tehai;
		double pos = 0;
		// The extra last pass draws tsumohai as slot 13; the loop stops at the first negative
		// tile, so with no tsumo tile nothing is drawn after the hand.
		for (int i = 0; i <= t.tehai_max; i++, pos++) {
			int hai = i < t.tehai_max ? t.tehai[i] : p.tsumohai, slot = i < t.tehai_max ? i : 13;
			if (hai < 0) break;
			if (slot == 13) pos += 0.3;
			// Tiles step by size along the place's direction: for place 0, position 3 is at x = 50
			// + 3*28 = 134.
			int x = m[0] + (int) (pos * m[2] * m[4]), y = m[1] + (int) (pos * m[3] * m[5]);
			// Only the local player's slots marked in hand_ok are clickable; while selecting,
			// their other tiles are dimmed.
			boolean ok = p == app.thisPlayer && hand_ok != null && hand_ok[slot];
			drawHai(g, x, y, m[4], m[5], up ? hai : -1, 0, p == app.thisPlayer && hand_ok != null && !ok);
			if (ok) clickable(x, y, m[4], m[5], slot);
		}
		// Melds start at least tehai_max+1 positions out plus a 0.5 gap, so they do not shift when
		// a tsumo tile appears.
		pos = Math.max(pos, t.tehai_max + 1) + 0.5;
		// Each meld adds a 0.3 gap; types 3 and above are drawn with four tiles, and type 5 shows
		// both ends face down.
		for (int n = 0; n < t.nakis; n++, pos += 0.3)
			for (int i = 0; i < (t.naki_type[n] >= 3 ? 4 : 3); i++, pos++)
				drawHai(g, m[0] + (int) (pos * m[2] * m[4]), m[1] + (int) (pos * m[3] * m[5]), m[4], m[5],
					t.naki_type[n] == 5 && (i == 0 || i == 3) ? -1 : t.naki_hais[n][i], 0, false);
		// Discards run six per row: tile i uses column i%6 and row i/6, so tile 7 of place 0 is at
		// (CX-44, CY+153).
		int[] k = KAWA[b];
		for (int i = 0; i < ba.kawa_max[p.player_no]; i++) {
			// Only the newest discard of the player who discarded last gets the "call offered"
			// mark, and only while koe_offer is set.
			int last = koe_offer && p.player_no == ba.last_sutehai_plno && i == ba.kawa_max[p.player_no] - 1 ? 4 : 0;
			drawHai(g, CX + k[0] + i % 6 * k[2] + i / 6 * k[4], CY + k[1] + i % 6 * k[3] + i / 6 * k[5], k[6], k[7],
				ba.kawa[i][p.player_no], ba.kawa_condition[i][p.player_no] | last, false);
		}
		g.setColor(p.player_no == ba.oya ? Color.yellow : Color.white);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
		// score is in units of 100, so 250 is shown as 25000.
		g.drawString(JIHAI.charAt(p.cha) + " " + p.name + " " + p.score * 100 + (p.reach_flag != 0 ? " リーチ" : ""), LABEL[b][0], LABEL[b][1]);
		// The timer started in koe repaints after the expiry time, so the text is removed without
		// other activity.
		if (koe_text[b] != null && System.currentTimeMillis() < koe_until[b]) {
			g.setColor(Color.orange);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
			g.drawString(koe_text[b], LABEL[b][0] + 40, LABEL[b][1] - 24);
		}
	}

	/** ボタン（名前, 値, ...）と選べる手牌を出して、ユーザーの選択を待つ。中断されたら NONE */
	int ask(boolean[] ok, Vector b) {
		// Reset before the buttons appear, so an earlier click cannot be returned for this prompt.
		sel = NONE;
		// b holds label/value pairs; the widgets and hand_ok are changed on the event thread.
		SwingUtilities.invokeLater(() -> {
			hand_ok = ok;
			btn_panel.removeAll();
			for (int i = 0; i < b.size(); i += 2) {
				JButton bt = new JButton((String) b.get(i));
				int v = (Integer) b.get(i + 1);
				bt.addActionListener(e -> choose(v));
				btn_panel.add(bt);
			}
			btn_panel.revalidate();
			btn_panel.repaint();
			table.repaint();
		});
		while (sel == NONE && (app.game_condition & 1) != 0) PickMessage();
		// Reached once choose has set sel or bit 0 of game_condition has been cleared; in the
		// second case sel is still NONE. The buttons and selectable tiles are removed either way.
		SwingUtilities.invokeLater(() -> {
			hand_ok = null;
			btn_panel.removeAll();
			btn_panel.revalidate();
			btn_panel.repaint();
			table.repaint();
		});
		return sel;
	}

	/**
	 * Called from button listeners and table clicks on the event thread; waking the monitor ends
	 * the wait in ask early.
	 */
	void choose(int v) {
		sel = v;
		synchronized (pick_message_obj) {
			pick_message_obj.notifyAll();
		}
	}

	/**
	 * Builds the label/value vector ask expects; calling it with no arguments gives an empty
	 * vector.
	 */
	static Vector buttons(Object... b) {
		return new Vector(java.util.Arrays.asList(b));
	}

	/** 待つ（メニューの操作で早く戻る） */
	void pause(int ms) {
		// Zero or negative returns at once (wait_ms may be 0); any setCondition or choose wakes
		// the wait early.
		if (ms <= 0) return;
		synchronized (pick_message_obj) {
			try {
				pick_message_obj.wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	/** 打牌の後の表示 */
	void redraw() {
		// Called after each discard, so wait_ms paces the game.
		sound.Play(SND_DAHAI);
		table.repaint();
		pause(wait_ms);
	}

	/** 発声（ポン、チー、カン、ロン、ツモ、リーチ）を少しの間表示 */
	void koe(MJ_Player p, String s) {
		sound.Play(java.util.Arrays.asList(KOE).indexOf(s));
		koe_text[p.basho_no] = s;
		// The text shows for 1200 ms; the single 1300 ms timer repaints once after that to erase
		// it.
		koe_until[p.basho_no] = System.currentTimeMillis() + 1200;
		table.repaint();
		javax.swing.Timer t = new javax.swing.Timer(1300, e -> table.repaint());
		t.setRepeats(false);
		t.start();
	}

	/** 結果画面：人間がいればクリック（OK）まで、いなければ少しの間 */
	void show_result(Vector<String> lines) {
		// A copy is taken, so later changes to the caller's vector do not reach the painted box.
		result_lines = new Vector<String>(lines);
		open_hands = true;
		table.repaint();
		// A seated local player (player_no < 4) must press OK; otherwise the result stays for
		// wait_ms*10, which is 1500 ms by default.
		if (app.thisPlayer != null && app.thisPlayer.player_no < 4) ask(null, buttons("OK", 0));
		else pause(wait_ms * 10);
		result_lines = null;
		table.repaint();
	}

	public void throw_saikoro(int sai1, int sai2, MJ_Ba ba) {
		this.sai1 = sai1;
		this.sai2 = sai2;
		sound.Play(SND_SAIKORO);
		// Fresh arrays clear the taken-wall marks and call texts for the new hand.
		yama_taken = new boolean[136];
		koe_text = new String[4];
		open_hands = false;
		table.repaint();
	}

	public void delete_yamahai(int pos) {
		yama_taken[pos] = true;
		table.repaint();
	}

	/** 捨て牌の選択（コードは MJ_Player.sutehai_sub と同じ、512 = 槓） */
	public int sutehai(MJ_Player p) {
		// ok marks the slots that may be discarded; rs marks those whose discard leaves tenpai,
		// which reach mode offers.
		boolean[] ok = new boolean[14], rs = new boolean[14];
		boolean reach_ok = app.reach_ok(p), can_reach = false;
		for (int s = 0; s < 14; s++) {
			// Skips slot 13 when there is no tsumo tile, and hand slots past tehai_max.
			if (s == 13 ? p.tsumohai < 0 : s >= p.tehai.tehai_max) continue;
			// After reach only the tsumo tile may go, unless there is no tsumo tile (after a
			// call); tiles that kuikae forbids are excluded.
			ok[s] = (p.reach_flag == 0 || s == 13 || p.tsumohai < 0) && !app.kuikae(p, p.tehai.tehai[s]);
			if (reach_ok && p.shanten_after(s) == 0) can_reach = rs[s] = true;
		}
		boolean reach = false;
		// Pressing reach (-100) switches the selectable tiles to rs and shows only cancel; cancel
		// (-101) switches back. Any other value is returned.
		while (true) {
			Vector b = reach ? buttons("取消", -101) : buttons();
			if (!reach) {
				if (can_reach) b.addAll(buttons("リーチ", -100));
				if (p.tsumohai >= 0 && p.agari(p.tsumohai, true) != null) b.addAll(buttons("ツモ", 8192));
				if (((MJP_User) p).kanables > 0) b.addAll(buttons("カン", 512));
				if (p.first_turn_flag && p.kyushukyuhai_check()) b.addAll(buttons("九種九牌", 4096));
			}
			int r = ask(reach ? rs : ok, b);
			// An aborted prompt discards the tsumo slot.
			if (r == NONE) return 13;
			// In reach mode the slot is ORed with 256, so reaching with slot 5 returns 261.
			if (r == -100 || r == -101) reach = r == -100;
			else return reach ? 256 | r : r;
		}
	}

	/** 槓する牌の選択（kanable の位置、-1 = 取り消し） */
	public int kan_sub(MJ_Player p) {
		MJP_User u = (MJP_User) p;
		// With a single candidate, no prompt is shown.
		if (u.kanables == 1) return 0;
		Vector b = buttons();
		// A kanable entry of 13 means the tsumo tile, so the label shows tsumohai.
		for (int i = 0; i < u.kanables; i++)
			b.addAll(buttons("カン " + hai_name(u.kanable[i] == 13 ? p.tsumohai : p.tehai.tehai[u.kanable[i]]), i));
		b.addAll(buttons("戻る", -1));
		int r = ask(null, b);
		return r == NONE ? -1 : r;
	}

	/** 槍槓の選択：1 = ロン、0 = 見送り */
	public int chankan(MJ_Player p, int hai, int no) {
		// An aborted prompt counts as a pass.
		int r = ask(null, buttons("ロン (槍槓 " + hai_name(hai) + ")", 1, "パス", 0));
		return r == NONE ? 0 : r;
	}

	public void ron(MJ_Player p) {
		koe(p, "ロン");
	}

	public void pon(MJ_Player p) {
		koe(p, "ポン");
	}

	public void kan(MJ_Player p) {
		koe(p, "カン");
	}

	public void chii(MJ_Player p) {
		koe(p, "チー");
	}

	/** 鳴きの選択（naki_prepare の値：1 ポン、2 カン、3-5 チー、6 ロン、+0x100 赤五を使う方、-1 = 鳴かない） */
	public int naki(MJ_Player p, byte hai, int nakiability) {
		// k is the tile kind without the red bit.
		int ab = nakiability, k = hai & 077;
		// With the option set, only the ron bit survives.
		if (no_naki_check()) ab &= 0x20;
		Vector b = buttons();
		if ((ab & 0x20) != 0) b.addAll(buttons("ロン", 6));
		if ((ab & 1) != 0) {
			b.addAll(buttons("ポン", 1));
			if (aka_choice(p, k, 2)) b.addAll(buttons("ポン (赤五)", 0x101));
		}
		if ((ab & 2) != 0) b.addAll(buttons("カン", 2));
		// For t = 1 and k = 4 the other two tiles are 3 and 5, labelled with their names, and the
		// button value is 4.
		for (int t = 0; t < 3; t++) {		// チー 3/4/5：鳴く牌が順子の下・中・上
			if ((ab & (4 << t)) == 0) continue;
			int[] o = new int[2];
			for (int j = 0, n = 0; j < 3; j++)
				if (j != t) o[n++] = k - t + j;
			b.addAll(buttons("チー " + hai_name(o[0]) + hai_name(o[1]), 3 + t));
			if (aka_choice(p, o[0], 1) || aka_choice(p, o[1], 1)) b.addAll(buttons("チー (赤五)", 0x103 + t));
		}
		// Pass is offered only with other options; with none there is no prompt and -1 is
		// returned.
		if (!b.isEmpty()) b.addAll(buttons("パス", -1));
		int r = b.isEmpty() ? NONE : ask(null, b);
		// Clears the discard mark set by PrepareKoe.
		koe_offer = false;
		return r == NONE ? -1 : r;
	}

	/** 鳴きに使う五に赤と普通の両方があって選べるか（need = 普通の五が要る枚数） */
	static boolean aka_choice(MJ_Player p, int k, int need) {
		// Only suit fives (rank index 4) can be red.
		if (k >= 27 || k % 9 != 4) return false;
		int red = 0, n = 0;
		// Counts red and normal fives held: a pon of 5p with normal, red and normal in hand gives
		// red 1 and n 2, so both variants are offered.
		for (int i = 0; i < p.tehai.tehai_max; i++)
			if ((p.tehai.tehai[i] & 077) == k) {
				if ((p.tehai.tehai[i] & 0x40) != 0) red++;
				else n++;
			}
		return red > 0 && n >= need;
	}

	/** 場所決め：伏せた四枚の風牌から一枚をクリック */
	public int user_bashogime(int[] ranks) {
		// Shuffling puts the winds in random screen slots.
		Vector<Integer> perm = new Vector<Integer>(java.util.Arrays.asList(0, 1, 2, 3));
		java.util.Collections.shuffle(perm);
		basho_perm = new int[4];
		for (int j = 0; j < 4; j++) basho_perm[j] = perm.get(j);
		basho_ranks = ranks.clone();
		// Hides the centre during seat choice.
		sai1 = 0;
		// No buttons are shown; the choice comes only from clicking the face-down tiles, whose
		// values are the places.
		int r = ask(null, buttons());
		basho_ranks = null;
		return r == NONE ? -1 : r;
	}

	/** ロン以外の鳴きを聞かない（メニューのオプション） */
	public boolean no_naki_check() {
		return mi_no_naki.isSelected();
	}

	/** 鳴きを聞く前：その捨て牌に印を付ける */
	public void PrepareKoe(MJ_Player p, byte hai, int nakiability) {
		// The mark is drawn on the newest discard until naki clears koe_offer.
		koe_offer = true;
		table.repaint();
	}

	//--------------------------------------------------------------------------------
	//  通信対局：チャットと面子変更
	//--------------------------------------------------------------------------------

	JMenuItem mi_change = new JMenuItem("面子変更...");
	JButton btn_chat = new JButton("チャット");
	/** 吹き出しの文と表示の期限（場所 0-3、4 = 観戦者） */
	String[] fukidashi = new String[5];
	long[] fukidashi_until = new long[5];
	/** 吹き出しの位置（左上） */
	static final int[][] FUKIDASHI = { { 60, 552 }, { 560, 300 }, { 200, 70 }, { 60, 250 }, { 250, 405 } };

	/** メニューの面子変更と卓のチャットボタン（通信対局のときに見える） */
	void net_controls(JMenu m) {
		// Index 2 of the game menu at the time this runs, before replay is inserted.
		m.insert(mi_change, 2);
		mi_change.addActionListener(e -> app.change_mentsu());
		// A null layout lets the chat button sit at fixed bounds in the bottom-right corner: x
		// 704, y 614.
		table.setLayout(null);
		btn_chat.setBounds(W - 96, H - 26, 90, 24);
		btn_chat.setVisible(false);
		btn_chat.addActionListener(e -> open_chat());
		table.add(btn_chat);
	}

	/** チャットボタン：ボタンの所に MJD_Chat を開く。定型文はユーザーのもので、閉じたら def.properties へ */
	void open_chat() {
		// An open dialog is only brought to front; a new one opens only when the local player is
		// an MJP_User.
		if (app.dlgChat != null) app.dlgChat.setFocus();
		if (app.dlgChat != null || !(app.thisPlayer instanceof MJP_User)) return;
		MJP_User u = (MJP_User) app.thisPlayer;
		String[] s = new String[10];
		// Ten stored phrases, keys serifu0 to serifu9, default empty.
		for (int i = 0; i < 10; i++) s[i] = app.settings.getProperty("serifu" + i, "");
		u.setSerifus(s);
		MJD_Chat d = app.dlgChat = new MJD_Chat(app);
		d.Create(this, btn_chat.getX() + btn_chat.getWidth() / 2, btn_chat.getY());
		// Keeps the dialog inside the screen horizontally and not above its top edge.
		Rectangle r = d.hdwnd.getBounds(), sc = getGraphicsConfiguration().getBounds();	// 画面からはみ出さない
		d.hdwnd.setLocation(Math.max(sc.x, Math.min(r.x, sc.x + sc.width - r.width)), Math.max(sc.y, r.y));
		d.SetSerifus(u.getSerifus());
		// When the dialog is hidden, the edited phrases are copied back to the user and written to
		// the settings.
		d.hdwnd.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				u.setSerifus(d.GetSerifus());
				for (int i = 0; i < 10; i++) app.settings.setProperty("serifu" + i, u.getSerifus()[i]);
				app.put_setting();
			}
		});
	}

	/** チャットの吹き出しを表示（fukidashi[basho_no] の文を5秒） */
	public void snd_fukidashi(int basho_no) {
		sound.Play(SND_FUKIDASHI);
		// The text must already be in fukidashi[basho_no]; it shows for 5000 ms and the 5100 ms
		// timer repaints afterwards to remove it.
		fukidashi_until[basho_no] = System.currentTimeMillis() + 5000;
		table.repaint();
		javax.swing.Timer t = new javax.swing.Timer(5100, e -> table.repaint());
		t.setRepeats(false);
		t.start();
	}

	void paintFukidashi(Graphics g) {
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
		FontMetrics fm = g.getFontMetrics();
		for (int b = 0; b < 5; b++) {
			if (fukidashi[b] == null || System.currentTimeMillis() > fukidashi_until[b]) continue;
			// The width is the text width plus 16, and x is pulled left to fit: text 600 wide at
			// place 1 gives w 616 and x = min(560, 180) = 180.
			int w = fm.stringWidth(fukidashi[b]) + 16, x = Math.min(FUKIDASHI[b][0], W - w - 4), y = FUKIDASHI[b][1];
			g.setColor(Color.white);
			g.fillRoundRect(x, y, w, 26, 12, 12);
			g.setColor(Color.black);
			g.drawRoundRect(x, y, w, 26, 12, 12);
			g.drawString(fukidashi[b], x + 8, y + 18);
		}
	}
}
