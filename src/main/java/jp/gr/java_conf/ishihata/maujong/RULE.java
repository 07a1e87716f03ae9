/*
 * Holds one game rule set: a table of yaku names with matching index constants, option flags,
 * starting score values and a han value per yaku. toString writes every field as one
 * comma-separated line, and fromStringArray reads the same fields back in the same order from a
 * token array. A field added to one of them must be added at the same position in the other. The
 * three red-five counts share one packed token in that line.
 */
package jp.gr.java_conf.ishihata.maujong;

public class RULE
{
	/**
	 * Indexed by the YK_ constants, so the position of each name must match its constant; there
	 * are 46 names, equal to YAKUS.
	 */
	public static final String[] YAKU_NAME = {
		"リーチ", "一発", "平和", "一盃口", "断公九", "飜牌", "門前ツモ",
		"海底ツモ", "河底振り込み", "嶺上開花", "槍槓", "ダブルリーチ",
		"七対子", "全帯公", "一気通貫", "三色同順", "三色同刻", "対々和",
		"三暗刻", "三槓子", "小三元", "混老頭", "三連刻", "二盃口",
		"混一色", "純全帯公", "清一色", "人和", "天和", "地和",
		"大三元", "字一色", "四喜和", "清老頭", "四槓子", "緑一色",
		"四暗刻", "国士無双", "九連宝燈", "十三不塔", "大車輪", "流し満貫",
		"ドラ", "四連刻", "一色三順", "一色四順" };
	
	public static final int YK_REACH = 0;
	public static final int YK_IPPATSU = 1;
	public static final int YK_PINFU = 2;
	public static final int YK_IPEKO = 3;
	public static final int YK_TANYAO = 4;
	public static final int YK_FANPAI = 5;
	public static final int YK_TSUMO = 6;
	public static final int YK_HAITEI = 7;
	public static final int YK_HOTEI = 8;
	public static final int YK_RINSHAN = 9;
	public static final int YK_CHANKAN = 10;
	public static final int YK_DOUBLEREACH = 11;
	public static final int YK_CHITOI = 12;
	public static final int YK_CHANTA = 13;
	public static final int YK_ITTSU = 14;
	public static final int YK_SANSHOKUDOUJUN = 15;
	public static final int YK_SANSHOKUDOUKOU = 16;
	public static final int YK_TOITOI = 17;
	public static final int YK_SANANKOU = 18;
	public static final int YK_SANKANTSU = 19;
	public static final int YK_SHOUSANGEN = 20;
	public static final int YK_HONROUTOU = 21;
	public static final int YK_SANRENKOU = 22;
	public static final int YK_RYANPEKO = 23;
	public static final int YK_HONITSU = 24;
	public static final int YK_JUNCHAN = 25;
	public static final int YK_CHINITSU = 26;
	public static final int YK_RENHO = 27;
	public static final int YK_TENHO = 28;
	public static final int YK_CHIHO = 29;
	public static final int YK_DAISANGEN = 30;
	public static final int YK_TSUISO = 31;
	public static final int YK_SUSHIHO = 32;
	public static final int YK_CHINROUTOU = 33;
	public static final int YK_SUKANTSU = 34;
	public static final int YK_RYUISO = 35;
	public static final int YK_SUANKOU = 36;
	public static final int YK_KOKUSHI = 37;
	public static final int YK_CHUREN = 38;
	public static final int YK_SISANPUTO = 39;
	public static final int YK_DAISHARIN = 40;
	public static final int YK_NAGASHIMANGAN = 41;
	public static final int YK_DORA = 42;
	public static final int YK_SURENKOU = 43;
	public static final int YK_ISSHOKUSANJUN = 44;
	public static final int YK_ISSHOKUYONJUN = 45;
	/**
	 * Size of YAKU_NAME and yaku_han, and also the number of han tokens that follow the scalar
	 * fields in the serialised line.
	 */
	public static final int YAKUS = 46;
	
	public static final int[] YAOCHU = {
		0, 8, 9, 17, 18,
		26, 27, 28, 29, 30,
		31, 32, 33
	};
	
	public byte sakizuke;
	public byte pao;
	public byte ron_sel;	/* 重複ロンの選択肢の決定 */
	public byte buttobi;
	public byte wareme;
	public byte aka5;
	public byte kuikae;
	public byte aka5man, aka5pin;
	public byte topoya_agariend;
	
	public byte nananana_mangan;
	public byte aka5so, uradora, kan_ura, score0reach;
	public byte ryansiba_ari, dora_plus, furiten_reach, karaten_ok;
	public byte pinzumo, noten_oyanagare, kan_after_reach;
	public byte dblron_chonbo;
	public int mochiten;
	public int nan_nyu, sha_nyu;
	
	/**
	 * Han value per yaku, indexed by the YK_ constants and serialised in that index order.
	 */
	public short[] yaku_han =
		new short[YAKUS];
	
