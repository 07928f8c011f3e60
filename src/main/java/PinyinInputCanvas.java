import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-tap pinyin entry followed by hanzi selection. Chosen characters go to sendForm, or to
 * fallbackTarget only when sendForm is null.
 */
final class PinyinInputCanvas extends Canvas implements CommandListener
{
	private final int screenWidth, screenHeight;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	private static final char[] digits =
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	private int charWidth, fontHeight, cellWidth;
	private final String[] key2Letters = { "a", "b", "c" };
	private final String[] key3Letters = { "d", "e", "f" };
	private final String[] key4Letters = { "g", "h", "i" };
	private final String[] key5Letters = { "j", "k", "l" };
	private final String[] key6Letters = { "m", "n", "o" };
	private final String[] key7Letters = { "p", "q", "r", "s" };
	private final String[] key8Letters = { "t", "u", "v" };
	private final String[] key9Letters = { "w", "x", "y", "z" };
	private int key2Index = 0;
	private int key3Index = 0;
	private int key4Index = 0;
	private int key5Index = 0;
	private int key6Index = 0;
	private int key7Index = 0;
	private int key8Index = 0;
	private int key9Index = 0;

	private Displayable previousScreen;
	private String currentLetter = "";
	private String pinyinBuffer = "";
	private String prompt = "Enter PinYin: ";
	private boolean typing = true; // false if nothing typing yet, or commit typing
	private boolean pinyinMode = true; // true if typing pin yin, false if selecting Chinese characters
	private boolean pinyinFlushed = false; // true if currentLetter is pinyinFlushed to pinyinBuffer
	private char[] pageChars, selectedChars, candidates;
	private int selectedCount;
	private Timer commitTimer;
	private TimerTask commitTask;
	private int selectedIndex, itemsPerPage, pageItemCount;
	private int currentPage, pageCount;
	private SendNewsForm sendForm;
	private SmsSendForm fallbackTarget;
	private Command deleteCommand = new Command("Delete", Command.BACK, 1),
			doneCommand = new Command("Done", Command.BACK, 2), nextPageCommand = new Command(
					">>>", Command.BACK, 2), prevPageCommand = new Command(
					"<<<", Command.BACK, 1);

	PinyinInputCanvas(Displayable prevScreen, SendNewsForm sendNewsForm,
			SmsSendForm smsSendForm)
	{
		this.previousScreen = prevScreen;
		this.sendForm = sendNewsForm;
		this.fallbackTarget = smsSendForm;

		setTitle(prompt);
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
		this.itemsPerPage = screenWidth / 16;
		if (itemsPerPage > digits.length)
			itemsPerPage = digits.length;
		charWidth = font.charWidth('8');
		fontHeight = font.getHeight();

		// Each candidate cell is one 16px glyph plus one digit label. For example, charWidth 6 on
		// a 240px screen gives 22px cells and 240 / 22 = 10 items.
		cellWidth = 16 + charWidth; // 1 chinese char + 1 digit char
		itemsPerPage = screenWidth / cellWidth;
		// Capped at 10 because keys 0-9 pick a candidate and digits[] holds only ten labels.
		if (itemsPerPage > digits.length)
			itemsPerPage = digits.length;

		pageChars = new char[itemsPerPage];
		// Holds at most 50 characters; keyPressed finishes the selection once that many are
		// stored.
		selectedChars = new char[50];
		selectedCount = 0;
		resetInput();
		setCommandListener(this);
	}

	private void showPage(int pageNum)
	{
		if (pageNum < 1 || pageNum > pageCount)
			return;

		// update available commands
		removeCommand(prevPageCommand);
		removeCommand(nextPageCommand);
		// These tests read currentPage, not pageNum, so callers set currentPage before calling.
		if (currentPage > 1)
			addCommand(prevPageCommand);
		if (currentPage < pageCount)
			addCommand(nextPageCommand);

		pageItemCount = itemsPerPage;
		// Only the last page can be short. For example, 23 candidates at 10 per page leave 23 - 20
		// = 3 on page 3.
		if (pageNum == pageCount)
			if (pageNum * itemsPerPage > candidates.length)
				pageItemCount = candidates.length - (pageNum - 1) * itemsPerPage;

		for (int i = 0; i < pageItemCount; i++)
			pageChars[i] = candidates[i + (pageNum - 1) * itemsPerPage];

		repaint();
	} // end showPage

	/**
	 * Reads resource /pinyin/<py> as UTF-8; every character is one candidate. A missing resource
	 * gives a null stream, and the resulting NullPointerException returns false, as does a read
	 * error, so the caller stays in pinyin mode.
	 */
	private boolean loadCandidates(String py)
	{
		InputStream inputStream = null;
		try
		{
			String pyfile = "/pinyin/" + py;
			inputStream = this.getClass().getResourceAsStream(
					pyfile);
			InputStreamReader isr = new InputStreamReader(inputStream, "UTF8");
			StringBuffer sb = new StringBuffer();
			int ch;
			while ((ch = isr.read()) >= 0)
				sb.append((char) ch);
			String candidateStr = sb.toString();
			candidates = candidateStr.toCharArray();
			// Rounds up. For example, 23 / 10 = 2, and the remainder adds page 3.
			pageCount = candidates.length / itemsPerPage;
			if (pageCount * itemsPerPage < candidates.length)
				pageCount++;
		} catch (IOException e)
		{
			return false;
		} catch (NullPointerException e)
		{
			return false;
		} finally
		{
			try
			{
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e)
			{
			}
		}
		return true;
	} // end loadCandidates

