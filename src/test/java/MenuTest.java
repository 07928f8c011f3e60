/*
 * JUnit tests that start the MIDlet through Phone before each test, then check the OPTIONS menu,
 * the Activation form and the Help and About screens. Each step drives the emulator as a user
 * would: select picks a menu row and presses Select, Phone.waitFor polls until a screen with the
 * given title is current, and Phone.command fires a labelled command. The About test reads Item's
 * private commandListener and defaultCommand fields by reflection, so it can fire the link item's
 * command with no key press.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest {

	@Before
	public void start() {
		Phone.start();
	}

	@Test
	public void startShowsTheMenuAndExitEndsTheMidlet() {
		List menu = (List) Phone.current();
		String[] entries = { "Reading News", "Sending News", "Receive Msg", "Sending Msg", "Help", "About" };
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], menu.getString(i));
			assertNotNull(menu.getImage(i));
		}
		// Phone.commands sorts the labels alphabetically, so this string means exactly two
		// commands, Exit and Select.
		assertEquals("Exit Select", Phone.commands());
		Phone.command("Exit");
		// Once the MIDlet ends, MicroEmulator's Launcher becomes the current MIDlet, which is how
		// the test sees that Exit worked.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void laterStartAsksForActivationAndRefusesWrongCodes() throws Exception {
		// startApp is called again on the MIDlet that is already running, and the test expects the
		// Activation form to appear instead of the menu.
		MIDletBridge.getMIDletAccess().startApp();
		Form activation = (Form) Phone.waitFor("Activation");
		TextField code = (TextField) activation.get(0);
		// Four digits break the length rule, so the first alert reports the length and not the
		// code's value.
		code.setString("1234");
		Phone.command("Activate");
		assertEquals("Activation Code should be 8 digits", ((Alert) Phone.waitFor("Activation Code")).getString());
		// The test puts the form back on screen itself before it tries the second code.
		Phone.display().setCurrent(activation);
		Phone.waitFor("Activation");
		// Eight digits pass the length rule, so this alert comes from checking the code itself.
		code.setString("12345678");
		Phone.command("Activate");
		assertEquals("Invalid activation code", ((Alert) Phone.waitFor("Activation Code")).getString());
	}

	@Test
	public void helpAndAboutOpenFromTheMenuAndBackReturns() throws Exception {
		// Row 4 is Help and row 5 is About, in the menu order asserted by the first test.
		select(4);
		assertTrue(Phone.text((Form) Phone.waitFor("CNewsRead Help")).indexOf("Switch between pinyin and hanzi mode.") >= 0);
		Phone.command("Back");
		Phone.waitFor("OPTIONS");

		select(5);
		Form about = (Form) Phone.waitFor("CNewsRead About");
		int glyphs = 0;
		StringItem link = null;
		for (int i = 0; i < about.size(); i++) {
			// Any item that is not an ImageItem is cast to StringItem. The link is the item whose
			// text is the site line, including its trailing newline.
			if (about.get(i) instanceof ImageItem)
				glyphs++;
			else if ("http://www.newsreader.example\n".equals(((StringItem) about.get(i)).getText()))
				link = (StringItem) about.get(i);
		}
		// Each character of the support line is its own ImageItem, so the count must be exactly
		// 24.
		assertEquals("every character of the support line has a glyph", 24, glyphs);
		Phone.command("Back");
		Phone.waitFor("OPTIONS");

		select(5);
		Phone.waitFor("CNewsRead About");
		((ItemCommandListener) field(link, "commandListener")).commandAction((Command) field(link, "defaultCommand"), link);
		// Firing the link's default command ends the MIDlet, and the Launcher becomes current
		// again.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	/**
	 * Waits for OPTIONS first, so a caller can use it right after Back. NewsTest, PinyinTest and
	 * SmsTest use it too.
	 */
	static void select(int index) {
		((List) Phone.waitFor("OPTIONS")).setSelectedIndex(index, true);
		Phone.command("Select");
	}

	/**
	 * Looks the field up on Item itself, because private fields are not inherited. It therefore
	 * works for any subclass, such as StringItem.
	 */
	private static Object field(Item item, String name) throws Exception {
		Field f = Item.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(item);
	}
}
