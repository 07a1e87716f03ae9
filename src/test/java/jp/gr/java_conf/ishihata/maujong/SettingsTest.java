/*
 * Tests that MJ_App's settings and player files persist across runs, each time by building a
 * second MJ_App and checking that its initialize() reads back what the first one wrote. Each test
 * starts and ends with the settings file deleted, so initialize() begins from built-in defaults.
 * The dialog test opens the modal settings window on the Swing thread, clicks its controls there,
 * and only then checks the saved file.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jp.gr.java_conf.ishihata.mj_ai.MJIHai;
import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

public class SettingsTest {
	/**
	 * Built fresh in setUp; its window is disposed in tearDown.
	 */
	MJ_App app;

	@Before
	public void setUp() {
		// Removing a settings file left by an earlier run makes the defaults test repeatable.
		new File(Maujong.def_file).delete();
		app = new MJ_App();
		assertTrue(app.initialize());
	}

	@After
	public void tearDown() {
		app.iface.dispose();
		new File(Maujong.def_file).delete();
	}

	@Test
	public void defaultsShipWithTheProgram() {
		assertEquals(MJP_User.class, app.mentsu[0]);
		assertEquals(4, app.ai_list.size());
		assertEquals(250, app.rule.mochiten);
		assertEquals(13, app.rule.yaku_han[RULE.YK_KOKUSHI]);
		assertNull(((String[]) app.user_player_list.get(0))[1]);
	}

	@Test
	public void settingsDialogWritesItsPanelsAndTheNextStartReadsThem() throws Exception {
		app.ai_list.add(0, MJIHai.class); // not an AI: left out of the seat lists
		final MJD_Settings dlg = new MJD_Settings();
		// DoModal blocks until the dialog closes, so it runs on the event thread while this thread
		// polls until the window shows.
		SwingUtilities.invokeLater(() -> dlg.DoModal(app));
		while (dlg.hdwnd == null || !dlg.hdwnd.isShowing()) Thread.sleep(50);
		// invokeAndWait returns only after OK has been handled, so the file checks below see its
		// result.
		SwingUtilities.invokeAndWait(() -> {
			boolean buttobi = app.rule.buttobi != 0;
			find(dlg.pnl_rule1, "ぶっとび").doClick();
			assertEquals(buttobi, app.rule.buttobi != 0); // only OK applies it
			dlg.btn_ok.doClick();
		});
		assertFalse(dlg.hdwnd.isShowing());
		assertTrue(new File(Maujong.def_file).exists());

		MJ_App next = new MJ_App();
		assertTrue(next.initialize());
		next.iface.dispose();
		// Comparing the toString() forms checks every rule field at once.
		assertEquals(app.rule.toString(), next.rule.toString());
		assertEquals(0, next.rule.buttobi);
		assertEquals(MJP_User.class, next.mentsu[0]);
		assertEquals(MJ_AI.class, next.mentsu[1]);
		assertFalse(next.server_flag);
	}

	@Test
	public void ruleAndSeatsSurviveDefProperties() {
		app.rule.mochiten = 300;
		app.rule.yaku_han[RULE.YK_RENHO] = 13;
		app.mentsu[2] = MJP_Remote.class;
		assertTrue(app.saveSettings());
		MJ_App next = new MJ_App();
		assertTrue(next.initialize());
		next.iface.dispose();
		assertEquals(300, next.rule.mochiten);
		assertEquals(13, next.rule.yaku_han[RULE.YK_RENHO]);
		assertEquals(MJP_Remote.class, next.mentsu[2]);
	}

	@Test
	public void playerFileSurvivesSaveAndLoad() {
		new File(MJ_Player.USD_DIRECTORY).mkdirs();
		String f = MJ_Player.USD_DIRECTORY + File.separator + "taro.usd";
		MJ_PlayerInfo info = new MJ_PlayerInfo();
		info.NewPlayer("太郎");
		info.kyokus = 12;
		info.agari_yakus[RULE.YK_PINFU] = 3;
		info.ranks[3] = 1;
		assertTrue(info.Save(f));

		MJ_PlayerInfo back = new MJ_PlayerInfo();
		assertTrue(back.Load(f));
		assertEquals("太郎", back.name);
		assertEquals(12, back.kyokus);
		assertEquals(3, back.agari_yakus[RULE.YK_PINFU]);
		assertEquals(1, back.ranks[3]);
		// This field was never set, so -1 is the value Load leaves when nothing was stored.
		assertEquals(-1, back.end_score_hi);
		assertFalse(back.Load(null));
		assertFalse(back.Load(f + ".missing"));

		// the next start lists it under its stored name
		MJ_App next = new MJ_App();
		assertTrue(next.initialize());
		next.iface.dispose();
		// Index 1 is used because entry 0 is the built-in user, whose second element is null.
		assertEquals("太郎", ((String[]) next.user_player_list.get(1))[0]);
		new File(f).delete();
	}

	/**
	 * Depth-first search for the first button whose text matches exactly; returns null if none
	 * matches.
	 */
	static AbstractButton find(Container c, String text) {
		for (Component o : c.getComponents()) {
			if (o instanceof AbstractButton && text.equals(((AbstractButton) o).getText()))
				return (AbstractButton) o;
			if (o instanceof Container) {
				AbstractButton b = find((Container) o, text);
				if (b != null) return b;
			}
		}
		return null;
	}
}
