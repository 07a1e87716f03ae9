/*
 * Builds a Swing panel of game-flow rules and moves them between its controls and a RULE object.
 * The rules cover furiten riichi penalties, kan after riichi, whether the game goes on into later
 * rounds, dealer passing on noten, ending at all-last, and starting points. setRule copies each
 * field into the controls and keeps the object. updateRule writes the controls back into that same
 * object, so setRule must run first or updateRule hits a null rule. setEditable only enables or
 * disables the controls.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class Rule2Panel extends JPanel {
	/**
	 * Object last passed to setRule; updateRule writes into it.
	 */
	private RULE rule;
	private JCheckBox cb_frc_ryukyoku;
	private JCheckBox cb_frc_tsumo;
	/**
	 * Box i stands for bit i of rule.noten_oyanagare, in east, south, west, north order.
	 */
	private JCheckBox cb_noten_oyanagare[] = new JCheckBox[4];
	private JCheckBox cb_allas_topoyaagari_end;
	private JRadioButton rb_kar_none;
	private JRadioButton rb_kar_machi;
	private JRadioButton rb_kar_kousei;
	private JRadioButton rb_nannyu_none;
	private JRadioButton rb_nannyu_ok;
	private JRadioButton rb_nannyu_score;
	/**
	 * Holds the threshold in hundreds of points, shown before a "00点未満" label, so text 300 reads
	 * as 30000.
	 */
	private JTextField tf_nannyu_score;
	private JRadioButton rb_shanyu_none;
	private JRadioButton rb_shanyu_ok;
	private JRadioButton rb_shanyu_score;
	private JTextField tf_shanyu_score;
	private JTextField tf_genten;
	/**
	 * The three sub-panels sit side by side under JPanel's default FlowLayout; no radio button is
	 * selected until setRule runs.
	 */
	public Rule2Panel()
	{
		JPanel panel_reach = new JPanel();
		JPanel panel_nannyu = new JPanel();
		JPanel panel_noten = new JPanel();
		add(panel_reach);
		add(panel_nannyu);
		add(panel_noten);
		cb_frc_ryukyoku = new JCheckBox("流局時チョンボ");
		cb_frc_tsumo = new JCheckBox("ツモ時チョンボ");
		cb_noten_oyanagare[0] = new JCheckBox("東場");
		cb_noten_oyanagare[1] = new JCheckBox("南場");
		cb_noten_oyanagare[2] = new JCheckBox("西場");
		cb_noten_oyanagare[3] = new JCheckBox("北場");
		cb_allas_topoyaagari_end = new JCheckBox("オーラストップ親和がり終了");
		// bg is reassigned for each trio, so only the three buttons added to one group exclude
		// each other.
		ButtonGroup bg = new ButtonGroup();
		rb_kar_none = new JRadioButton("不可");
		rb_kar_machi = new JRadioButton("待ち不変で可");
		rb_kar_kousei = new JRadioButton("構成不変で可");
		bg.add(rb_kar_none);
		bg.add(rb_kar_machi);
		bg.add(rb_kar_kousei);
		bg = new ButtonGroup();
		rb_nannyu_none = new JRadioButton("南入しない");
		rb_nannyu_ok = new JRadioButton("無条件で南入");
		rb_nannyu_score = new JRadioButton("トップが");
		bg.add(rb_nannyu_none);
		bg.add(rb_nannyu_ok);
		bg.add(rb_nannyu_score);
		tf_nannyu_score = new JTextField();
		bg = new ButtonGroup();
		rb_shanyu_none = new JRadioButton("西入しない");
		rb_shanyu_ok = new JRadioButton("無条件で一荘");
		rb_shanyu_score = new JRadioButton("トップが");
		bg.add(rb_shanyu_none);
		bg.add(rb_shanyu_ok);
		bg.add(rb_shanyu_score);
		tf_shanyu_score = new JTextField();
		tf_genten = new JTextField();
		//GUI Impl
		panel_reach.setLayout(new BorderLayout());
		JPanel pp = new JPanel();
		pp.setBorder(new TitledBorder("振り聴立直"));
		pp.setLayout(new GridLayout(0, 1));
		pp.add(cb_frc_ryukyoku);
		pp.add(cb_frc_tsumo);
		panel_reach.add(pp, BorderLayout.NORTH);
		pp = new JPanel();
		pp.setBorder(new TitledBorder("リーチ後の暗槓"));
		pp.setLayout(new GridLayout(0, 1));
		pp.add(rb_kar_none);
		pp.add(rb_kar_machi);
		pp.add(rb_kar_kousei);
		panel_reach.add(pp, BorderLayout.CENTER);

		panel_nannyu.setLayout(new BorderLayout());
		pp = new JPanel();
		pp.setBorder(new TitledBorder("南入の条件"));
		pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS));
		pp.add(rb_nannyu_none);
		pp.add(rb_nannyu_ok);
		pp.add(rb_nannyu_score);
		JPanel pp_temp = new JPanel();
		pp_temp.add(tf_nannyu_score);
		pp_temp.add(new JLabel("00点未満"));
		pp.add(pp_temp);
		panel_nannyu.add(pp, BorderLayout.NORTH);
		
		pp = new JPanel();
		pp.setBorder(new TitledBorder("西入・北入の条件"));
		pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS));
		pp.add(rb_shanyu_none);
		pp.add(rb_shanyu_ok);
		pp.add(rb_shanyu_score);
		pp_temp = new JPanel();
		pp_temp.add(tf_shanyu_score);
		pp_temp.add(new JLabel("00点未満"));
		pp.add(pp_temp);
		panel_nannyu.add(pp, BorderLayout.CENTER);

		panel_noten.setLayout(new BorderLayout());
		pp = new JPanel();
		pp.setBorder(new TitledBorder("ノーテン親流れ"));
		pp.setLayout(new GridLayout(0, 1));
		for(int i = 0; i < 4; i ++)
			pp.add(cb_noten_oyanagare[i]);
		panel_noten.add(pp, BorderLayout.NORTH);
		panel_noten.add(cb_allas_topoyaagari_end, BorderLayout.CENTER);
		pp = new JPanel();
		pp.setLayout(new BorderLayout());
		pp.add(new JLabel("配給原点"), BorderLayout.WEST);
		pp.add(tf_genten, BorderLayout.CENTER);
		pp.add(new JLabel("00点"), BorderLayout.EAST);
		panel_noten.add(pp, BorderLayout.SOUTH);
		
		
	}
	public void setRule(RULE rule) {
		this.rule = rule;
		
		// The bits are inverted: a clear bit means checked, so a value of 2 checks the ryukyoku
		// box and leaves the tsumo box unchecked.
		cb_frc_ryukyoku.setSelected((this.rule.furiten_reach & 1) == 0);
		cb_frc_tsumo.setSelected((this.rule.furiten_reach & 2) == 0);
		
		// Values 0, 1 and 2 map to the three buttons in order.
		rb_kar_none.setSelected(this.rule.kan_after_reach == 0);
		rb_kar_machi.setSelected(this.rule.kan_after_reach == 1);
		rb_kar_kousei.setSelected(this.rule.kan_after_reach == 2);
		
		// nan_nyu uses 0 for no south round, 1 for unconditional, and any value above 99 for a
		// points threshold; for example, 30000 selects the score button and shows 300. Otherwise
		// the text field shows a default of 300.
		rb_nannyu_none.setSelected(this.rule.nan_nyu == 0);
		rb_nannyu_ok.setSelected(this.rule.nan_nyu == 1);
		rb_nannyu_score.setSelected(this.rule.nan_nyu > 99);
		tf_nannyu_score.setText(Integer.toString(this.rule.nan_nyu > 99 ? this.rule.nan_nyu / 100 : 300));
		rb_shanyu_none.setSelected(this.rule.sha_nyu == 0);
		rb_shanyu_ok.setSelected(this.rule.sha_nyu == 1);
		rb_shanyu_score.setSelected(this.rule.sha_nyu > 99);
		tf_shanyu_score.setText(Integer.toString(this.rule.sha_nyu > 99 ? this.rule.sha_nyu / 100 : 300));

		// For example, a value of 5 (binary 101) checks boxes 0 and 2.
		for(int i = 0; i < 4; i ++)
			cb_noten_oyanagare[i].setSelected((this.rule.noten_oyanagare >> i & 1) != 0);
		cb_allas_topoyaagari_end.setSelected(this.rule.topoya_agariend != 0);
		// mochiten is shown unscaled, before the "00点" label.
		tf_genten.setText(Integer.toString(this.rule.mochiten));
	}
	/**
	 * Changes only the enabled state; the values and rule are left as they are.
	 */
	public void setEditable(boolean b) {
		cb_frc_ryukyoku.setEnabled(b);
		cb_frc_tsumo.setEnabled(b);
		
		rb_kar_none.setEnabled(b);
		rb_kar_machi.setEnabled(b);
		rb_kar_kousei.setEnabled(b);
		
		rb_nannyu_none.setEnabled(b);
		rb_nannyu_ok.setEnabled(b);
		rb_nannyu_score.setEnabled(b);
		tf_nannyu_score.setEnabled(b);
		rb_shanyu_none.setEnabled(b);
		rb_shanyu_ok.setEnabled(b);
		rb_shanyu_score.setEnabled(b);
		tf_shanyu_score.setEnabled(b);

		for(int i = 0; i < 4; i ++)
			cb_noten_oyanagare[i].setEnabled(b);
		cb_allas_topoyaagari_end.setEnabled(b);
		tf_genten.setEnabled(b);
	}
	public void updateRule() {
		// Inverse of setRule: an unchecked box sets its bit, so with both boxes unchecked the
		// stored value is 3.
		rule.furiten_reach = (byte)
			((cb_frc_ryukyoku.isSelected() ? 0: 1) | (cb_frc_tsumo.isSelected() ? 0 : 2));
		// The fallback of 0 covers rb_kar_none and the case where no button is selected.
		rule.kan_after_reach = rb_kar_machi.isSelected() ? (byte)1
							: rb_kar_kousei.isSelected() ? (byte)2 : 0;
		// If the text is not an integer, the exception is swallowed and nan_nyu keeps its previous
		// value; sha_nyu and mochiten below behave the same way. A text of 300 with the score
		// button stores 30000.
		try
		{
		rule.nan_nyu =
			rb_nannyu_ok.isSelected() ? 1
			: rb_nannyu_score.isSelected() ? Integer.parseInt(tf_nannyu_score.getText()) * 100 : 0;
		} catch (Exception e){}
		try
		{
		rule.sha_nyu =
			rb_shanyu_ok.isSelected() ? 1
			: rb_shanyu_score.isSelected() ? Integer.parseInt(tf_shanyu_score.getText()) * 100 : 0;
		} catch (Exception e){}
		// Cleared first so that unchecked boxes drop bits left from before.
		rule.noten_oyanagare = 0;
		for(int i = 0;  i < 4; i++)
			if(cb_noten_oyanagare[i].isSelected()) rule.noten_oyanagare |= 1 << i;
		// setRule treats any non-zero value as checked.
		rule.topoya_agariend = cb_allas_topoyaagari_end.isSelected() ? (byte)1 : 0;
		try
		{
		rule.mochiten = Integer.parseInt(tf_genten.getText());
		} catch(Exception e){}
	}

}
