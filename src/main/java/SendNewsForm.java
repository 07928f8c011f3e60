import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SendNewsForm extends Form implements CommandListener
{
	private TextField urlField;
	private Displayable returnScreen;
	private Form infoForm, selfForm;
	private String serverUrl;
	/**
	 * Stored through setPayload; postPayload posts whatever array it is given.
	 */
	private byte[] payload;
	private char[] newsChars;
	private Command backCommand = new Command("Back", Command.BACK, 1),
			sendCommand = new Command("Send", Command.BACK, 2),
			okCommand = new Command("Ok", Command.OK, 3),
			enterNewsCommand = new Command("Enter News", Command.BACK, 2);

	public SendNewsForm(Displayable previousScreen)
	{
		super("Send News To Server - ");
		returnScreen = previousScreen;

		serverUrl = "http://news.example/CSMS/handleNews.php";
		urlField = new TextField("Send news to: ", serverUrl, 80,
				TextField.URL | TextField.UNEDITABLE);

		infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);

		selfForm = this;
		append(urlField);
		// refreshForm also sets the command listener and makes this form current.
		refreshForm();
	}

	public final void setNewsChars(char[] chars)
	{
		this.newsChars = chars;
	}

	public final void refreshForm()
	{
		serverUrl = "http://news.example/CSMS/handleNews.php";
		// Send reads its URL from urlField, so this fixed value is what it checks.
		urlField = new TextField("Send news to: ", serverUrl, 80,
				TextField.URL | TextField.UNEDITABLE);

		String payloadLength = "0";
		if (!(newsChars == null || newsChars.length == 0))
			payloadLength = String.valueOf(newsChars.length);
		addCommand(backCommand);
		removeCommand(sendCommand);
		removeCommand(enterNewsCommand);

		// Reference comparison: true only while the literal above is kept, i.e. newsChars is null
		// or empty. For example, 12 chars give "12", so the length is shown and Send is offered.
		if (payloadLength == "0")
			addCommand(enterNewsCommand);
		else
		{
			append(new StringItem("News Len: ", payloadLength));
			addCommand(sendCommand);
		}
		setCommandListener(this); // ready to rock in user's world!
		CNewsReadMidlet.display.setCurrent(this);
	} // end refreshForm

	public final void commandAction(Command cmd, Displayable display)
	{
		if (cmd == sendCommand)
		{
			serverUrl = urlField.getString();
			if (serverUrl.toLowerCase().startsWith("http://"))
			{
				// The user is returned to the previous screen before the send thread starts.
				CNewsReadMidlet.display.setCurrent(returnScreen);
				(new Thread(new SendNewsTask(this))).start();
			} else
			{
				infoForm.deleteAll();
				infoForm.append("Missing http:// ?");
				CNewsReadMidlet.display.setCurrent(infoForm);
			}
		} // end if sendCommand
		else if (cmd == backCommand)
			CNewsReadMidlet.display.setCurrent(returnScreen);
		else if (cmd == okCommand)
			CNewsReadMidlet.display.setCurrent(returnScreen);
		else if (cmd == enterNewsCommand)
		{
			// Passing this form as the target makes the canvas deliver its chars here; the null
			// means the SMS form is not used.
			PinyinInputCanvas pcc = new PinyinInputCanvas(this.selfForm, this,
					null);
			CNewsReadMidlet.display.setCurrent(pcc);
		} // end command actions
	} // end commandAction

	/**
	 * Posts pl with Content-Length set to its length and accepts status 200 or 100. Any
	 * IOException, including a bad status, is shown in infoForm in place of the reply.
	 */
	public final void postPayload(byte[] pl, String sUrl)
	{
		HttpConnection c = null;
		DataInputStream i = null;
		OutputStream o = null;
		StringBuffer b;
		int rc, ch;
		try
		{
			c = (HttpConnection) Connector.open(sUrl, Connector.READ_WRITE);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			c.setRequestProperty("Content-Type", "image/png");
			c.setRequestProperty("Content-Length",
					String.valueOf(pl.length));
			o = c.openOutputStream();
			o.write(pl);
			rc = c.getResponseCode();
			if (rc != HttpConnection.HTTP_OK && rc != 100)
			{
				throw new IOException("HTTP response code: " + rc);
			}

			i = c.openDataInputStream();

			b = new StringBuffer();
			// Each byte becomes one char, so multi-byte UTF-8 text in the reply is not decoded.
			while ((ch = i.read()) != -1)
			{
				b.append((char) ch);
			}

			infoForm.deleteAll();
			infoForm.append(b.toString());
			CNewsReadMidlet.display.setCurrent(infoForm);
		} // end of try block
		catch (IOException ioe)
		{
			infoForm.deleteAll();
			infoForm.append("Error - Exception:\n" + ioe.toString());
			CNewsReadMidlet.display.setCurrent(infoForm);
		} finally
		{
			try
			{
				if (i != null)
					i.close();
				if (o != null)
					o.close();
				if (c != null)
					c.close();
			} catch (IOException e)
			{
			}
		}
	} // end postPayload()

	/**
	 * These static accessors give code outside an instance access to its private state.
	 */
	static Form getInfoForm(SendNewsForm snf)
	{
		return snf.infoForm;
	}

	static byte[] setPayload(SendNewsForm snf, byte[] pl)
	{
		return snf.payload = pl;
	}

	static char[] getNewsChars(SendNewsForm snf)
	{
		return snf.newsChars;
	}

	static byte[] getPayload(SendNewsForm snf)
	{
		return snf.payload;
	}

	static String getServerUrl(SendNewsForm snf)
	{
		return snf.serverUrl;
	}
}
