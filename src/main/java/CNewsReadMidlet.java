/*
 * Entry point of the MIDlet: on start it checks a record store for a saved activation code and
 * shows either the option list or an activation form. The list's select command dispatches on the
 * chosen entry's text to the reading, sending, SMS, help and about screens, and the list is passed
 * to each as the screen to return to. Codes typed on the activation form are checked at fixed
 * character positions and saved to the record store, replacing the previous store of the same
 * name. The static display and SMS port fields are set here and read by the other screens and
 * tasks.
 */
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class CNewsReadMidlet extends MIDlet implements CommandListener, ItemCommandListener {

	private ReadNewsForm reader;

	private SendNewsForm newsSender;

	private List menu;

	private Command exitCommand;

	private Command selectCommand;

	private Command backCommand;

	private Command linkCommand;

	/**
	 * Shared with the other screens and tasks, which switch screens through it; it is assigned in
	 * startApp and cleared in destroyApp, so it is null before start and after destruction.
	 */
	public static Display display;

	public static String smsPort;

	// for RMS
	private RecordStore recordStore = null;

	// for Activation
	private Form activationForm;

	private TextField codeField;

	private String timestamp;

	private Command activateCommand;

	/**
	 * An exception while loading the icons skips the rest of the try block, so selectCommand, the
	 * menu and the activation form stay null.
	 */
	public CNewsReadMidlet() {
		// initialize private variable
		activateCommand = new Command("Activate", Command.ITEM, 2);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		linkCommand = new Command("Link", Command.ITEM, 2);

		try {
			// load the menu icons
			Image icon_news = Image
					.createImage("/icons/news.png");
			Image icon_sms = Image.createImage("/icons/sms.png");
			Image icon_about = Image.createImage("/icons/about.png");

			// initialize menu
			selectCommand = new Command("Select", Command.ITEM, 1);
			menu = new List("OPTIONS", List.IMPLICIT);
			menu.append("Reading News", icon_news);
			menu.append("Sending News", icon_news);
			menu.append("Receive Msg", icon_sms);
			menu.append("Sending Msg", icon_sms);
			menu.append("Help", icon_about);
			menu.append("About", icon_about);
			// With this as the list's select command, picking an entry fires commandAction with
			// selectCommand, which then reads the highlighted index.
			menu.setSelectCommand(selectCommand);
			menu.setCommandListener(this);
			menu.addCommand(selectCommand);
			menu.addCommand(exitCommand);

			smsPort = getAppProperty("SMS-Port");

			// initialize activation form
			activationForm = new Form("Activation");
			// initialize activation code textField
			codeField = new TextField("Activation Code: ", "", 10,
					TextField.EMAILADDR);
			activationForm.append(codeField);
			activationForm
					.append("You can get the free activation code at http://www.newsreader.example/j2me.php?url=getCode.php&product=J2MECNewsRead for this application.\n");
			activationForm.addCommand(activateCommand);
			activationForm.setCommandListener(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Looks only at indices 1, 3, 5 and 7 and requires each to match a fixed letter; the other
	 * characters and anything after index 7, such as the saved timestamp suffix, are ignored. The
	 * code must be at least 8 characters long, otherwise substring throws.
	 */
	private boolean isValidCode(String code) {
		String str_B = code.substring(1, 2), str_I = code.substring(3, 4), str_T = code
				.substring(5, 6), str_S = code.substring(7, 8);
		new StringBuffer().append(str_B).append(str_I).append(str_T).append(
				str_S).toString();

		if (str_B.equals("R") && str_I.equals("S") && str_T.equals("N")
				&& str_S.equals("C")) {
			return true;
		}
		return false;
	}

	private void saveActivation(String code) {
		try {
			String rms_RSNC = "J2MECNewsRead";

			// Any existing store list triggers an attempt to drop this store, so each save leaves
			// a single record; a failed delete, for example when the store does not exist yet, is
			// ignored.
			if (RecordStore.listRecordStores() != null) {
				try {
					RecordStore.deleteRecordStore(rms_RSNC);
				} catch (Exception err) {
				}
			}

			timestamp = Calendar.getInstance().getTime().toString();
			recordStore = RecordStore.openRecordStore("J2MECNewsRead", true);
			// The record is the code, the separator :-: and the current time as text, so a code C
			// saved at time T is stored as C:-:T.
			String tmp_str = new StringBuffer().append(code).append(":-:")
					.append(timestamp).toString();
			byte[] tmp_record = tmp_str.getBytes();
			recordStore.addRecord(tmp_record, 0, tmp_record.length);
			tmp_str = new StringBuffer().append(tmp_str).append(" size: ")
					.append(tmp_record.length).toString();

			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true unless exactly one record exists and it fails isValidCode. With no record, as
	 * on first launch, it writes the placeholder 00000000 and still returns true; on the next
	 * launch that placeholder has 0 at indices 1, 3, 5 and 7, so the check fails and the
	 * activation form is shown. Exceptions raised before the check leave the result true.
	 */
	private boolean isActivated() {
		boolean value = true;
		try {
			// Records are read into this fixed 100-byte buffer, and len is the number of bytes
			// actually copied.
			byte[] record = new byte[100];
			int len;
			String tmp;
			recordStore = RecordStore.openRecordStore("J2MECNewsRead", true);
			tmp = new StringBuffer().append("ACTIVATION_TYPE has: ").append(
					recordStore.getNumRecords()).append(" record").toString();
			if (recordStore.getNumRecords() == 1) {
				for (int i = 1; i <= recordStore.getNumRecords(); ++i) {
					len = recordStore.getRecord(i, record, 0);
					tmp = new String(record, 0, len);
					new StringBuffer().append("Record #").append(i)
							.append(": ").append(tmp).toString();

					value = isValidCode(tmp);
				}
			}
			// if no activation code record
			else {
				saveActivation("00000000");
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return value;
	}

	// start application activation test and load the menu
	public void startApp() {
		// The display is fetched only once, because startApp can run again after a pause.
		if (display == null)
			display = Display.getDisplay(this);
		if (isActivated()) {
			display.setCurrent(menu);
		} else {
			display.setCurrent(activationForm);
		}
	}

	public void pauseApp() {
	}

	/**
	 * Clearing the static display leaves every screen that reads CNewsReadMidlet.display without
	 * it until startApp fetches it again.
	 */
	public void destroyApp(boolean b) {
		display = null;
		System.gc();
	}

	/**
	 * Handles only the About screen's hyperlink: it asks the platform to open the site, ignores
	 * any failure, then shuts the MIDlet down.
	 */
	public void commandAction(Command c, Item item) {
		if (c == linkCommand) {
			try {
				platformRequest("http://www.newsreader.example");
			} catch (Exception e) {
			}
			destroyApp(true);
			notifyDestroyed();
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Dispatches on the entry text, so the strings compared here must stay identical to those
		// appended to the menu.
		if (c == selectCommand) {
			String type = menu.getString(menu.getSelectedIndex());
			if (type.equals("Reading News")) {
				// The reading form is created once and reused, while the sending form below is
				// rebuilt on each selection.
				if (reader == null) {
					reader = new ReadNewsForm(menu);
				}
				display.setCurrent(reader);
			} else if (type.equals("Sending News")) {
				newsSender = new SendNewsForm(menu);
				display.setCurrent(newsSender);
			} else if (type.equals("Receive Msg")) {
				// Neither SMS form is made current here: SmsSendForm does that in its own refresh,
				// and SmsReceiveForm starts a thread from its constructor.
				new SmsReceiveForm(menu);
			} else if (type.equals("Sending Msg")) {
				new SmsSendForm(menu, "");
			} else if (type.equals("Help")) {
				Form help = new Form("CNewsRead Help");
				StringItem sItem = new StringItem("# key: ",
						"Switch between pinyin and hanzi mode.\n");
				sItem.setLayout(Item.LAYOUT_LEFT);
				help.append(sItem);
				help.append(new StringItem("Select key: ",
						"Confirm the cycled letter.\n"));
				help.append(new StringItem("2-9 key: ",
						"Cycle letter if in pinyin mode.\n"));
				help.append(new StringItem("1-9 key: ",
						"Choice hanzi if in hanzi mode.\n"));
				help.append(new StringItem("Note: ",
						"Letter will be auto confirmed after 3 sec.\n"));
				help.addCommand(backCommand);
				help.setCommandListener(this);
				display.setCurrent(help);
			} else if (type.equals("About")) {
				Form about = new Form("CNewsRead About");
				StringItem sItem = new StringItem(" CNewsRead v1.3 ", null);
				sItem.setLayout(Item.LAYOUT_CENTER);
				about.append(sItem);
				about.append(new StringItem("Author: ", "Minghua Li"));
				about.append(new StringItem("Date: ", "July 1, 2007\n"));
				StringItem linkItem = new StringItem(null,
						"http://www.newsreader.example\n", Item.HYPERLINK);
				linkItem.setItemCommandListener(this);
				linkItem.setDefaultCommand(linkCommand);
				about.append(linkItem);
				about.append(new StringItem(null, "=================\n"));

				// display support Chinese character
				char[] display_support = { 0x82f1, 0x6587, 0x624b, 0x673a,
						0x4e2d, 0x6587, 0x663e, 0x793a, 0x674e, 0x660e, 0x534e,
						0x5f00, 0x53d1, 0x652f, 0x6301, 0x0033, 0x0037, 0x0035,
						0x0034, 0x4e2a, 0x5e38, 0x7528, 0x6c49, 0x5b57, };
				// Each code point names an image resource by its lowercase hex form without
				// padding, so 0x0033 loads /font/33.png; images that fail to load are skipped.
				for (int i = 0; i < display_support.length; ++i) {
					try {
						String unicode = Integer
								.toHexString(display_support[i]);
						about.append(Image.createImage(new StringBuffer()
								.append("/font/").append(unicode)
								.append(".png").toString()));
					} catch (IOException IOE) {
					}
				}

				about.addCommand(backCommand);
				about.setCommandListener(this);
				display.setCurrent(about);
			}
		} else if (c == backCommand) {
			// Back from the help and about screens returns to the option list.
			display.setCurrent(menu);
		} else if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (c == activateCommand) {
			// the code must be 8 characters long
			if (codeField.size() != 8) {
				// An Alert set as current returns to the activation form when its 3-second timeout
				// ends, so the user can type the code again.
				Alert errorMessage = new Alert("Activation Code",
						"Activation Code should be 8 digits", null,
						AlertType.ERROR);
				errorMessage.setTimeout(3000);
				display.setCurrent(errorMessage);
				return;
			}

			// On success the code is stored, so isActivated accepts it on the next launch.
			if (isValidCode(codeField.getString())) {
				// Store the activation code
				saveActivation(codeField.getString());
				display.setCurrent(menu);
			} else {
				Alert errorMessage = new Alert("Activation Code",
						"Invalid activation code", null, AlertType.ERROR);
				errorMessage.setTimeout(2000);
				display.setCurrent(errorMessage);
				return;
			}
		}
	}

}
