import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CNewsReadMidlet in MicroEmulator, headless, on a fresh memory record store, and drives its screens as a user does. */
final class Phone {

	static void start() {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--impl", "SmsNetwork", "CNewsReadMidlet" });
		waitFor("OPTIONS");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Waits until the current screen has this title, and returns it. */
	static Displayable waitFor(String title) {
		for (int i = 0; i < 100; i++) {
			Displayable d = current();
			if (d != null && title.equals(d.getTitle()))
				return d;
			sleep(100);
		}
		throw new AssertionError("No screen titled " + title + "; current: " + current() + " " + (current() == null ? "" : current().getTitle()));
	}

	/** Waits until the current form's text contains the given text, and returns the form text. */
	static String waitForText(String title, String text) {
		for (int i = 0; i < 100; i++) {
			String shown = text((Form) waitFor(title));
			if (shown.indexOf(text) >= 0)
				return shown;
			sleep(100);
		}
		throw new AssertionError(title + " never showed " + text + ": " + text((Form) current()));
	}

	static String text(Form form) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			b.append(item.getLabel() == null ? "" : item.getLabel());
			if (item instanceof StringItem)
				b.append(((StringItem) item).getText());
			b.append('\n');
		}
		return b.toString();
	}

	/**
	 * The labels of the commands the current screen offers, in alphabetical order. They are read on
	 * the event thread right after it paints the screen, since paint rebuilds them.
	 */
	static String commands() {
		final java.util.TreeSet<String> labels = new java.util.TreeSet<String>();
		onEventThread(new Runnable() {
			public void run() {
				display().paint(Image.createImage(240, 320).getGraphics());
				for (Object c : commandList(current()))
					labels.add(((Command) c).getLabel());
			}
		});
		return String.join(" ", labels);
	}

	static void command(final String label) {
		final Displayable d = current();
		final Command[] found = new Command[1];
		String offered = commands();
		onEventThread(new Runnable() {
			public void run() {
				for (Object c : commandList(d))
					if (((Command) c).getLabel().equals(label))
						found[0] = (Command) c;
			}
		});
		if (found[0] == null)
			throw new AssertionError(d.getTitle() + " offers no " + label + ", only " + offered);
		display().commandAction(found[0], d);
		waitForEvents();
	}

	/** Presses a key and waits until the emulator has handled it. */
	static void key(int keyCode) {
		display().keyPressed(keyCode);
		waitForEvents();
	}

	static void waitForEvents() {
		onEventThread(new Runnable() {
			public void run() {
			}
		});
	}

	/** Runs this on the emulator's event thread after the events before it, and waits for it. */
	private static void onEventThread(final Runnable action) {
		final CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				action.run();
				done.countDown();
			}
		});
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static Vector commandList(Displayable d) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector) m.invoke(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
