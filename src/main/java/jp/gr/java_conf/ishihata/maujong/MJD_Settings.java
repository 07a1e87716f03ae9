/*
 * Shows a modal dialog with four tabs that edit copies of the app's rule and seat classes. OK
 * makes the panels write into those copies, installs them in MJ_App along with the panel's file
 * name, shuffle and network flags, and saves the settings. Cancel only closes the dialog. DoModal
 * blocks until the dialog is hidden and reports which button closed it.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import jp.gr.java_conf.ishihata.common.KDialog;

/**
 * 設定ダイアログ（面子とルール）
 */
public class MJD_Settings implements ActionListener {
	private MJ_App m_app;
	KDialog hdwnd;
	MentsuPanel pnl_mentsu = new MentsuPanel();
	Rule1Panel pnl_rule1 = new Rule1Panel();
	Rule2Panel pnl_rule2 = new Rule2Panel();
	Rule3Panel pnl_rule3 = new Rule3Panel();
	JButton btn_ok = new JButton("OK");
	private JButton btn_cancel = new JButton("キャンセル");
	/** 編集中の設定（OK で m_app に反映） */
	private RULE rule;
	private Class[] mentsu;

	/** 設定ダイアログを表示（OK なら設定を反映して def.properties に保存） */
	public boolean DoModal(MJ_App app) {
		m_app = app;
		hdwnd = new KDialog(app.iface, "設定", true);
		// The rule is rebuilt from its comma-separated text, so the panels edit a separate RULE
		// and app.rule stays unchanged until OK.
		rule = RULE.fromStringArray(app.rule.toString().split(","), 0);
		// The panels receive this clone of the seat classes rather than app.mentsu itself.
		mentsu = (Class[]) app.mentsu.clone();

		JTabbedPane tab = new JTabbedPane();
		tab.addTab("面子", pnl_mentsu);
		tab.addTab("ルール1", pnl_rule1);
		tab.addTab("ルール2", pnl_rule2);
		tab.addTab("役", pnl_rule3);
		pnl_mentsu.autoshufl_flag = app.autoshufl_flag;
		pnl_mentsu.setMentsu(hdwnd, app.ai_list, mentsu, app.user_player_list, app.usd_fname,
			app.server_flag, app.client_flag);
		pnl_rule1.setRule(rule);
		pnl_rule2.setRule(rule);
		pnl_rule3.setRule(rule);
		pnl_rule1.setEditable(!app.client_flag);
		pnl_rule2.setEditable(!app.client_flag);
		pnl_rule3.setEditable(!app.client_flag);

		JPanel bp = new JPanel();
		bp.add(btn_ok);
		bp.add(btn_cancel);
		btn_ok.addActionListener(this);
		btn_cancel.addActionListener(this);
		Container c = hdwnd.getContentPane();
		c.add(tab, BorderLayout.CENTER);
		c.add(bp, BorderLayout.SOUTH);
		hdwnd.getRootPane().setDefaultButton(btn_ok);
		hdwnd.pack();
		hdwnd.setLocationRelativeTo(app.iface);
		hdwnd.setVisible(true);
		// On a modal dialog, setVisible returns only after actionPerformed hides it. OK assigns
		// this same object to m_app.rule, so the identity test is true for OK and false for
		// Cancel.
		return rule == m_app.rule;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btn_ok) {
			// The panels must write into rule and mentsu before those objects are installed in
			// m_app and saved.
			pnl_mentsu.updateMentsu();
			pnl_rule1.updateRule();
			pnl_rule2.updateRule();
			pnl_rule3.updateRule();
			m_app.rule = rule;
			m_app.mentsu = mentsu;
			m_app.usd_fname = pnl_mentsu.usd_fname;
			m_app.autoshufl_flag = pnl_mentsu.autoshufl_flag;
			m_app.server_flag = pnl_mentsu.server_flag;
			m_app.client_flag = pnl_mentsu.client_flag;
			m_app.saveSettings();
		}
		// Both buttons end here; hiding the dialog lets DoModal resume, and dispose releases the
		// window.
		hdwnd.setVisible(false);
		hdwnd.dispose();
	}
}
