/*
 * Compares the running Java specification version, split at dots into major and minor, with the
 * required one; for example "1.8" gives 1 and 8, and "17" gives 17 and 0.
 */
package jp.gr.java_conf.ishihata.common;

/**
 * 実行中のJREのバージョンを確認するクラス
 */
public class CheckJRE {
	/**
	 * @return 実行中のJREが major.minor 以上なら true。古い場合はメッセージを出して false
	 */
	public boolean checkJRE(int major, int minor) {
		String v = System.getProperty("java.specification.version", "0");
		String[] s = v.split("\\.");
		int ma = Integer.parseInt(s[0]);
		int mi = s.length > 1 ? Integer.parseInt(s[1]) : 0;
		if (ma > major || (ma == major && mi >= minor))
			return true;
		System.out.println("Java " + major + "." + minor + " or later is required.");
		return false;
	}
}
