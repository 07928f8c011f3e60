/*
 * Lets the user upload prepared news text to a fixed server URL with HTTP POST and shows the
 * server's reply. showMenu lays out the form. With no text set it offers Enter News, which opens a
 * SendNewsForm behind a PinyinInputCanvas. Once setNewsText has supplied non-empty text, it shows
 * the length and offers Send. Send encodes the text as UTF-8 and posts it from a background
 * thread, and the reply body or error is written to the shared infoForm, which is then made
 * current. Back and Ok both return to the screen given at construction.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class NewsSendScreen extends Form implements CommandListener {

	// types of commands
	final Command backCommand = new Command("Back", Command.BACK, 1);
	final Command sendCommand = new Command("Send", Command.BACK, 2);
	final Command okCommand = new Command("Ok", Command.OK, 3);
	final Command enterNewsCommand = new Command("Enter News", Command.BACK, 2);

	private TextField urlField;

	// menu
	private Displayable previousScreen;
	/**
	 * Shared result screen for progress, the server reply and errors; each use clears it with
	 * deleteAll first.
	 */
	private Form infoForm;
	private String serverUrl;

	// news to send
	private char[] newsText;
	/**
	 * UTF-8 bytes of newsText, built on the send thread just before posting.
	 */
	private byte[] payload;

	public NewsSendScreen(Displayable displayable) {
		super("Send News To Server - ");
		previousScreen = displayable;
		// user input form arguments
		serverUrl = "http://news-server.example/CSMS/handleNews.php";
		// The field is UNEDITABLE, so the URL that Send reads back is the one set in code.
		urlField = new TextField("Send news to: ", serverUrl, 80,
				TextField.URL | TextField.UNEDITABLE);
		// menu
		infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
		append(urlField);
		// The constructor runs showMenu while newsText is still null, so the first layout offers
		// Enter News.
		showMenu();
	}

	/**
	 * set news to send
	 * 
	 * @param text
	 */
	public final void setNewsText(char[] text) {
		// Stores the array as given; showMenu must run afterwards for the form to show the length
		// and Send.
		newsText = text;
	}

	/**
	 * Show News Send Menu
	 * 
	 */
	public final void showMenu() {

		serverUrl = "http://news-server.example/CSMS/handleNews.php";
		urlField = new TextField("Send news to: ", serverUrl, 80,
				TextField.URL | TextField.UNEDITABLE);

		String newsLength = "0";
		// A null or empty array leaves the literal "0", and the reference comparison below relies
		// on that to choose Enter News.
		if (newsText != null) {
			if (newsText.length != 0) {
				newsLength = String.valueOf(newsText.length);
			}
		}

		// menu
		addCommand(backCommand);
		// Both commands are removed first so Send and Enter News are never both present when
		// showMenu runs again.
		removeCommand(sendCommand);
		removeCommand(enterNewsCommand);
		if (newsLength == "0") {
			addCommand(enterNewsCommand);
		} else {
			append(new StringItem("News Len: ", newsLength));
			addCommand(sendCommand);
		}
		setCommandListener(this);
		CNewsReadMidlet.display.setCurrent(this);
	}

	/**
	 * Command Responses
	 */
	public final void commandAction(Command command, Displayable displayable) {

		if (command == sendCommand) {
			serverUrl = urlField.getString();
			if (serverUrl.toLowerCase().startsWith("http://")) {
				Thread doHttpPost = new Thread(new Runnable() {
					public final void run() {
						infoForm.deleteAll();
						infoForm.append("Sending, please wait... \n");
						CNewsReadMidlet.display.setCurrent(infoForm);
						try {
							// UTF-8 can produce several bytes per char, so the payload length, not
							// the char count, becomes the Content-Length.
							payload = new String(newsText).getBytes("UTF8");
							postNews(payload, serverUrl);
						}

						catch (UnsupportedEncodingException ex) {
							infoForm.deleteAll();
							infoForm.append("UTF8 UnsupportedEncodingException");
							CNewsReadMidlet.display.setCurrent(infoForm);
						}

					}

				});

				doHttpPost.start();
				// The post continues in the background, and its thread sets infoForm current at
				// the start and again at the end.
				CNewsReadMidlet.display.setCurrent(previousScreen);
			} else {
				infoForm.deleteAll();
				infoForm.append("Missing http:// ?");
				CNewsReadMidlet.display.setCurrent(infoForm);
			}
		} else if (command == backCommand) {
			CNewsReadMidlet.display.setCurrent(previousScreen);

		} else if (command == okCommand) {
			CNewsReadMidlet.display.setCurrent(previousScreen);

		} else if (command == enterNewsCommand) {
			SendNewsForm sendForm = new SendNewsForm(previousScreen);
			PinyinInputCanvas pinyinCanvas = new PinyinInputCanvas(sendForm, sendForm, null);
			CNewsReadMidlet.display.setCurrent(pinyinCanvas);
		}

	}

	/**
	 * http post
	 * 
	 * @param payload
	 *            data array
	 * @param urlname
	 *            url string
	 */
	public final void postNews(byte[] payload, String urlname) {
		HttpConnection httpConn = null;
		OutputStream outputStream = null;
		DataInputStream dis = null;
		try {

			// get connn
			httpConn = (HttpConnection) Connector.open(urlname,
					Connector.READ_WRITE);
			httpConn.setRequestMethod(HttpConnection.POST);
			httpConn.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			httpConn.setRequestProperty("Content-Type", "image/png");
			httpConn.setRequestProperty("Content-Length", String
					.valueOf(payload.length));

			// write out the payload
			outputStream = httpConn.openOutputStream();
			outputStream.write(payload);

			// getResponseCode completes the request and waits for the status line; any code other
			// than 200 or 100 becomes an IOException and so an error message.
			int rc = httpConn.getResponseCode();
			// accept 200 (OK) and 100 (Continue)
			if (rc != HttpConnection.HTTP_OK && rc != 100) {
				throw new IOException("HTTP response code: " + rc);
			}

			dis = httpConn.openDataInputStream();
	        int ch;
	        StringBuffer buf = new StringBuffer();
	        while ((ch = dis.read()) != -1) {
	            // Each byte becomes one char, so the reply is shown byte for byte without
	            // decoding.
	            buf.append((char) ch);
	        }		
	        infoForm.deleteAll();
			infoForm.append(buf.toString());		
			CNewsReadMidlet.display.setCurrent(infoForm);
		} catch (IOException e) {
			infoForm.deleteAll();
			infoForm.append("Error - Exception:\n" + e.toString());
			CNewsReadMidlet.display.setCurrent(infoForm);
		} finally {
			// Closes the streams and connection in reverse order of opening; close failures are
			// ignored so the displayed result stays.
			try {
				if (dis != null)
					dis.close();
				if (outputStream != null)
					outputStream.close();
				if (httpConn != null)
					httpConn.close();
			} catch (IOException e) {
			}
		}

	}

}
