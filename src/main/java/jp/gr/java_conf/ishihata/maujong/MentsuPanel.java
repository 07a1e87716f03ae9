/*
 * Swing panel for choosing the four seats of a game and the user player profile. setMentsu fills
 * each seat combo with the AI classes that can be instantiated, then a Remote entry, and for seat
 * 0 only a Player entry. So an index below ai_list.size() is an AI, an index equal to it is
 * Remote, and one above it is the user. Events keep the server and client checkboxes consistent
 * with those choices, and updateMentsu writes the selections back into the caller's mentsu array
 * and the public flags.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

public
class MentsuPanel
extends JPanel
implements ActionListener, ItemListener
{
	private Dialog parent_dlg;
	/**
	 * One combo per seat; only seat 0 can hold the Player entry.
	 */
	private JComboBox cmb_mentsu[] = new JComboBox[4];
	private JButton btn_info[] = new JButton[4];
	private JList lst_user_player;
	private DefaultListModel lstmdl_user_player;
	private JButton btn_player_info, btn_player_manage;
	private JButton btn_shufl;
	private JCheckBox cb_autoshufl;
	private JCheckBox cb_server, cb_client;

	/**
	 * Array supplied to setMentsu; updateMentsu writes the chosen classes into it in place, so the
	 * caller sees the result.
	 */
	private Class mentsu[];
	/**
	 * AI classes in combo order; its size is also the index of the Remote entry.
	 */
	private Vector ai_list;
	/**
	 * Each entry is a String[] whose element 0 is the name shown in the list and element 1 is the
	 * player file path.
	 */
	private Vector user_player_list;

	public String      usd_fname = null;
	public boolean autoshufl_flag = false;
	public boolean     server_flag = false;
	public boolean     client_flag = false;

	public
	MentsuPanel(){
		setLayout(new BorderLayout());

		for (int i=0; i<4; i++){
			cmb_mentsu[i] = new JComboBox();
			cmb_mentsu[i].addItemListener(this);
			Dimension dim = cmb_mentsu[i].getMinimumSize();
			// Giving the same 150-pixel width as minimum, maximum and preferred size keeps all
			// four combos equally wide, whatever the names.
			dim.width = 150;
			cmb_mentsu[i].setMinimumSize (dim);
			cmb_mentsu[i].setMaximumSize (dim);
			cmb_mentsu[i].setPreferredSize (dim);

			btn_info[i] = new JButton("情報");
			btn_info[i].addActionListener(this);
		}

		btn_shufl = new JButton("シャッフル");
		btn_shufl.addActionListener(this);
		cb_autoshufl = new JCheckBox("自動シャッフル");

		cb_server = new JCheckBox("サーバ");
		cb_client = new JCheckBox("クライアント");
		cb_server.addActionListener(this);
		cb_client.addActionListener(this);
		{
			JPanel panel = new JPanel();
			 GridBagLayout      gbl = new  GridBagLayout();
			GridBagConstraints  gbc = new GridBagConstraints();
			panel.setLayout(gbl);
			gbc.anchor = gbc.WEST;
			{
				gbc.gridx = 0;
				gbl.setConstraints(cb_server, gbc);
				panel.add(cb_server);
				gbl.setConstraints(cb_client, gbc);
				panel.add(cb_client);
			}
			add(panel, BorderLayout.WEST);
		}

		{
			JPanel panel = new JPanel();
			 GridBagLayout      gbl = new  GridBagLayout();
			GridBagConstraints  gbc = new GridBagConstraints();
			panel.setLayout(gbl);
			{
				gbc.gridx = 0;
				for (int i=0; i<4; i++){
					gbl.setConstraints(cmb_mentsu[i], gbc);
					panel.add(cmb_mentsu[i]);
				}
				gbc.insets = new Insets(4, 4, 4, 4);
				gbl.setConstraints(btn_shufl, gbc);
				panel.add(btn_shufl);
				gbl.setConstraints(cb_autoshufl, gbc);
				panel.add(cb_autoshufl);
				// Insets are reset and the column switched so that the four info buttons stack in
				// column 1 beside their combos.
				gbc.insets = new Insets(0, 0, 0, 0);
				gbc.gridx = 1;
				for (int i=0; i<4; i++){
					gbl.setConstraints(btn_info[i], gbc);
					panel.add(btn_info[i]);
				}
			}
			add(panel, BorderLayout.CENTER);
		}

		{
			JPanel panel = new JPanel();
			panel.setBorder(new TitledBorder("ユーザープレイヤー"));
			 GridBagLayout      gbl = new  GridBagLayout();
			GridBagConstraints  gbc = new GridBagConstraints();
			panel.setLayout(gbl);
			{
				lstmdl_user_player = new DefaultListModel();
				lst_user_player = new JList(lstmdl_user_player);
				lst_user_player.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

				{
					gbc.fill = gbc.BOTH;
					gbc.gridx = 0;
					gbc.gridy = 0;
					gbl.setConstraints(lst_user_player, gbc);
					JScrollPane spl_lst = new JScrollPane(lst_user_player);
					spl_lst.getViewport().setPreferredSize(new Dimension(150, 180));
					panel.add(spl_lst);
				}
				btn_player_info = new JButton("プレーヤーの情報");
				{
					gbc.gridy = 1;
					gbl.setConstraints(btn_player_info, gbc);
					panel.add(btn_player_info);
				}
				btn_player_manage = new JButton("プレイヤーの管理");
				{
					gbc.gridy = 2;
					gbl.setConstraints(btn_player_manage, gbc);
					panel.add(btn_player_manage);
				}
			}
			add(panel, BorderLayout.EAST);
		}

		btn_player_info.addActionListener(this);
		btn_player_manage.addActionListener(this);
	}

	public
	void
	actionPerformed(ActionEvent e){
		Object source = e.getSource();

		if (source == btn_player_info){
			showUserPlayerInfo();
		} else if (source == btn_player_manage){
			// The manage dialog is given the shared player list and this list's model to work on.
			new MJD_PlayerManage().DoModal(parent_dlg, user_player_list, lstmdl_user_player);
			// The selected player was deleted: back to the first row (the guest).
			if (lst_user_player.getSelectedIndex() < 0)
				lst_user_player.setSelectedIndex(0);
		} else if (source == btn_shufl){
			shuflPlayer();
		} else if (source == cb_server){
			if (cb_server.isSelected())
				cb_client.setSelected(false);
			setEnableServerClient();
		} else if (source == cb_client){
			if (cb_client.isSelected())
				cb_server.setSelected(false);
			setEnableServerClient();
		} else for (int i=0; i<4; i++){
			if (source == btn_info[i]){
				// Index below ai_list.size() is an AI, equal is Remote (no info), above is Player,
				// whose info comes from the selected user row.
				int index = cmb_mentsu[i].getSelectedIndex();
				if (index < 0 || index == ai_list.size())
					break;

				if (index >= ai_list.size()){
					showUserPlayerInfo();
					break;
				}

				Class the_mjp = (Class)ai_list.get(index);

				MJ_PlayerInfo info = new MJ_PlayerInfo();
				// The AI's profile path comes from MJP_Computer; if loading fails, no dialog is
				// shown.
				if (info.Load(MJP_Computer.getUsdFname(the_mjp)) == false)
					break;
				new MJD_PlayerInfo().DoModal(parent_dlg, info);
				break;
			}
		}
	}

	public
	void
	itemStateChanged(ItemEvent e){
		// Any seat change can add or remove Remote or Player, so the checkbox states are
		// recomputed.
		setEnableServerClient();
	}

	private
	void
	showUserPlayerInfo(){
		int index = lst_user_player.getSelectedIndex();
		// Does nothing when no row is selected.
		if (index >= 0 && index < user_player_list.size()){
			String ar_str[] = (String[])user_player_list.get(index);
			MJ_PlayerInfo info = new MJ_PlayerInfo();
			if (info.Load(ar_str[1]) == false)
				return;
			new MJD_PlayerInfo().DoModal(parent_dlg, info);
		}
	}

	private
	void
	shuflPlayer(){
		// ar holds every AI index once, so the swaps keep values distinct and no two reshuffled
		// seats get the same AI.
		int ar[] = new int[ai_list.size()];
		for (int i=0; i<ar.length; i++)
			ar[i] = i;

		Random rnd = new Random();
		// Each of the first four slots is swapped with a random slot anywhere in the array. For
		// example, with 6 AIs and p=5 at i=0, ar becomes [5,1,2,3,4,0] and seat 0 gets AI 5.
		for (int i=0; i<4; i++){
			int p = rnd.nextInt(ar.length);
			int r = ar [i];
			ar [i] = ar [p];
			ar [p] = r;
		}
		for (int i=0; i<4; i++){
			// Only seats currently holding an AI are reassigned; Remote and Player seats keep
			// their choice.
			if (cmb_mentsu[i].getSelectedIndex() < ar.length)
				cmb_mentsu[i].setSelectedIndex(ar[i]);
		}
	}

	private
	void
	setEnableServerClient(){
		int selected_mentsu = cmb_mentsu[0].getSelectedIndex();
		// Client mode needs seat 0 to be Player, that is index ai_list.size()+1. For any AI or
		// Remote choice, the client box is cleared and disabled.
		if (selected_mentsu <= ai_list.size()){
			cb_client.setSelected(false);
			cb_client.setEnabled(false);
		} else {
			cb_client.setEnabled(true);
		}
		boolean is_client = cb_client.isSelected();
		int i;
			// クライアント時はプレイヤー1のみ選択可
		for (i=1; i<4; i++)
			cmb_mentsu[i].setEnabled(is_client == false);
			// Remote が居る場合はサーバチェック
		for (i=0; i<4 && cmb_mentsu[i].getSelectedIndex() != ai_list.size(); i++);
		// i stops at the first seat set to Remote; reaching 4 means there is none. A Remote seat
		// forces server mode unless the client box is on.
		if (i < 4 && is_client == false)
			cb_server.setSelected(true);
		// Auto shuffle is offered only when neither server nor client is chosen.
		cb_autoshufl.setEnabled(cb_server.isSelected() == false && cb_client.isSelected() == false);
	}

	public
	void
	setMentsu(
		Dialog parent_dlg,
		Vector ai_list,
		Class mentsu[],
		Vector user_player_list,
		String usd_fname,
		boolean server_flag, boolean client_flag
		){
		this.parent_dlg = parent_dlg;

		this.mentsu = mentsu;
		// Only the AIs that are added to the combos, so combo indices match this list.
		this.ai_list = new Vector();
		this.user_player_list = user_player_list;
		this.usd_fname = usd_fname;
		this.server_flag = server_flag;
		this.client_flag = client_flag;

		cb_server.setSelected(server_flag);
		cb_client.setSelected(client_flag);
		cb_autoshufl.setSelected(autoshufl_flag);

		String ar_str[];
		int i, len;

		// Listeners are detached while items are added and selected, so that these changes do not
		// run setEnableServerClient on half-filled combos. They are reattached at the end.
		for (i=0; i<4; i++)
			cmb_mentsu[i].removeItemListener(this);

		Class class_mjp;
		for (len=i=0; i<ai_list.size(); i++){
			class_mjp = (Class)ai_list.get(i);

			MJ_AI ai;
			try {
				// A class that cannot be instantiated is skipped entirely, so len counts only
				// added entries and matches the index in this.ai_list.
				ai = (MJ_AI)class_mjp.newInstance();
			} catch (Exception e) {
				continue;
			}
			String name = ai.getName();

			for (int j=0; j<4; j++){
				cmb_mentsu[j].addItem(name);
				// A seat whose class matches no entry stays on the first item, which a JComboBox
				// selects when that item is added.
				if (mentsu[j].equals(class_mjp))
					cmb_mentsu[j].setSelectedIndex(len);
			}
			len++;
			this.ai_list.add(class_mjp);
		}

		for (i=0; i<4; i++){
			cmb_mentsu[i].addItem("Remote");
			if (mentsu[i].equals(MJP_Remote.class))
					cmb_mentsu[i].setSelectedIndex(len);
		}
		len++;

		// Player is offered only to seat 0, one index past Remote.
		cmb_mentsu[0].addItem("Player");
		if (mentsu[0].equals(MJP_User.class))
				cmb_mentsu[0].setSelectedIndex(len);

		File usd_file = null;
		if (this.usd_fname != null)
			usd_file = new File(this.usd_fname);
		len = 0;
		// Rows are added in list order, so row indices match user_player_list. The row whose file
		// path is equal, as a File, to usd_fname is selected.
		for (Enumeration e=this.user_player_list.elements(); e.hasMoreElements(); len++){
			ar_str = (String[])e.nextElement();
			lstmdl_user_player.add(len, ar_str[0]);
			if (usd_file != null && ar_str[1] != null){
				if (new File(ar_str[1]).equals (usd_file))
					lst_user_player.setSelectedIndex(len);
			}
		}
		// With no usd_fname, row 0 is selected; a name that matches no row leaves nothing
		// selected.
		if (usd_file == null)
			lst_user_player.setSelectedIndex(0);

		setEnableServerClient();

		for (i=0; i<4; i++)
			cmb_mentsu[i].addItemListener(this);
	}

	public
	void
	updateMentsu(){
		// Reverses the index layout built in setMentsu.
		int remote_index = ai_list.size();
		for (int i=0; i<4; i++){
			int select = cmb_mentsu[i].getSelectedIndex();
			if (select < remote_index)
				mentsu[i] = (Class)ai_list.get(select);
			else if (select == remote_index)
				mentsu[i] = MJP_Remote.class;
			else
				mentsu[i] = MJP_User.class;
		}

		int index = lst_user_player.getSelectedIndex();
		// usd_fname keeps its previous value when no row is selected.
		if (index >= 0 && index < user_player_list.size()){
			String ar_str[] = (String[])user_player_list.get(index);
			usd_fname = ar_str[1];
		}
		autoshufl_flag = cb_autoshufl.isSelected();
		server_flag = cb_server.isSelected();
		client_flag = cb_client.isSelected();
	}
}
