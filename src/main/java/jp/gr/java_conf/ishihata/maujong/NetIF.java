/*
 * Connects game instances over TCP, with a server relaying messages between its clients. Each
 * connection has its own daemon thread that reads frames of sender seat, target seat, length and
 * body. On the server, the sender seat is replaced by the seat the connection joined, SYNC is
 * answered at once, and everything else is relayed to the matching connections before it is
 * handled locally. Chat and name packets are applied immediately, and other packets go into a
 * shared queue that get drains. Every enqueue wakes threads waiting on pick_message_obj.
 * StartServer and StartClient run the lobby until the game starts.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * ネットワーク通信。サーバは各クライアントと TCP で繋がり、クライアントからのメッセージを
 * 宛先のクライアントへ中継する。メッセージは 送信元の席、宛先の席（-1 = 全員）、長さ、本体。
 * 受信したメッセージはキューに入り、MJ_App.GetNetMessage で取り出す。
 * パケット（本体の先頭バイト）：2 サイコロ、7 打牌、8 山、20 席の持ち主が代わった（MJ_Ba、MJP_Remote）のほか、
 * 9 自分の席の鳴き・槍槓の応答、10 サーバが決めた四人の応答、11 場所決め、13 席の一覧、14 参加、16 対局開始、
 * 17 席の名前、21 同期、22 同期の応答、30 チャット。同期・チャット・名前はキューに入れずにすぐ処理する。
 */
public class NetIF {
	/**
	 * Values of the first body byte.
	 */
	static final int ANSWER = 9, ANSWERS = 10, BASHO = 11, SEATS = 13, JOIN = 14, START = 16, NAME = 17, SYNC = 21, ACK = 22, CHAT = 30;
	MJ_App app;
	private ServerSocket server;
	/** 接続（サーバは各クライアント、クライアントはサーバへの一本） */
	Vector conns = new Vector();
	/**
	 * Entries are Object[] {Conn, int[]{from, to}, byte[] body}. Reader threads add to it and the
	 * game thread removes from it, always under its own lock.
	 */
	private LinkedList queue = new LinkedList();
	/** この接続の席（-1 = 席なし） */
	public int my_seat = -1;
	/** クライアントが受けた同期の応答の数 */
	private volatile int acks;

	/** 一つの接続 */
	class Conn extends Thread {
		Socket sock;
		DataInputStream in;
		DataOutputStream out;
		/** 相手の席（サーバ側で参加時に決まる、-1 = 席なし） */
		int seat = -1;

		Conn(Socket s) throws IOException {
			sock = s;
			s.setTcpNoDelay(true);		// 小さなメッセージを待たせない
			in = new DataInputStream(s.getInputStream());
			// Buffered, so the header and body leave together on flush.
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			// Daemon, so a blocked read does not keep the JVM running.
			setDaemon(true);
		}

		/**
		 * Synchronized because the game thread (Send) and other connections' reader threads
		 * (relay) can write to the same socket at once. The three ints go out big-endian. A failed
		 * write closes the socket, which ends this connection's reader loop.
		 */
		synchronized void write(int from, int to, byte[] buf, int len) {
			try {
				out.writeInt(from);
				out.writeInt(to);
				out.writeInt(len);
				out.write(buf, 0, len);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				while (true) {
					int from = in.readInt(), to = in.readInt();
					// The length read from the peer sizes the body buffer.
					byte[] buf = new byte[in.readInt()];
					in.readFully(buf);
					// An empty body counts as type 0.
					int type = buf.length > 0 ? buf[0] : 0;
					if (server != null) {
						// The server ignores the seat the client claims and uses the one assigned
						// at join, which is -1 before joining.
						from = seat;
						if (type == SYNC) {		// 同期：すぐに応答する
							// The ACK goes back only to this sender, and SYNC is neither relayed
							// nor queued.
							write(from, seat, new byte[] { ACK }, 1);
							continue;
						}
						// Passing this as the source keeps the sender from receiving its own
						// message.
						relay(this, from, to, buf, buf.length);
					} else if (type == ACK) {
						acks++;
						wake();
						continue;
					}
					// A chat or name packet needs at least the seat byte to be applied here; a
					// one-byte one is queued instead.
					if (buf.length > 1 && (type == CHAT || type == NAME)) info(buf);
					else put(new Object[] { this, new int[] { from, to }, buf });
				}
			} catch (IOException e) {
			}
			close();
			// Runs after any read failure, including one caused by close().
			conns.remove(this);
			// 切断はキューの空メッセージで知らせる
			put(new Object[] { this, new int[] { seat, -2 }, new byte[0] });
		}
	}