	protected final void keyPressed(int keyCode)
	{
		// '#' commits the pending letter and loads candidates in pinyin mode. In selection mode it
		// returns to pinyin entry and keeps the buffer.
		if (keyCode == KEY_POUND)
		{
			if (pinyinMode) // in Pinyin mode
			{
				if (!pinyinFlushed)
				{
					pinyinBuffer += currentLetter;
					currentLetter = "";
					setTitle(prompt + pinyinBuffer);
					pinyinFlushed = true;
				}
				if (pinyinBuffer != "")
				{
					if (loadCandidates(pinyinBuffer))
					{
						pinyinMode = false;
						typing = false;
						currentPage = 1;
						prompt = "Select Hanzi: ";
						setTitle(prompt + pinyinBuffer);
						// Delete and Done are hidden while selecting; resetInput adds them back.
						removeCommand(deleteCommand);
						removeCommand(doneCommand);
						showPage(currentPage);
					}
				}
			} else
				// selecting chinese chars
				resetInput();
			return;
		} // end if KEY_POUND

		if (pinyinMode)
			// pressing numeric keys
		{
			typing = true;
			pinyinFlushed = false;
			switch (keyCode)
			{
			// These keys commit the pending letter without loading candidates.
			case -20: // right soft key (RSK)
			case -5: // center key on most cellphones
				// intentional fall through
				typing = false;
				pinyinFlushed = true;
				pinyinBuffer += currentLetter;
				currentLetter = "";
				setTitle(prompt + pinyinBuffer);
				return;

			case KEY_NUM2:
				// A press replaces the pending letter rather than appending. It joins pinyinBuffer
				// only through the timer task, '#' or the soft/center key. Each key keeps its own
				// cycle position: pressing 7 five times shows p, q, r, s, then p again.
				currentLetter = key2Letters[key2Index++];
				if (key2Index == key2Letters.length)
					key2Index = 0;
				break;
			case KEY_NUM3:
				currentLetter = key3Letters[key3Index++];
				if (key3Index == key3Letters.length)
					key3Index = 0;
				break;
			case KEY_NUM4:
				currentLetter = key4Letters[key4Index++];
				if (key4Index == key4Letters.length)
					key4Index = 0;
				break;
			case KEY_NUM5:
				currentLetter = key5Letters[key5Index++];
				if (key5Index == key5Letters.length)
					key5Index = 0;
				break;
			case KEY_NUM6:
				currentLetter = key6Letters[key6Index++];
				if (key6Index == key6Letters.length)
					key6Index = 0;
				break;
			case KEY_NUM7:
				currentLetter = key7Letters[key7Index++];
				if (key7Index == key7Letters.length)
					key7Index = 0;
				break;
			case KEY_NUM8:
				currentLetter = key8Letters[key8Index++];
				if (key8Index == key8Letters.length)
					key8Index = 0;
				break;
			case KEY_NUM9:
				currentLetter = key9Letters[key9Index++];
				if (key9Index == key9Letters.length)
					key9Index = 0;
				break;
			default:
				break;
			} // end switch keyCode
			setTitle(prompt + pinyinBuffer + currentLetter);

			// restart the timer that commits the current letter
			if (commitTimer != null)
				commitTimer.cancel();
			if (commitTask != null)
				commitTask.cancel();

			// schedule a new flash
			commitTimer = new Timer();
			commitTask = new BufferFlushTask(this);
			// Every key press cancels the previous timer and task, so only the last press within
			// 3000 ms schedules the task.
			commitTimer.schedule(commitTask, 3000);
		} // end if pinyinMode, pressing numeric keys

		else
		// selecting chinese chars
		{
			switch (keyCode)
			{

			// The center key also picks candidate 0.
			case -5: // center key on most cellphones
			case KEY_NUM0:
				selectedIndex = 0;
				break;
			case KEY_NUM1:
				selectedIndex = 1;
				break;
			case KEY_NUM2:
				selectedIndex = 2;
				break;
			case KEY_NUM3:
				selectedIndex = 3;
				break;
			case KEY_NUM4:
				selectedIndex = 4;
				break;
			case KEY_NUM5:
				selectedIndex = 5;
				break;
			case KEY_NUM6:
				selectedIndex = 6;
				break;
			case KEY_NUM7:
				selectedIndex = 7;
				break;
			case KEY_NUM8:
				selectedIndex = 8;
				break;
			case KEY_NUM9:
				selectedIndex = 9;
				break;
			default:
				return;
			} // end switch for selecting chars
			// At 50 stored characters, the next pick finishes the selection and the pressed
			// candidate is not added.
			if (selectedCount >= selectedChars.length)
			{
				finishSelection();
				return;
			}
			// Digits beyond a short last page are ignored.
			if (selectedIndex < pageItemCount)
			{
				selectedChars[selectedCount] = pageChars[selectedIndex];
				selectedCount++;
				// clear up pinyin buffer to start over for different character
				pinyinBuffer = "";
				currentLetter = "";
				// repaint selected character on top
				resetInput();
				repaint();
			} // end if a valid selectedIndex
		} // end else

	} // end keyPressed

