/*
 * Runs a non-modal chat window: a text field with a send button, and ten stored phrase buttons,
 * each with a Set button that stores the current text. actionPerformed sends text through
 * m_app.SendChatMessage and shows a speech balloon, but only when its guards pass. The toggle
 * button shows or hides the phrase rows by resizing the window. Create packs the window at full
 * size, then drops the layout and cuts five button heights off the bottom, so the window opens
 * with the phrases hidden. dispose clears both hdwnd and m_app.dlgChat.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.gr.java_conf.ishihata.common.KDialog;

public class MJD_Chat implements ActionListener {

	KDialog hdwnd = null;
	JButton btn_appear;
	JTextField txt_chat;
	private JButton btn_ok;
	private JButton[] btns_set;
	JButton[] btns_serifu;
	private GridBagLayout paneLayout = null;
	MJ_App m_app = null;
	boolean appear_flag = false;
	/**
	 * The ten phrases, kept in step with the text of btns_serifu by the Set buttons and by
	 * SetSerifus.
	 */
	private String[] serifus;

	// ボタンイベント動作
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == btn_ok) {
			// ok button clicked
			// ネットワークがおかしいとき
			if (m_app.netIF == null)
				return;
			// 自分が接続してないなら
			if (m_app.thisPlayer == null)
				return;
			// Sending needs a network interface and a local player, and empty text is ignored.
			if (!m_app.thisPlayer.IsLocalPlayer())
				return;
			String str = txt_chat.getText();
			// 文字が無いなら
			if (str.length() <= 0)
				return;
			String bstr = "";
			// 旗控え席なら前に名前をつける
			if (m_app.thisPlayer.player_no > 3) {
				// 旗控えチャット許可が出てないなら
				if (!m_app.nozokichat_ok)
					return;
				// Seats above 3 are not among the four playing seats; their text is sent only when
				// nozokichat_ok is set, with the name in front, so player A typing "hi" sends "(A)
				// : hi".
				bstr = "(" + m_app.thisPlayer.name + ") : ";
			}
			str = bstr + str;
			// チャットを送る
			m_app.SendChatMessage(m_app.thisPlayer.player_no, str);
			// ふきだし出す
			m_app.iface.snd_fukidashi(m_app.thisPlayer.basho_no);
			// The field is cleared only after a send; any failed guard leaves the text in place.
			txt_chat.setText("");
			return;
		}
		if (src == btn_appear) {
			// appear button clicked
			appear_flag = !appear_flag;
			setComponentLocations();
			return;
		}
		// 定型文のボタン押された？
		for (int i = 0; i < 10; i++) {
			if (src == btns_serifu[i]) {
				String str = btns_serifu[i].getText();
				txt_chat.setText(str);
				// Going through doClick applies the same guards as typing; if they fail, the
				// phrase stays in the field.
				btn_ok.doClick();
				return;
			}
			if (src == btns_set[i]) {
				String str = txt_chat.getText();
				btns_serifu[i].setText(str);
				txt_chat.setText("");
				// The stored text may be empty, and the field is cleared after it is stored.
				serifus[i] = str;
				return;
			}
		}
	}

	private void setComponentLocations() {
		// サイズ決定
		Rectangle rt = hdwnd.getBounds();
		// Ten phrase buttons sit two per row in five rows of equal height, so the phrases take h *
		// 5 pixels; with h = 25, a 300-pixel window shrinks to 175.
		int h = btns_serifu[0].getHeight();
		int w = rt.width;
		int hh = rt.height;
		if (appear_flag)
			hh += h * 5;
		else
			hh -= h * 5;
		// 左上固定。隠すときはレイアウトを外し、定型文を詰めずに切り取る
		if (!appear_flag)
			hdwnd.getContentPane().setLayout(null);
		hdwnd.setBounds(rt.x, rt.y, w, hh);

		for (int i = 0; i < 10; i++) {
			// Disabled while hidden so the clipped buttons cannot be used.
			btns_serifu[i].setEnabled(appear_flag);
			btns_set[i].setEnabled(appear_flag);
		}
		// 表示フラグ
		btn_appear.setText(appear_flag ? "↑" : "↓");

		// 入力フォーカスを移動
		if (appear_flag) {
			btns_serifu[0].requestFocus();
		} else
			txt_chat.requestFocus();

		if (appear_flag) {
			// 隠してるのを解除
			Container pane = hdwnd.getContentPane();
			// Restoring the saved layout and packing recomputes the full size, which replaces the
			// height set above.
			pane.setLayout(paneLayout);
			// サイズ決定
			hdwnd.pack();
		}
	}

	// 作成処理
	public boolean Create(JFrame frame, int x, int y) {
		hdwnd = new KDialog(frame, "吹き出し", false);
		hdwnd.setResizable(false);

		hdwnd.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Goes through dispose so m_app.dlgChat is cleared as well.
				dispose();
			}
		});

		// 外枠に上下2つのパネルを配置
		Container pane = hdwnd.getContentPane();
		paneLayout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pane.setLayout(paneLayout);

		JPanel ipanel = new JPanel();
		c.gridx = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		paneLayout.setConstraints(ipanel, c);
		pane.add(ipanel);

		GridBagLayout ipanelLayout = new GridBagLayout();
		GridBagConstraints ipanelcs = new GridBagConstraints();
		ipanel.setLayout(ipanelLayout);

		// 入力ボタン作る
		btn_appear = new JButton("↓");
		btn_appear.addActionListener(this);
		ipanelcs.gridy = 0;
		ipanelLayout.setConstraints(btn_appear, ipanelcs);
		ipanel.add(btn_appear);

		// 入力エディットボックス作成
		txt_chat = new JTextField(30);
		txt_chat.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					dispose();
			}
		});
		ipanelcs.fill = GridBagConstraints.HORIZONTAL;
		ipanelLayout.setConstraints(txt_chat, ipanelcs);
		ipanel.add(txt_chat);

		// 送信ボタン作成
		btn_ok = new JButton("送信");
		btn_ok.addActionListener(this);
		ipanelcs.fill = GridBagConstraints.NONE;
		ipanelLayout.setConstraints(btn_ok, ipanelcs);
		ipanel.add(btn_ok);

		// 定型文パネルを生成
		JPanel spanel = new JPanel();
		paneLayout.setConstraints(spanel, c);
		pane.add(spanel);

		// ボタン配置用
		GridBagLayout spanelLayout = new GridBagLayout();
		spanel.setLayout(spanelLayout);

		// ボタンを作る
		ipanelcs.gridy = -1;
		for (int i = 0; i < 10; i++) {
			// ボタン
			btns_serifu[i] = new JButton(serifus[i]);
			btns_serifu[i].addActionListener(this);
			// 設定ボタン
			btns_set[i] = new JButton("Set");
			btns_set[i].addActionListener(this);
		}
		// Each row holds, left to right, Set i, phrase i, phrase i+1 and Set i+1; only the phrase
		// buttons take extra width.
		for (int i = 0; i < 10; i += 2) {
			// セボタン表示
			ipanelcs.gridx = 0;
			ipanelcs.fill = GridBagConstraints.NONE;
			ipanelcs.weightx = 0;
			spanelLayout.setConstraints(btns_set[i], ipanelcs);
			spanel.add(btns_set[i]);

			ipanelcs.gridx = 3;
			spanelLayout.setConstraints(btns_set[i + 1], ipanelcs);
			spanel.add(btns_set[i + 1]);

			// ボタン表示
			ipanelcs.gridx = 1;
			ipanelcs.fill = GridBagConstraints.BOTH;
			ipanelcs.weightx = 1;
			spanelLayout.setConstraints(btns_serifu[i], ipanelcs);
			spanel.add(btns_serifu[i]);

			// ボタン表示（２個づつ
			ipanelcs.gridx = 2;
			spanelLayout.setConstraints(btns_serifu[i + 1], ipanelcs);
			spanel.add(btns_serifu[i + 1]);
		}

		// リスナ設定
		hdwnd.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				txt_chat.requestFocus();
			}
		});

		// デフォルトの適切ボタン設定
		hdwnd.getRootPane().setDefaultButton(btn_ok);

		// サイズ決定
		hdwnd.pack();
		// The layout is dropped after packing so the shrink below clips the phrases, as
		// setComponentLocations does when hiding.
		pane.setLayout(null);

		// 定型文の分だけ縮めて隠す
		Rectangle rt = hdwnd.getBounds();
		int h = btns_serifu[0].getHeight();
		int w = rt.width;
		int hh = rt.height;
		hh -= h * 5;
		Point pt = frame.getContentPane().getLocationOnScreen();
		// ボタンの位置に変更
		hdwnd.setBounds(pt.x + x - w / 2, pt.y + y - hh, w, hh);

		hdwnd.setVisible(true);

		// 表示拒否設定に
		appear_flag = false;
		return true;
	}

	public MJD_Chat(MJ_App app) {
		btns_set = new JButton[10];
		btns_serifu = new JButton[10];
		m_app = app;
		serifus = new String[10];
		for (int i = 0; i < 10; i++)
			serifus[i] = "";
	}

	public void dispose() {
		if (hdwnd != null) {
			hdwnd.setVisible(false);
			// 隠したことの通知（定型文の保存）を先に届けてから破棄する
			SwingUtilities.invokeLater(hdwnd::dispose);
			// Nulling hdwnd makes a second dispose call skip the window work.
			hdwnd = null;
		}
		m_app.dlgChat = null;
	}

	public String[] GetSerifus() {
		String[] serif = new String[10];
		for (int i = 0; i < 10; i++) {
			// Returns a copy, so the caller cannot change this dialog's array.
			serif[i] = serifus[i];
		}
		return serif;
	}

	/**
	 * Needs at least ten entries and must run after Create, since it sets the button text.
	 */
	public boolean SetSerifus(String[] serif) {
		for (int i = 0; i < 10; i++) {
			serifus[i] = serif[i];
			btns_serifu[i].setText(serif[i]);
		}
		return true;
	}

	public void setFocus() {

		hdwnd.requestFocus();

	}
}