	public NetIF(MJ_App papp) {
		app = papp;
	}

	/** サーバとして port で待ち受ける */
	public boolean Open(int port) {
		try {
			server = new ServerSocket(port);
		} catch (IOException e) {
			return false;
		}
		// Each accepted socket gets its own reader thread, and a message with to = -3 and an empty
		// body reports it. The loop ends when Close() closes the server socket and accept throws.
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						Conn c = new Conn(server.accept());
						conns.add(c);
						c.start();
						put(new Object[] { c, new int[] { -1, -3 }, new byte[0] });	// 接続を知らせる
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return true;
	}

	/** クライアントとして host:port のサーバへ繋ぐ */
	public boolean Connect(String host, int port) {
		try {
			// A client holds a single connection whose seat stays -1 locally.
			Conn c = new Conn(new Socket(host, port));
			conns.add(c);
			c.start();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void Close() {
		try {
			if (server != null) server.close();
		} catch (IOException e) {
		}
		// Closing each socket makes its reader thread remove it and queue a disconnect message.
		// toArray gives a snapshot so that removal can run alongside.
		for (Object c : conns.toArray()) ((Conn) c).close();
	}

	public void Send(int to, byte[] buf) {
		Send(to, buf, buf.length);
	}

	/** to のプレイヤーへ送信（-1 = 全員） */
	public void Send(int to, byte[] buf, int len) {
		// A null source means no connection is skipped.
		relay(null, my_seat, to, buf, len);
	}

	/** 送信元 src 以外で宛先に当たる接続へ送る（クライアントはサーバへ） */
	void relay(Conn src, int from, int to, byte[] buf, int len) {
		for (Object o : conns.toArray()) {
			Conn c = (Conn) o;
			// A client writes everything to its only connection, the server. The server sends
			// broadcasts to all, directed messages to the connection in that seat, and every
			// message to connections without a seat in 0–3. Example: to = 2 with connection seats
			// {2, -1, 0} reaches the first two.
			if (c != src && (server == null || to < 0 || c.seat == to || c.seat < 0 || c.seat > 3))
				c.write(from, to, buf, len);
		}
	}

	private void put(Object[] msg) {
		synchronized (queue) {
			queue.add(msg);
			// netMessageCount is updated under the same lock so it matches the queue size.
			app.netMessageCount = queue.size();
		}
		wake();
	}

	private void wake() {
		// notifyAll requires holding the monitor, and sync waits on this same object.
		synchronized (app.iface.pick_message_obj) {
			app.iface.pick_message_obj.notifyAll();
		}
	}

	/** キューの先頭を取り出す（{接続, {from, to}, 本体}、空なら null） */
	Object[] get() {
		synchronized (queue) {
			Object[] msg = queue.isEmpty() ? null : (Object[]) queue.removeFirst();
			app.netMessageCount = queue.size();
			return msg;
		}
	}

	/** 席 s に参加している接続があるか */
	boolean seated(int s) {
		for (Object c : conns.toArray())
			if (((Conn) c).seat == s) return true;
		return false;
	}

	/** クライアント：サーバへ同期を送って応答を待つ（ほかのメッセージはキューに残る） */
	void sync() {
		// The count is taken before sending, so an ACK that arrives before the wait still ends it.
		// The 500 ms timeout rechecks for lost connections and for the app stopping.
		int n = acks;
		Send(-1, new byte[] { SYNC });
		synchronized (app.iface.pick_message_obj) {
			while (acks == n && !conns.isEmpty() && app.running()) {
				try {
					app.iface.pick_message_obj.wait(500);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** チャット（吹き出しに表示）と席の名前 */
	private void info(byte[] b) {
		String s = text(b);
		// b[1] is a seat. k is that seat's basho_no, or 4 for any seat outside 0–3, so a
		// spectator's chat goes to balloon slot 4 and the name is not stored.
		int n = b[1], k = n >= 0 && n < 4 ? app.player[n].basho_no : 4;
		if (b[0] == CHAT) {
			app.iface.fukidashi[k] = s;
			app.iface.snd_fukidashi(k);
		} else if (k < 4) {
			app.player[n].name = s;
			app.iface.table.repaint();
		}
	}

	/** パケット：種類、一バイトの n、文字列（UTF-8） */
	static byte[] pkt(int type, int n, String s) {
		byte[] t = s.getBytes(StandardCharsets.UTF_8), b = new byte[t.length + 2];
		b[0] = (byte) type;
		// The cast keeps the low byte, so seat -1 is stored as 0xFF and read back as -1 from the
		// signed byte.
		b[1] = (byte) n;
		System.arraycopy(t, 0, b, 2, t.length);
		return b;
	}

	static String text(byte[] b) {
		// The inverse of pkt, which needs at least two bytes.
		return new String(b, 2, b.length - 2, StandardCharsets.UTF_8);
	}

	/** パケット：種類と little-endian の int の並び */
	static byte[] ints(int type, int... v) {
		byte[] b = new byte[1 + 4 * v.length];
		b[0] = (byte) type;
		// The least significant byte comes first. Example: ints(7, 258) gives {7, 2, 1, 0, 0}.
		for (int i = 0; i < 4 * v.length; i++) b[1 + i] = (byte) (v[i / 4] >> 8 * (i % 4));
		return b;
	}

	/** ints のパケットの i 番目の int */
	static int le(byte[] b, int i) {
		int v = 0;
		// Walks from the high byte down, and & 0xFF stops sign extension. Example: {7, 2, 1, 0, 0}
		// gives le(b, 0) = 258.
		for (int k = 3; k >= 0; k--) v = v << 8 | b[1 + 4 * i + k] & 0xFF;
		return v;
	}

	private void error(String s) {
		JOptionPane.showMessageDialog(app.iface, s, "通信エラー", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * サーバ：ポートを開き（NetIFDSessionInfo、開けなければ知らせて聞き直す）、MJD_Wait4Players で参加者を待つ。
	 * 参加（パケット 14）で空いたリモートの席が埋まり、サーバのコンボボックスで席が代わり、リモートの空席が
	 * 無くなったら始める。席の一覧（13、先頭はその接続の席）は変わるたびに送り、最後にルール・覗きチャットの可否・
	 * 基準の席・四人の名前（16）を送る。false = 取り消し
	 */
	boolean StartServer() {
		NetIFDSessionInfo d = new NetIFDSessionInfo();
		int port = app.port();
		while (true) {
			if (!d.DoModal(app.iface, port)) return false;
			if (Open(port = d.getPort())) break;
			error("ポート " + port + " を開けません。");
		}
		// The port is saved only after it opened.
		app.put_setting("port", "" + port);
		app.nozokichat_ok = Boolean.parseBoolean(app.settings.getProperty("nozokichat"));
		// The server plays from seat kijun_plno.
		my_seat = app.kijun_plno;
		MJ_Player[] pl = app.player;
		MJD_Wait4Players w = new MJD_Wait4Players(app);
		w.Create(app.iface);
		w.SetPlayersName(false);
		boolean full = false;
		while (!full && app.running()) {
			boolean changed = false;
			Class[] ch = w.getPlayerChangeArray();
			for (int i = 0; i < 4; i++) {
				// When a seat is changed from the combo box, any connection holding that seat is
				// unseated before the player is replaced.
				if (ch[i] == null) continue;
				for (Object c : conns.toArray())
					if (((Conn) c).seat == i) ((Conn) c).seat = -1;
				app.change_player(i, ch[i]);
				w.clearPlayerChangeFlag(i);
				changed = true;
			}
			// Every drained message, including connect and disconnect notices, marks the seat list
			// for resending.
			for (Object[] m; (m = get()) != null; changed = true) {
				Conn c = (Conn) m[0];
				byte[] b = (byte[]) m[2];
				// A join succeeds only for an unseated connection asking for a free remote seat in
				// 0–3. Clearing auto_flag makes any later join for the same seat fail.
				if (b.length > 1 && b[0] == JOIN && c.seat < 0 && b[1] >= 0 && b[1] < 4 && pl[b[1]].IsRemote() && pl[b[1]].auto_flag != 0) {
					c.seat = b[1];
					pl[b[1]].auto_flag = 0;
					pl[b[1]].name = text(b);
				}
			}
			app.net_hikitsugi(-1);		// 抜けた参加者の席は空席に戻る
			String seats = "";
			full = true;
			for (MJ_Player p : pl) {
				// Each seat adds a line of '1' (free) or '0' followed by the name, and one free
				// seat keeps the lobby open.
				boolean free = p.IsRemote() && p.auto_flag != 0;
				full &= !free;
				seats += (free ? "1" : "0") + p.name + "\n";
			}
			if (changed) {
				for (Object o : conns.toArray()) {
					// Each connection gets its own seat in byte 1, so a client learns its seat, or
					// -1.
					byte[] b = pkt(SEATS, ((Conn) o).seat, seats);
					((Conn) o).write(my_seat, -1, b, b.length);
				}
				w.SetPlayersName(false);
			}
			if (!full) app.iface.PickMessage();
		}
		w.dispose();
		if (!app.running()) return false;
		// Newline-separated: rule, peeping-chat flag, base seat, then the four names. StartClient
		// reads the lines in this order.
		String s = app.rule + "\n" + app.nozokichat_ok + "\n" + app.kijun_plno;
		for (MJ_Player p : pl) s += "\n" + p.name;
		Send(-1, pkt(START, 0, s));
		return true;
	}

	/**
	 * クライアント：サーバへ繋ぎ（NetIFDSelectSession、繋がらなければ知らせて聞き直す。ホストの一覧とポートは
	 * def.properties）、MJD_Wait4Players の「参加」で空いた席に入る。対局開始（16）を受けたらルールと名前を取り、
	 * 自分の席を MJP_User にする。席に入らなければ観戦者（player_no 4）。false = 取り消し
	 */
	boolean StartClient() {
		NetIFDSelectSession d = new NetIFDSelectSession();
		Vector<String> hosts = new Vector<String>();
		// Empty entries from a blank setting are skipped.
		for (String h : app.settings.getProperty("hosts", "").split(","))
			if (h.length() > 0) hosts.add(h);
		int port = app.port();
		while (true) {
			if (!d.DoModal(app.iface, hosts, port)) return false;
			if (Connect(d.getHost(), port = d.getPort())) break;
			error(d.getHost() + ":" + port + " に接続できません。");
		}
		// A newly used host is remembered in the list.
		if (!hosts.contains(d.getHost())) hosts.add(d.getHost());
		app.put_setting("hosts", String.join(",", hosts), "port", "" + port);
		MJD_Wait4Players w = new MJD_Wait4Players(app);
		w.Create(app.iface);
		w.SetPlayersName(false);
		byte[] start = null;
		while (start == null && app.running()) {
			int j = w.getJoinPlayerNo();
			w.clearJoinFlag();
			// A join is sent only while this client holds no seat.
			if (j >= 0 && my_seat < 0) Send(-1, pkt(JOIN, j, app.user_name()));
			// Draining stops at START, so later messages stay queued for the game.
			for (Object[] m; start == null && (m = app.net_get()) != null;) {
				byte[] b = (byte[]) m[2];
				if (b.length > 1 && b[0] == START) start = b;
				if (b.length < 2 || b[0] != SEATS) continue;
				// byte 1 is this client's seat, -1 when not seated.
				my_seat = b[1];
				String[] s = text(b).split("\n", -1);
				for (int i = 0; i < 4; i++) {
					// The leading digit becomes auto_flag, with 1 meaning a free seat.
					app.player[i].auto_flag = s[i].charAt(0) - '0';
					app.player[i].name = s[i].substring(1);
				}
				w.SetPlayersName(my_seat < 0);
			}
			if (start == null) app.iface.PickMessage();
		}
		w.dispose();
		if (start == null) return false;
		String[] s = text(start).split("\n", -1);
		app.rule = RULE.fromStringArray(s[0].split(","), 0);
		app.nozokichat_ok = Boolean.parseBoolean(s[1]);
		// A seated client uses its own seat as the base and a spectator uses the server's.
		app.kijun_plno = my_seat >= 0 ? my_seat : Integer.parseInt(s[2]);
		for (int i = 0; i < 4; i++) {
			app.player[i].auto_flag = 0;
			app.player[i].name = s[3 + i];
		}
		MJ_Player u = app.thisPlayer = new MJP_User(app, app.iface);
		u.name = app.user_name();
		u.player_no = u.basho_no = 4;
		// A seated client puts its user object into its seat with player_no = my_seat, and
		// basho_no stays 4.
		if (my_seat >= 0) (app.player[my_seat] = u).player_no = my_seat;
		return true;
	}
}