	/**
	 * pageItemCount 0 hides the candidate row in paint.
	 */
	private void resetInput()
	{
		pinyinMode = true;
		prompt = "Enter PinYin: ";
		setTitle(prompt + pinyinBuffer);
		removeCommand(nextPageCommand);
		removeCommand(prevPageCommand);
		addCommand(deleteCommand);
		addCommand(doneCommand);
		pageItemCount = 0;
	}

	/**
	 * Copies only the filled part of selectedChars.
	 */
	private void finishSelection()
	{
		char[] finalChars = new char[selectedCount];
		for (int i = 0; i < selectedCount; i++)
			finalChars[i] = selectedChars[i];

		if (sendForm != null)
		{
			sendForm.setNewsChars(finalChars);
			sendForm.refreshForm();
		} else if (fallbackTarget != null)
		{
			fallbackTarget.setPayload(finalChars);
			fallbackTarget.refresh();
		}

		CNewsReadMidlet.display.setCurrent(previousScreen);
	}

	static boolean isTyping(PinyinInputCanvas pc)
	{
		return pc.typing;
	}

	static String setPinyinBuffer(PinyinInputCanvas pc, String s)
	{
		return pc.pinyinBuffer = s;
	}

	static String getPinyinBuffer(PinyinInputCanvas pc)
	{
		return pc.pinyinBuffer;
	}

	static String getCurrentLetter(PinyinInputCanvas pc)
	{
		return pc.currentLetter;
	}

	static String setCurrentLetter(PinyinInputCanvas pc, String s)
	{
		return pc.currentLetter = s;
	}

	static boolean markPinyinFlushed(PinyinInputCanvas pc, boolean pf)
	{
		return pc.pinyinFlushed = true;
	}

	/**
	 * Delete removes, in order of priority, the pending letter, then the last pinyin letter, then
	 * the last selected character.
	 */
	public final void commandAction(Command cmd, Displayable display)
	{
		if (cmd == deleteCommand)
		{
			typing = false;
			if (currentLetter != "")
				currentLetter = "";
			else if (pinyinBuffer.length() > 0)
				pinyinBuffer = pinyinBuffer.substring(0,
						pinyinBuffer.length() - 1);
			else if (selectedCount > 0) // go back to selecting chars with
			// original pinyin input
			{
				pinyinBuffer = ""; // no longer previous pinyin of the
				// character to be removed
				selectedCount--;
				repaint();
			}
			setTitle(prompt + pinyinBuffer);
		} // end if deleteCommand
		else if (cmd == doneCommand) // finishing selection
			finishSelection();
		else if (cmd == nextPageCommand)
		{
			if (currentPage < pageCount)
				currentPage++;
			showPage(currentPage);
		} // end if nextPage
		else if (cmd == prevPageCommand)
		{
			if (currentPage > 1)
				currentPage--;
			showPage(currentPage);
		} // end if prevPageCommand
	} // end commandAction

	//  paint() content composed of selected characters and page options char list
	protected final void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.setFont(font);

		String name;
		for (int i = 0; i < selectedCount; i++)
		{
			try
			{
				// Glyphs are PNGs named by lowercase hex code, so U+4E2D loads /font/4e2d.png. A
				// missing image is skipped.
				name = Integer.toHexString(selectedChars[i]);
				Image img = Image.createImage("/font/" + name + ".png");
				// Selected characters wrap onto further rows of the screen width.
				g.drawImage(img, i % (screenWidth / 16) * 16, i / (screenWidth / 16) * 16,
						Graphics.TOP | Graphics.LEFT);
			} catch (IOException e)
			{
			}
		} // end finish drawing selected characters

		// The separator sits 2px above the 16px candidate row.
		g.drawLine(0, screenHeight - 16 - 2, screenWidth, screenHeight - 16 - 2);

		for (int i = 0; i < pageItemCount; i++)
		{
			try
			{
				name = Integer.toHexString(pageChars[i]);
				Image img = Image.createImage("/font/" + name + ".png");
				g.drawImage(img, i * cellWidth, screenHeight - 16,
						Graphics.TOP | Graphics.LEFT);
				// The digit label follows the glyph and is bottom-aligned to the screen.
				g.drawChar(digits[i], i * cellWidth + 16, screenHeight
						- fontHeight, Graphics.TOP | Graphics.LEFT);
			} catch (IOException e)
			{
			}
		} // end if drawing all chinese character options / pages
	} // end paint
}
