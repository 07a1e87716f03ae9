/*
 * Asks the user for a port number in a dialog and reports whether a valid integer was confirmed.
 * DoModal stores the default port, clears the result flag, builds the dialog and shows it.
 * actionPerformed then sets d_port and d_res from the OK button. getPort is read afterwards and
 * returns the default unchanged when the dialog was cancelled, closed or never got a parsable
 * number.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.gr.java_conf.ishihata.common.KDialog;

public class NetIFDSessionInfo implements ActionListener
{
	private KDialog dlg;
	JTextField txt_port;
	private JButton btn_ok, btn_cancel;
	private boolean d_res = false;
	private int d_port;
	
	public boolean DoModal (Frame parent, int def_port)
	{
		d_port = def_port;
		// Cleared on each call so that reusing one instance does not return the previous answer.
		d_res = false;

		dlg = new KDialog(parent, "ポート番号の入力", true);
		dlg.setResizable(false);
		Container contentPane = dlg.getContentPane ();
		contentPane.setLayout (new BorderLayout ());

		JPanel bp = new JPanel ();
		bp.setLayout (new BorderLayout ());
		btn_ok = new JButton ("OK");
		btn_ok.addActionListener (this);
		bp.add (btn_ok, "North");
		btn_cancel = new JButton ("キャンセル");
		btn_cancel.addActionListener (this);
		bp.add (btn_cancel, "South");
		contentPane.add (bp, "East");
		
		bp = new JPanel ();
		bp.setLayout (new BorderLayout ());
		bp.add (new JLabel ("ポート番号を入力してください。"), "North");		
		txt_port = new JTextField (5);
		// A default of zero or below leaves the field empty instead of showing it.
		if (def_port > 0)
			txt_port.setText (Integer.toString (def_port));
		bp.add (txt_port, "Center");
		contentPane.add (bp, "Center");
		
		// Closing the window leaves d_res false.
		dlg.addWindowListener (new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					dlg.setVisible (false);
					dlg.dispose();
				}
			});
		// Pressing Enter triggers OK, so typed input always goes through the same parse check.
		dlg.getRootPane().setDefaultButton (btn_ok);
		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
		return d_res;
		
	}
	
	public void actionPerformed (ActionEvent e)
	{
		if (e.getSource () == btn_ok) {
			try {
				// parseInt has no range check here, so 0, negative numbers and values above any
				// port limit are accepted as they are.
				d_port = Integer.parseInt (txt_port.getText ());
				d_res = true;
			} catch (Exception e2) {
				JOptionPane.showMessageDialog (dlg,
					"入力された文字列が不正です。", 
					"入力エラー", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else
			d_res = false;
		dlg.setVisible (false);
		dlg.dispose ();
	}
	
	public int getPort ()
	{
		return d_port;
	}
}
