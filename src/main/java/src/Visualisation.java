/*
 * Shows the chat window. It holds a read-only history pane, a message box, a list of online users,
 * a ping label and an "@" refresh button, placed by absolute bounds. Client's reader thread calls
 * showMessage, updateOnlineIP and updatePing. The window writes the selected user into client.ip,
 * and Ctrl+Enter sends the message box through client.sendMessage.
 */
package src;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Visualisation extends JFrame {

	Image server = null;
	private String selected = "127.0.0.1";
	private Client client = null;

	public Visualisation(Client c) {
		super("Client");
		client = c;
		this.setSize(600, 500);
		this.setLocationRelativeTo(null);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setResizable(false);
		init();
	}

	public void showMessage(String message) {
		// For "MESSAGE=%=alice=%=hi=%=x", from is "alice". The limit of 3 keeps the rest whole, so
		// mes is "hi=%=x".
		String from = message.split("=%=")[1];
		String mes = message.split("=%=", 3)[2];
		chat.append("From:" + from + ": " + mes + "\n");
		// Moving the caret fires the caret listener below, which puts it at the end of the text,
		// so the newest line stays in view.
		chat.setCaretPosition(0);
	}

	public void updateOnlineIP(String[] ips) {
		((DefaultListModel) users.getModel()).clear();
		for (String ip : ips) {
			((DefaultListModel) users.getModel()).addElement(ip);
		}
	}

	public void updatePing(int p) {
		ping.setText(p + "ms");
	}

	private void init() {
		pane = new JPanel(null);
		this.setContentPane(pane);
		
		users = new JList();
		DefaultListModel<String> model = new DefaultListModel<String>();
		users.setModel(model);
		users.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		users.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// getSelectedValue is null when nothing is selected, and that value is then used
				// as the message target.
				selected = (String) users.getSelectedValue();
				client.ip = selected;
			}

		});
		users.setBounds(400, 20, 100, 250);

		message = new JTextArea();
		message.setBounds(0, 300, 400, 200);
		JScrollPane sb = new JScrollPane(message);
		sb.setBounds(message.bounds());
		message.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {

			}

			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Only Ctrl+Enter sends; a plain Enter inserts a newline in the text area.
				if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isControlDown()) {
					try {
						// The local echo is added before sending. If sending throws, the echo
						// stays and the box is still cleared.
						chat.append("From: ME :" + message.getText() + "\n");
						client.sendMessage(message.getText());
						chat.setCaretPosition(0);
					} catch (Exception ex) {

					}
					message.setText("");
				}
			}

		});

		chat = new JTextArea();
		chat.setBounds(0, 0, 400, 300);
		chat.setEditable(false);
		chat.addCaretListener(new CaretListener() {

			@Override
			public void caretUpdate(CaretEvent e) {
				// Every caret change, from clicks or appends, snaps the caret to the end of the
				// document.
				chat.setCaretPosition(chat.getDocument().getLength());
			}
		});

		JScrollPane ch = new JScrollPane(chat);
		ch.setBounds(0, 0, 400, 300);

		ping = new JLabel("ping");
		ping.setBounds(400, 0, 60, 20);

		update = new JButton("@");
		update.setBounds(460, 0, 40, 20);
		update.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Requests the user list and starts the ping measurement; the results come
					// back through the reader thread.
					client.requestOnline();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		pane.add(update);
		pane.add(ping);
		pane.add(ch);
		pane.add(users);
		pane.add(sb);

	}

	JButton update = null;
	JLabel ping = null;
	JPanel pane = null;
	JTextArea message = null;
	JTextArea chat = null;
	JList users = null;
	JList servers = null;

}
