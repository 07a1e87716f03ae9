package jp.gr.java_conf.ishihata.maujong;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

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

	MJ_App app;
	JPanel table = new JPanel() {
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			paintTable(g);
		}
	};
	JMenuItem mi_new = new JMenuItem("新規ゲーム");
	JMenuItem mi_settings = new JMenuItem("設定...");
	JMenuItem mi_exit = new JMenuItem("終了");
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
		mb.add(m);
		setJMenuBar(mb);
		table.setBackground(new Color(0, 96, 48));
		table.setPreferredSize(new Dimension(760, 600));
		setContentPane(table);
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
		logo_flag = true;
		table.repaint();
	}

	/** 卓を描く */
	void paintTable(Graphics g) {
		if (logo_flag) {
			g.setColor(Color.white);
			g.setFont(new Font(Font.SERIF, Font.BOLD, 40));
			g.drawString(Maujong.game_name, 150, 260);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
			g.drawString("Version " + Maujong.version, 150, 300);
			g.drawString(Maujong.copyright, 150, 330);
		}
	}

	/** 次のイベント（ユーザー操作、受信、メニュー）を待つ */
	public void PickMessage() {
		synchronized (pick_message_obj) {
			try {
				pick_message_obj.wait(500);
			} catch (InterruptedException e) {
			}
		}
	}

	/** game_condition を変えて対局スレッドを起こす */
	void setCondition(int cond) {
		app.game_condition = cond;
		synchronized (pick_message_obj) {
			pick_message_obj.notifyAll();
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == mi_new)
			setCondition((app.game_condition & ~1) | 2);
		else if (src == mi_settings)
			new MJD_Settings().DoModal(app);
		else if (src == mi_exit)
			setCondition(0);
	}

	/** ウィンドウを閉じる */
	public void end_game() {
		try {
			SwingUtilities.invokeAndWait(() -> dispose());
		} catch (Exception e) {
		}
	}

	//--------------------------------------------------------------------------------
	//  対局の表示と操作（issue 4 で実装）
	//--------------------------------------------------------------------------------

	public void throw_saikoro(int sai1, int sai2, MJ_Ba ba) {
		// filled by the game issue (4)
	}

	public void delete_yamahai(int pos) {
		// filled by the game issue (4)
	}

	/** 捨て牌の選択（コードは GAPS §3、512 = 槓） */
	public int sutehai(MJ_Player p) {
		return 13; // filled by the game issue (4)
	}

	/** 槓する牌の選択（kanable の位置、-1 = 取り消し） */
	public int kan_sub(MJ_Player p) {
		return -1; // filled by the game issue (4)
	}

	public int chankan(MJ_Player p, int hai, int no) {
		return 0; // filled by the game issue (4)
	}

	public void ron(MJ_Player p) {
		// filled by the game issue (4)
	}

	public void pon(MJ_Player p) {
		// filled by the game issue (4)
	}

	public void kan(MJ_Player p) {
		// filled by the game issue (4)
	}

	public void chii(MJ_Player p) {
		// filled by the game issue (4)
	}

	/** 鳴きの選択（naki_prepare の値、-1 = 鳴かない） */
	public int naki(MJ_Player p, byte hai, int nakiability) {
		return -1; // filled by the game issue (4)
	}

	public int user_bashogime(int[] ranks) {
		return -1; // filled by the game issue (4)
	}

	public boolean no_naki_check() {
		return false; // filled by the play options issue (8)
	}

	public void PrepareKoe(MJ_Player p, byte hai, int nakiability) {
		// filled by the game issue (4)
	}

	/** チャットの吹き出しを表示 */
	public void snd_fukidashi(int basho_no) {
		// filled by the network issue (7)
	}
}
