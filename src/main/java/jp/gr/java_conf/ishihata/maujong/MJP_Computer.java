/*
 * Connects an MJ_AI to the game as a computer player. Each game request (discard choice, reaction
 * to another player's tile, round and game events, seat choice, handover) becomes an AI call. Seat
 * numbers are made relative to this player, and packed tile codes are wrapped as MJIHai. The AI's
 * answers are mapped back to the codes the game expects. on_action stores the chosen call in
 * naki_prepare, and naki() reads it back later, so naki depends on a previous on_action.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.File;

import jp.gr.java_conf.ishihata.mj_ai.MJIHai;
import jp.gr.java_conf.ishihata.mj_ai.MJIHaiReader;
import jp.gr.java_conf.ishihata.mj_ai.MJITehaiReader;
import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

public class MJP_Computer extends MJ_Player {
   // AIインターフェース
   public MJ_AI ai             = null;
   /**
    * Bound to the app and to this player before the AI is initialized, so the AI's reader views
    * reflect this player's state.
    */
   public MIPIface m_iface     = new MIPIface();

   /**
    * Builds the default MJ_AI; unlike the class-based constructor, the boolean returned by
    * initialize is not checked here.
    */
   public MJP_Computer(MJ_App papp, MJ_Interface piface) {
      super(papp, piface);
      m_iface.setParams(papp, this);
      ai = new MJ_AI();
      ai.initialize(m_iface);
      name = ai.getName();
   }

   /**
    * Builds the AI from cls through its no-argument constructor. If that fails or initialize()
    * returns false, ai is left null and name stays unset.
    */
   public MJP_Computer(MJ_App papp, MJ_Interface piface, Class cls) {
      super(papp, piface);
      m_iface.setParams(papp, this);
      try {
         ai = (MJ_AI)cls.newInstance();
      }
      catch (Exception e) {
         System.out.println("AI class " + cls + "is not found.");
      }
      // initialize runs only when the instance was created, and a false result also discards the
      // AI.
      if (ai == null || !ai.initialize(m_iface)) {
         ai = null;
         return;
      }
      name = ai.getName();
   }

   public String getUsdFname() {
      // The name comes from the AI's runtime class, for example the usd directory, a separator,
      // then the full class name plus ".usd"; the static overload gives the same name from a Class
      // before any instance exists.
      return T_USD_DIRECTORY + File.separator + ai.getClass().getName() + ".usd";
   }

   public static String getUsdFname(Class cls) {
      return T_USD_DIRECTORY + File.separator + cls.getName() + ".usd";
   }

   // 捨て牌の選択
   protected int sutehai_sub() {
      // Hands the AI a reader of the hand plus the drawn tile, or null when tsumohai is negative,
      // then turns the AI's answer into a position in this.tehai with flag bits.
      MJITehaiReader mjiTehai = m_iface.getTehai();
      // 捨て牌取得
      int ret;
      // tsumohai packs the tile number in its low six bits and the red-tile attribute in the bits
      // above, which are split to build the MJIHai.
      if (tsumohai >= 0)
         ret = ai.onSutehai(mjiTehai, new MJIHai(tsumohai & 077, tsumohai >> 6));
      else
         ret = ai.onSutehai(mjiTehai, null);

      // 特殊な戻り値の変換
      if (ret == 2048) return 8192;
      // 九種九牌チェック
      if (ret == 4096 && kyushukyuhai_check()) return 4096;

      // 捨て牌選択変換
      int sutehai_selection = ret & 077;  // 捨て牌選択値
      // The AI's low six bits index its own reader array, whose order can differ from tehai.tehai,
      // so the tile is found again by number and red flag; for example, reader index 3 holding red
      // tile 4 maps to the first tehai slot whose low bits are 4 and whose upper bits are nonzero.
      if ((sutehai_selection >= 0) && (sutehai_selection < this.tehai.tehai_max)) {
         MJIHaiReader reader = mjiTehai.getTehai()[sutehai_selection];
         int p = 13;                      // 見つからない場合はツモ切り
         int i = 0;
         while(i < this.tehai.tehai_max){ // AI側の選択牌と一致する tehai.tehai の位置を探す
            // Any bit above the low six counts as red, matching hasAttribute(1) on the AI side.
            boolean aka = ((this.tehai.tehai[i] >> 6) != 0);
            if ((this.tehai.tehai[i] & 077) == reader.getHaiNo() && aka == reader.hasAttribute(1)) {
               p = i;
               break;
            }
            i++;
         }
         // An index outside the hand range skips the remapping and is passed on unchanged.
         sutehai_selection = p;           // 選択位置をMJ_Interfaceの選択位置に変更
      }

      // 選択位置に戻り値のフラグを付加
      if ((ret & 0x400) != 0)          ret = 0x800 | sutehai_selection;
      else if ((ret & 0x200) != 0)     ret = 256 | sutehai_selection;
      else                             ret = sutehai_selection;

      return ret;
   }

   //--------------------------------------------------------------------------------
   //  ユーザーインターフェース関連
   //--------------------------------------------------------------------------------

   public boolean IsLocalPlayer() { return false; }

   // 槍槓コールリクエスト
   public int chankan_req(int hai, int no) {
      return 0;
   }

   // 鳴きコールリクエスト
   public int koe_req(int no) {
      return 0;
   }

   // 鳴きの選択（on_action が naki_prepare に用意した鳴き）
   public int naki(int no_from) {
      // The low byte of naki_prepare set by on_action selects the code: 1 pon, 2 kan, 3 to 5 the
      // chii variants; 0 and values past the table give 0.
      int[] naki_codes = { 0, 8192, 131072, 16384, 32768, 65536 };
      int k = naki_prepare & 0xFF;
      return (k < naki_codes.length) ? naki_codes[k] : 0;
   }

   // アクションへの応答
   public int on_action(int action, int playerno, int fromno, int selection) {
      // Seats become relative with this player at 0; for example, player_no 2 and playerno 1 give
      // -1, wrapped to 3.
      int index;
      int from_index;

      // player 変換(相対ID位置へ）
      index = playerno - player_no;
      if (index < 0) index += 4;
      from_index = fromno - player_no;
      if (from_index < 0) from_index += 4;
      MJIHai param = null;
      if (selection >= 0)
         param = new MJIHai(selection & 077, selection >> 6);
      // agari_sel_state and agari_sel_hai are set only for the duration of ai.onAction, so
      // callbacks made during that call can see them; the state returns to 0 afterwards.
      if (action == 512 || action == 256)
         agari_sel_state = 2;
      else if (action == 131072 || action == 262144)
         agari_sel_state = 3;
      agari_sel_hai   = selection;
      // AI側の動作を選択
      int ret = ai.onAction(action, index, from_index, param);
      agari_sel_state = 0;

      // 選択参加者か
      if (index == 0) return 0;

      // 行動および選択
      int a = ret & ~0xFF;
      // The AI's answer splits into an action code in the high bits and a selection s in the low
      // byte.
      int s = ret & 0xFF;
      switch (action) {
      case 256: case 512:{
         // The second argument is true when the acting player is at relative index 3, one seat
         // before this one.
         int nakiability = nakability(selection & 077, (index == 3));
         // 鳴けない状況
         if (nakiability == 0)         return 0;
         // ロン
         if (a == 524288) {
            iface_instance.ron(this);
            return 4;
         }
         if (a == 8192) {
            if ((nakiability & 1) == 0) return 0;
            // naki_prepare keeps s from bit 8 up and the call kind in the low byte for naki(); the
            // return value carries s from bit 6 up, so s 2 for pon stores 0x201 and returns 129.
            naki_prepare = (s << 8) | 1;
            iface_instance.pon(this);
            return (s << 6) | 1;
         }
         else if (a == 1024) {
            if ((nakiability & 2) == 0) return 0;
            // A kan carries no selection, so s is not stored or returned.
            naki_prepare = 2;
            iface_instance.kan(this);
            return 2;
         }
         else if (a == 16384) {
            if ((nakiability & 4) == 0) return 0;
            naki_prepare = (s << 8) | 3;
            iface_instance.chii(this);
            return (s << 6) | 5;
         }
         else if (a == 32768) {
            if ((nakiability & 8) == 0) return 0;
            naki_prepare = (s << 8) | 4;
            iface_instance.chii(this);
            return (s << 6) | 6;
         }
         else if (a == 65536) {
            if ((nakiability & 0x10) == 0) return 0;
            naki_prepare = (s << 8) | 5;
            iface_instance.chii(this);
            return (s << 6) | 7;
         }

         break;}
      case 131072:
         // 振聴チェックと選択
         if (playerno == fromno && this.machi[selection] != 0 && ret == 524288) {
            iface_instance.ron(this);
            return 1;
         }
         break;
      case 262144:
         // 国士可能かチェック
         if (this.machi[selection] != 0 && tehai.mc_kokushi_flag && ret == 524288) {
            iface_instance.ron(this);
            return 1;
         }
         break;
      }

      return 0;
   }

   //--------------------------------------------------------------------------------

   // 対局開始
   public void on_start_hanchan() {
      ai.onStartGame();
   }

   // 局開始
   public void on_start_kyoku() {
      // The base class prepares the round first; the AI then gets the round number and cha.
      super.on_start_kyoku();
      ai.onStartKyoku(ba_instance.kyoku, cha);
   }

   // 局終了
   public void on_end_kyoku() {
      int scores[] = new int[4];
      int i;
      int index;
      // Score changes are reordered relative to this seat and multiplied by 100; with player_no 1,
      // absolute seat 0 lands at index 3.
      for (i = 0; i < 4; i++) {
         index = i - player_no;
         if (index < 0) index += 4;
         scores[index] = app_instance.sc_inc[i]*100;
      }
      ai.onEndKyoku(app_instance.reason_end_kyoku, scores);
   }

   // 対局終了
   public void on_end_hanchan(int rank) {
      // The final score is passed multiplied by 100, matching the per-round deltas.
      ai.onEndGame(rank, app_instance.player[player_no].score*100);
   }

   // 場所決め
   public int bashogime(int ranks[]) {
      // The AI gets a copy, so changes it makes to the array do not reach ranks. A pick outside
      // 0..3, or one whose ranks entry is below 4, falls back to the base choice.
      int shouhen[] = new int[4];
      int point;
      int i;

      // コピー
      for (i = 0; i < 4; i++) shouhen[i] = ranks[i];
      // AIに選択させる
      point = ai.onBashogime(shouhen);
      // 不正な値
      if (point < 0 || point > 3) return super.bashogime(ranks);
      if (ranks[point] < 4) return super.bashogime(ranks);

      return point;
   }

   public Class getClassForSave() {
      // Saves record the AI's runtime class, so the same AI type can be recreated.
      return ai.getClass();
   }

   // 引継ぎリクエスト処理
   public boolean on_hikitsugi() {
      // ゲームタイプ設定
      int type;
      // The AI is told type 2 when the app state is 1, otherwise type 1.
      if (app_instance.state == 1)
         type = 2;
      else
         type = 1;
      return ai.onExchange(type);
   }

}
