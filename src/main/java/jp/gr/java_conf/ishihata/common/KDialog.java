/*
 * Shared JDialog base whose two constructors pass a Frame or Dialog owner, the title and the
 * modality straight to JDialog.
 */
package jp.gr.java_conf.ishihata.common;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * 各ダイアログの基底クラス
 */
public class KDialog extends JDialog {
	public KDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public KDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}
}
