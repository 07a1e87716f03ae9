/*
 * Holds the table state of a round: the 136-tile wall, each player's discards, dice, dora and
 * riichi counters, and the tiles seen so far. seahai fills the wall from a replay log, from server
 * packets on a client, or by shuffling locally, then places the draw start from the dice. The
 * draw, dora and rinshan positions are offsets from tsumo_start that wrap around 136.
 * init_start_kyoku must run at the start of each round before any draw.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.util.Random;

/**
 * ゲーム状態（盤面）を表現するクラス
 *
 */
public class MJ_Ba {

   public MJ_App app_instance;

   private Random rand = new Random();

   /** 山牌 */
   public byte[]  yama = new byte[136];
   /** 捨て牌（局内で捨てられた牌のログ） */
   public byte[][] kawa = new byte[50][4];
   /**
    * Runs parallel to kawa, and each discard's slot is reset to 0.
    */
   public byte[][] kawa_condition = new byte[50][4];
   /** 捨て牌情報（各プレイヤーの捨て牌枚数） */
   public int[]   kawa_max = new int[4];
   /** 場概説（局数. 0=東1）*/
   public int   kyoku;
   /** 場概説（本場数） */
   public int   honba;
   /** 場概説（リーチ棒（場に置いてあるリーチ棒の本数）**/
   public int reach_bou;
   /** リーチプレイヤー（リーチをかけたプレイヤー） **/
   public int[] reach_bou_player = new int[4];
   /** 場概説（親idx　0 ～ 3）*/
   public int   oya;
   /** 場概説（表ドラ枚数）*/
   public int   doras;
   /** 場概説（裏ドラ枚数）*/
   public int   uradoras;

   /** サイコロ１ */
   public int   sai1;
   /** サイコロ２ */
   public int   sai2;
   /** 場概説（ワレメ位置）*/
   public int   wareme;
   /** 山牌（残りの牌枚数。最初は122(=136-14)）*/
   public int   hai_remain;

   /** ツモ開始位置 */
   public int   tsumo_start;
   /** 次のツモ位置 */
   public int   yama_next;
   /** 見えている牌の枚数（牌の種類ごと）*/
   public byte[] visible_hais = new byte[34];
   /** 本場の点棒支払い単位 */
   public int hanshiba;

   /** 最後に捨て牌された牌（初期化時は-1) */
   public int last_sutehai = -1;
   /** 最後に捨て牌をしたプレイヤー（初期化時は-1) */
   public int last_sutehai_plno = -1;

   /** 残り槓可能回数 */
   public int kan_limit;
   /** 嶺上牌のインデックス */
   public int rinshan_index;
   /** ダブルリーチ可能フラグ */
   public boolean dbl_reach_flag;

   // インスタンスの生成
   public MJ_Ba(MJ_App papp) {
      app_instance = papp;
      // 次のツモ牌初期化
      yama_next = 0;
      oya = 0;
   }

   // 盤面情報初期化
   public void initialize() {
      kyoku     = 0;
      tsumo_start   = 0;
      honba     = 0;
      last_sutehai   = -1;
      last_sutehai_plno = -1;
      // リーチ棒の初期化
      ClearReachBou();
   }

