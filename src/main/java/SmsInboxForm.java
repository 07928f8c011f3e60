/*
 * Listens for SMS on the MIDlet's configured port and shows what arrives. The constructor opens
 * the message connection on a background thread and registers this form as its listener, then
 * shows a separate inbox form rather than itself. Each notification starts a thread that receives
 * one message. A text message opens a MessagePageCanvas titled with the sender that returns to the
 * inbox, and a binary payload is appended to the inbox as hex bytes. Back on the inbox closes the
 * connection and returns to the screen given at construction.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsInboxForm extends Form implements CommandListener, MessageListener {
    final Command backCommand = new Command("Back", Command.BACK, 1);
    private Form inbox;
    private Display display;
    private String[] connections;
    private String port;
    private MessageConnection connection;
    private Message lastMessage;
    private Displayable previousScreen;

    public SmsInboxForm(Displayable displayable) {
        super("Receive Msg - ");
        previousScreen = displayable;
        port = CNewsReadMidlet.smsPort;
        display = CNewsReadMidlet.display;
        inbox = new Form("Receive SMS");
        inbox.addCommand(backCommand);
        inbox.setCommandListener(this);
        // Opening the connection can block, so it runs off the caller's thread.
        new Thread(new Runnable() {
            public final void run() {
                openConnection();
            }
        }).start();
    }

    private void openConnection() {
        String url = new StringBuffer().append("sms://:").append(port).toString();
        // The connection is opened once per form; a failure is appended to the inbox and
        // connection stays null.
        if (connection == null) {
            try {
                connection = (MessageConnection) Connector.open(url);
                connection.setMessageListener(this);
            } catch (IOException ex) {
                inbox.append(ex.toString());
            }
        }
        // listConnections(true) lists only this suite's push connections that have input waiting,
        // and when there are none the inbox shows a waiting notice.
        connections = PushRegistry.listConnections(true);
        if (connections == null || connections.length == 0) {
            inbox.append(new StringBuffer().append("Waiting on port ").append(port).append("...").toString());
        }
        display.setCurrent(inbox);
    }

    public final void notifyIncomingMessage(MessageConnection connection) {
        // Receiving is handed to a new thread so the notification callback returns at once.
        receiveMessage();
    }

    private void receiveMessage() {
        new Thread(new Runnable() {
            public final void run() {
                try {
                    // Each thread keeps its own message, since the next arrival replaces lastMessage.
                    Message message = lastMessage = connection.receive();
                    if (message == null) {
                        return;
                    }
                    if (message instanceof TextMessage) {
                        String messageContents = ((TextMessage) message).getPayloadText();
                        char[] messageText = messageContents.toCharArray();
                        MessagePageCanvas messagePageCanvas = new MessagePageCanvas(inbox, messageText, new StringBuffer().append("From: ").append(message.getAddress().substring(6)).toString());
                        CNewsReadMidlet.display.setCurrent(messagePageCanvas);
                    } else {
                        StringBuffer messageContents = new StringBuffer();
                        byte[] bytes = ((BinaryMessage) message).getPayloadData();
                        for (int i = 0; i < bytes.length; i++) {
                            // Masking gives 0 to 255, and values below 0x10 get a leading zero, so
                            // byte -1 shows as "ff " and byte 10 as "0a ".
                            int byte_val = bytes[i] & 0xff;
                            if (byte_val < 0x10) {
                                messageContents.append("0");
                            }
                            messageContents.append(Integer.toHexString(byte_val));
                            messageContents.append(' ');
                        }
                        inbox.append(messageContents.toString());
                    }
                } catch (IOException ex) {
                    // Receive errors are appended to the inbox as text.
                    inbox.append(ex.toString());
                }
            }
        }).start();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            // Closing stops listening and releases the port; connection is null here if opening
            // failed.
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ex) {
                }
            }
            display.setCurrent(previousScreen);
        }
    }
}
