/*
 * Collects a destination number and a text payload and sends the payload as one SMS to that number
 * on the configured port. refresh rebuilds the command set from the payload: without one it offers
 * Enter News, which opens a pinyin canvas, and with one it shows the length and offers Send. Send
 * reads the number field, returns to the caller's screen and starts a SendSmsTask thread, which
 * calls sendText. sendText puts the outcome on a separate info form, and its Ok command returns to
 * the caller's screen.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSendForm extends Form implements CommandListener {

	private Displayable returnScreen;

	private String address;
	
	private String smsPort;

	private TextField addressField;

	private Form infoForm;

	private Form self;
	
	private char[] payload;
	
	private Command backCommand = new Command("Back", Command.BACK, 1);

	private Command sendCommand = new Command("Send", Command.BACK, 2);

	private Command okCommand = new Command("Ok", Command.OK, 3);

	private Command enterNewsCommand = new Command("Enter News", Command.BACK, 2);

	public SmsSendForm(Displayable returnScreen, String smsAddress) {
		super("Send SMS To - ");

		this.returnScreen = returnScreen;
		address = smsAddress;
		smsPort = CNewsReadMidlet.smsPort;

		infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);

		// An empty address only prefills the field with a plus sign; the address field stays empty
		// until Send reads the text field.
		if (smsAddress.length() == 0) {
			smsAddress = "+";
		}

		self = this;
		addressField = new TextField("Send SMS To: ", smsAddress, 16,
				TextField.PHONENUMBER);

		this.append(addressField);

		refresh();
	}
	
	/**
	 * Only stores the array; call refresh afterwards to update the length item and the commands.
	 */
	public final void setPayload(char[] payload) {
		this.payload = payload;
	}

	public final void refresh() {

		String payloadLenStr = "0";
		if (payload != null && payload.length != 0) {
			payloadLenStr = String.valueOf(payload.length);
		}
		addCommand(backCommand);

		// Both optional commands are removed first, so exactly one of Send or Enter News remains
		// after the branch below.
		removeCommand(sendCommand);
		removeCommand(enterNewsCommand);

		// The reference comparison holds only while the variable still holds the initial literal,
		// that is when the payload is null or empty; a 3-character payload yields the string 3 and
		// takes the else branch.
		if (payloadLenStr == "0") {
			addCommand(enterNewsCommand);
		} else {
			append(new StringItem("SMS Len: ", payloadLenStr));
			addCommand(sendCommand);
		}

		setCommandListener(this);

		CNewsReadMidlet.display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			address = addressField.getString();
			CNewsReadMidlet.display.setCurrent(returnScreen);
			new Thread(new SendSmsTask(this)).start();
		} else if (c == backCommand) {
			CNewsReadMidlet.display.setCurrent(returnScreen);
		} else if (c == okCommand) {
			CNewsReadMidlet.display.setCurrent(returnScreen);
		} else if (c == enterNewsCommand) {
			PinyinInputCanvas pinyinCanvas = new PinyinInputCanvas(self, null, this);
			CNewsReadMidlet.display.setCurrent(pinyinCanvas);
		}
	}

	public final void sendText(String messageText) {
		MessageConnection smsconn = null;
		try {
			String destinationAddress = "sms://" + address + ":" + smsPort;

			System.out.println(destinationAddress);

			smsconn = (MessageConnection) Connector
					.open(destinationAddress);

			TextMessage txtmessage = (TextMessage) smsconn
					.newMessage(MessageConnection.TEXT_MESSAGE);
			txtmessage.setAddress(destinationAddress);

			txtmessage.setPayloadText(messageText);
			smsconn.send(txtmessage);

			infoForm.deleteAll();
			infoForm.append("Your SMS send to " + address
					+ " successfully. \n");
			CNewsReadMidlet.display.setCurrent(infoForm);
		} catch (Exception e) {
			infoForm.deleteAll();
			infoForm.append(e.toString());
			CNewsReadMidlet.display.setCurrent(infoForm);
			e.printStackTrace();
		} finally {
			// The connection is closed whether or not sending succeeded, and close errors are
			// ignored.
			try {
				if (smsconn != null)
					smsconn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Accepts an optional leading plus followed only by digits: +86 passes, 8-6 fails at the dash,
	 * an empty string fails, and a lone + passes because the loop has nothing left to check.
	 */
	public static boolean isPhoneNumber(String phoneNumber) {
		char[] chars = phoneNumber.toCharArray();

		if (chars.length == 0) {
			return false;
		}

		int i = 0;
		if (chars[i] == '+')
			++i;

		for (; i < chars.length; ++i) {
			if (!Character.isDigit(chars[i]))
				return false;
		}

		return true;
	}

	/**
	 * These static accessors let the send task reach the private info form and payload.
	 */
	static Form getInfoForm(SmsSendForm form) {
		return form.infoForm;
	}

	static char[] getPayload(SmsSendForm form) {
		return form.payload;
	}
}
