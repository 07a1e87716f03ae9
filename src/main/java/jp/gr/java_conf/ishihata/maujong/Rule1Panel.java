/*
 * Swing panel that shows and edits the options of a RULE object supplied by the caller. setRule
 * copies the object's fields into check boxes, radio buttons and red-five count combo boxes, and
 * keeps a reference to that object. updateRule later writes the control states back into the same
 * object, so setRule has to run first. setEditable only enables or disables the controls and does
 * not change the rule. Fields with no control here, such as the starting score, the han table and
 * several option flags, keep the values they had.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class Rule1Panel extends JPanel
{
	/**
	 * Shared with the caller, not copied, so updateRule changes the caller's object in place; it
	 * stays null until setRule runs, and updateRule reads it without a check.
	 */
	private RULE rule = null;
	private JCheckBox cb_kansaki, cb_pao, cb_buttobi, cb_wareme,
	cb_kuikae, cb_ryanshiba, cb_dorahyoujihai, cb_pinzumo,
	cb_karaten, cb_304mangan, cb_score0reach, cb_seitou_chonbo0,
	cb_aka5, cb_uradora, cb_kanura;
	private JRadioButton rb_atamahane, rb_daburon, rb_triple;
	private JComboBox cmb_aka5man, cmb_aka5pin, cmb_aka5so;
	
	public Rule1Panel ()
	{
		setLayout (new BorderLayout ());
		JPanel pnlNorth = new JPanel ();
		JPanel pnlCenter = new JPanel ();
		add (pnlNorth, "North");
		add (pnlCenter, "Center");
		
		JPanel pnl1 = new JPanel (), pnl2 = new JPanel (), pnl3 = new JPanel ();
		pnlNorth.add (pnl1);
		pnlNorth.add (pnl2);
		pnlNorth.add (pnl3);
		
		cb_kansaki = new JCheckBox ("完全先付");
		cb_pao = new JCheckBox ("包");
		cb_buttobi = new JCheckBox ("ぶっとび");
		cb_wareme = new JCheckBox ("割れ目");
		cb_kuikae = new JCheckBox ("食い直し可");
		cb_ryanshiba = new JCheckBox ("二飜縛り有り");
		cb_dorahyoujihai = new JCheckBox ("ドラは表示牌");
		cb_pinzumo = new JCheckBox ("ピンヅモ有り");
		cb_karaten = new JCheckBox ("カラテンはテンパイ");
		cb_304mangan = new JCheckBox ("30符4飜は満貫");
		cb_score0reach = new JCheckBox ("持ち点900点以下でもリーチ可");
		
		// The group keeps at most one of the three duplicate-ron choices selected at a time.
		ButtonGroup bg = new ButtonGroup();
		rb_atamahane = new JRadioButton ("頭ハネ");
		rb_daburon = new JRadioButton ("ダブロンまで");
		rb_triple = new JRadioButton ("トリプルあり");
		bg.add (rb_atamahane);
		bg.add (rb_daburon);
		bg.add (rb_triple);
		
		cb_seitou_chonbo0 = new JCheckBox ("正当な和了があるときはチョンボは無効");
		cb_aka5 = new JCheckBox ("赤五を入れる");
		
		cmb_aka5pin = new JComboBox();
		cmb_aka5man = new JComboBox();
		cmb_aka5so = new JComboBox();
		// Items run from 0 to 4, so each combo's selected index equals the red-five count it
		// shows.
		for (int i = 0; i <= 4; ++ i) {
			String s = Integer.toString (i);
			cmb_aka5man.addItem (s);
			cmb_aka5pin.addItem (s);
			cmb_aka5so.addItem (s);
		}
		
		cb_uradora = new JCheckBox ("裏ドラ有り");
		cb_kanura = new JCheckBox ("カン裏有り");
		
		pnl1.setLayout (new GridLayout (0, 1));
		pnl1.add (cb_kansaki);
		pnl1.add (cb_pao);
		pnl1.add (cb_buttobi);
		pnl1.add (cb_wareme);
		pnl1.add (cb_kuikae);
		pnl1.add (cb_ryanshiba);
		pnl1.add (cb_dorahyoujihai);
		pnl1.add (cb_pinzumo);
		
		pnl2.setLayout (new BorderLayout ());
		JPanel pnl = new JPanel ();
		pnl.setBorder (new TitledBorder ("重複ロンの処理"));
		pnl.setLayout (new GridLayout (0, 1));
		pnl.add (rb_atamahane);
		pnl.add (rb_daburon);
		pnl.add (rb_triple);
		pnl.add (cb_seitou_chonbo0);
		pnl2.add (pnl, "North");
		pnl2.add (cb_karaten, "Center");
		pnl2.add (cb_304mangan, "South");
		
		pnl3.setLayout (new BorderLayout ());
		pnl = new JPanel ();
		pnl.setBorder (new TitledBorder ("赤五"));
		pnl.setLayout (new BorderLayout ());
		pnl.add (cb_aka5, "North");
		JPanel pnl4 = new JPanel ();
		pnl.add (pnl4, "Center");
		pnl4.setLayout (new GridLayout (0, 2));
		pnl4.add (new JLabel ("赤五萬"));
		pnl4.add (cmb_aka5man);
		pnl4.add (new JLabel ("赤五筒"));
		pnl4.add (cmb_aka5pin);
		pnl4.add (new JLabel ("赤五索"));
		pnl4.add (cmb_aka5so);		
		pnl3.add (pnl, "North");
		
		pnl = new JPanel ();
		pnl.setBorder (new TitledBorder ("裏ドラ"));
		pnl.setLayout (new BorderLayout ());
		pnl.add (cb_uradora, "North");
		pnl.add (cb_kanura, "Center");
		pnl3.add (pnl, "Center");
		
		pnlCenter.add (cb_score0reach, "West");
	}
	
	public void setRule (RULE _rule)
	{
		rule = _rule;
		cb_kansaki.setSelected (rule.sakizuke != 0);
		cb_pao.setSelected (rule.pao != 0);
		cb_buttobi.setSelected (rule.buttobi != 0);
		cb_wareme.setSelected (rule.wareme != 0);
		cb_kuikae.setSelected (rule.kuikae != 0);
		cb_ryanshiba.setSelected (rule.ryansiba_ari != 0);
		// This box is inverted: it is checked when dora_plus is 0, and updateRule writes it back
		// the same way.
		cb_dorahyoujihai.setSelected (rule.dora_plus == 0);
		cb_pinzumo.setSelected (rule.pinzumo != 0);
		cb_karaten.setSelected (rule.karaten_ok != 0);
		cb_304mangan.setSelected (rule.nananana_mangan != 0);
		cb_score0reach.setSelected (rule.score0reach != 0);
		// ron_sel values 0, 1 and 2 map in order to the three radio buttons.
		rb_atamahane.setSelected (rule.ron_sel == 0);
		rb_daburon.setSelected (rule.ron_sel == 1);
		rb_triple.setSelected (rule.ron_sel == 2);
		// Inverted like the dora box: checked means dblron_chonbo is 0.
		cb_seitou_chonbo0.setSelected (rule.dblron_chonbo == 0);
		cb_aka5.setSelected (rule.aka5 != 0);
		// Each count must lie within 0 to 4 to match an item; JComboBox rejects a larger index
		// with IllegalArgumentException.
		cmb_aka5man.setSelectedIndex (rule.aka5man);
		cmb_aka5pin.setSelectedIndex (rule.aka5pin);
		cmb_aka5so.setSelectedIndex (rule.aka5so);		
		cb_uradora.setSelected (rule.uradora != 0);
		cb_kanura.setSelected (rule.kan_ura != 0);
	}
	
	public void setEditable (boolean mode)
	{
		// Disabling keeps each control's current value, so updateRule still writes those values
		// back.
		cb_kansaki.setEnabled (mode);
		cb_pao.setEnabled (mode);
		cb_buttobi.setEnabled (mode);
		cb_wareme.setEnabled (mode);
		cb_kuikae.setEnabled (mode);
		cb_ryanshiba.setEnabled (mode);
		cb_dorahyoujihai.setEnabled (mode);
		cb_pinzumo.setEnabled (mode);
		cb_karaten.setEnabled (mode);
		cb_304mangan.setEnabled (mode);
		cb_score0reach.setEnabled (mode);
		rb_atamahane.setEnabled (mode);
		rb_daburon.setEnabled (mode);
		rb_triple.setEnabled (mode);
		cb_seitou_chonbo0.setEnabled (mode);
		cb_aka5.setEnabled (mode);
		cmb_aka5man.setEnabled (mode);
		cmb_aka5pin.setEnabled (mode);
		cmb_aka5so.setEnabled (mode);
		cb_uradora.setEnabled (mode);
		cb_kanura.setEnabled (mode);
	}
	
	public void updateRule ()
	{
		rule.sakizuke = (byte) (cb_kansaki.isSelected () ? 1 : 0);
		rule.pao = (byte) (cb_pao.isSelected () ? 1 : 0);
		rule.buttobi = (byte) (cb_buttobi.isSelected () ? 1 : 0);
		rule.wareme = (byte) (cb_wareme.isSelected () ? 1 : 0);
		rule.kuikae = (byte) (cb_kuikae.isSelected () ? 1 : 0);
		rule.ryansiba_ari = (byte) (cb_ryanshiba.isSelected () ? 1 : 0);
		rule.dora_plus = (byte) (cb_dorahyoujihai.isSelected () ? 0 : 1);
		rule.pinzumo = (byte) (cb_pinzumo.isSelected () ? 1 : 0);
		rule.karaten_ok = (byte) (cb_karaten.isSelected () ? 1 : 0);
		rule.nananana_mangan = (byte) (cb_304mangan.isSelected () ? 1 : 0);
		rule.score0reach = (byte) (cb_score0reach.isSelected () ? 1 : 0);
		// If neither the double nor the triple button is selected, ron_sel becomes 0, the same
		// value the first button stands for.
		rule.ron_sel = (byte) (rb_daburon.isSelected () ? 1 : (rb_triple.isSelected () ? 2 : 0));
		rule.dblron_chonbo = (byte) (cb_seitou_chonbo0.isSelected () ? 0 : 1);
		// The flag and the three counts are saved separately, so an unchecked box keeps the counts
		// in the object, but RULE.toString then writes 0 in their place.
		rule.aka5 = (byte) (cb_aka5.isSelected () ? 1 : 0);
		rule.aka5man = (byte) (cmb_aka5man.getSelectedIndex ());
		rule.aka5pin = (byte) (cmb_aka5pin.getSelectedIndex ());
		rule.aka5so = (byte) (cmb_aka5so.getSelectedIndex ());		
		rule.uradora = (byte) (cb_uradora.isSelected () ? 1 : 0);
		rule.kan_ura = (byte) (cb_kanura.isSelected () ? 1 : 0);
	}
	
}
