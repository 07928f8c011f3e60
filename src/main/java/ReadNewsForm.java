import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ReadNewsForm extends Form implements CommandListener
{
	private TextField urlField;
	private Displayable returnScreen;
	/**
	 * infoForm carries both the waiting and the error text; its Ok command returns to this form.
	 */
	private Form infoForm, selfForm;
	private String enteredUrl;
	/**
	 * Set by ReadNewsTask from the worker thread before the canvas is built.
	 */
	private char[] newsChars;
	private Command backCommand = new Command("Back", Command.BACK, 1),
			readCommand = new Command("Read", Command.BACK, 2),
			okCommand = new Command("Ok", Command.OK, 3);

	public ReadNewsForm(Displayable previousScreen)
	{
		super("Read News From Server - ");
		returnScreen = previousScreen;
		urlField = new TextField("Read news from: ",
				"http://news.example/CSMS/g2u.php?f=news", 50,
				TextField.URL);
		infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
		selfForm = this;

		addCommand(backCommand);
		addCommand(readCommand);
		append(urlField);

		setCommandListener(this); // ready to rock in user's world!
		CNewsReadMidlet.display.setCurrent(this);
	}

	public final void commandAction(Command cmd, Displayable display)
	{
		if (cmd == readCommand)
		{
			enteredUrl = urlField.getString();
			if (enteredUrl.toLowerCase().startsWith("http://"))
			{
				infoForm.deleteAll();
				infoForm.append("Reading, please wait... \n");
				CNewsReadMidlet.display.setCurrent(infoForm);
				(new Thread(new ReadNewsTask(this))).start();
			} else
			{
				infoForm.deleteAll();
				infoForm.append("Missing http:// ?");
				CNewsReadMidlet.display.setCurrent(infoForm);
			}
		} // end if readCommand
		else if (cmd == backCommand)
			CNewsReadMidlet.display.setCurrent(returnScreen);
		else if (cmd == okCommand)
			CNewsReadMidlet.display.setCurrent(this);
	} // end commandAction

	/**
	 * Sends a GET and throws IOException unless the status is 200 and the content type is exactly
	 * "text/html"; a type such as "text/html; charset=utf-8" therefore fails. The body is decoded
	 * as UTF-8.
	 */
	public final static char[] fetchText(String urlString)
			throws IOException
	{
		HttpConnection c = null;
		InputStreamReader isr = null;
		int responseCode = 0, ch;
		try
		{
			c = (HttpConnection) Connector.open(urlString);
			if ((responseCode = c.getResponseCode()) != HttpConnection.HTTP_OK)
				throw new IOException("HTTP Response Code = "
						+ responseCode);
			String type = c.getType();
			if (!type.equals("text/html"))
				throw new IOException("Expecting text/html, received "
						+ type);

			isr = new InputStreamReader(c.openInputStream(), "UTF-8");

			StringBuffer sb = new StringBuffer();
			// Reads one char at a time until -1.
			while ((ch = isr.read()) >= 0)
				sb.append((char) ch);
			String str = sb.toString();
			char[] chars = str.toCharArray();

			return chars;
		} finally
		{
			// The reader is closed before the connection, on success and on failure alike.
			if (isr != null)
				isr.close();
			if (c != null)
				c.close();
		}
	} // end fetchText

	static char[] setNewsChars(ReadNewsForm rf, char[] nct)
	{
		rf.newsChars = nct;
		return nct;
	}

	static String getEnteredUrl(ReadNewsForm rf)
	{
		return rf.enteredUrl;
	}

	static Form getSelfForm(ReadNewsForm rf)
	{
		return rf.selfForm;
	}

	static char[] getNewsChars(ReadNewsForm rf)
	{
		return rf.newsChars;
	}

	static Form getInfoForm(ReadNewsForm rf)
	{
		return rf.infoForm;
	}
}
