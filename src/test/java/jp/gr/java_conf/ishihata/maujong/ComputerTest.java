/*
 * Drives MJP_Computer through a fixed single-seat setup and checks its choices for discard, riichi
 * and win. Each test gives it a drawn tile and reads what sutehai_sub or on_action returns.
 */
package jp.gr.java_conf.ishihata.maujong;

import static jp.gr.java_conf.ishihata.maujong.MJ_PlayerHandTest.hai;
import static jp.gr.java_conf.ishihata.maujong.MJ_PlayerHandTest.hais;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** 標準のAI（MJP_Computer を通して） */
public class ComputerTest {
	MJ_App app;
	MJP_Computer p;

	@Before
	public void setUp() {
		app = new MJ_App();
		app.rule = RULE.fromStringArray(MJ_PlayerHandTest.RULE_DEF.split(","), 0);
		app.ba = new MJ_Ba(app);
		Arrays.fill(app.ba.yama, (byte) 33);
		app.ba.tsumo_start = 20;
		app.ba.doras = 1;
		app.ba.hai_remain = 50;
		app.ba.kan_limit = 4;
		app.ba.hanshiba = 1;
		app.iface = new MJ_Interface(app);
		p = new MJP_Computer(app, app.iface);
		p.player_no = 0;
		p.cha = 1;
		p.score = 250;
		p.on_start_kyoku();
		// The 13 tiles wait on 4s or 7s, so the hand starts in tenpai.
		for (int h : hais("123789m456p11z56s")) p.haipai(h);
	}

	@Test
	public void discardKeepsTenpai() {
		p.tsumohai = hai("6s");
		// sutehai_sub returns the slot in its low byte, with flags such as 256 above it, so the
		// value is masked before the discard is carried out.
		p.sutehai_exec(p.sutehai_sub() & 0xFF);
		assertEquals(0, p.shanten());
	}

	@Test
	public void tenpaiDiscardDeclaresRiichiWhenClosed() {
		p.tsumohai = hai("7z");
		// 256 is the riichi flag and 13 is the slot of the drawn tile, so the AI declares riichi
		// and discards the 7z it just drew.
		assertEquals(256 | 13, p.sutehai_sub());
		p.score = 5; // 1000点無い
		assertEquals(13, p.sutehai_sub());
	}

	@Test
	public void takesAWinAndLetsATileWithoutYakuPass() {
		p.tsumohai = hai("4s");
		assertEquals(8192, p.sutehai_sub()); // 門前ツモ
		// With no drawn tile the hand is judged for a ron on another player's 4s.
		p.tsumohai = -1;
		assertEquals(0, p.on_action(256, 3, 3, hai("4s"))); // ロンでは役が無い
		p.reach_flag = 1;
		assertEquals(4, p.on_action(256, 3, 3, hai("4s")));
	}
}
