/*
 * Runs a modal dialog that picks, for each of the four seats, a class to swap in as that seat's
 * player. DoModal builds one combo box per seat and a parallel Vector of Class objects, then
 * blocks until OK, cancel or close hides the dialog. On OK, actionPerformed turns each selection
 * into a class in mentsu; getChangedMentsu is then read by the caller. Display slots are rotated
 * by kijun_plno both when labelling seats and when storing the result.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.gr.java_conf.ishihata.common.KDialog;
import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

public class MJD_ChangeMentsu implements ActionListener {
	private MJ_App m_app;
	private KDialog hdwnd = null;
	private JLabel[] lbls_player_ok = new JLabel[4];
	private JLabel[] lbls_player_name = new JLabel[4];
	private JComboBox[] cmbs_mentsu = new JComboBox[4];
	JButton btn_ok;
	private JButton btn_cancel;
	private boolean m_ret = false;
	/**
	 * Indexed by absolute seat number and written only on OK; a seat whose combo is left on its
	 * first item gets null.
	 */
	private Class[] mentsu = new Class[4];
	/**
	 * Item k of cmbs_mentsu[i] maps to element k of mentsu_list[i], so the two must always be
	 * appended together.
	 */
	private Vector[] mentsu_list = new Vector[4];

	public MJD_ChangeMentsu(MJ_App app) {
		m_app = app;
	}

	public Class[] getChangedMentsu() {
		return mentsu;
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == btn_ok) {
			// combo index is relative to kijun_plno
			for (int i = 0; i < 4; i++) {
				int idx = cmbs_mentsu[i].getSelectedIndex();
				Class ai_class = (Class) mentsu_list[i].get(idx);
				// Display slot i stands for seat (i + kijun_plno) % 4; with kijun_plno = 2, slot 3
				// writes mentsu[1], the same seat SetPlayersName shows in that slot.
				mentsu[(i + m_app.kijun_plno) % 4] = ai_class;
			}
			m_ret = true;
			// Hiding the dialog lets setVisible(true) in DoModal return, so DoModal can dispose
			// the dialog and report m_ret.
			hdwnd.setVisible(false);
		} else if (src == btn_cancel) {
			m_ret = false;
			hdwnd.setVisible(false);
		}
	}

	public boolean DoModal(Frame frame) {
		hdwnd = new KDialog(frame, "\u9762\u5b50\u5909\u66f4", true);
		hdwnd.setResizable(false);

		Container pane = hdwnd.getContentPane();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pane.setLayout(gridbag);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		c.gridy = 0;
		gridbag.setConstraints(panel, c);
		pane.add(panel);

		// one panel per player
		String basho[] = { "South", "East", "North", "West" };
		// One constraints object is reused for every panel; gridy is set back to 0 on each pass so
		// the combo's row 1 does not carry over.
		GridBagConstraints c1 = new GridBagConstraints();
		for (int i = 0; i < 4; i++) {
			GridBagLayout g = new GridBagLayout();
			Panel p = new Panel();
			p.setLayout(g);
			panel.add(p, basho[i]);

			lbls_player_ok[i] = new JLabel("-");
			c1.gridx = 0;
			c1.gridy = 0;
			g.setConstraints(lbls_player_ok[i], c1);
			p.add(lbls_player_ok[i]);

			lbls_player_name[i] = new JLabel();
			c1.gridx = 1;
			g.setConstraints(lbls_player_name[i], c1);
			p.add(lbls_player_name[i]);

			cmbs_mentsu[i] = new JComboBox();
			c1.gridy = 1;
			g.setConstraints(cmbs_mentsu[i], c1);
			p.add(cmbs_mentsu[i]);
		}

		for (int i = 0; i < 4; i++) {
			mentsu_list[i] = new Vector();
		}
		for (int i = 0; i < 4; i++) {
			cmbs_mentsu[i].setEnabled(true);
			cmbs_mentsu[i].addItem("\u5909\u66f4");
			// The first item maps to null, which the caller reads as no change for that seat.
			mentsu_list[i].add(null);
		}
		Iterator ite = m_app.ai_list.iterator();
		while (ite.hasNext()) {
			Class ai_class = (Class) ite.next();
			MJ_AI ai;
			try {
				// The instance is only used to ask isExchangeable and getName; a class that cannot
				// be instantiated is skipped without notice.
				ai = (MJ_AI) ai_class.newInstance();
			} catch (Exception e) {
				continue;
			}
			if (!ai.isExchangeable())
				continue;
			String name = ai.getName();
			for (int i = 0; i < 4; i++) {
				cmbs_mentsu[i].addItem(name);
				mentsu_list[i].add(ai_class);
			}
		}
		for (int i = 0; i < 4; i++) {
			// Which extra items exist depends on thisPlayer and server_flag, so their positions
			// vary; selections are therefore always resolved through mentsu_list, never by fixed
			// index.
			if (m_app.thisPlayer != null) {
				cmbs_mentsu[i].addItem("Player");
				mentsu_list[i].add(MJP_User.class);
			}
			if (m_app.server_flag) {
				cmbs_mentsu[i].addItem("Remote");
				mentsu_list[i].add(MJP_Remote.class);
			}
			cmbs_mentsu[i].setSelectedIndex(0);
		}

		JPanel bpanel = new JPanel();
		GridBagLayout gr = new GridBagLayout();
		bpanel.setLayout(gr);
		c.anchor = GridBagConstraints.NORTH;
		gridbag.setConstraints(bpanel, c);
		pane.add(bpanel);

		GridBagConstraints cc = new GridBagConstraints();
		cc.gridx = 0;
		cc.fill = GridBagConstraints.HORIZONTAL;
		cc.anchor = GridBagConstraints.NORTH;

		// ok button
		btn_ok = new JButton("OK");
		btn_ok.addActionListener(this);
		gr.setConstraints(btn_ok, cc);
		bpanel.add(btn_ok);

		// cancel button
		btn_cancel = new JButton("\u30ad\u30e3\u30f3\u30bb\u30eb");
		btn_cancel.addActionListener(this);
		gr.setConstraints(btn_cancel, cc);
		bpanel.add(btn_cancel);

		JLabel lbl_desc = new JLabel("\u203b\u9762\u5b50\u306e\u5909\u66f4\u306f\u6b21\u306e\u6368\u3066\u724c\u306e\u5f8c\u306b\u53cd\u6620\u3055\u308c\u307e\u3059\u3002");
		c.gridy = 1;
		c.gridwidth = 2;
		gridbag.setConstraints(lbl_desc, c);
		pane.add(lbl_desc);

		hdwnd.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window counts as cancel.
				m_ret = false;
				hdwnd.setVisible(false);
			}
		});

		hdwnd.getRootPane().setDefaultButton(btn_ok);

		SetPlayersName();

		hdwnd.pack();

		hdwnd.setLocationRelativeTo(frame);

		// modal: blocks until the dialog is hidden
		hdwnd.setVisible(true);
		hdwnd.dispose();
		return m_ret;
	}

	/**
	 * Slot i shows the player in seat (i + kijun_plno) % 4: "o" and the name when auto_flag is 0,
	 * otherwise "-" and an empty name.
	 */
	private boolean SetPlayersName() {
		for (int i = 0; i < 4; i++) {
			int pi = (i + m_app.kijun_plno) % 4;
			MJ_Player pp = m_app.player[pi];
			if (pp.auto_flag != 0) {
				lbls_player_ok[i].setText("-");
				lbls_player_name[i].setText("");
			} else {
				lbls_player_ok[i].setText("o");
				lbls_player_name[i].setText(pp.name);
			}
		}
		return true;
	}
}