   // 洗牌
   public void seahai() {
      byte param[] = new byte[4096];
      // Replay reads 136 wall bytes, then one dice byte with sai1 in the low three bits and sai2
      // above.
      if (app_instance.netKyokuLogRepeatFlag) {      // 局データを読み込む
         for (int i = 0; i < 136; i++) yama[i] = (byte)app_instance.netKyokuLogInput.read();
         int v     = app_instance.netKyokuLogInput.read();
         sai1     = v & 007;
         sai2     = v >> 3;
      }
      else {
         if (app_instance.client_flag) {      // クライアント
            // fl collects bit 1 for the wall packet (type 8) and bit 2 for the dice packet (type
            // 2); the two can arrive in either order, and waiting ends at 3.
            int fl = 0;
            int[] fromplayer = new int[1];
            int[] toplayer   = new int[1];
            int[] lenbuf     = new int[1];

            while(true){
               while (app_instance.netMessageCount == 0) {   // まず受信
                  app_instance.iface.PickMessage();
                  // A stopped game returns before any setup below.
                  if ((app_instance.game_condition & 1) == 0)  return;
               }
               lenbuf[0] = 4096;
               if (app_instance.GetNetMessage(fromplayer, toplayer, param, lenbuf)) {
                  if (fromplayer[0] < 0) continue;
                  switch (param[0]) {
                  case 2:
                     sai1 = param[1] & 007;
                     sai2 = param[1] >> 3;
                     fl |= 2;
                     break;
                  case 8:
                     for (int i = 0; i < 136; i++) yama[i] = param[i + 1];
                     fl |= 1;
                     break;
                  }
               }
               if (fl == 3) break;
            }
            app_instance.Synchronize();
         }
         else {
            // Four copies of the 34 tile kinds; red fives set 0x40 on kinds 4, 13 and 22 in the
            // first aka5man, aka5pin and aka5so copies.
            for (int i = 0; i < 136; i++) yama[i] = (byte)(i % 34);
            // 赤５
            if (app_instance.rule.aka5 != 0) {
               for (int i = 0; i < app_instance.rule.aka5man; i++) yama[4 + 34 * i] |= 0x40;
               for (int i = 0; i < app_instance.rule.aka5pin; i++) yama[13 + 34 * i] |= 0x40;
               for (int i = 0; i < app_instance.rule.aka5so; i++) yama[22 + 34 * i] |= 0x40;
            }
            for (int i = 0; i < 136; i++) {       // 山をシャッフル
               // Each position swaps with a random one anywhere in the wall.
               int cand = rand.nextInt(136);
               byte c   = yama[i];
               yama[i]    = yama[cand];
               yama[cand] = c;
            }
            // サイコロを投げる
            ThrowSaikoros();
            // サイコロの取得
            int saikoro = sai1 | (sai2 << 3);
            // サーバー
            if (app_instance.server_flag && app_instance.netIF != null) {
               // Sends the wall as a type byte plus 136 tiles (137 bytes) and the dice as two
               // bytes to -1.
               param[0] = 8;
               for (int i = 0; i < 136; i++) param[i + 1] = yama[i];
               app_instance.netIF.Send(-1, param, 137);
               param[0] = 2;
               param[1] = (byte)saikoro;
               app_instance.netIF.Send(-1, param, 2);
            }
         }
         // 局データの書き出し
         app_instance.netKyokuLogOutput.write(yama, 0, 136);
         app_instance.netKyokuLogOutput.write(sai1 | (sai2 << 3));
      }

      app_instance.iface.throw_saikoro(sai1, sai2, this);

      // n is the dice total minus one, and l picks the wall side; with dice 3 and 4 and oya 0, n
      // is 6, l is 2, tsumo_start is 82 and wareme is 2.
      int n = sai1 + sai2 - 1;
      int l = (4 - (n % 4 + oya) % 4) % 4;

      tsumo_start = 34 * l + 2 * n + 2;    //ツモ開始位置
      yama_next = tsumo_start;
      hai_remain = 122;

      doras = 0;
      uradoras = 0;
      wareme = (4 - l) % 4;

      for (int i = 0; i < 4; i++) kawa_max[i] = 0;
      // 同期
      if (app_instance.server_flag) app_instance.Synchronize();
   }
   /**
    * 次の摸牌
    * @return 摸牌した牌（from 136pai）
    */
   public int get_nexttsumo() {
      hai_remain--;
      app_instance.iface.delete_yamahai(yama_next);
      byte tsumo = yama[yama_next++];
      // Drawing wraps from position 135 back to 0.
      if (yama_next >= 136) yama_next = 0;

      // Double riichi is no longer possible once fewer than 66 tiles remain.
      if (hai_remain < 66) dbl_reach_flag = false;
      return tsumo;
   }

   /**
    * 指定インデックスに対応するドラ牌を取得
    * @param dora_count ドラ表示牌（Dora_indicator）のインデックス（0～）
    * @return 該当するドラ牌（Dora）（from 34pai）
    */
   public int get_dora(int dora_count) {
      // Dora indicators sit at tsumo_start-6, -8, ..., wrapping around the 136-tile wall.
      // For example, tsumo_start 2 gives 132.
      int p = tsumo_start - 6 - dora_count * 2;
      if (p < 0) p += 136;
      return calc_dora(yama[p]);
   }

   /**
    * 指定インデックスに対応する裏ドラ牌を取得
    * @param uradora_count 裏ドラ表示牌（Uradora_indicator）のインデックス（0～）
    * @return 該当する裏ドラ牌（Uradora）（from 34pai）
    */
   public int get_uradora(int uradora_count) {
      // Each ura indicator sits one slot after its dora indicator, at -5, -7 and so on.
      int p = tsumo_start - 5 - uradora_count * 2;
      if (p < 0) p += 136;
      return calc_dora(yama[p]);
   }

   /**
    * 捨て牌を設定
    * @param player   捨て牌をしたプレイヤー
    * @param sutehai 捨て牌
    */
   public void kawa_put(int player, byte sutehai) {
      kawa[kawa_max[player]][player]       = sutehai;
      kawa_condition[kawa_max[player]][player] = 0;
      // The count stops at 49, so further discards overwrite slot 49.
      if (kawa_max[player] < 49) kawa_max[player]++;
      visible_hais[sutehai & 077]++;

      last_sutehai   = sutehai;
      last_sutehai_plno = player;
   }

