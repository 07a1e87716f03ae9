/*
 * Modal dialog that asks for a host and a port to connect to. DoModal builds the dialog, fills the
 * host list from the caller's address_list, and blocks on setVisible until OK or Cancel hides it.
 * It then returns whether OK was accepted, and getHost and getPort read the values afterwards.
 * Adding and removing hosts change the caller's vector and the list model at the same index, so
 * the two stay aligned.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.gr.java_conf.ishihata.common.KDialog;

public
class
NetIFDSelectSession
implements ActionListener, CaretListener, ListSelectionListener
{
	private String address = "";
	/**
	 * Port passed into DoModal, replaced by the checked port when OK succeeds.
	 */
	private int port = 0;
	private Vector address_list = null;

	KDialog	dlg;
	JTextField txt_host;
	private JButton btn_add, btn_remove;
	private JTextField txt_port;
	 private JList lst_hosts;
	 private DefaultListModel lstmdl_hosts;
	private JButton btn_ok, btn_cancel;
	/**
	 * Result returned by DoModal: true only after OK passed both checks.
	 */
	boolean d_res = false;

	public
	boolean
	DoModal(
		Frame parent,
		Vector address_list, int port
		){
		this.address_list = address_list;
		this.port = port;

		dlg = new KDialog(parent, "セッションの場所", true);
		dlg.setResizable(false);
		Container content = dlg.getContentPane();
		 GridBagLayout      gbl = new  GridBagLayout();
		GridBagConstraints  gbc = new GridBagConstraints();
		JLabel label;
		// The same gbc is reused for every component, so each block sets only the constraints that
		// differ from the previous one.
		content.setLayout(gbl);
		{
			label = new JLabel("接続したいホスト名または IP アドレスとポートを入力してください。");
			{
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbl.setConstraints(label, gbc);
				content.add(label);
			}
			btn_ok = new JButton("OK");
			btn_ok.addActionListener(this);
			{
				gbc.fill = gbc.HORIZONTAL;
				gbc.gridx = 1;
				gbl.setConstraints(btn_ok, gbc);
				content.add(btn_ok);
			}
			btn_cancel = new JButton("キャンセル");
			btn_cancel.addActionListener(this);
			{
				gbc.gridy = 1;
				gbl.setConstraints(btn_cancel, gbc);
				content.add(btn_cancel);
			}
			label = new JLabel("ホスト名またはIPアドレス：");
			{
				gbc.gridx = 0;
				gbc.gridy = 2;
				gbl.setConstraints(label, gbc);
				content.add(label);
			}
			txt_host = new JTextField(15);
			txt_host.addCaretListener(this);
			{
				gbc.gridy = 3;
				gbl.setConstraints(txt_host, gbc);
				content.add(txt_host);
			}
			btn_add = new JButton("↓追加");
			btn_add.addActionListener(this);
			{
				gbc.gridx = 1;
				gbl.setConstraints(btn_add, gbc);
				content.add(btn_add);
			}
			btn_remove = new JButton("削除");
			btn_remove.addActionListener(this);
			{
				gbc.gridy = 4;
				gbl.setConstraints(btn_remove, gbc);
				content.add(btn_remove);
			}
			{
				JPanel p = new JPanel();
				p.setLayout(new BorderLayout());
				{
					// The port panel sits in column 1 at row 7, the last row the host list spans,
					// anchored to the bottom.
					gbc.gridy = 7;
					gbc.fill = gbc.NONE;
					gbc.anchor = gbc.SOUTH;
					gbl.setConstraints(p, gbc);
					content.add(p);
					{
						p.add(new JLabel("ポート："), BorderLayout.NORTH);
						txt_port = new JTextField(5);
						p.add(txt_port, BorderLayout.CENTER);
					}
				}
			}
			MouseListener mouse_listener = new MouseAdapter() {
				public
				void
				mouseClicked(MouseEvent e){
					// A left double click copies the selected host into the host field, as
					// selecting it does.
					if ((e.getModifiers() & e.BUTTON1_MASK) != 0){
						if (e.getClickCount() == 2){
							valueChanged(null);
						}
					}
				}
			};
			lstmdl_hosts = new DefaultListModel();
			lst_hosts = new JList(lstmdl_hosts);
			lst_hosts.addMouseListener(mouse_listener);
			lst_hosts.addListSelectionListener(this);
			lst_hosts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			{
				JScrollPane spl_lst = new JScrollPane(lst_hosts);
				spl_lst.getViewport().setPreferredSize(new Dimension(150, 180));
				gbc.gridx = 0;
				gbc.gridy = 4;
				// The list fills rows 4 to 7 of column 0.
				gbc.gridheight = 4;
				gbc.fill = gbc.BOTH;
				gbl.setConstraints(spl_lst, gbc);
				content.add(spl_lst);
			}
		}

			for (Iterator it=this.address_list.iterator(); it.hasNext();)
				lstmdl_hosts.addElement(it.next());

			txt_host.setText(this.address);
			// Called directly to set the add button's first enabled state from the pre-filled host
			// text.
			caretUpdate(null);
			// The port field stays empty unless a positive port was passed in.
			if (this.port > 0)
				txt_port.setText(Integer.toString(this.port));

		dlg.addWindowListener(new WindowAdapter(){
			public
			void
			windowClosing(WindowEvent e){
				// Closing the window acts like Cancel, so DoModal returns false.
				valueChanged(null);
				actionPerformed(new ActionEvent(btn_cancel, 0, ""));
			}
		});

		dlg.getRootPane().setDefaultButton(btn_ok);

		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		// Because the dialog is modal, setVisible blocks here until an action handler hides it.
		dlg.setVisible(true);
		dlg.dispose();
		dlg = null;

		return d_res;
	}

	//============================================================
	// イベント処理
	//------------------------------------------------------------

	public
	void
	caretUpdate(CaretEvent e){
		// Add is enabled only while the host field has text, so an empty host cannot be added.
		btn_add.setEnabled(txt_host.getText().length() > 0);
	}

	public
	void
	valueChanged(ListSelectionEvent e){
		String host = (String) lst_hosts.getSelectedValue();
		if (host != null){
			txt_host.setText(host);
			btn_remove.setEnabled(true);
		}
	}

	public
	void
	actionPerformed(ActionEvent e){
		Object source = e.getSource();

		if (source == btn_add){
			String host = txt_host.getText();
			// Adding at the same index in the vector and the model keeps list row i equal to
			// address_list element i; duplicates are not checked.
			int idx = address_list.size();
			address_list.add(idx, host);
			lstmdl_hosts.add(idx, host);
		}

		if (source == btn_remove){
			int idx = lst_hosts.getSelectedIndex();
			if (idx >= 0){
				address_list.remove(idx);
				lstmdl_hosts.remove(idx);
			}
		}

		if (source == btn_ok){
			// The host is stored before the port check, so getHost gives the last OK attempt even
			// if its port is then rejected.
			address = txt_host.getText();
			if (address.length() == 0){
				JOptionPane.showMessageDialog(dlg, "IPアドレスかホスト名を入力してください", "入力漏れ", JOptionPane.ERROR_MESSAGE);
				txt_host.requestFocus();
				return;
			}
			int port = 0;
			try{
				// A non-numeric or empty port leaves port at 0, which the range check rejects.
				port = Integer.parseInt(txt_port.getText());
			} catch (Exception ex) {
			}
			// Accepts 1 to 65535: 8080 passes, while 0 or 70000 show the error and keep the dialog
			// open.
			if (port <= 0 || port > 0xffff){
				JOptionPane.showMessageDialog(dlg, "ポート番号が無効です", "入力漏れ", JOptionPane.ERROR_MESSAGE);
				txt_port.requestFocus();
				return;
			}
			this.port = port;
			d_res = true;

			// Hiding the dialog lets setVisible in DoModal return.
			dlg.setVisible(false);
		}

		if (source == btn_cancel){
			d_res = false;
			dlg.setVisible(false);
		}
	}

	//============================================================
	// インターフェイス
	//------------------------------------------------------------

	public
	String
	getHost(){
		return address;
	}

	public
	int
	getPort(){
		return port;
	}
}
