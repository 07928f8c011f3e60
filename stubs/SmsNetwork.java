/*
 * Stand-in for the SMS network, which can't be had here. MicroEmulator registers it with
 * --impl SmsNetwork as the "sms" connection of the Generic Connection Framework. Every number
 * loops back to this phone: a message sent to sms://+NUMBER:PORT waits on PORT until a server
 * connection (sms://:PORT) receives it, and arrives with the address sms://+NUMBER.
 */
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

	// messages waiting on each port, and the server connection that listens there
	private static final Map<String, LinkedList<Message>> waiting = new HashMap<String, LinkedList<Message>>();
	private static final Map<String, SmsConnection> servers = new HashMap<String, SmsConnection>();

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		String rest = name.substring("sms://".length());
		int colon = rest.lastIndexOf(':');
		String number = colon < 0 ? rest : rest.substring(0, colon);
		String port = colon < 0 ? null : rest.substring(colon + 1);
		if (number.length() == 0) {
			if (port == null || port.length() == 0)
				throw new IllegalArgumentException("No port in " + name);
			synchronized (waiting) {
				if (servers.containsKey(port))
					throw new IOException("Port " + port + " is in use");
				SmsConnection server = new SmsConnection(null, port);
				servers.put(port, server);
				return server;
			}
		}
		if (!number.matches("\\+?[0-9]+"))
			throw new IllegalArgumentException("Invalid phone number in " + name);
		return new SmsConnection(number, port);
	}

	static class SmsMessage implements Message {
		String address;
		Date timestamp;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}
	}

	static class SmsTextMessage extends SmsMessage implements TextMessage {
		String text;

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	static class SmsBinaryMessage extends SmsMessage implements BinaryMessage {
		byte[] data;

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}

	static class SmsConnection implements MessageConnection {
		private final String number, port;
		private MessageListener listener;
		private boolean closed;

		SmsConnection(String number, String port) {
			this.number = number;
			this.port = port;
		}

		public Message newMessage(String type) {
			return newMessage(type, number == null ? null : "sms://" + number + (port == null ? "" : ":" + port));
		}

		public Message newMessage(String type, String address) {
			SmsMessage message;
			if (TEXT_MESSAGE.equals(type))
				message = new SmsTextMessage();
			else if (BINARY_MESSAGE.equals(type))
				message = new SmsBinaryMessage();
			else
				throw new IllegalArgumentException("Unknown message type " + type);
			message.address = address;
			return message;
		}

		public int numberOfSegments(Message message) {
			// Always one segment here, whatever the payload. In WMA the method gives the number of
			// segments the message needs, or 0 if it cannot be sent.
			return 1;
		}

		public void send(Message message) throws IOException {
			if (closed)
				throw new IOException("Connection closed");
			String address = message.getAddress().substring("sms://".length());
			int colon = address.lastIndexOf(':');
			if (colon < 0)
				throw new IllegalArgumentException("No port in " + message.getAddress());
			String toPort = address.substring(colon + 1);
			// Payload size is not checked here. WMA's send throws IllegalArgumentException for a
			// message too large to send, but this stub queues it whole.
			SmsMessage delivered = (SmsMessage) newMessage(
					message instanceof TextMessage ? TEXT_MESSAGE : BINARY_MESSAGE,
					"sms://" + address.substring(0, colon));
			if (delivered instanceof SmsTextMessage)
				((SmsTextMessage) delivered).text = ((TextMessage) message).getPayloadText();
			else
				((SmsBinaryMessage) delivered).data = ((BinaryMessage) message).getPayloadData();
			delivered.timestamp = new Date();
			SmsConnection server;
			synchronized (waiting) {
				LinkedList<Message> queue = waiting.get(toPort);
				if (queue == null)
					waiting.put(toPort, queue = new LinkedList<Message>());
				queue.add(delivered);
				waiting.notifyAll();
				server = servers.get(toPort);
			}
			if (server != null)
				server.notifyListener(1);
		}

		public Message receive() throws IOException {
			if (number != null)
				throw new IOException("Not a server connection");
			synchronized (waiting) {
				while (!closed) {
					LinkedList<Message> queue = waiting.get(port);
					if (queue != null && !queue.isEmpty())
						return queue.removeFirst();
					try {
						waiting.wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
			}
			throw new InterruptedIOException("Connection closed");
		}

		public void setMessageListener(MessageListener listener) throws IOException {
			synchronized (waiting) {
				this.listener = listener;
				LinkedList<Message> queue = waiting.get(port);
				notifyListener(queue == null ? 0 : queue.size());
			}
		}

		// the network tells the listener on a thread of its own, as a message comes in after the call that sent it
		private void notifyListener(final int count) {
			final MessageListener listener = this.listener;
			if (listener != null && count > 0)
				new Thread() {
					public void run() {
						for (int i = 0; i < count; i++)
							listener.notifyIncomingMessage(SmsConnection.this);
					}
				}.start();
		}

		public void close() {
			synchronized (waiting) {
				if (!closed && number == null)
					servers.remove(port);
				closed = true;
				waiting.notifyAll();
			}
		}
	}
}