   /**
    * 嶺上牌位置を取得
    * @param rinshan_index 読み取りたい嶺上牌のインデックス
    * @return 牌の山の中での位置
    */
   public int get_rinshanhai_pos(int rinshan_index) {
      // Indices 0 to 3 map to 2, 1, 4 and 3 slots before tsumo_start; with tsumo_start 82 they
      // give 80, 81, 78 and 79.
      int RST_PLUS[] = { 2, 1, 4, 3 };
      int p = tsumo_start - RST_PLUS[rinshan_index];
      if (p < 0) p += 136;
      return p;
   }

   /**
    * 嶺上牌取得
    * @return 嶺上牌（from 136牌）
    */
   public int get_rinshan() {
      // Each call uses the next rinshan slot and reduces the remaining count.
      int rst = get_rinshanhai_pos(rinshan_index++);
      hai_remain--;
      app_instance.iface.delete_yamahai(rst);
      return yama[rst];
   }

   /**
    * ドラ牌を計算する
    * @param current_omote 現在のドラ表示牌（136牌）
    * @return 該当するドラ(34牌)
    */
   public int calc_dora(int current_omote) {
      int n = current_omote & 077;
      // With dora_plus off, the indicator's own kind is the dora; otherwise suits wrap within nine
      // (kind 17 gives 9), winds wrap 30 to 27, and dragons wrap 33 to 31.
      if (app_instance.rule.dora_plus == 0) return n;
      // 数牌
      if (n < 27) return ((n%9)!=8) ? (n+1): (n-8);
      if (n<31){      // 風牌
         return ((n!=30))?(n+1):27;
      }
      // 三元牌
      return (n!=33) ? (n+1) : 31;
   }

   /**
    * サイコロを振る（ランダムに選択される）
    * サイコロの結果はこの処理では保存せず、呼び出し側にて保存を行う
    * @return サイコロ目（1～6）
    */
   public int saikoro() {
      return (rand.nextInt(6) + 1);
   }

   // 各局の初期化(ツモ牌設定)
   public void init_start_kyoku() {
      // Visible counts are reset before seahai and the first dora indicator, which inc_dora
      // counts.
      for (int i = 0; i < 34; i++) visible_hais[i] = 0;
      seahai();
      inc_dora();                // ドラ枚数１
      hanshiba = get_hanshiba();      // 本場の点棒支払い単位を取得

      // ダブリー可能設定
      this.dbl_reach_flag = true;
      // 嶺上ツモ位置の初期化
      rinshan_index = 0;
      // 槓制限（4回まで）
      kan_limit = 4;
      last_sutehai   = -1;
      last_sutehai_plno = -1;
   }

   // ドラを１枚乗せる
   public void inc_dora() {
      // Uses the same slot as get_dora(doras) and marks that indicator as seen.
      int p = tsumo_start - 6 - doras * 2;
      if (p < 0) p += 136;
      visible_hais[yama[p] & 077]++;
      doras++;
      // With kan_ura, ura dora grow with each dora; otherwise they stay at 1.
      if (app_instance.rule.uradora != 0) {
         if (app_instance.rule.kan_ura != 0)    uradoras++;
         else                     uradoras = 1;
      }
   }

   // リーチ棒をクリア
   public void ClearReachBou() {
      for (int i = 0; i < 4; i++)
         reach_bou_player[i] = 0;
      reach_bou = 0;
   }

   // 本場の点棒支払い単位
   public int get_hanshiba() {
      // Doubles the payment unit above four honba when ryansiba_ari is set.
      return ((honba > 4) && (app_instance.rule.ryansiba_ari != 0)) ? 2 : 1;
   }

   public boolean ThrowSaikoros() {
      sai1 = this.saikoro();
      sai2 = this.saikoro();
      return true;
   }

   public boolean IsAllas() {
      RULE rp = app_instance.rule;
      // kyoku counts from 0 (East 1), so 3 ends East, 7 ends South, and 15 is a hard stop.
      // Above 99 the round goes on only while the top score is below that many points.
      if ((rp.nan_nyu == 0 || top_over(rp.nan_nyu)) && (this.kyoku == 3))   return true;
      if ((rp.sha_nyu == 0 || top_over(rp.sha_nyu)) && (this.kyoku == 7 || this.kyoku == 11))   return true;
      if (this.kyoku == 15)               return true;
      return false;
   }

   // トップの点（100点単位の score の100倍）が limit（100 以上）に届いているか
   boolean top_over(int limit) {
      int top = Integer.MIN_VALUE;
      // Compares the highest score times 100 across all players; limits of 99 or less never count
      // as reached.
      for (MJ_Player p : app_instance.player) top = Math.max(top, p.score * 100);
      return limit > 99 && top >= limit;
   }
}
