/*
 * Tests for reading and sending news over HTTP, and for how NewsPageCanvas pages its text. Before
 * each test, two UTF-8 news files are written to a temporary folder and NewsServer is started on
 * that folder. The JVM's http.proxyHost and http.proxyPort then point at the server, so HTTP
 * requests for news.example reach it, and only after that does Phone start the MIDlet. The text a
 * news page holds is read from NewsPageCanvas's private textChars by reflection, and the server is
 * stopped after each test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class NewsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	private String longText;

	@Before
	public void start() throws Exception {
		// The first line, 长文, is what the server's index lists for news2. It is followed by 1000
		// consecutive code points from U+4E00, which is enough text to need more than one page.
		StringBuffer b = new StringBuffer("长文\n");
		for (int i = 0; i < 1000; i++)
			b.append((char) ('\u4e00' + i));
		longText = b.toString();
		write("news1.txt", "第一条新闻");
		write("news2.txt", longText);
		// Port 0 lets the system pick a free port. The real port is read back from getAddress for
		// the proxy setting.
		server = NewsServer.start(folder.getRoot(), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Phone.start();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void readNewsPagesThroughTheTextAndBackReturnsToTheUrlForm() throws Exception {
		// f=news2 makes the server answer with the contents of news2.txt, which is longText.
		ReadNewsForm reader = openReader("http://news.example/CSMS/g2u.php?f=news2");
		Phone.command("Read");
		waitForText(longText);
		// While the news page is shown, the reader's INFO form still holds the progress text of
		// the fetch.
		assertTrue(Phone.text(ReadNewsForm.getInfoForm(reader)).startsWith("Reading, please wait..."));
		// No PageUp is offered on the first page.
		assertEquals("Back Done PageDown", Phone.commands());
		Phone.command("PageDown");
		assertTrue(Phone.commands().indexOf("PageUp") >= 0);
		Phone.command("Back");
		// Back returns to the very same ReadNewsForm object, not to a new one.
		assertSame(reader, Phone.waitFor("Read News From Server - "));
	}

	@Test
	public void readNewsShowsErrorsOnInfo() throws Exception {
		ReadNewsForm reader = openReader("news.example/CSMS/g2u.php?f=news");
		Phone.command("Read");
		Phone.waitForText("INFO", "Missing http:// ?");
		Phone.command("Ok");
		((TextField) reader.get(0)).setString("http://news.example/CSMS/g2u.php?f=news9");
		// news9.txt does not exist, so NewsServer answers 404 and the reader shows that status
		// code.
		Phone.command("Read");
		Phone.waitForText("INFO", "HTTP Response Code = 404");
		Phone.command("Ok");
		// Once the server is stopped, nothing answers on the proxy port, so the third Read ends in
		// an IOException.
		server.stop(0);
		Phone.waitFor("Read News From Server - ");
		Phone.command("Read");
		Phone.waitForText("INFO", "Error - IOException:");
	}

	@Test
	public void digitKeyFetchesThatNewsUntilDone() throws Exception {
		// f=news asks for the index, one line "N: first line of item N" per stored item.
		openReader("http://news.example/CSMS/g2u.php?f=news");
		Phone.command("Read");
		// news1 has no newline, so its whole text is listed; for news2 only the part before the
		// first newline is listed.
		String index = "1: 第一条新闻\n2: 长文\n";
		waitForText(index);
		// Digit 1 fetches news1 and shows it with only Done offered. Done then brings the index
		// back, with Back.
		Phone.key(Canvas.KEY_NUM1);
		waitForText("第一条新闻");
		assertEquals("Done", Phone.commands());
		Phone.command("Done");
		assertEquals(index, text(Phone.current()));
		assertEquals("Back", Phone.commands());
	}

	@Test
	public void sendNewsPostsTheEnteredHanziAndReadNewsReadsThem() throws Exception {
		// Row 1 of OPTIONS is Sending News.
		MenuTest.select(1);
		Phone.waitFor("Send News To Server - ");
		assertEquals("Back Enter News", Phone.commands());
		PinyinTest.enterMa("Send News To Server - ", "News Len: 1");
		assertEquals("Back Send", Phone.commands());
		Phone.command("Send");
		// news1 and news2 already exist, so the server counts 2 items and stores the post as
		// news3.
		Phone.waitForText("INFO", "Stored as news3");
		Phone.command("Ok");
		// The stored bytes decode as UTF-8 to 妈, so the MIDlet sent the hanzi encoded as UTF-8.
		assertEquals("妈", new String(Files.readAllBytes(new File(folder.getRoot(), "news3.txt").toPath()), StandardCharsets.UTF_8));

		openReader("http://news.example/CSMS/g2u.php?f=news3");
		Phone.command("Read");
		waitForText("妈");
	}

	@Test
	public void newsPageCanvasPagesAndRestores() throws Exception {
		NewsPageCanvas page = show(new char[0]);
		// The test allows one 16-pixel cell per character. A 240 by 320 canvas, for example, would
		// hold 15 * 20 = 300 characters.
		int perPage = (page.getWidth() / 16) * (page.getHeight() / 16);

		// One character fewer than a full page fits on a single page, so only Back is offered.
		show(new char[perPage - 1]);
		assertEquals("Back", Phone.commands());

		// 2 * perPage + 1 characters fill three pages. The middle page offers both PageDown and
		// PageUp but no Done, and the last page offers no PageDown.
		page = show(new char[2 * perPage + 1]);
		assertEquals("Back Done PageDown", Phone.commands());
		Phone.command("PageDown");
		assertEquals("Back PageDown PageUp", Phone.commands());
		Phone.command("PageDown");
		assertEquals("Back Done PageUp", Phone.commands());
		// Two PageUps lead back to the first page, which offers the same commands as at the start.
		Phone.command("PageUp");
		Phone.command("PageUp");
		assertEquals("Back Done PageDown", Phone.commands());

		// fetched news hides Back until Done restores the first text
		page = show("abc".toCharArray());
		// New text of three pages with Back hidden is the state a fetched news item leaves. Only
		// Done and PageDown remain, and Done restores the text the canvas was built with.
		NewsPageCanvas.setTextChars(page, new char[3 * perPage]);
		NewsPageCanvas.setBackAllowed(page, false);
		NewsPageCanvas.repaginate(page);
		assertEquals("Done PageDown", Phone.commands());
		Phone.command("Done");
		assertEquals("abc", text(page));
		assertEquals("Back", Phone.commands());
	}

	private static NewsPageCanvas show(char[] text) {
		// The new canvas is expected to make itself current. The loop polls for up to 5 seconds
		// and returns the canvas even if it never appeared, so the next assertion is what fails.
		NewsPageCanvas page = new NewsPageCanvas(Phone.current(), text, "Display News");
		for (int i = 0; i < 100 && Phone.current() != page; i++)
			Phone.sleep(50);
		return page;
	}

	private ReadNewsForm openReader(String url) {
		// Opens Reading News, row 0, and replaces the URL in text field 0. Pressing Read is left
		// to the caller.
		MenuTest.select(0);
		ReadNewsForm reader = (ReadNewsForm) Phone.waitFor("Read News From Server - ");
		((TextField) reader.get(0)).setString(url);
		return reader;
	}

	/** Waits until the current screen is the news page showing this text. */
	private static void waitForText(String text) throws Exception {
		// Polls up to 100 times 100 ms and compares the canvas's whole text, not a prefix of it.
		for (int i = 0; i < 100; i++) {
			Displayable d = Phone.current();
			if (d instanceof NewsPageCanvas && text.equals(text(d)))
				return;
			Phone.sleep(100);
		}
		throw new AssertionError("No news page showing " + text);
	}

	private static String text(Displayable page) throws Exception {
		// Reads the whole private text array, whichever page is currently shown.
		Field f = NewsPageCanvas.class.getDeclaredField("textChars");
		f.setAccessible(true);
		return new String((char[]) f.get(page));
	}

	private void write(String name, String text) throws Exception {
		// Writes UTF-8, which is the encoding NewsServer reads the items in.
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
