/*
 * Runs a chat client that asks the user to pick a server, connects to it and exchanges line-based
 * messages. The constructor first shows the server picker, then waits until Accept sets connected.
 * It then opens the socket, starts a counter thread, builds the window and starts a reader thread.
 * The reader sends each incoming line to the window by its prefix. The counter runs between
 * requestOnline and the next "ping" reply, so ping holds roughly how long that reply took.
 */
package src;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Client {
	/**
	 * The list must hold at least two comma-separated entries, because the next line reads index 1
	 * as the default choice.
	 */
	String[] addresses = System.getProperty("servers", "203.0.113.10,203.0.113.20").split(",");
	String address = addresses[1];
	String[] online;
	private String local = "127.0.0.1";
	
	private Socket socket = null;
	private Visualisation vc = null;
	private BufferedReader br = null;
	String[] currentOnline = null;
	private PrintWriter out = null;
	private BufferedReader in = null;
	String ip = "";
	int ping = 0;
	private Thread pinger = null;
	private volatile boolean stillPinging = false;
	int port = 9999;
	
	boolean connected = false;
	
	public Client() throws Exception {
		showServerChoose();
		// Polls until the Accept button sets connected; without a selection, address keeps its
		// default.
		while (!connected) {
			Thread.sleep(100);
		}
		connect(address);
		pinger = new Thread() {
			public void run() {
				// Counts one step per 1 ms sleep while stillPinging is set, so the value is an
				// approximate delay, not an exact one.
				while (true) {
					try {
						while (stillPinging) {
							ping++;
							Thread.sleep(1);
						} 
					} catch (InterruptedException e) {}
				}
			}
		};
		pinger.start();
		initVisualisation();
		inThreads();
	}
	
	public void showServerChoose() {
		JFrame j = new JFrame("Choose server");
		ArrayList<String> goods = new ArrayList<String>();
		j.setSize(400,400);
		j.setLocationRelativeTo(null);
		j.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		j.setVisible(true);
		JPanel p = new JPanel(null);
		JList servers = new JList();
		j.setContentPane(p);
		p.add(servers);
		servers.setBounds(0,0,400,300);
		DefaultListModel<String> model = new DefaultListModel<String>();
		servers.setModel(model);
		servers.addListSelectionListener(new ListSelectionListener(){

			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				address = (String)((JList)arg0.getSource()).getSelectedValue();
			}
			
		});
		// Probes each address in turn with a 1000 ms connect timeout and a 2000 ms read timeout.
		// Only servers whose first reply line contains "ping" are listed. Any failure, including a
		// null reply, drops that address.
		for(String s : addresses) {
			try (Socket connect = new Socket()) {
				connect.setSoTimeout(2000);
				connect.connect(new InetSocketAddress(s, port), 1000);
				PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(connect.getOutputStream())), true);
				out.println("ping");
				BufferedReader r = new BufferedReader(new InputStreamReader(connect.getInputStream()));
				String a = r.readLine();
				if (a.contains("ping")) {
					goods.add(s);
					j.repaint();
				}
			} catch (Exception e) {
				
			}
		}
		JButton accept = new JButton("Accept");
		accept.setBounds(300,300,100,70);
		accept.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				connected = true;
				j.dispose();
			}
			
		});
		j.add(accept);
		j.repaint();
		// The list is filled only after every probe has finished, so the picker stays empty until
		// then.
		for(String a : goods) {
			model.addElement(a);
		}
		
	}

	public void connect(final String ip) throws Exception {
			socket = new Socket(address, port);
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			connected = true;
	}
	
	private void inThreads() {
		new Thread() {
			public void run() {
				while (true) {
					try {
						String input = in.readLine();
						// End of stream stops the reader thread.
						if (input == null) return;
						if (input.startsWith("MESSAGE")) {
							vc.showMessage(input);
						} else if (input.startsWith("online_users")) {
							// For "online_users=%={a,b}", index 1 is "{a,b}", braces are stripped,
							// and the array becomes ["a","b"]. The array is sized from the
							// unstripped text, which has the same comma count.
							String only_ip = input.split("=%=")[1];
							String[] ips = new String[only_ip.split(",").length];
							String filter = only_ip.replaceAll("\\{|\\}", "");
							int c = 0;
							for(String ip : filter.split(",")) {
								ips[c] = ip;
								c++;
							}
							vc.updateOnlineIP(ips);
						} else if (input.equals("ping")) {
							try {
								stillPinging = false;
								vc.updatePing(ping);
								ping = 0;
							} catch (Exception e) { }
						}
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}.start();
	}
	
	public void requestOnline() throws Exception {
		sendPureMessage("get_online_users");
		// Counting starts before the ping request is written, so a fast reply still stops it.
		stillPinging = true;
		sendPureMessage("ping");
	}
	
	private void sendPureMessage(String message) throws Exception {
		out.println(message);
	}
	
	public void sendMessage(String mes) throws Exception {
		// The line has the form "to=%=<ip>=%=<text>", where ip is whatever the window last stored
		// from the user list.
		String request = "to=%="+ip+"=%="+mes;
		out.println(request);
	}
	
	private void initVisualisation() {
		// The window is built before the reader starts, so the first lines always find it; it is
		// shown on its own thread.
		vc = new Visualisation(this);
		new Thread() {
			public void run() {
				vc.setVisible(true);
			}
		}.start();
		
	}
	
	public static void main(String[] args) throws Exception {
		new Client();
	}
	
}
