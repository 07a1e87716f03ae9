/*
 * Shows a non-modal waiting window with four seat panels placed South, East, North and West,
 * rotated by m_app.kijun_plno, so screen position i stands for player slot (i + kijun_plno) % 4.
 * Join button presses and combo changes only record flags, joinButtonInfo and playerChangedInfo,
 * both indexed by player slot, and then notify m_app.iface.pick_message_obj. Code waiting on that
 * object can read these flags through getJoinPlayerNo and getPlayerChangeArray and clear them
 * afterwards. Create must run before SetPlayersName or ShowJoinButton, because those use the
 * components it builds. On a server the combos offer exchangeable AI classes plus PLAYER and
 * REMOTE.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.gr.java_conf.ishihata.common.KDialog;
import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

////////////////////////////////////////////////////////////////////////
//
// MJD_Wait4Players
//
////////////////////////////////////////////////////////////////////////

public class MJD_Wait4Players implements ActionListener, ItemListener
{
    // メンバ変数
    private KDialog hdwnd;
    /**
     * The label, button and combo arrays are indexed by screen position, not by player slot.
     */
    private JLabel lbls_player_ok[] = new JLabel[4];        // 入りましたマーク
    private JLabel lbls_player_name[] = new JLabel[4];      // プレイヤーの名前
    private JButton btns_join[] = new JButton[4];           // 参加ボタン
    private JComboBox cmbs_mentsu[] = new JComboBox[4];     // メンツ（クライアント）
    /**
     * Indexed by player slot, where true means that seat's join button was pressed.
     */
    private boolean[] joinButtonInfo = new boolean[4];
    /**
     * Indexed by player slot; null means no change was requested for that seat.
     */
    private Class[] playerChangedInfo = new Class[4];
    /**
     * Per screen position, each element is aligned item-for-item with that combo, and is only
     * created on a server.
     */
    private Vector[] mentsu_list = new Vector[4];

    private MJ_App m_app;


// ---------------------------------------------------------------------
//
// コンストラクタ
//
// ---------------------------------------------------------------------
public MJD_Wait4Players(MJ_App app)
{
    // The window itself is built later, in Create.
    m_app = app;
    hdwnd = null;
    for(int i=0; i<4; i++){
        joinButtonInfo[i] = false;
        playerChangedInfo[i] = null;
    }
    return;
}

// ---------------------------------------------------------------------
//
// 参加ボタン押したかどうかフラグをクリア
//
// ---------------------------------------------------------------------
public void clearJoinFlag()
{
    for(int i=0; i<4; i++){
        joinButtonInfo[i] = false;
    }
}

// ---------------------------------------------------------------------
//
// どのボタンが押されたかを返す
//
// ---------------------------------------------------------------------
public int getJoinPlayerNo()
{
    // Returns the lowest player slot whose join flag is set, or -1 if none is set.
    for(int i=0; i<4; i++){
        if(joinButtonInfo[i])  return i;
    }
    return -1;
}

// ---------------------------------------------------------------------
//
// メンツをクリア
//
// ---------------------------------------------------------------------
public void clearPlayerChangeFlag()
{
    for(int i=0; i<4; i++) {
        playerChangedInfo[i] = null;
    }
    return;
}

// ---------------------------------------------------------------------
//
// メンツをクリア
//
// ---------------------------------------------------------------------
public void clearPlayerChangeFlag(int i)
{
    // There is no bounds check, so i must be 0 to 3.
    playerChangedInfo[i] = null;
    return;
}

// ---------------------------------------------------------------------
//
// メンツ変更の配列を返す
//
// ---------------------------------------------------------------------
public Class[] getPlayerChangeArray()
{
    // Returns the internal array itself, so the caller sees later updates and its own writes
    // change this object's state.
    return playerChangedInfo;
}


// ---------------------------------------------------------------------
//
// ボタンのイベント処理
// （どのボタンが押されたかを調べるだけ）
//
// ---------------------------------------------------------------------
public void actionPerformed(ActionEvent e)
{
    Object src = e.getSource();

    int i;
    // i ends at 4 when the source is not a join button.
    for(i=0; i<4; i++) {
        if(src == btns_join[i]){
            break;
        }
    }
    if(i < 4){
        // Converts screen position to player slot, for example kijun_plno 1 and i 3 give (3+1)%4 =
        // 0.
        joinButtonInfo[(i + m_app.kijun_plno) % 4] = true;
        // notify must be called while holding the object's monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (m_app.iface.pick_message_obj) {
            m_app.iface.pick_message_obj.notify();
        }
    }
    return;
}