	/* カンマ区切り形式または、CSV形式から、RULE形式に戻す */
	static public RULE fromStringArray (String[] s, int start)
	{	
		// Consumes exactly 69 tokens starting at index start: 23 option and score values, then 46
		// han values; any tokens after that are ignored. A parse error, an array that is too short
		// or a null array makes the method return null, never a partly filled RULE. Values are
		// parsed as int and narrowed by a cast, so a token of 300 stored into a byte field becomes
		// 44.
		try {
			int i = start;
			RULE r = new RULE ();
			r.sakizuke = (byte) Integer.parseInt (s[i ++]);
			r.pao = (byte) Integer.parseInt (s[i ++]);
			r.ron_sel = (byte) Integer.parseInt (s[i ++]);
			r.buttobi = (byte) Integer.parseInt (s[i ++]);
			r.wareme = (byte) Integer.parseInt (s[i ++]);
			
			// One token packs the three red-five counts at 3 bits each: man in bits 0-2, pin in
			// bits 3-5, so in bits 6-8. For example, 81 gives man 1, pin 2 and so 1, and aka5 is
			// set because 81 is above 0.
			int ak = Integer.parseInt (s[i ++]);
			r.aka5 = ak > 0 ? (byte) 1 : (byte) 0;
			r.aka5man = (byte) (ak & 0x7);
			r.aka5pin = (byte) ((ak >> 3) & 0x7);
			r.aka5so = (byte) ((ak >> 6) & 0x7);
			
			r.kuikae = (byte) Integer.parseInt (s[i ++]);
			r.topoya_agariend = (byte) Integer.parseInt (s[i ++]);
			r.nananana_mangan = (byte) Integer.parseInt (s[i ++]);
			r.uradora = (byte) Integer.parseInt (s[i ++]);
			r.kan_ura = (byte) Integer.parseInt (s[i ++]);
			r.score0reach = (byte) Integer.parseInt (s[i ++]);
			r.ryansiba_ari = (byte) Integer.parseInt (s[i ++]);
			r.dora_plus = (byte) Integer.parseInt (s[i ++]);
			r.furiten_reach = (byte) Integer.parseInt (s[i ++]);
			r.karaten_ok = (byte) Integer.parseInt (s[i ++]);
			r.pinzumo = (byte) Integer.parseInt (s[i ++]);
			r.noten_oyanagare = (byte) Integer.parseInt (s[i ++]);
			r.kan_after_reach = (byte) Integer.parseInt (s[i ++]);
			r.dblron_chonbo = (byte) Integer.parseInt (s[i ++]);
			
			r.mochiten = Integer.parseInt (s[i ++]);
			r.nan_nyu = Integer.parseInt (s[i ++]);
			r.sha_nyu = Integer.parseInt (s[i ++]);
			for (int j = 0; j < YAKUS; ++ j)
				r.yaku_han[j] = (short) Integer.parseInt (s[i ++]);
			return r;
		} catch (Exception e) { return null; }
		
	}
	
	public String toString ()
	{
		// The output order must mirror fromStringArray token for token, or a saved rule will read
		// back into the wrong fields.
		StringBuffer sb = new StringBuffer ();
		sb.append (sakizuke);
		sb.append (',');
		sb.append (pao);
		sb.append (',');
		sb.append (ron_sel);
		sb.append (',');
		sb.append (buttobi);
		sb.append (',');
		sb.append (wareme);
		sb.append (',');
		// Packs the counts the way fromStringArray unpacks them, so each count has to stay within
		// 0 to 7 to fit its 3 bits. When aka5 is 0 the counts are not written at all, and they
		// read back as 0.
		sb.append (aka5 > 0 ? (aka5man | (aka5pin << 3) | (aka5so << 6)) : 0);
		sb.append (',');
		sb.append (kuikae);
		sb.append (',');
		sb.append (topoya_agariend);
		sb.append (',');
		sb.append (nananana_mangan);
		sb.append (',');
		sb.append (uradora);
		sb.append (',');
		sb.append (kan_ura);
		sb.append (',');
		sb.append (score0reach);
		sb.append (',');
		sb.append (ryansiba_ari);
		sb.append (',');
		sb.append (dora_plus);
		sb.append (',');
		sb.append (furiten_reach);
		sb.append (',');
		sb.append (karaten_ok);
		sb.append (',');
		sb.append (pinzumo);
		sb.append (',');
		sb.append (noten_oyanagare);
		sb.append (',');
		sb.append (kan_after_reach);
		sb.append (',');
		sb.append (dblron_chonbo);
		sb.append (',');
		
		sb.append (mochiten);
		sb.append (',');
		sb.append (nan_nyu);
		sb.append (',');
		sb.append (sha_nyu);
		
		// The comma goes before each han value, which joins the first one to sha_nyu and leaves no
		// trailing comma at the end of the line.
		for (int j = 0; j < YAKUS; ++ j) {
			sb.append (',');
			sb.append (yaku_han[j]);
		}
		return sb.toString ();
	}
}
