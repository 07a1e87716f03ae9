/*
 * Shows a modal dialog for managing user players, backed by a caller-owned Vector of two-element
 * String arrays (name, file path) and a matching list model. DoModal stores both and builds the
 * dialog, and a single actionPerformed handles the buttons of both this dialog and the new-player
 * sub-dialog. Info loads the selected entry's file and shows it in MJD_PlayerInfo. Delete removes
 * the file after confirmation, and new validates input, saves a fresh player file under
 * MJ_Player.USD_DIRECTORY and appends it. The Vector and the model must stay index-aligned,
 * because one list selection index is used for both.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import jp.gr.java_conf.ishihata.common.KDialog;

////////////////////////////////////////////////////////////////////////
//
// MJD_PlayerManage
//
////////////////////////////////////////////////////////////////////////

public class MJD_PlayerManage implements ActionListener
{
    // メンバ変数
    private KDialog dlg;
    /**
     * Rebuilt each time the new button is pressed, and the OK, cancel and text-field fields are
     * reassigned with it.
     */
    private KDialog dlg_new;

    /**
     * Shows lstmdl_player, so row i of the list and element i of user_player_list describe the
     * same player.
     */
    private JList lst_player;
    private DefaultListModel lstmdl_player;
    /**
     * Each element is a String[] where [0] is the display name and [1] is the file path.
     */
    private Vector user_player_list;

    JButton btn_close;
    private JButton btn_new, btn_info, btn_delete;
    private JButton btn_new_ok, btn_new_cancel;
    private JTextField txt_new_name, txt_new_filename;


// ------------------------------------------------------------
//
// ダイアログの生成
//
// ------------------------------------------------------------
private void createDlg()
{
    // Needs dlg and lstmdl_player already set, which DoModal does before calling here.
    dlg.setResizable(false);
    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    // Shares the caller's model, so removals and additions made here also show wherever the caller
    // uses that model.
    lst_player = new JList(lstmdl_player);
	btn_close = new JButton("閉じる");
	btn_new = new JButton("新規作成");
    btn_info = new JButton("情報");
	btn_delete = new JButton("削除");

    Container c = dlg.getContentPane();
    c.setLayout(new BorderLayout());

    JPanel p0 = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    p0.setLayout(gbl);

	// Changing only gridy stacks the four buttons in one column, top to bottom.
	gbc.gridy = 0;    gbl.setConstraints(btn_close, gbc);	    p0.add(btn_close);
	gbc.gridy = 1;    gbl.setConstraints(btn_new, gbc);       p0.add(btn_new);
	gbc.gridy = 2;    gbl.setConstraints(btn_info, gbc);      p0.add(btn_info);
	gbc.gridy = 3;    gbl.setConstraints(btn_delete, gbc);	  p0.add(btn_delete);
    c.add(p0, BorderLayout.EAST);

    JScrollPane scrollPane = new JScrollPane(lst_player);
    // Fixes the list viewport at 200x180 so that pack sizes the dialog around it.
    scrollPane.getViewport()
        .setPreferredSize(new Dimension(200, 180));
    c.add(scrollPane, BorderLayout.CENTER);

	btn_close.addActionListener(this);
	btn_new.addActionListener(this);
    btn_info.addActionListener(this);
	btn_delete.addActionListener(this);

    dlg.addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
            }

            public void windowClosing(WindowEvent e)
            {
                dlg.setVisible(false);
                dlg.dispose();
            }
        });

    // Pressing Enter activates close.
    dlg.getRootPane().setDefaultButton(btn_close);
    dlg.pack();
    dlg.setLocationRelativeTo(dlg.getParent());
    // Because dlg is modal, this call blocks until the dialog is closed, so DoModal returns only
    // afterwards.
    dlg.setVisible(true);
}

// ------------------------------------------------------------
//
// ダイアログの生成
//
// ------------------------------------------------------------
private void createNewDlg()
{
    // モーダルで表示
    dlg_new = new KDialog(dlg, "ユーザープレイヤーの新規作成", true);
    // The sub-dialog is modal and owned by dlg, so the manager dialog is blocked while it is open.
    dlg_new.setResizable(false);
    dlg_new.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	btn_new_cancel = new JButton("キャンセル");
	btn_new_ok = new JButton("OK");
	txt_new_name = new JTextField(12);
	txt_new_filename = new JTextField(12);

    Container c = dlg_new.getContentPane();
    c.setLayout(new BorderLayout());

    JPanel p0 = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    p0.setLayout(gbl);

	gbc.gridx = 0;
	gbc.gridy = 0;	JLabel lbl_name = new JLabel("名前");  gbl.setConstraints(lbl_name, gbc);     p0.add(lbl_name);
	gbc.gridx = 1;	gbl.setConstraints(txt_new_name, gbc);           p0.add(txt_new_name);

	gbc.gridy = 1;
	gbc.gridx = 0;  JLabel lbl_file = new JLabel("ファイル");  gbl.setConstraints(lbl_file, gbc); p0.add(lbl_file);
	gbc.gridx = 1;	gbl.setConstraints(txt_new_filename, gbc);       p0.add(txt_new_filename);
    // Only shows the extension; the user types the name without it, and the OK handler appends
    // ".usd".
    gbc.gridx = 2;  JLabel lbl_ext = new JLabel(".usd");  gbl.setConstraints(lbl_ext, gbc);     p0.add(lbl_ext);
    c.add(p0, BorderLayout.NORTH);

    JPanel p1 = new JPanel();  // FlowLayout
    p1.add(btn_new_ok);
    p1.add(btn_new_cancel);
    c.add(p1, BorderLayout.SOUTH);

	btn_new_ok.addActionListener(this);
	btn_new_cancel.addActionListener(this);

    // Pressing Enter runs the OK validation.
    dlg_new.getRootPane().setDefaultButton(btn_new_ok);
    dlg_new.pack();
    dlg_new.setLocationRelativeTo(dlg);
    // Blocks until dlg_new is disposed by cancel or by a successful OK.
    dlg_new.setVisible(true);
    }