// ---------------------------------------------------------------------
//
// コンボボックスのイベント処理
//
// ---------------------------------------------------------------------
public void itemStateChanged(ItemEvent e)
{
    // Clients ignore combo events; their combos are disabled and mentsu_list is never created for
    // them.
    if(!m_app.server_flag) {
        return;
    }

    Object src = e.getSource();
    int i;
    for(i=0; i<4; i++) {
        if(src == cmbs_mentsu[i]) break;
    }
    if(i < 4) {
        // Combo items and mentsu_list[i] were filled in step, so index j picks the matching class,
        // and index 0 ("変更") stores null. Exceptions such as index -1 are ignored, leaving the
        // entry unchanged, but the notify below still runs.
        int j = cmbs_mentsu[i].getSelectedIndex();
        try {
            playerChangedInfo[(i + m_app.kijun_plno) % 4] =
                   (Class)mentsu_list[i].get(j);
        } catch(Exception ex){
        }
        synchronized (m_app.iface.pick_message_obj) {
            m_app.iface.pick_message_obj.notify();
        }
    }
    return;
}


// ---------------------------------------------------------------------
//
// 待ちウィンドウの作成
//
// ---------------------------------------------------------------------
public boolean Create(Frame hparent)
{
    // ---------------------------
    // ダイアログレイアウトを構築
    // ---------------------------
    hdwnd = new KDialog(hparent, "プレイヤー待ち", false);
    hdwnd.setResizable(false);

    // ウィンドウクローズ時に何もしない
    hdwnd.setDefaultCloseOperation(KDialog.DO_NOTHING_ON_CLOSE);

    Container c = hdwnd.getContentPane();
    c.setLayout(new BorderLayout());

    c.add(new JLabel("ゲームに参加するプレイヤーを待っています。"), BorderLayout.NORTH);

    // パネルを構築
    JPanel p0 = new JPanel();
    p0.setLayout(new BorderLayout());
    c.add(p0, BorderLayout.CENTER);

    // ２番目のパネルは各プレイヤー用のウィンドウを配置
    // プレイヤー名ラベル用ウィンドウを作成
    Panel wnd;
    GridBagLayout gbl;
    // One constraints object is reused for every component in all four panels, so each field is
    // set right before its use.
    GridBagConstraints gbc = new GridBagConstraints();

    // BorderLayout constraint names, where position 0 (the base player's seat) is at the bottom
    // and the rest go around it.
    String drstr[] = {"South", "East",  "North", "West"};
    for(int i=0; i<4; i++){
        gbl = new GridBagLayout();
        wnd = new Panel();
        wnd.setLayout(gbl);
        p0.add(wnd, drstr[i]);

        // OK印のラベル
        lbls_player_ok[i] = new JLabel("-");
        gbc.gridx = 0;   gbc.gridy = 0;   gbc.gridwidth = 1;
        gbl.setConstraints(lbls_player_ok[i], gbc);
        wnd.add(lbls_player_ok[i]);

        // プレイヤーの名前を表示するためのラベル
        lbls_player_name[i] = new JLabel();
        gbc.gridx = 1;   gbc.gridwidth = 2;
        gbl.setConstraints(lbls_player_name[i], gbc);
        wnd.add(lbls_player_name[i]);

        // 参加ボタン
        btns_join[i] = new JButton("参加");
        btns_join[i].addActionListener(this);
        // gridx stays 1 from the name label, so the button sits at (1,1) and the combo at (2,1).
        gbc.gridy = 1;   gbc.gridwidth = 1;
        gbl.setConstraints(btns_join[i], gbc);
        wnd.add(btns_join[i]);

        // コンボボックス
        cmbs_mentsu[i] = new JComboBox();
        // Combos stay disabled and empty on a client.
        cmbs_mentsu[i].setEnabled(false);
        gbc.gridx = 2;
        gbl.setConstraints(cmbs_mentsu[i], gbc);
        wnd.add(cmbs_mentsu[i]);
    }

    // サーバならばコンボボックスでメンツ選択
    if(m_app.server_flag){
        // list of users
        for(int i=0; i<4; i++){
            mentsu_list[i] = new Vector();
        }

        for(int i=0; i<4; i++){
            cmbs_mentsu[i].setEnabled(true);
            // Item 0 pairs with a null class, meaning "no change".
            cmbs_mentsu[i].addItem("変更");
            mentsu_list[i].add(null);
        }

        Iterator it = m_app.ai_list.iterator();
        while(it.hasNext()){
            Class mjai_class = (Class)it.next();
            String ainame;
            MJ_AI ai;

            try {
                // The instance is made only to read its exchangeable flag and name, and classes
                // that fail to instantiate are skipped.
                ai = (MJ_AI)mjai_class.newInstance();
            } catch(Exception e){
                continue;
            }
            if(ai.isExchangeable() == false){
                continue;
            }
            ainame = ai.getName();
            // The same item is added to every combo, so indices match across all four seats.
            for(int i=0; i<4; i++){
                cmbs_mentsu[i].addItem(ainame);
                mentsu_list[i].add(mjai_class);
            }
        }


        for(int i=0; i<4; i++){
            // PLAYER is offered only when this application has a local player.
            if(m_app.thisPlayer != null){
                cmbs_mentsu[i].addItem("PLAYER");
                mentsu_list[i].add(MJP_User.class);
            }
            cmbs_mentsu[i].addItem("REMOTE");
            mentsu_list[i].add(MJP_Remote.class);
            // The selection is set before the listener is attached below, so building the combos
            // fires no change events.
            cmbs_mentsu[i].setSelectedIndex(0);
        }
    }

    // コンボボックスのイベントを取得するリスナのリスト
    for(int i=0; i<4; i++){
        cmbs_mentsu[i].addItemListener(this);
    }

    hdwnd.pack();
    hdwnd.setLocationRelativeTo(hparent);
    // Being non-modal, this returns immediately, and Create always returns true.
    hdwnd.setVisible(true);

    return true;
}

