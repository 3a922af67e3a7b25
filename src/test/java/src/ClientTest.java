/*
 * Launches the chat client in this JVM, picks a server in its chooser window, and checks the
 * Client window's user list, ping label and chat text. The server is either a separate process or
 * a socket on port 9999 served by a test thread. Each test starts its server, calls open to drive
 * the chooser and get the Client window, then calls press to run an update and wait for the ping
 * result. The @After hook stops the process and closes the listening socket.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the real Client and Visualisation windows against the stand-in server, or a peer of the
 * test, on loopback. In each test only the first of the two configured addresses has a server.
 */
public class ClientTest {

	/**
	 * Static so that frames returned in earlier tests are skipped. Those windows are never
	 * disposed, so matching by title alone could return one of them.
	 */
	static ArrayList<Frame> seen = new ArrayList<Frame>();
	Process server = null;
	ServerSocket peer = null;

	@After
	public void stop() throws Exception {
		if (server != null) server.destroy();
		// Closing the socket makes the pending accept in a test thread throw, and that thread
		// swallows the exception and ends.
		if (peer != null) peer.close();
	}

	void startServer(String address) throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", address).inheritIO().start();
		// Tries up to 100 times, sleeping 100 ms after each failure, so about 10 s in all. If the
		// port never answers it returns anyway, and the later window waits fail instead.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			try {
				new Socket(address, 9999).close();
				return;
			} catch (Exception e) { }
		}
	}

	Frame frame(String title) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			for (Frame f : Frame.getFrames()) {
				if (title.equals(f.getTitle()) && f.isShowing() && !seen.contains(f)) {
					seen.add(f);
					return f;
				}
			}
		}
		throw new AssertionError("no window " + title);
	}

	Visualisation open(String servers) throws Exception {
		System.setProperty("servers", servers);
		// Constructs Client on its own thread, so this thread is free to search for its windows
		// while the constructor runs.
		new Thread() {
			public void run() {
				try {
					new Client();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		JFrame chooser = (JFrame) frame("Choose server");
		// Waits until the content pane holds at least two components, the list at index 0 and the
		// button at index 1.
		for (int i = 0; i < 100 && chooser.getContentPane().getComponentCount() < 2; i++) Thread.sleep(100);
		final JList list = (JList) chooser.getContentPane().getComponent(0);
		for (int i = 0; i < 100 && list.getModel().getSize() == 0; i++) Thread.sleep(100);
		Thread.sleep(200);
		assertEquals("[" + servers.split(",")[0] + "]", list.getModel().toString());
		final JButton accept = (JButton) chooser.getContentPane().getComponent(1);
		// Runs on the event thread and completes before the Client window is searched for.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				list.setSelectedIndex(0);
				accept.doClick();
			}
		});
		return (Visualisation) frame("Client");
	}

	void press(Visualisation v) throws Exception {
		// Resetting the label first lets the wait tell a fresh result ending in "ms" apart from an
		// earlier one.
		v.ping.setText("ping");
		v.update.doClick();
		for (int i = 0; i < 100 && !v.ping.getText().endsWith("ms"); i++) Thread.sleep(100);
	}

	@Test
	public void choosesAnsweringServerAndListsOneUser() throws Exception {
		startServer("127.0.0.11");
		Visualisation v = open("127.0.0.11,127.0.0.12");
		press(v);
		assertEquals(1, v.users.getModel().getSize());
	}

	@Test
	public void sendsMessageToSelectedUser() throws Exception {
		startServer("127.0.0.13");
		final Visualisation a = open("127.0.0.13,127.0.0.14");
		press(a);
		// While a is the only client, the single entry is a's own name on the server.
		final Object me = a.users.getModel().getElementAt(0);
		final Visualisation b = open("127.0.0.13,127.0.0.14");
		press(a);
		assertEquals(2, a.users.getModel().getSize());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Selects whichever entry is not a's own, which is b.
				a.users.setSelectedIndex(me.equals(a.users.getModel().getElementAt(0)) ? 1 : 0);
				a.message.setText("hello there");
				a.message.dispatchEvent(new KeyEvent(a.message, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
			}
		});
		// The sender shows "From: ME :", while the receiver shows the name the server assigned to
		// a.
		assertEquals("From: ME :hello there\n", a.chat.getText());
		assertEquals("", a.message.getText());
		for (int i = 0; i < 100 && b.chat.getText().isEmpty(); i++) Thread.sleep(100);
		assertEquals("From:" + me + ": hello there\n", b.chat.getText());
	}

	@Test
	public void showsOnlineUsersAndRoundTrip() throws Exception {
		peer = new ServerSocket(9999, 50, InetAddress.getByName("127.0.0.15"));
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = peer.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						PrintWriter out = new PrintWriter(s.getOutputStream(), true);
						for (String line; (line = in.readLine()) != null; ) {
							if (line.equals("get_online_users")) {
								out.println("online_users=%={a:1,b:2}");
							} else {
								// The 50 ms delay keeps the measured round trip above zero, which
								// the last assertion needs.
								Thread.sleep(50);
								out.println(line);
							}
						}
					}
				} catch (Exception e) { }
			}
		}.start();
		Visualisation v = open("127.0.0.15,127.0.0.16");
		press(v);
		assertEquals("[a:1, b:2]", ((DefaultListModel) v.users.getModel()).toString());
		assertTrue(v.ping.getText(), Integer.parseInt(v.ping.getText().replace("ms", "")) > 0);
	}

	@Test
	public void receivesEarlyAndEmptyMessagesAndStopsReadingAtClose() throws Exception {
		peer = new ServerSocket(9999, 50, InetAddress.getByName("127.0.0.17"));
		final Vector<Socket> accepted = new Vector<Socket>();
		new Thread() {
			public void run() {
				try {
					// A probe gets "ping"; a connection gets an empty message and another at once.
					for (int i = 0; ; i++) {
						Socket s = peer.accept();
						accepted.add(s);
						// Each client opens a probe and then a connection. So accepted indexes 0
						// and 2 are probes, and 1 and 3 are the connections of a and b.
						new PrintWriter(s.getOutputStream(), true).println(i % 2 == 0 ? "ping" : "MESSAGE=%=x=%=\nMESSAGE=%=x=%=early");
					}
				} catch (Exception e) { }
			}
		}.start();
		PrintStream err = System.err;
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		System.setErr(new PrintStream(traces, true));
		try {
			Visualisation a = open("127.0.0.17,127.0.0.18");
			Visualisation b = open("127.0.0.17,127.0.0.18");
			for (int i = 0; i < 100 && !b.chat.getText().endsWith("early\n"); i++) Thread.sleep(100);
			assertEquals("From:x: \nFrom:x: early\n", a.chat.getText());
			assertEquals(a.chat.getText(), b.chat.getText());
			// A zero linger makes close send a reset to a, while b's connection closes normally.
			accepted.get(1).setSoLinger(true, 0);
			accepted.get(1).close();
			accepted.get(3).close();
			Thread.sleep(500);
		} finally {
			System.setErr(err);
		}
		// Few "Connection reset" traces means neither reader keeps looping after its socket ends.
		assertTrue(traces.toString(), traces.toString().split("Connection reset").length < 10 && !traces.toString().contains("NullPointerException"));
	}
}