// ------------------------------------------------------------
//
// ダイアログ表示処理
//
// ------------------------------------------------------------
public void DoModal(Dialog parent, Vector user_player_list, DefaultListModel lstmdl_player)
{
    // Stores references, not copies, so later edits reach the caller's Vector and model.
    this.user_player_list = user_player_list;
    this.lstmdl_player = lstmdl_player;

    // モーダルで表示
    dlg = new KDialog(parent, "ユーザープレイヤーの管理", true);
    createDlg();
}

// ------------------------------------------------------------
//
// ボタンのイベント処理
//
// ------------------------------------------------------------
public void actionPerformed(ActionEvent e)
{
	// Matches by identity against the buttons of both dialogs, since this one listener is attached
	// to all of them.
	Object source = e.getSource();

	if (source == btn_close) {
		dlg.setVisible(false);
		dlg.dispose();
	} else if (source == btn_new) {
        createNewDlg();
    } else if (source == btn_info) {
        int idx = lst_player.getSelectedIndex();
        // getSelectedIndex is -1 when nothing is selected, and the upper bound guards against a
        // Vector shorter than the model.
        if (idx < 0 || idx >= user_player_list.size()){
            return;
        }

        String [] value = (String []) user_player_list.get(idx);
        MJ_PlayerInfo player_info = new MJ_PlayerInfo();
        // If loading fails, nothing is shown and no message appears.
        if (!player_info.Load(value[1])){
            return;
        }

        // 使い捨て情報を設定
        MJD_PlayerInfo dlg_info = new MJD_PlayerInfo();
        dlg_info.DoModal(dlg, player_info);
    } else if (source == btn_delete) {
        int idx = lst_player.getSelectedIndex();
        if (idx < 0 || idx >= user_player_list.size()){
            return;
        }
        String [] value = (String []) user_player_list.get(idx);
		// Entries without a file path cannot be deleted.
		if (value[1] == null) {
            return;
        }
        // Any answer other than yes, including closing the prompt, cancels the delete.
        if (JOptionPane.showConfirmDialog(dlg, value[0] + " を削除します。よろしいですか？", "削除", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        File f = new File(value[1]);
        // A failed file delete is reported, but the entry is still removed from both lists below.
        if (!f.delete()) {
            JOptionPane.showMessageDialog(dlg, "削除に失敗しました。", "エラー", JOptionPane.ERROR_MESSAGE);
        }
        // Removes the same index from both so they stay aligned.
        user_player_list.remove(idx);
        lstmdl_player.remove(idx);
	} else if (source == btn_new_cancel) {
        dlg_new.dispose();
    } else if (source == btn_new_ok) {
        String name = txt_new_name.getText();
        String filename = txt_new_filename.getText();
        String filepath;

        // Only empty text is rejected; a name made only of spaces passes.
        if (name.length() == 0) {
            JOptionPane.showMessageDialog(dlg_new, "名前を入力してください。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
            txt_new_name.requestFocus();
            return;
        }
        if (filename.length() == 0) {
            JOptionPane.showMessageDialog(dlg_new, "ファイル名を入力してください。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
            txt_new_filename.requestFocus();
            return;
        }

        // Path building and the existence check are wrapped together; any exception is shown as a
        // file system access error.
        try {
            // For example, filename "taro" becomes USD_DIRECTORY, then the separator, then
            // "taro.usd".
            filepath = MJ_Player.USD_DIRECTORY + File.separator + filename + ".usd";
            File file = new File(filepath);
            if (file.exists()) {
                JOptionPane.showMessageDialog(dlg_new, "このファイル名はすでに存在しています。別の名前にしてください。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
                txt_new_filename.requestFocus();
                return;
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(dlg_new, "ファイルシステムにアクセスできません。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // filepath is always assigned here, because the catch above returns.
        MJ_PlayerInfo player_info = new MJ_PlayerInfo();
        player_info.NewPlayer(name);
        // Any save failure is reported as an invalid file name and leaves the sub-dialog open for
        // correction.
        if (!player_info.Save(filepath)) {
            JOptionPane.showMessageDialog(dlg_new, "ファイル名が無効です。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
            txt_new_filename.requestFocus();
            return;
        }

        String [] player = new String[2];

        player[0] = name;
        player[1] = filepath;
        // Appends at the end, using the Vector's size as the model index on the assumption that
        // both have the same length.
        int idx = user_player_list.size();
        user_player_list.add(idx, player);
        lstmdl_player.add(idx, player[0]);
        dlg_new.dispose();
    }
}
} // class MJD_PlayerManage
