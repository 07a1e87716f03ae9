package jp.gr.java_conf.ishihata.maujong;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Vector;

/**
 * ネットワーク通信。サーバは各クライアントと TCP で繋がり、クライアントからのメッセージを
 * 宛先のクライアントへ中継する。メッセージは 送信元の席、宛先の席（-1 = 全員）、長さ、本体。
 * 受信したメッセージはキューに入り、MJ_App.GetNetMessage で取り出す。
 */
public class NetIF {
	MJ_App app;
	private ServerSocket server;
	/** 接続（サーバは各クライアント、クライアントはサーバへの一本） */
	Vector conns = new Vector();
	private LinkedList queue = new LinkedList();
	/** この接続の席（-1 = 席なし） */
	public int my_seat = -1;

	/** 一つの接続 */
	class Conn extends Thread {
		Socket sock;
		DataInputStream in;
		DataOutputStream out;
		/** 相手の席（サーバ側で参加時に決まる、-1 = 席なし） */
		int seat = -1;

		Conn(Socket s) throws IOException {
			sock = s;
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			setDaemon(true);
		}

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
					byte[] buf = new byte[in.readInt()];
					in.readFully(buf);
					if (server != null) {
						from = seat;
						relay(this, from, to, buf, buf.length);
					}
					put(new Object[] { this, new int[] { from, to }, buf });
				}
			} catch (IOException e) {
			}
			close();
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
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						Conn c = new Conn(server.accept());
						conns.add(c);
						c.start();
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
		for (Object c : conns.toArray()) ((Conn) c).close();
	}

	/** to のプレイヤーへ送信（-1 = 全員） */
	public void Send(int to, byte[] buf, int len) {
		relay(null, my_seat, to, buf, len);
	}

	/** 送信元 src 以外で宛先に当たる接続へ送る（クライアントはサーバへ） */
	void relay(Conn src, int from, int to, byte[] buf, int len) {
		for (Object o : conns.toArray()) {
			Conn c = (Conn) o;
			if (c != src && (server == null || to < 0 || c.seat == to || c.seat < 0 || c.seat > 3))
				c.write(from, to, buf, len);
		}
	}

	private void put(Object[] msg) {
		synchronized (queue) {
			queue.add(msg);
			app.netMessageCount = queue.size();
		}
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
}
