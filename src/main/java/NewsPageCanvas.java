/*
 * Shows a char array as pages of 16x16 glyph images on a grid sized from the canvas, each char
 * drawn from a PNG resource named by its hex code. paginate works out the grid and page count, and
 * paint draws the current page and then rebuilds the commands from the page position and
 * backAllowed. A digit key 1-9 (or key -5) stores selectedDigit and starts a FetchNewsTask thread,
 * which reads that digit and, under the canvas lock, swaps in the fetched text and repaginates.
 * Done restores the constructor's text. The static accessors give FetchNewsTask access to private
 * state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NewsPageCanvas extends Canvas implements CommandListener
{
	/**
	 * Read once in the constructor; paginate and paint both use these, so a later size change is
	 * not picked up.
	 */
	private final int canvasWidth, canvasHeight;
	private int columns, rows, textLength, selectedDigit;
	private Displayable previousScreen;
	private int currentPage = 1, pageCount = 1, charsPerPage;
	/**
	 * originalText keeps the constructor's array so Done can restore it after a fetch has replaced
	 * textChars.
	 */
	private char[] textChars, originalText;
	/**
	 * Cleared when fetched text is shown; paint then drops Back and offers Done instead.
	 */
	private boolean backAllowed = true;
	private String newsId;
	private Command doneCommand = new Command("Done", Command.OK, 1),
			backCommand = new Command("Back", Command.BACK, 1),
			pageUpCommand = new Command("PageUp", Command.BACK, 2),
			pageDownCommand = new Command("PageDown", Command.BACK, 2),
			replyCommand = new Command("Reply", Command.OK, 1);

	/**
	 * sId must have at least six chars, since everything after the first six becomes newsId and
	 * decides whether Reply is offered.
	 */
	public NewsPageCanvas(Displayable previousScreen, char[] chars, String sId)
	{
		super();
		setTitle(sId);
		this.previousScreen = previousScreen;
		textChars = chars;
		originalText = chars;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// Must run before the first paint, because paint's loop bounds come from charsPerPage and
		// currentPage.
		paginate();
		repaint();

		addCommand(backCommand);
		setCommandListener(this); // ready to rock in user's world!
		newsId = sId.substring(6);
		if (SmsSendForm.isPhoneNumber(newsId))
			addCommand(replyCommand);

		CNewsReadMidlet.display.setCurrent(this);
	}

	private void paginate()
	{
		textLength = textChars.length;
		// Needs a canvas at least 16 px wide and high; otherwise charsPerPage is 0 and the
		// pageCount division throws ArithmeticException.
		columns = canvasWidth / 16; // 15 columns with 240px (15 * 16 = 240)
		rows = canvasHeight / 16; // 20 rows with 320 px (20 * 16 = 320)
		charsPerPage = columns * rows;
		// For example, 450 chars at 15 x 20 = 300 per page give 449 / 300 + 1 = 2 pages, 300 chars
		// give 1 page and no chars still give 1 page.
		pageCount = (textLength - 1) / charsPerPage + 1;
		currentPage = 1;
	} // end paginate based on columns and rows of up to 16x16 pixel-sized characters

	public final void commandAction(Command cmd, Displayable display)
	{
		if (cmd == doneCommand)
		{
			// paginate also resets currentPage to 1.
			textChars = originalText;
			paginate();
			backAllowed = true;
			repaint();
		} // end if doneCommand
		else if (cmd == pageUpCommand)
		{
			// No bound check here; paint only offers PageUp when currentPage > 1 and PageDown when
			// currentPage < pageCount.
			currentPage--;
			repaint();
		} // end if pageUpCommand
		else if (cmd == pageDownCommand)
		{
			currentPage++;
			repaint();
		} // end if pageDownCommand
		else if (cmd == backCommand)
			CNewsReadMidlet.display.setCurrent(previousScreen);
		else if (cmd == replyCommand)
		{
			SmsSendForm sf = new SmsSendForm(this, newsId);
			CNewsReadMidlet.display.setCurrent(sf);
		}
	} // end commandAction

	/**
	 * Synchronized on this, the same lock FetchNewsTask holds while replacing text, so a page is
	 * never drawn from a half-updated state.
	 */
	protected final synchronized void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0x000000);

		// x starts at -1 so the first increment puts the first glyph in cell 0; with 15 columns,
		// chars 0..14 go to x 0..14, then col == 15 wraps the 16th to x 0 on the next row.
		int col = 0, x = -1, y = 0, charCode = 0;
		for (int i = charsPerPage * (currentPage - 1); i < charsPerPage
				* currentPage; i++)
		{
			if (i < textChars.length)
			{
				// Zero chars take no cell and do not advance col.
				if ((charCode = textChars[i]) == 0)
					continue;

				if (col == columns) // row is full
					{
					col = 0;
					x = 0;
					y++;
				} else
					x++;

				if (charCode != 10 && charCode != 13)
				{
					try
					{
						String name = Integer.toHexString(charCode);
						// A missing glyph throws and is caught below, leaving that cell blank.
						Image img = Image.createImage("/font/" + name + ".png");
						g.drawImage(img, x << 4, y << 4, Graphics.TOP
								| Graphics.LEFT);
					} catch (Exception e)
					{
					} // do not show unsupported chars
				} else // line breaks
				{
					// CR draws nothing; in a CR LF pair the LF does the line break.
					if (charCode == 13)
						continue;
					// -1 values become 0 after the next x++ and the col++ below, so the next char
					// starts the new row.
					x = -1;
					y++;
					col = -1;
				}
			} // end if this char exists
			col++;
		} // end for drawing the page's characters

		// enable or disable commands
		removeCommand(doneCommand);
		// Commands are rebuilt on every paint to match the current page and backAllowed.
		removeCommand(backCommand);
		removeCommand(pageUpCommand);
		removeCommand(pageDownCommand);
		if (backAllowed)
			addCommand(backCommand);
		// With one page and backAllowed, only Back remains; with three pages on page 2, both
		// PageUp and PageDown are shown.
		if (currentPage == 1 && pageCount > 1)
		{
			addCommand(pageDownCommand);
			addCommand(doneCommand);
		} else if (currentPage == pageCount && pageCount > 1)
		{
			addCommand(pageUpCommand);
			addCommand(doneCommand);
		} else if (pageCount > 1)
		{
			addCommand(pageDownCommand);
			addCommand(pageUpCommand);
		} else if (pageCount == 1 && !backAllowed)
			addCommand(doneCommand);
	} // end paint

	/**
	 * Each accepted key starts a new fetch thread; other keys return without fetching.
	 */
	protected final void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
		case KEY_NUM1:
		case -5: // center key on most cell phones
			selectedDigit = 1;
			break;
		case KEY_NUM2:
			selectedDigit = 2;
			break;
		case KEY_NUM3:
			selectedDigit = 3;
			break;
		case KEY_NUM4:
			selectedDigit = 4;
			break;
		case KEY_NUM5:
			selectedDigit = 5;
			break;
		case KEY_NUM6:
			selectedDigit = 6;
			break;
		case KEY_NUM7:
			selectedDigit = 7;
			break;
		case KEY_NUM8:
			selectedDigit = 8;
			break;
		case KEY_NUM9:
			selectedDigit = 9;
			break;
		default:
			return;
		}
		(new Thread(new FetchNewsTask(this))).start();
	}

	/**
	 * Called by FetchNewsTask to build its request.
	 */
	static int getSelectedDigit(NewsPageCanvas ncp)
	{
		return ncp.selectedDigit;
	}

	static char[] setTextChars(NewsPageCanvas ncp, char[] tc)
	{
		return ncp.textChars = tc;
	}

	static boolean setBackAllowed(NewsPageCanvas ncp, boolean ba)
	{
		return ncp.backAllowed = false;
	}

	static void repaginate(NewsPageCanvas ncp)
	{
		ncp.paginate();
	}
}
