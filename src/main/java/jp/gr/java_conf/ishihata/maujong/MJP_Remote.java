/*
 * Represents a player whose moves arrive over the network. Choosing a discard blocks, pumping
 * messages until a usable packet arrives, and gives up with 13 whenever bit 0 of game_condition
 * clears. On a server with auto_flag set, it returns 13 at once without waiting. Call requests
 * always decline, and naki maps naki_prepare like the other player types.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.ByteArrayInputStream;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;

/**
 * リモートプレイヤー（別マシンで対局しているプレイヤー）相当のクラス
 */
public class MJP_Remote extends MJ_Player  {
   public int netID;

   /** コンストラクタ */
   public MJP_Remote(MJ_App papp, MJ_Interface piface) {
      super(papp, piface);
      // Starts with auto_flag set, so on a server this player returns 13 immediately until
      // auto_flag is cleared.
      user_id   = 1;
      auto_flag = 1;
   }

   protected int sutehai_sub() {
      if (app_instance.server_flag && (auto_flag != 0)) return 13;
      byte buf[] = new byte[4096];
      int fromplayer[] = new int[1];
      int toplayer[]   = new int[1];
      int ret = 13;
      int lenbuf[] = new int[1];
      
      // Bit 0 of game_condition is rechecked around every blocking step, so a stopped game ends
      // the wait with 13.
      while (true) {
         if ((app_instance.game_condition & 1) == 0) return 13;
         // 受信処理
         lenbuf[0] = 4096;
         while (app_instance.netMessageCount == 0) {
            if ((app_instance.game_condition & 1) == 0) return 13;
            iface_instance.PickMessage();
         }
         if ((app_instance.game_condition & 1) == 0) return 13;
         // A failed read or a negative sender drops the message and the loop waits again.
         if (!app_instance.GetNetMessage(fromplayer, toplayer, buf, lenbuf)) continue;
         if ((app_instance.game_condition & 1) == 0) return 13;

         if (app_instance.server_flag && (auto_flag != 0)) return 13;
         if (fromplayer[0] < 0)  continue;
         // 新しい人か
         if (app_instance.server_flag) {   // サーバー
            // On a server, any WaitNewPlayer result other than -512 ends the wait and becomes the
            // return value.
            if ((ret = WaitNewPlayer()) != -512) break;
         }

         // パケットの解析
         ByteArrayInputStream bais = new ByteArrayInputStream(buf);
         DataInputStreamLE dis = new DataInputStreamLE(bais);

         // The first byte is the packet type: 7 carries a little-endian int result, 20 returns
         // 65536, and other types are ignored.
         int packet = bais.read();
         if (packet != 7) {
            if (packet == 20) return 65536;
            continue;
         }
         // If readInt fails, ret keeps its earlier value.
         try { ret = dis.readInt(); } catch (Exception e) {}
         break;
      }
      // Clients synchronize before the result is used.
      if (app_instance.client_flag) app_instance.Synchronize();
      return ret;
   }

   public String getUsdFname() {
      return null;
   }

   /** このプレイヤーはローカルか */
   public boolean IsLocalPlayer() { return false; }

   // 槍槓コールリクエスト
   public int chankan_req(int hai, int no) {
      return 0;
   }

   // 鳴きコールリクエスト
   public int koe_req(int no) {
      return 0;
   }

   // 鳴きの選択
   public int naki(int no_from) {
      // The low byte of naki_prepare selects the call code: 1 pon, 2 kan, 3 to 5 chii variants,
      // anything else 0.
      switch (naki_prepare & 0xFF) {
      case 1:    return 8192;
      case 2:    return 131072;
      case 3:    return 16384;
      case 4:    return 32768;
      case 5:    return 65536;
      default:        return 0;
      }
   }

   /**
    * 引継ぎ処理
    */
   public boolean on_hikitsugi() {
      // After a handover this player answers automatically, since a server with auto_flag set
      // returns 13 without waiting.
      auto_flag = 1;
      return true;
   }

   /** このプレイヤーはリモートか */
   public boolean IsRemote() { return true; }

   /**
    * 実体へアクセスするためのクラス名を取得
    * @return 実体へアクセスするためのクラス名
    */
   public Class getClassForSave() {
      return MJP_Remote.class;
   }
}
