/*
 * Listens for incoming SMS on the port from CNewsReadMidlet.smsPort and shows them in a separate
 * inbox form, which carries the Back command. The constructor starts a ReceiverStartTask thread;
 * startListening opens the server connection once and registers this form as its listener. Each
 * notifyIncomingMessage call spawns a ReceiveMessageTask that reads the message. Back closes the
 * connection and returns to the screen passed in, and the static accessors give the task classes
 * access to the private fields.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class SmsReceiveForm extends Form implements CommandListener,
		MessageListener {
	private Display display;

	private Command backCommand = new Command("Back", Command.BACK, 1);

	private Form inboxForm;

	private MessageConnection connection;

	private Message lastMessage;
	
	private String port;

	private String[] connections;

	private Displayable previous;
	
	public SmsReceiveForm(Displayable previousScreen) {
		super("Receive Msg - ");

		this.previous = previousScreen;
		this.port = CNewsReadMidlet.smsPort;
		this.display = CNewsReadMidlet.display;

		inboxForm = new Form("Receive SMS");
		inboxForm.addCommand(backCommand);
		inboxForm.setCommandListener(this);

		new Thread(new ReceiverStartTask(this)).start();
	}

	/**
	 * The listener callback only starts a thread, so the blocking receive runs off the platform's
	 * notification thread.
	 */
	public final void notifyIncomingMessage(MessageConnection conn) {
		new Thread(new ReceiveMessageTask(this)).start();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {

				}
			}
			display.setCurrent(previous);
		}

	}

	// opens the SMS server connection on the configured port and shows the inbox
	static void startListening(SmsReceiveForm form) {
		String connectionUrl = "sms://:" + form.port;
		form.display.setCurrent(form.inboxForm);
		// The connection is opened only if none exists, so a repeated call reuses it; on failure
		// the exception text goes to the inbox and no listener is set.
		if (form.connection == null) {
			try {
				form.connection = (MessageConnection) Connector.open(connectionUrl);
				form.connection.setMessageListener(form);
			} catch (IOException e) {
				form.inboxForm.append(e.toString());
			}
		}
		// listConnections(true) returns only push connections with input waiting; when there are
		// none, the waiting line is shown.
		form.connections = PushRegistry.listConnections(true);
		if (form.connections == null || form.connections.length == 0) {
			form.inboxForm.append("Waiting on port " + form.port + "...");
		}
	}

	static Message storeMessage(SmsReceiveForm form, Message message) {
		form.lastMessage = message;
		return message;
	}

	static MessageConnection getConnection(SmsReceiveForm form) {
		return form.connection;
	}

	static Message getLastMessage(SmsReceiveForm form) {
		return form.lastMessage;
	}

	static Form getInbox(SmsReceiveForm form) {
		return form.inboxForm;
	}
}
