/*
 * Edits how many han each yaku is worth, once for a closed hand and once for an open hand. The
 * table lists yaku in MJ_Interface.yaku_jun order. setRule unpacks each rule.yaku_han entry into
 * two working arrays indexed by table row. Selecting a row loads its values into the two combo
 * boxes, and changing a combo writes back into the arrays. The rule itself changes only when
 * updateRule packs the arrays back.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class Rule3Panel extends JPanel implements ActionListener, ListSelectionListener {
	private RULE rule;
	/**
	 * Indexed by table row, not by yaku id; row i is yaku MJ_Interface.yaku_jun[i].
	 */
	private int tmp_yaku_han[] = new int[RULE.YAKUS];
	private int tmp_yaku_nakihan[] = new int[RULE.YAKUS];
	private JTable tbl_yaku;
	private JComboBox cmb_han;
	private JComboBox cmb_nakihan;
	/**
	 * Kept so that valueChanged does not re-enable cmb_nakihan when the panel is read-only.
	 */
	private boolean m_editable = true;
	
	/**
	 * A combo index equals the stored han value: 0 is none, 1 to 12 are han counts, and 13 is
	 * labelled yakuman.
	 */
	private static final String han_name[] = {"なし", "１飜", "２飜", "３飜", "４飜", "５飜", "６飜", "７飜", "８飜", "９飜", "10飜", "11飜", "12飜", "役満"};
	/**
	 * Indexed by yaku id; true where the open-hand value may be edited.
	 */
	public static final boolean naki_yaku[] =
	{
		false, false, false, false, true, true, false, true, true, true,
		true, false, false, true, true, true, true, true, true, true,
		true, true, true, false, true, true, true, false, false, false,
		true, true, true, true, true, true, false, false, false, false,
		false, true, true, true, true, true,
	};
	/**
	 * Reorders naki_yaku into table-row order so valueChanged can index it by row; this needs
	 * yaku_jun to have at least naki_yaku.length entries.
	 */
	private static boolean naki_yaku_jun[] = new boolean[naki_yaku.length];
	static
	{
		for(int i = 0; i < naki_yaku.length; i++)
			naki_yaku_jun[i] = naki_yaku[MJ_Interface.yaku_jun[i]];
	}
	public Rule3Panel(){
		tbl_yaku = new JTable(new YakuTable(this));
		cmb_han = new JComboBox();
		cmb_nakihan = new JComboBox();
		// Both combos get the same items, so getSelectedIndex gives the han value directly.
		for(int i = 0; i < han_name.length; i++)
		{
			cmb_han.addItem(han_name[i]);
			cmb_nakihan.addItem(han_name[i]);
		}
		
		ListSelectionModel ls = tbl_yaku.getSelectionModel();
		ls.addListSelectionListener(this);
		// Single selection, so actionPerformed always edits exactly one row.
		tbl_yaku.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cmb_han.addActionListener(this);
		cmb_nakihan.addActionListener(this);
		
		JPanel panel_yaku = new JPanel();
		panel_yaku.setBorder(new TitledBorder("役"));
		panel_yaku.setLayout(new BoxLayout(panel_yaku, BoxLayout.Y_AXIS));
		add(panel_yaku);
		JScrollPane scrollPane = new JScrollPane(tbl_yaku);
		scrollPane.getViewport().setPreferredSize(new Dimension(200, 180));
		panel_yaku.add(scrollPane);
		
		JPanel pp = new JPanel();
		panel_yaku.add(pp);
		pp.add(new JLabel("門前"));
		pp.add(cmb_han);
		pp.add(new JLabel("副露"));
		pp.add(cmb_nakihan);
	}
	/**
	 * The low 4 bits hold the closed value and the next 4 the open value; for example, 0x21 gives
	 * closed 1 and open 2.
	 */
	public void setRule(RULE rule) {
		this.rule = rule;
		for(int i = 0; i < RULE.YAKUS; i++)
		{
			int idx = MJ_Interface.yaku_jun[i];
			tmp_yaku_han[i] = this.rule.yaku_han[idx] & 15;
			tmp_yaku_nakihan[i] = (this.rule.yaku_han[idx] >> 4) & 15;
		}
	}
	public void setEditable(boolean b) {
		m_editable = b;
		cmb_han.setEnabled(b);
		cmb_nakihan.setEnabled(b);
	}
	/**
	 * Packs the values back; for example, closed 3 and open 2 gives 3 | 32 = 35, and any bits
	 * above the low 8 are overwritten.
	 */
	public void updateRule() {
		for(int i = 0; i < RULE.YAKUS; i++)
		{
			int idx = MJ_Interface.yaku_jun[i];
			rule.yaku_han[idx] = (short)(tmp_yaku_han[i] | (tmp_yaku_nakihan[i] << 4));
		}
	}

	public void valueChanged(ListSelectionEvent e)
	{
		int row = tbl_yaku.getSelectedRow();
		// getSelectedRow returns -1 when nothing is selected.
		if(row < 0 || row >= RULE.YAKUS) return;
		// setSelectedIndex can fire actionPerformed, which only writes back the same values.
		cmb_han.setSelectedIndex(tmp_yaku_han[row]);
		cmb_nakihan.setSelectedIndex(tmp_yaku_nakihan[row]);
		// Yaku that may not be open keep their open-hand combo disabled.
		if(m_editable) cmb_nakihan.setEnabled(naki_yaku_jun[row]);
	}
	public void actionPerformed(ActionEvent arg)
	{
		int row = tbl_yaku.getSelectedRow();
		if(row < 0 || row >= RULE.YAKUS) return;
		// Any source other than cmb_han is taken to be cmb_nakihan, and only the changed cell is
		// repainted.
		if(arg.getSource() == cmb_han)
		{
			tmp_yaku_han[row] = cmb_han.getSelectedIndex();
			tbl_yaku.repaint(tbl_yaku.getCellRect(row, 1, false));
		}
		else
		{
			tmp_yaku_nakihan[row] = cmb_nakihan.getSelectedIndex();
			tbl_yaku.repaint(tbl_yaku.getCellRect(row, 2, false));
		}
	}
	/**
	 * Read-only model, since AbstractTableModel's isCellEditable returns false; it reads the
	 * owner's working arrays on each paint.
	 */
	static class YakuTable extends AbstractTableModel{
		final String col_name[];
		private final Rule3Panel owner;
		YakuTable(Rule3Panel owner){
			this.owner = owner;
			col_name = new String[] {"役名", "門前", "副露"};
		}
		public int getRowCount(){return RULE.YAKUS;}
		public int getColumnCount(){return 3;}
		public Object getValueAt(int row, int col){
			switch(col){
				// Each row is mapped through yaku_jun to the yaku id used to look up its name.
				case(0): return RULE.YAKU_NAME[MJ_Interface.yaku_jun[row]];
				case(1): return han_name[owner.tmp_yaku_han[row]];
				case(2): return han_name[owner.tmp_yaku_nakihan[row]];
			}
			return null;
		}
		public String getColumnName(int col){return col_name[col];}
	}

}
