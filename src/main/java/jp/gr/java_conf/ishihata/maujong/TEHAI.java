/*
 * Holds one hand split into fixed-size group arrays plus counters. copy_from fills each field from
 * another instance element by element, so the two share no arrays afterward.
 */
package jp.gr.java_conf.ishihata.maujong;

public class TEHAI{
	public int[] anshun = new int[4];
	public int[] ankou = new int[4];
	public int[] toitsu = new int[7]; //対子と雀頭
	public int[] bara = new int[4 * 3 + 2];
	public int[] ryanpen = new int[7];
	public int[] kanchan = new int[7];
	public int ts;
	public int ass, akos;
	public int bs; //バラの合計
	public int rps, kcs; //ペンチャンとカンチャン
	public void copy_from(TEHAI src){
		ts = src.ts;
		ass = src.ass;
		akos = src.akos;
		bs = src.bs;
		rps = src.rps;
		kcs = src.kcs;
		for(int i = 0; i < 4; i++)
		{
			anshun[i] = src.anshun[i];
			ankou[i] = src.ankou[i];
		}
		for(int i = 0; i < 7; i++)
		{
			toitsu[i] = src.toitsu[i];
			ryanpen[i] = src.ryanpen[i];
			kanchan[i] = src.kanchan[i];
		}
		// Bounds 4, 7 and 14 match the array sizes.
		for(int i = 0; i < 14; i++)bara[i] = src.bara[i];
	}
}