// ---------------------------------------------------------------------
//
// 待ちウィンドウの破棄
//
// ---------------------------------------------------------------------
public void dispose()
{
    // hdwnd is nulled, so calls after the first do nothing.
    if(hdwnd != null){
        hdwnd.setVisible(false);
        hdwnd.dispose();
        hdwnd = null;
    }
    return;
}

// ---------------------------------------------------------------------
//
// 各プレイヤーのステータスを表示
//
// ---------------------------------------------------------------------
public boolean SetPlayersName(boolean enable_join_button)
{
    int lpl;  // データの実体上の位置

    for(int i=0; i<4; i++){
        // For example, kijun_plno 2 and screen position 1 give slot 3.
        lpl = (i + m_app.kijun_plno) % 4;
        MJ_Player p = m_app.player[lpl];
        // A non-zero auto_flag is treated as an empty seat whose join button may be offered.
        if(p.auto_flag != 0){  // 空席
            lbls_player_ok[i].setText("-");
            lbls_player_name[i].setText("");
            // Passes the player slot, which ShowJoinButton converts back to a screen position.
            ShowJoinButton(lpl, enable_join_button);
        } else {  // プレイヤー名のセットされているとき
            lbls_player_ok[i].setText("o");
            lbls_player_name[i].setText(p.name);
            ShowJoinButton(lpl, false);
        }
    }
    return true;
}

// ---------------------------------------------------------------------
//
// 参加ボタンを表示／非表示
//
// ---------------------------------------------------------------------
public boolean ShowJoinButton(int lpl, boolean f_view)
{
    // Inverse of (i + kijun_plno) % 4, for example lpl 0 with kijun_plno 3 gives -3, then 1, and
    // (1+3)%4 = 0.
    int i = lpl - m_app.kijun_plno;
    if(i < 0) i += 4;

    btns_join[i].setEnabled(f_view);
    // Focus is requested on every call, so the last seat handled ends up with focus.
    btns_join[i].requestFocus();
    // The flag is reset whether the button is being enabled or disabled.
    joinButtonInfo[lpl] = false;  // 押されていない状態
    return true;
}

} /// class MJD_Wait4Players
