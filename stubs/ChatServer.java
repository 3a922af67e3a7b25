// Stand-in for the chat server that the client talks to, which is not part of the project: a small
// working line server on port 9999 at the given address (default 127.0.0.1), written from what the
// client sends and reads. Each connection is one user, named by its remote address ip:port.
// Run with no build: java stubs/ChatServer.java [address]

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {

	static Map<String, PrintWriter> users = new ConcurrentHashMap<String, PrintWriter>();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(9999, 50, InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1"));
		while (true) {
			final Socket socket = server.accept();
			new Thread() {
				public void run() {
					String name = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
					try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
						users.put(name, out);
						String line;
						while ((line = in.readLine()) != null) {
							String[] parts = line.split("=%=", 3);
							if (line.equals("ping")) {
								out.println("ping");
							} else if (line.equals("get_online_users")) {
								out.println("online_users=%={" + String.join(",", users.keySet()) + "}");
							} else if (parts[0].equals("to") && parts.length == 3 && users.containsKey(parts[1])) {
								users.get(parts[1]).println("MESSAGE=%=" + name + "=%=" + parts[2]);
							}
						}
					} catch (IOException e) {
					} finally {
						users.remove(name);
					}
				}
			}.start();
		}
	}
}
