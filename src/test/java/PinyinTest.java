import static org.junit.Assert.*;

import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PinyinTest {

	private SmsSendForm form;

	@Before
	public void openTheCanvasFromSendingMsg() {
		Phone.start();
		MenuTest.select(3);
		form = (SmsSendForm) Phone.waitFor("Send SMS To - ");
		Phone.command("Enter News");
		enter(new int[0]);
	}

	/** Presses these keys on the pinyin canvas once it is shown. */
	static void enter(int[] keys) {
		for (int i = 0; i < 100 && !(Phone.current() instanceof PinyinInputCanvas); i++)
			Phone.sleep(50);
		for (int i = 0; i < keys.length; i++)
			Phone.key(keys[i]);
	}

	/** Enters 妈 (m, a, then the first candidate) from a form's Enter News, and waits for the form to count it. */
	static void enterMa(String formTitle, String length) {
		Phone.command("Enter News");
		enter(new int[] { Canvas.KEY_NUM6, -5, Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_NUM0 });
		Phone.command("Done");
		Phone.waitForText(formTitle, length);
	}

	@Test
	public void enteredHanziReachTheForm() {
		enter(new int[] { Canvas.KEY_NUM6 });
		assertEquals("Enter PinYin: m", title());
		Phone.sleep(3300); // the letter commits by itself
		enter(new int[] { Canvas.KEY_NUM2, Canvas.KEY_POUND });
		assertEquals("Select Hanzi: ma", title());
		assertTrue(Phone.commands().indexOf(">>>") >= 0);
		Phone.command(">>>");
		assertTrue(Phone.commands().indexOf("<<<") >= 0);
		Phone.command("<<<");
		// keys 6 and 2 go on from where their cycles stopped: n, o, m and b, c, a
		enter(new int[] { Canvas.KEY_NUM0, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, -5, Canvas.KEY_NUM2,
				Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_NUM1 });
		assertEquals("Enter PinYin: ", title());
		Phone.command("Done");
		Phone.waitForText("Send SMS To - ", "SMS Len: 2");
		assertEquals("妈麻", new String(SmsSendForm.getPayload(form)));
	}

	@Test
	public void keysCyclePagesAndDeleteFollowTheirRules() throws Exception {
		// each key cycles its own letters
		enter(new int[] { Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7 });
		assertEquals("Enter PinYin: s", title());
		enter(new int[] { Canvas.KEY_NUM7, Canvas.KEY_NUM9 });
		assertEquals("Enter PinYin: w", title());
		enter(new int[] { Canvas.KEY_NUM7 });
		assertEquals("Enter PinYin: q", title());
		Phone.command("Delete");
		assertEquals("Enter PinYin: ", title());

		// a syllable with no candidates stays in pinyin mode
		enter(new int[] { Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, -5, Canvas.KEY_NUM4, Canvas.KEY_NUM4,
				Canvas.KEY_NUM4, -5, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_POUND });
		assertEquals("Enter PinYin: iii", title());
		Phone.command("Delete");
		Phone.command("Delete");
		assertEquals("Enter PinYin: i", title());
		Phone.command("Delete");

		// yi's candidates end in a short page; a digit beyond it is ignored
		String yi = candidates("yi");
		enter(new int[] { Canvas.KEY_NUM9, Canvas.KEY_NUM9, -5, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4,
				Canvas.KEY_POUND });
		assertEquals("Select Hanzi: yi", title());
		int perPage = (Integer) field("itemsPerPage");
		int pages = 1;
		while (Phone.commands().indexOf(">>>") >= 0) {
			Phone.command(">>>");
			pages++;
		}
		int lastPage = yi.length() - (pages - 1) * perPage;
		assertTrue("the last page is short", lastPage > 0 && lastPage < perPage);
		Phone.key(Canvas.KEY_NUM0 + lastPage);
		assertEquals("Select Hanzi: yi", title());
		Phone.key(Canvas.KEY_NUM0 + lastPage - 1);
		assertEquals("Enter PinYin: ", title());
		assertEquals(yi.charAt(yi.length() - 1), ((char[]) field("selectedChars"))[0]);

		// Delete takes the pending letter, then the pinyin letters, then the last hanzi
		enter(new int[] { Canvas.KEY_NUM6, -5, Canvas.KEY_NUM2 });
		assertEquals("Enter PinYin: ma", title());
		Phone.command("Delete");
		assertEquals("Enter PinYin: m", title());
		Phone.command("Delete");
		assertEquals(1, field("selectedCount"));
		Phone.command("Delete");
		assertEquals(0, field("selectedCount"));
		Phone.command("Done");
		Phone.waitFor("Send SMS To - ");
		assertEquals("Back Enter News", Phone.commands());
	}

	private static Object field(String name) throws Exception {
		java.lang.reflect.Field f = PinyinInputCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Phone.current());
	}

	private static String title() {
		return Phone.current().getTitle();
	}

	private static String candidates(String syllable) throws Exception {
		Reader r = new InputStreamReader(PinyinTest.class.getResourceAsStream("/pinyin/" + syllable), "UTF-8");
		StringBuffer b = new StringBuffer();
		for (int c; (c = r.read()) >= 0;)
			b.append((char) c);
		return b.toString();
	}
}
