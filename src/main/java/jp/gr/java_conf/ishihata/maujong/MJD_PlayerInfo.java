/*
 * Shows one player's accumulated mahjong statistics in a read-only dialog. DoModal stores the
 * player record, builds the window and its fields on first use through createDlg, then fills them
 * from the record with showPlayerInfo. setPlayerInfo refreshes a window that is already open.
 * Counts are written as integers, while rates and averages go through getStrRatio, which turns a
 * zero divisor into a dash placeholder. The yaku table model reads the owner's current record on
 * every cell request. Closing by button or by the window frame disposes the dialog and clears
 * hdwnd, so the next DoModal rebuilds it.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import jp.gr.java_conf.ishihata.common.KDialog;

/**
 * Acts as its own listener for the close button; one instance holds at most one window at a time,
 * in hdwnd.
 */
public class MJD_PlayerInfo implements ActionListener {

    /**
     * Record on display. showPlayerInfo and the yaku table both read it, so it must be set before
     * either runs, which each DoModal does as its first step.
     */
    private MJ_PlayerInfo player_info = null;

    /**
     * The window, or null when none is open; DoModal creates it on demand and both close paths
     * reset it to null.
     */
    private KDialog hdwnd = null;

    // Items And Buttons
    private JTextField	txt_player_name;
    private JTextField	txt_player_kyokus;
    private JTextField	txt_player_agaris;
    private JTextField	txt_player_agari_ratio;
    private JTextField	txt_player_chonbos;
    private JTextField	txt_player_chonbo_ratio;
    private JTextField	txt_player_furikomis;
    private JTextField	txt_player_furikomi_ratio;
    private JTextField	txt_player_nakis;
    private JTextField	txt_player_naki_ave;
    private JTextField	txt_player_agari_han_ave_dn;
    private JTextField	txt_player_agari_han_ave_da;
    private JTextField	txt_player_agari_han_hi_dn;
    private JTextField	txt_player_agari_han_hi_da;
    private JTextField	txt_player_agari_menzen_ratio;
    private JTextField	txt_player_agari_menzendama_ratio;
    private JTextField	txt_player_play_games;
    /**
     * One field per finishing place, first to fourth, each showing that place's share of
     * play_games as a percent.
     */
    private JTextField[] txt_player_rank = new JTextField[4];
    private JTextField	txt_player_end_score_hi;
    private JTextField	txt_player_end_score_low;
    private JTextField	txt_player_end_score_ave;
    private JTable	tbl_player_yakus; JButton btn_close;

    /**
     * Add Components Into GridBagLayout
     */
    private void addComponentIntoGB(Container cont, Component c, GridBagLayout gridbag, int x, int y) {
        // A fresh constraints object per call leaves fill, anchor and weights at their defaults,
        // so only the grid cell differs between components.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gridbag.setConstraints(c, gbc);
        cont.add(c);
    }

