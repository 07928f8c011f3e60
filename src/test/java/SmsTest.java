import static org.junit.Assert.*;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;

public class SmsTest {

	@Before
	public void start() {
		Phone.start();
	}

	@Test
	public void sendingMsgSendsTheEnteredHanziToTheNumber() throws Exception {
		SmsSendForm form = openSendForm();
		Phone.command("Send");
		Phone.waitForText("INFO", "IllegalArgumentException");
		Phone.command("Ok");

		form = openSendForm();
		((TextField) form.get(0)).setString("+5550001");
		Phone.command("Send");
		Phone.waitForText("INFO", "Your SMS send to +5550001 successfully.");

		// The sent message waits in the port 5000 queue until a server connection receives it, so
		// it can still be read after the send has finished.
		MessageConnection port = (MessageConnection) Connector.open("sms://:5000");
		TextMessage received = (TextMessage) port.receive();
		port.close();
		// The delivered address is the number that was sent to, without the port.
		assertEquals("sms://+5550001", received.getAddress());
		assertEquals("妈", received.getPayloadText());
	}

	@Test
	public void receiveMsgShowsTextAndBinaryMessagesAndBackFreesThePort() throws Exception {
		// This message is sent before Receive SMS opens. It waits on port 5000, and the listener
		// is told about it as soon as the MIDlet registers one.
		send("+5550002", "你好");
		MenuTest.select(2);
		Phone.waitFor("From: +5550002");
		assertEquals("Back Reply", Phone.commands());
		Phone.command("Back");
		// Back from a message returns to the Receive SMS form, which is still listening.
		Phone.waitForText("Receive SMS", "Waiting on port 5000...");

		MessageConnection phone = (MessageConnection) Connector.open("sms://+5550003:5000");
		BinaryMessage binary = (BinaryMessage) phone.newMessage(MessageConnection.BINARY_MESSAGE);
		binary.setPayloadData(new byte[] { 1, (byte) 0xab });
		phone.send(binary);
		phone.close();
		// The payload bytes 1 and 0xab appear as two-digit lowercase hex, each followed by a
		// space.
		Phone.waitForText("Receive SMS", "01 ab ");
		Phone.command("Back");
		// Afterwards a server on port 5000 can be opened and closed only if the MIDlet has closed
		// its own, because SmsNetwork refuses a second server on a port in use.
		Phone.waitFor("OPTIONS");
		((MessageConnection) Connector.open("sms://:5000")).close();
	}

	@Test
	public void replySendsToTheSenderAndTheReplyArrives() throws Exception {
		send("+5550004", "你好");
		MenuTest.select(2);
		Displayable message = Phone.waitFor("From: +5550004");
		Phone.command("Reply");
		SmsSendForm form = (SmsSendForm) Phone.waitFor("Send SMS To - ");
		assertEquals("+5550004", ((TextField) form.get(0)).getString());
		PinyinTest.enterMa("Send SMS To - ", "SMS Len: 1");
		Phone.command("Send");
		// the reply comes in on the open inbox and its page follows the INFO form
		for (int i = 0; i < 100 && (Phone.current() == message || !"From: +5550004".equals(Phone.current().getTitle())); i++)
			Phone.sleep(100);
		Phone.waitFor("From: +5550004");
		// The INFO form's text is still reachable through getInfoForm after the incoming message's
		// page has replaced it on screen.
		assertTrue(Phone.text(SmsSendForm.getInfoForm(form)).indexOf("Your SMS send to +5550004 successfully.") >= 0);
		Phone.command("Back");
		Phone.waitFor("Receive SMS");
		Phone.command("Back");
	}

	private static SmsSendForm openSendForm() {
		// Row 3 is Sending Msg. A fresh form's number field starts as "+", and after one hanzi it
		// offers Back and Send.
		MenuTest.select(3);
		SmsSendForm form = (SmsSendForm) Phone.waitFor("Send SMS To - ");
		assertEquals("+", ((TextField) form.get(0)).getString());
		PinyinTest.enterMa("Send SMS To - ", "SMS Len: 1");
		assertEquals("Back Send", Phone.commands());
		return form;
	}

	private static void send(String number, String text) throws Exception {
		MessageConnection phone = (MessageConnection) Connector.open("sms://" + number + ":5000");
		TextMessage message = (TextMessage) phone.newMessage(MessageConnection.TEXT_MESSAGE);
		message.setPayloadText(text);
		phone.send(message);
		phone.close();
	}
}
