/*
 * Holds a player's cumulative statistics and stores them as a Properties text file with a name and
 * three comma-separated integer lists. Save converts the fields through toProperties and writes
 * them with Properties.store, and Load reads the file and hands it to fromProperties.
 * fromProperties must read the "values" list in exactly the order values() writes it, so a new
 * counter has to be added at the same position in both. NewPlayer resets the fields by
 * round-tripping a fresh instance through the same conversion. Load and Save turn any exception
 * into false.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * プレイヤーの成績（.usd ファイル）。ファイルは key=value のテキスト形式。
 */
public class MJ_PlayerInfo {
	public String name = "";
	public int kyokus, agaris, chonbos, furikomis, nakis;
	public int agari_hans_doranashi, agari_hans_doraari;
	public int agari_hans_doranashi_hi, agari_hans_doraari_hi;
	public int agari_menzens;
	public int[] agari_yakus = new int[RULE.YAKUS];
	public int play_games;
	public int[] ranks = new int[4];
	/** 終了時の点数の合計（100点単位） */
	public int end_score;
	/** 終了時の最高点と最低点（-1 = まだ無し） */
	public int end_score_hi = -1, end_score_low = -1;
	public int ver1_play_games_sa;

	public void NewPlayer(String name) {
		// A fresh instance has zero counters, -1 for end_score_hi and end_score_low, and an empty
		// name; the round trip also replaces agari_yakus and ranks with new arrays of the standard
		// lengths.
		fromProperties(new MJ_PlayerInfo().toProperties());
		this.name = name;
	}

	public boolean Load(String fname) {
		if (fname == null) return false;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(fname)) {
			p.load(in);
			fromProperties(p);
			return true;
		} catch (Exception e) {
			// This also covers a missing list or a bad number; name and any fields assigned before
			// the failing list already hold their new values.
			return false;
		}
	}

	public boolean Save(String fname) {
		try (OutputStream out = new FileOutputStream(fname)) {
			// Maujong.game_name becomes the comment line that store writes at the top of the file.
			toProperties().store(out, Maujong.game_name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private int[] values() {
		return new int[] { kyokus, agaris, chonbos, furikomis, nakis,
			agari_hans_doranashi, agari_hans_doraari, agari_hans_doranashi_hi, agari_hans_doraari_hi,
			agari_menzens, play_games, end_score, end_score_hi, end_score_low, ver1_play_games_sa };
	}

	private Properties toProperties() {
		Properties p = new Properties();
		p.setProperty("name", name);
		p.setProperty("values", join(values()));
		p.setProperty("agari_yakus", join(agari_yakus));
		p.setProperty("ranks", join(ranks));
		return p;
	}

	private void fromProperties(Properties p) {
		name = p.getProperty("name", "");
		// values().length is 15, the number of scalar counters packed into "values".
		int[] v = split(p.getProperty("values"), values().length);
		int i = 0;
		kyokus = v[i++]; agaris = v[i++]; chonbos = v[i++]; furikomis = v[i++]; nakis = v[i++];
		agari_hans_doranashi = v[i++]; agari_hans_doraari = v[i++];
		agari_hans_doranashi_hi = v[i++]; agari_hans_doraari_hi = v[i++];
		agari_menzens = v[i++]; play_games = v[i++]; end_score = v[i++];
		end_score_hi = v[i++]; end_score_low = v[i++]; ver1_play_games_sa = v[i++];
		agari_yakus = split(p.getProperty("agari_yakus"), RULE.YAKUS);
		ranks = split(p.getProperty("ranks"), 4);
	}

	private static String join(int[] a) {
		// Joins the numbers with commas and no spaces, so {3,0,12} becomes "3,0,12" and an empty
		// array becomes "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(a[i]);
		}
		return sb.toString();
	}

	private static int[] split(String s, int n) {
		// Only the first n entries are read and extra ones are ignored. Fewer than n entries or a
		// non-number throws, and trim allows spaces around the commas.
		String[] t = s.split(",");
		int[] a = new int[n];
		for (int i = 0; i < n; i++) a[i] = Integer.parseInt(t[i].trim());
		return a;
	}
}