    /**
     * Requires hdwnd to exist already, since every step works on that window. It builds all
     * components, stacks four rows and the close button in one column, and ends with pack so the
     * window takes its preferred size.
     */
    private void createDlg() {

	// Create Components
	// Creates TextFields
        txt_player_name = new JTextField(12);
        txt_player_kyokus = new JTextField(6);
        txt_player_agaris = new JTextField(6);
        txt_player_agari_ratio = new JTextField(7);
        txt_player_chonbos = new JTextField(6);
        txt_player_chonbo_ratio = new JTextField(7);
        txt_player_furikomis = new JTextField(6);
        txt_player_furikomi_ratio = new JTextField(7);
        txt_player_nakis = new JTextField(6);
        txt_player_naki_ave = new JTextField(7);
        txt_player_agari_han_ave_dn = new JTextField(6);
        txt_player_agari_han_ave_da = new JTextField(6);
        txt_player_agari_han_hi_dn = new JTextField(6);
        txt_player_agari_han_hi_da = new JTextField(6);
        txt_player_agari_menzen_ratio = new JTextField(7);
        txt_player_agari_menzendama_ratio = new JTextField(7);
        txt_player_play_games = new JTextField(6);
        txt_player_end_score_hi = new JTextField(7);
        txt_player_end_score_low = new JTextField(7);
        txt_player_end_score_ave = new JTextField(8);
	// The model holds no data of its own and reads this instance's player_info when a cell is
	// asked for.
	tbl_player_yakus = new JTable(new YakuTable(this));

	// Make All TextFields Read-Only
        txt_player_name.setEditable(false);
        txt_player_kyokus.setEditable(false);
        txt_player_agaris.setEditable(false);
        txt_player_agari_ratio.setEditable(false);
        txt_player_chonbos.setEditable(false);
        txt_player_chonbo_ratio.setEditable(false);
        txt_player_furikomis.setEditable(false);
        txt_player_furikomi_ratio.setEditable(false);
        txt_player_nakis.setEditable(false);
        txt_player_naki_ave.setEditable(false);
        txt_player_agari_han_ave_dn.setEditable(false);
        txt_player_agari_han_ave_da.setEditable(false);
        txt_player_agari_han_hi_dn.setEditable(false);
        txt_player_agari_han_hi_da.setEditable(false);
        txt_player_agari_menzen_ratio.setEditable(false);
        txt_player_agari_menzendama_ratio.setEditable(false);
        txt_player_play_games.setEditable(false);
        txt_player_end_score_hi.setEditable(false);
        txt_player_end_score_low.setEditable(false);
        txt_player_end_score_ave.setEditable(false);

	// Create Arrays Of TextFields
	for (int i=0; i<4; i++) {
	    txt_player_rank[i] = new JTextField(4);
	    txt_player_rank[i].setEditable(false);
	}



	// Setup Main Panel
	// Creates GridBagLayout
	hdwnd.setResizable(false);
	Container c = hdwnd.getContentPane();
	GridBagLayout gridbag = new GridBagLayout(); // MainGridbag
	GridBagConstraints gbc = new GridBagConstraints(); // MainGBC
	// With gridx fixed at 0 and gridy RELATIVE, each added component lands in the row below the
	// previous one. The same gbc can be reused because setConstraints stores a copy.
	gbc.gridx = 0; gbc.gridy = GridBagConstraints.RELATIVE;
	c.setLayout(gridbag);

	// Item1
	JPanel panel1 = new JPanel();
        gridbag.setConstraints(panel1, gbc);
	c.add(panel1);
	panel1.add(new JLabel("名前"));panel1.add(txt_player_name);
	panel1.add(new JLabel("プレイ局数"));panel1.add(txt_player_kyokus);
	panel1.add(new JLabel("有効プレイ数"));panel1.add(txt_player_play_games);

	// Item2	
	JPanel panel2 = new JPanel();
        gridbag.setConstraints(panel2, gbc);
	c.add(panel2);
        {
	    JPanel panel = new JPanel();
	    // panel2 keeps JPanel's default flow layout, so this block and the rank box below sit side
	    // by side.
	    panel2.add(panel);
            panel.setLayout(new BorderLayout());
            {
	        JPanel sub = new JPanel();
		panel.add(sub, BorderLayout.CENTER);
                GridBagLayout subgridbag = new GridBagLayout();
		sub.setLayout(subgridbag);
                // Columns 0 to 2 hold the left statistic as label, field and percent sign, and
                // columns 3 to 5 the right one. Column 2 stays empty in rows 0 and 2, where there
                // is no percent sign.
                addComponentIntoGB(sub, new JLabel("和了数"),	subgridbag, 0, 0);
                addComponentIntoGB(sub, txt_player_agaris,	subgridbag, 1, 0);
                addComponentIntoGB(sub, new JLabel("チョンボ数"),subgridbag, 3, 0);
                addComponentIntoGB(sub, txt_player_chonbos,	subgridbag, 4, 0);
                addComponentIntoGB(sub, new JLabel("率"),	subgridbag, 0, 1);
                addComponentIntoGB(sub, txt_player_agari_ratio,subgridbag, 1, 1);
                addComponentIntoGB(sub, new JLabel("%"),	subgridbag, 2, 1);
                addComponentIntoGB(sub, new JLabel("率"),	subgridbag, 3, 1);
                addComponentIntoGB(sub, txt_player_chonbo_ratio,subgridbag, 4, 1);
                addComponentIntoGB(sub, new JLabel("%"),	subgridbag, 5, 1);
                addComponentIntoGB(sub, new JLabel("振込数"),	subgridbag, 0, 2);
                addComponentIntoGB(sub, txt_player_furikomis,	subgridbag, 1, 2);
                addComponentIntoGB(sub, new JLabel("鳴き数"),	subgridbag, 3, 2);
                addComponentIntoGB(sub, txt_player_nakis,	subgridbag, 4, 2);
                addComponentIntoGB(sub, new JLabel("率"),	subgridbag, 0, 3);
                addComponentIntoGB(sub, txt_player_furikomi_ratio,subgridbag, 1, 3);
                addComponentIntoGB(sub, new JLabel("%"),	subgridbag, 2, 3);
                addComponentIntoGB(sub, new JLabel("局平均"),	subgridbag, 3, 3);
                addComponentIntoGB(sub, txt_player_naki_ave,	subgridbag, 4, 3);
	    }
            {
		JPanel sub = new JPanel();
		sub.setBorder(new TitledBorder("終了時持ち点"));
		panel.add(sub, BorderLayout.SOUTH);
		sub.add(new JLabel("最高"));sub.add(txt_player_end_score_hi);
		sub.add(new JLabel("最低"));sub.add(txt_player_end_score_low);
		sub.add(new JLabel("平均"));sub.add(txt_player_end_score_ave);
	    }
	}
	{
	    JPanel sub = new JPanel();
            sub.setBorder(new TitledBorder("順位"));
            GridBagLayout subgridbag = new GridBagLayout();
            sub.setLayout(subgridbag);
	    panel2.add(sub);
	    for (int i=0; i<4; i++) {
                // Row i labels place i+1, so i = 0 gives 1位, up to 4位 for i = 3.
                addComponentIntoGB(sub, new JLabel((i+1) + "位"),subgridbag, 0, i);
	        addComponentIntoGB(sub, txt_player_rank[i],      subgridbag, 1, i);
	        addComponentIntoGB(sub, new JLabel("%"),	 subgridbag, 2, i);
	    }
	}

	// Item3
	JPanel panel3 = new JPanel();
	gridbag.setConstraints(panel3, gbc);
        panel3.setBorder(new TitledBorder("和了に関して"));
	c.add(panel3);
	{
	    JPanel panel = new JPanel();
	    panel3.add(panel);
	    panel.setLayout(new BorderLayout());
	    {
	        JPanel sub = new JPanel();
	        sub.setBorder(new TitledBorder("飜数(場の２飜は含まず)"));
                GridBagLayout subgridbag = new GridBagLayout();
	        sub.setLayout(subgridbag);
	        panel.add(sub, BorderLayout.CENTER);
		{
			addComponentIntoGB(sub, new JLabel("ドラ含まず"), subgridbag, 1, 0);
			addComponentIntoGB(sub, new JLabel("ドラ含む"),   subgridbag, 2, 0);
			addComponentIntoGB(sub, new JLabel("平均"),	  subgridbag, 0, 1);
			addComponentIntoGB(sub, txt_player_agari_han_ave_dn, subgridbag, 1, 1);
			addComponentIntoGB(sub, txt_player_agari_han_ave_da, subgridbag, 2, 1);
			addComponentIntoGB(sub, new JLabel("最高"),	 subgridbag, 0, 2);
			addComponentIntoGB(sub, txt_player_agari_han_hi_dn,  subgridbag, 1, 2);
			addComponentIntoGB(sub, txt_player_agari_han_hi_da,  subgridbag, 2, 2);
		}
	    }
	    {
		JPanel sub = new JPanel();
		panel.add(sub, BorderLayout.SOUTH);
		GridBagLayout subgridbag = new GridBagLayout();
		sub.setLayout(subgridbag);
		addComponentIntoGB(sub, new JLabel("門前率"),	    subgridbag, 0, 0);
		addComponentIntoGB(sub, txt_player_agari_menzen_ratio,subgridbag, 1, 0);
		addComponentIntoGB(sub, new JLabel("%"),	    subgridbag, 2, 0);
		addComponentIntoGB(sub, new JLabel("門前ダマ率"), subgridbag, 0, 1);
		addComponentIntoGB(sub, txt_player_agari_menzendama_ratio,subgridbag, 1, 1);
		addComponentIntoGB(sub, new JLabel("%"), subgridbag, 2, 1);
	    }
	}



	// Item4
	JPanel panel = new JPanel();
	// Added to panel3 rather than to the main grid, so the yaku table sits beside the win details
	// in the same row.
	panel3.add(panel);
	panel.setLayout(new BorderLayout());
	panel.add(new JLabel("和がった役の数"), BorderLayout.NORTH);
	JScrollPane scroll = new JScrollPane(tbl_player_yakus);
	// A fixed viewport size makes the table scroll instead of growing the dialog to fit all
	// RULE.YAKUS rows.
	scroll.getViewport().setPreferredSize(new Dimension(200,160));
	panel.add(scroll, BorderLayout.CENTER);

	// Close Button	
	btn_close = new JButton("閉じる");
        btn_close.addActionListener(this);
        gridbag.setConstraints(btn_close, gbc);
	c.add(btn_close);

        // Closing from the window frame does what the close button does: hide, dispose and clear
        // hdwnd.
        hdwnd.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e) {
                hdwnd.setVisible(false); hdwnd.dispose();
                hdwnd = null;
            }
        });
	// Pressing Enter in the dialog triggers the close button.
	hdwnd.getRootPane().setDefaultButton(btn_close);
	hdwnd.pack();
    }

    // ﾀﾞｲｱﾛｸﾞを表示
    public void DoModal(Dialog parent, MJ_PlayerInfo _player_info) {
	this.player_info = _player_info;
	if (hdwnd == null) {
	    hdwnd = new KDialog(parent, "プレイヤー情報", false);
	    createDlg();
	    hdwnd.setLocationRelativeTo(parent);
	}

	showPlayerInfo();
	hdwnd.setVisible(true);
    }

    /**
     * Same steps as the Dialog overload, for a Frame owner.
     */
    public void DoModal(java.awt.Frame parent, MJ_PlayerInfo _player_info) {
	this.player_info = _player_info;

	if (hdwnd == null) {
	    hdwnd = new KDialog(parent, "プレイヤー情報", false);
	    createDlg();
	    hdwnd.setLocationRelativeTo(parent);
	}

	showPlayerInfo();
	hdwnd.setVisible(true);
    }

    public void setPlayerInfo(MJ_PlayerInfo _player_info) {
	this.player_info = _player_info;
	// With no window, the record is only stored and is shown by the next DoModal.
	if (hdwnd != null) showPlayerInfo();
    }

    /**
     * ﾀﾞｲｱﾛｸﾞに選手情報を表示
     */
    private void showPlayerInfo() {
	// Set Information
        txt_player_name.setText(player_info.name); 
        // Requires createDlg to have run and player_info to be non-null. Each rate uses its own
        // base; for example, 12 agaris over 80 kyokus gives 12/80*100 = 15, shown as 15.0.
        txt_player_kyokus.setText(Integer.toString(player_info.kyokus));
        txt_player_agaris.setText(Integer.toString(player_info.agaris));
	txt_player_agari_ratio.setText(getStrRatio(player_info.agaris,player_info.kyokus));

        txt_player_chonbos.setText(Integer.toString(player_info.chonbos));
	txt_player_chonbo_ratio.setText(getStrRatio(player_info.chonbos,player_info.kyokus));

        txt_player_furikomis.setText(Integer.toString(player_info.furikomis));
	txt_player_furikomi_ratio.setText(getStrRatio(player_info.furikomis,player_info.kyokus));

        txt_player_nakis.setText(Integer.toString(player_info.nakis));
        // A coefficient of 1 gives a plain per-hand average rather than a percent, so 30 nakis
        // over 60 kyokus shows 0.50.
        txt_player_naki_ave.setText(getStrRatio(player_info.nakis,player_info.kyokus,1,"0.00"));
        // Han averages are per win, so they divide by agaris. The dora-inclusive figure uses one
        // decimal instead of two.
        txt_player_agari_han_ave_dn.setText(getStrRatio(player_info.agari_hans_doranashi,player_info.agaris,1,"0.00"));
        txt_player_agari_han_ave_da.setText(getStrRatio(player_info.agari_hans_doraari,player_info.agaris,1,"0.0"));
        txt_player_agari_han_hi_dn.setText(Integer.toString(player_info.agari_hans_doranashi_hi));
        txt_player_agari_han_hi_da.setText(Integer.toString(player_info.agari_hans_doraari_hi));


	// Share of wins that were menzen, as a percent of all wins; this shows dashes when there are
	// no wins.
	txt_player_agari_menzen_ratio.setText(
		getStrRatio(player_info.agari_menzens,player_info.agaris));
	// Riichi and double riichi wins are taken away from the menzen wins, and the rest is shown as
	// a percentage of menzen wins. It shows "-----" when there are no menzen wins.
	txt_player_agari_menzendama_ratio.setText(
		getStrRatio(player_info.agari_menzens-
			(player_info.agari_yakus[RULE.YK_REACH]+player_info.agari_yakus[RULE.YK_DOUBLEREACH]),
			player_info.agari_menzens));

        txt_player_play_games.setText(Integer.toString(player_info.play_games));
	for (int i=0; i<4; i++) {
            // Each place's count as a percent of play_games; for example, 3 first places in 12
            // games gives 25.0.
            txt_player_rank[i].setText(getStrRatio(player_info.ranks[i],player_info.play_games));
	}
	// -1 marks a missing value, which is shown as dashes instead of a number.
	String end_score_hi_text =
		player_info.end_score_hi == -1 ? "-----" : Integer.toString(player_info.end_score_hi);
	txt_player_end_score_hi.setText(end_score_hi_text);
	String end_score_low_text =
		player_info.end_score_low == -1 ? "-----" : Integer.toString(player_info.end_score_low);
	txt_player_end_score_low.setText(end_score_low_text);
	// Divides end_score*100 by play_games minus ver1_play_games_sa, with no decimals. For example,
	// an end_score of 250 over 10 games with 0 subtracted gives 25000/10 = 2500. A divisor of zero
	// shows dashes.
	txt_player_end_score_ave.setText(
		getStrRatio(
		player_info.end_score*100,player_info.play_games-player_info.ver1_play_games_sa,1,"######"));

	// The model fires no change event, so this repaint is what makes the cells re-read the record.
	tbl_player_yakus.repaint();
    }

    /** Get a String As Ratio
     * @param x X
     * @param y Y
     * @return (X/Y)*100
     */
    private String getStrRatio(double x, double y) {
	// Percentage with one decimal; for example, x = 3 and y = 8 give 3/8*100 = 37.5.
	return getStrRatio(x,y,100,"##0.0");
    }
    /** Get a String As Ratio
     * @param x X
     * @param y Y
     * @param co 係数
     * @return (X/Y)*co
     */
    private String getStrRatio(double x, double y, int co) {
	// Same one-decimal pattern, scaled by co instead of 100.
	return getStrRatio(x,y,co,"##0.0");
    }
    /**
     * Checks y for zero before dividing, so no infinity or NaN reaches the formatter. Otherwise
     * MessageFormat applies form as a decimal pattern to (x/y)*co.
     */
    private String getStrRatio(double x, double y, int co, String form) {
	if (y == 0) return "-----";
	return MessageFormat.format("{0,number," + form + "}", (x/y)*co);
    }

    // btn_clicked
    public void actionPerformed(ActionEvent e) {
        // btn_close is the only component registered with this listener, so any action here closes
        // the window. Clearing hdwnd makes the next DoModal build a new window.
        hdwnd.setVisible(false);
	hdwnd.dispose();
	hdwnd = null;
    }

    /**
     * TableModel For Yaku Counts
     */
    static class YakuTable extends AbstractTableModel {

        /**
         * Headings returned by getColumnName, which indexes this array directly, so col must be 0
         * or 1.
         */
        final String col_name[];
	/**
	 * A static nested class has no outer instance, so the owner is passed in. Cells read
	 * owner.player_info at request time and so follow setPlayerInfo.
	 */
	private final MJD_PlayerInfo owner;

        YakuTable(MJD_PlayerInfo owner) {
	    this.owner   = owner;
            col_name = new String[]{"役", "和了数"};
        }

        public int getRowCount() {
	    // This count must not exceed the length of MJ_Interface.yaku_jun, which getValueAt
	    // indexes by row.
	    return RULE.YAKUS;
        }

        public int getColumnCount() {
	    return 2;
        }

        public Object getValueAt(int row, int col) {
            switch (col) {
            // The row passes through yaku_jun to a yaku index. Both columns use the same mapping,
            // which keeps each name paired with its own count.
            case 0: return RULE.YAKU_NAME[MJ_Interface.yaku_jun[row]];
            case 1: return Integer.toString(
			owner.player_info.agari_yakus[MJ_Interface.yaku_jun[row]]);
            }
	    // Any column other than 0 or 1 yields null.
	    return null;
        }

        public String getColumnName(int col) {
	    return col_name[col];
        }
    }
}
