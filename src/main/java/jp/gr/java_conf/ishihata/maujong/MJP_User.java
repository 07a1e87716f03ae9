/*
 * Plays the local human's seat by passing each decision to the interface's prompts. Discard choice
 * alternates between the discard prompt and the kan prompt until one gives an answer. koe_req
 * stores the user's call choice in naki_prepare, which naki() later maps to an action code. It
 * also holds ten lines of dialogue text.
 */
package jp.gr.java_conf.ishihata.maujong;

public class MJP_User extends MJ_Player {

   // セリフ
   private String serifus[]   = new String[10];
   // 槓可能な牌
   public int kanables;
   /**
    * kanables holds kanability's result and kanable the tiles it fills in; a chosen kan returns
    * its kanable entry with 0x800 set.
    */
   public int kanable[]        = new int[4];

   public MJP_User(MJ_App papp, MJ_Interface piface) {
      super(papp, piface);
      user_id = 1;

      // Every line starts as an empty string rather than null.
      for (int i = 0; i < 10; i++)
    	  serifus[i] = "";

      name = "Player";
   }

   public void setSerifus(String[] str) {
      // Copies the first ten entries, so str needs at least ten elements.
      for (int i = 0; i < 10; i++)
         serifus[i] = str[i];
   }

   public String[] getSerifus() {
      // Returns the internal array itself, so edits by the caller change this player's lines.
      return this.serifus;
   }

   protected int sutehai_sub() {
      kanables = this.kanability(kanable);

      // With riichi declared and auto-riichi on, a drawn tile that is not a winning wait is
      // discarded automatically as 13, provided no kan is possible.
      if (reach_flag != 0 && app_instance.reachauto_flag && this.machi[tsumohai & 077] == 0 && kanables == 0) {
         return 13;
      }

      while (true) {
         int ret = iface_instance.sutehai(this);
         // 512 means the user asked for a kan; a negative kan_sub answer returns to the discard
         // prompt.
         if (ret != 512)  return ret;
         ret = iface_instance.kan_sub(this);

         if (ret >= 0) return kanable[ret] | 0x800;
      }
   }

   //--------------------------------------------------------------------------------
   //  ユーザーインターフェース関連
   //--------------------------------------------------------------------------------

   // 槍槓コールリクエスト
   public int chankan_req(int hai, int no) {
      int ret = iface_instance.chankan(this, hai, no);
      // A positive answer also triggers the ron announcement; ret is returned unchanged.
      if (ret > 0) {
         iface_instance.ron(this);
      }
      return ret;
   }

   // 鳴きコールリクエスト
   public int koe_req(int no) {
      // The tile is the last one in the discarder's kawa; shimocha is true when this player sits
      // right after seat no.
      byte hai = ba_instance.kawa[ba_instance.kawa_max[no] - 1][no];
      boolean shimocha = (no + 1) % 4 == player_no;
      int nakiability = nakability(hai, shimocha);

      if (nakiability == 0) return 0;
      this.naki_prepare = iface_instance.naki(this, hai, nakiability);
      // -1 from the prompt means decline, giving 0, and -2 gives -1.
      if (naki_prepare == -1)    return 0;
      if (naki_prepare == -2)    return -1;

      int add_dic = 0;
      // Bit 0x100 adds 64 to pon and chii results; for example, naki_prepare 0x103 gives (3 + 2) |
      // 64 = 69.
      if ((naki_prepare & 0x100) != 0)     add_dic = 64;
      switch (naki_prepare & 0xFF) {
      case 0:      return 0;
      case 1:   iface_instance.pon(this);           return 1  | add_dic;
      case 2:   iface_instance.kan(this);           return 2;
      case 6:   iface_instance.ron(this);           return 4;
      default:         iface_instance.chii(this);           return (naki_prepare & 0xFF) + 2 | add_dic;
      }
   }

   // 鳴きの選択
   public int naki(int no_from) {
      switch (naki_prepare & 0xFF) {
      case 1:    return 8192;
      case 2:    return 131072;
      case 3:    return 16384;
      case 4:    return 32768;
      case 5:    return 65536;
      default:        return 0;
      }
   }

   // 場所決め
   public int bashogime(int ranks[]) {
      return iface_instance.user_bashogime(ranks);
   }

   /**
    * USDファイル名を取得
    */
   public String getUsdFname() {
      return app_instance.usd_fname;
   }

   public int PrepareKoe(int player_of_other) {
      byte hai = ba_instance.kawa[ba_instance.kawa_max[player_of_other] - 1][player_of_other];
      boolean shimocha = (player_of_other + 1) % 4 == player_no;
      int nakiability = nakability(hai, shimocha);

      if (nakiability == 0) return 0;
      // When no_naki_check is on, only a call option with bit 0x20 is offered.
      if (iface_instance.no_naki_check() && (nakiability & 0x20) == 0)  return 0;
      iface_instance.PrepareKoe(this, hai, nakiability);
      return nakiability;
   }

   public boolean IsLocalPlayer() { return true; }

   /**
    * 実体へアクセスするためのクラス名を取得
    * @return 実体へアクセスするためのクラス名
    */
   public Class getClassForSave() {
      return MJP_User.class;
   }
}
