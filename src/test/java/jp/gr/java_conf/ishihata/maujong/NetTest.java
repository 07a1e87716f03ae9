/*
 * Runs a server MJ_App and a client MJ_App in one JVM. Each game runs on its own thread while the
 * test thread finds their Swing dialogs by owner and title and clicks their buttons. It checks
 * that a networked game ends with the same walls, discards, names and scores on both sides. It
 * also checks that refused ports or hosts, bad input and cancels end the game with condition 4.
 * The client's init_game override gives the seat it joins to MJ_AI, so no human input is needed.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

public class NetTest {
	MJ_App server, client;

	@Before
	public void setUp() {
		new File(Maujong.def_file).delete();
		MJ_Interface.wait_ms = 0;
		server = new MJ_App();
		client = new MJ_App() {
			void init_game() {
				super.init_game();
				mentsu_change = new Class[] { null, null, null, MJ_AI.class };	// 参加した席を面子変更で AI に
			}
		};
		assertTrue(server.initialize() && client.initialize());
		// server_flag and client_flag decide which side each MJ_App plays when Game() runs.
		server.server_flag = client.client_flag = true;
	}

	@After
	public void tearDown() {
		for (MJ_App a : new MJ_App[] { server, client }) {
			if (a.netIF != null) a.netIF.Close();
			a.iface.dispose();
		}
		new File(Maujong.def_file).delete();
	}

	/**
	 * Binding port 0 lets the system choose a free port. The socket is closed again so the game
	 * can open that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** owner の表示中のダイアログ title を待つ */
	static Dialog dialog(Window owner, String title) throws Exception {
		// Polls every 50 ms, at most 200 times (about 10 s), for a showing dialog with exactly
		// this owner and title. If none appears it fails, naming the title.
		for (int n = 0; n < 200; n++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && w.getOwner() == owner && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
		throw new AssertionError(title);
	}

	/**
	 * Walks the component tree depth first, c included, and collects every instance of k into out.
	 */
	static <T> List<T> all(Component c, Class<T> k, List<T> out) {
		if (k.isInstance(c)) out.add(k.cast(c));
		if (c instanceof Container)
			for (Component d : ((Container) c).getComponents()) all(d, k, out);
		return out;
	}

	/** 押せるボタン text を待って押す */
	static void click(Container c, String text) throws Exception {
		// Waits until the button is enabled as well as present, then clicks it on the event thread
		// and waits for the click's handling to return.
		for (int n = 0; n < 200; n++, Thread.sleep(50))
			for (AbstractButton b : all(c, AbstractButton.class, new ArrayList<AbstractButton>()))
				if (text.equals(b.getText()) && b.isEnabled()) {
					SwingUtilities.invokeAndWait(b::doClick);
					return;
				}
		fail(text);
	}

	static void type(Container c, String s) throws Exception {
		// Writes into the first text field found in the tree.
		JTextField t = all(c, JTextField.class, new ArrayList<JTextField>()).get(0);
		SwingUtilities.invokeAndWait(() -> t.setText(s));
	}

	@Test(timeout = 120000)
	public void aServerAndAClientPlayTheSameWallsDiscardsAndScores() throws Exception {
		int port = freePort();
		for (int i = 0; i < 3; i++) server.mentsu[i] = MJ_AI.class;
		server.mentsu[3] = MJP_Remote.class;
		server.settings.setProperty("port", "" + port);
		client.settings.setProperty("port", "" + port);
		Thread s = new Thread(server::Game), c = new Thread(client::Game);
		s.start();
		click(dialog(server.iface, "ポート番号の入力"), "OK");
		// The server is left waiting for players before the client starts, so the client's
		// connection has a listener.
		dialog(server.iface, "プレイヤー待ち");
		c.start();
		Dialog d = dialog(client.iface, "セッションの場所");
		type(d, "localhost");
		click(d, "OK");
		click(dialog(client.iface, "プレイヤー待ち"), "参加");
		s.join();
		c.join();
		// The client joined the seat left as MJP_Remote on the server, seat 3, and its init_game
		// override made that seat a computer.
		assertEquals(3, client.netIF.my_seat);
		assertTrue(client.player[3] instanceof MJP_Computer);
		assertTrue(server.player[3] instanceof MJP_Remote);
		assertArrayEquals(server.ba.yama, client.ba.yama);
		assertArrayEquals(server.ba.kawa, client.ba.kawa);
		assertArrayEquals(server.ba.kawa_max, client.ba.kawa_max);
		for (int i = 0; i < 4; i++) {
			assertEquals(server.player[i].score, client.player[i].score);
			assertEquals(server.player[i].name, client.player[i].name);
		}
		assertEquals(server.ba.kyoku, client.ba.kyoku);
	}

	@Test(timeout = 30000)
	public void aRefusedPortOrHostKeepsTheDialogOpenWithItsMessage() throws Exception {
		server.mentsu[3] = MJP_Remote.class;
		// The open socket keeps the port taken, so the server cannot open it.
		try (ServerSocket busy = new ServerSocket(0)) {
			int port = busy.getLocalPort();
			server.settings.setProperty("port", "" + port);
			refused(server, "ポート番号の入力", "ポート " + port + " を開けません。");
		}
		// Nothing listens on this free port, so the client's connection fails.
		int port = freePort();
		client.settings.setProperty("port", "" + port);
		refused(client, "セッションの場所", "localhost:" + port + " に接続できません。");
	}

	void refused(MJ_App a, String title, String msg) throws Exception {
		Thread t = new Thread(a::Game);
		t.start();
		Dialog d = dialog(a.iface, title);
		if (a == client) type(d, "localhost");
		click(d, "OK");
		Dialog e = dialog(a.iface, "通信エラー");
		assertEquals(msg, all(e, JOptionPane.class, new ArrayList<JOptionPane>()).get(0).getMessage());
		SwingUtilities.invokeAndWait(() -> e.setVisible(false));
		click(dialog(a.iface, title), "キャンセル");	// 聞き直す
		t.join(5000);
		assertFalse(t.isAlive());
		// Cancelling the re-asked dialog ends the game with condition 4.
		assertEquals(4, a.game_condition);
	}

	/** ポート番号が数でないと聞き直し、そのまま閉じれば取り消し */
	@Test(timeout = 30000)
	public void closingThePortDialogAfterABadNumberCancels() throws Exception {
		server.mentsu[3] = MJP_Remote.class;
		server.settings.setProperty("port", "" + freePort());
		Thread t = new Thread(server::Game);
		t.start();
		Dialog d = dialog(server.iface, "ポート番号の入力");
		type(d, "abc");
		// invokeLater returns at once, so the test thread stays free to look for the error dialog
		// that the click brings up.
		SwingUtilities.invokeLater(all(d, AbstractButton.class, new ArrayList<AbstractButton>()).get(0)::doClick);	// OK
		Dialog e = dialog(d, "入力エラー");
		SwingUtilities.invokeAndWait(() -> e.setVisible(false));
		// Sends the same event that closing the window from its title bar would send.
		SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(4, server.game_condition);
	}

	/** チャットの定型文を出して隠しても、入力欄は元の所に残る */
	@Test
	public void hidingTheChatPresetsKeepsTheInputLine() throws Exception {
		MJD_Chat c = server.dlgChat = new MJD_Chat(server);
		SwingUtilities.invokeAndWait(server.iface::ExeProcess);
		while (!server.iface.isShowing()) Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> c.Create(server.iface, 400, 600));
		Rectangle[] r = new Rectangle[2];
		SwingUtilities.invokeAndWait(() -> {
			Container pane = c.hdwnd.getContentPane();
			// The position is taken in content-pane coordinates, so the check still holds if the
			// field moves to another parent.
			r[0] = SwingUtilities.convertRectangle(c.txt_chat.getParent(), c.txt_chat.getBounds(), pane);
			c.btn_appear.doClick();
			// Clicking twice shows the presets and then hides them again. validate lays the dialog
			// out before the field is measured.
			c.btn_appear.doClick();
			c.hdwnd.validate();
			r[1] = SwingUtilities.convertRectangle(c.txt_chat.getParent(), c.txt_chat.getBounds(), pane);
			c.dispose();
		});
		assertEquals(r[0], r[1]);
	}
}
