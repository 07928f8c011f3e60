/*
 * Shows a character array as pages of 16x16 glyph images, one PNG per character, and lets the user
 * move between pages. The constructor works out the paging from the screen size and makes the
 * canvas current. Each paint draws the current page and then rebuilds the commands so PageUp,
 * PageDown, Done and Back match the page position. Number keys fetch a news text on a background
 * thread, which replaces the message under the object lock and hides Back; Done later restores the
 * message. Reply opens an SMS form to the sender when the title holds a phone number.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessagePageCanvas extends Canvas implements CommandListener {
    private final int screenWidth;
    private final int screenHeight;
    private int charsPerRow;
    private int rowsPerPage;
    private int textLength;
    /**
     * Set by keyPressed to a value from 1 to 9 and read by the fetch thread to build the request
     * query.
     */
    private int newsIndex;
    private Displayable previousScreen;
    /**
     * Page numbers start at 1, and paint draws the characters from (page-1)*charsPerPage up to
     * page*charsPerPage-1.
     */
    private int page = 1;
    private int pageCount = 1;
    private int charsPerPage;
    /**
     * The array being drawn, either the message or fetched news; originalText keeps the message so
     * Done can return to it.
     */
    private char[] text;
    private char[] originalText;
    /**
     * False while fetched news is shown, and updateCommands then leaves Back off the menu.
     */
    private boolean backEnabled = true;
    private String title;

    final Command doneCommand = new Command("Done", Command.OK, 1);
    final Command backCommand = new Command("Back", Command.BACK, 1);
    final Command pageUpCommand = new Command("PageUp", Command.BACK, 2);
    final Command pageDownCommand = new Command("PageDown", Command.BACK, 2);
    final Command replyCommand = new Command("Reply", Command.OK, 1);

    public MessagePageCanvas(Displayable screen, char[] messageText, String title) {
        setTitle(title);
        this.previousScreen = screen;
        this.text = messageText;
        this.originalText = messageText;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        computePages();
        repaint();
        addCommand(backCommand);
        setCommandListener(this);
        // Drops the first six characters, which strips the "From: " prefix that SmsInboxForm
        // builds and leaves the sender address; a title shorter than six characters makes
        // substring throw.
        this.title = title.substring(6);

        // Reply is added only here, and updateCommands never removes it, so it stays for the life
        // of the canvas.
        if (SmsSendForm.isPhoneNumber(this.title)) {
            addCommand(replyCommand);
        }
        CNewsReadMidlet.display.setCurrent(this);
    }

    private void openReply() {
        SmsSendForm replyForm = new SmsSendForm(this, title);
        CNewsReadMidlet.display.setCurrent(replyForm);
    }

    private void computePages() {
        this.textLength = text.length;
        // Every glyph is a 16x16 image. A 176x208 screen gives 11 chars per row, 13 rows and 143
        // chars per page, so 300 chars make 299/143+1 = 3 pages, and no text still makes 1 page.
        this.charsPerRow = this.screenWidth / 16;
        this.rowsPerPage = this.screenHeight / 16;
        this.charsPerPage = this.charsPerRow * this.rowsPerPage;
        this.pageCount = (this.textLength - 1) / this.charsPerPage + 1;
        // Recomputing always returns to the first page, both for newly fetched text and for Done.
        this.page = 1;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == doneCommand) {
            // Puts the message back, recomputes the pages and re-enables Back; the repaint then
            // rebuilds the commands through paint.
            text = originalText;
            computePages();
            backEnabled = true;
            repaint();
        } else if (command == pageUpCommand) {
            // No range check is done here, because updateCommands offers PageUp only above page 1
            // and PageDown only below pageCount.
            page--;
            repaint();
        } else if (command == pageDownCommand) {
            page++;
            repaint();
        } else if (command == backCommand) {
            CNewsReadMidlet.display.setCurrent(previousScreen);
        } else if (command == replyCommand) {
            openReply();
        }
    }

    /**
     * Synchronized like the fetch thread's block, so text and the page numbers are never read in
     * the middle of a swap.
     */
    protected final synchronized void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        // column starts at -1 and is increased before each glyph, so the first glyph lands in
        // column 0; currentIndex counts the cells used in the current row.
        int currentIndex = 0, column = -1, row = 0;
        // draw the characters of the current page, one 16x16 glyph image each
        for (int i = (page - 1) * charsPerPage; i < page * charsPerPage; i++) {
            if (i < text.length) {
                char ch = text[i];
                // A NUL char is skipped before any counter moves, so it takes no cell.
                if (ch == '\0') {
                    continue;
                }
                // With 11 chars per row, the first 11 glyphs take columns 0 to 10, and the twelfth
                // finds currentIndex at 11 and starts row 1 at column 0.
                if (currentIndex == charsPerRow) { // row full, wrap.
                    column = 0;
                    row++;
                    currentIndex = 0;
                } else {
                    column++;
                }
                if (ch == '\n' || ch == '\r') { // special characters.
                    if (ch == '\r') {
                        continue;
                    }
                    // A newline starts the next row: currentIndex -1 becomes 0 through the
                    // increment below, and column -1 becomes 0 for the next glyph.
                    column = -1;
                    row++;
                    currentIndex = -1;
                } else {
                    // The resource name is the char's code in lower-case hex, so 'A' (0x41) loads
                    // /font/41.png; a missing or unreadable image is caught and leaves that cell
                    // blank.
                    try {
                        g.drawImage(Image
                                .createImage("/font/"
                                        + Integer.toHexString(ch) + ".png"),
                                16 * column, 16 * row,
                                Graphics.TOP | Graphics.LEFT);
                    } catch (Exception ex) {
                    }
                }
            }
            // Also runs for indices past the end of the text, where nothing is drawn.
            currentIndex++;
        }
        // Commands are rebuilt on every paint, so they follow each page or text change.
        updateCommands();
    }

    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
            // Key 1 and key code -5 both select news index 1; any other key outside this switch
            // returns without a fetch.
            case -5:
                newsIndex = 1;
                break;
            case KEY_NUM2:
                newsIndex = 2;
                break;
            case KEY_NUM3:
                newsIndex = 3;
                break;
            case KEY_NUM4:
                newsIndex = 4;
                break;
            case KEY_NUM5:
                newsIndex = 5;
                break;
            case KEY_NUM6:
                newsIndex = 6;
                break;
            case KEY_NUM7:
                newsIndex = 7;
                break;
            case KEY_NUM8:
                newsIndex = 8;
                break;
            case KEY_NUM9:
                newsIndex = 9;
                break;
            default:
                return;
        }
        new Thread(new Runnable() {
            public final void run() {
                try {
                    String url = "http://news-server.example/CSMS/g2u.php?f=news"
                            + newsIndex;
                    // Runs off the event thread because fetchText does network I/O; on an
                    // IOException the current text stays on screen.
                    char[] fetched = ReadNewsForm.fetchText(url);
                    // Back is hidden while fetched news is shown. Done restores the message and
                    // Back. The lock keeps paint from drawing half-replaced text.
                    synchronized (MessagePageCanvas.this) {
                        text = fetched;
                        backEnabled = false;
                        computePages();
                    }
                    repaint();
                } catch (IOException ex) {
                }
            }
        }).start();
    }

    private void updateCommands() {
        // The four paging commands are removed first so that what is added below reflects only the
        // current page; Reply is left in place.
        removeCommand(doneCommand);
        removeCommand(backCommand);
        removeCommand(pageUpCommand);
        removeCommand(pageDownCommand);

        if (backEnabled) {
            addCommand(backCommand);
        }

        // With 3 pages, page 1 offers PageDown and Done, page 2 offers both page moves, and page 3
        // offers PageUp and Done.
        if ((page == 1) && (pageCount > 1)) {
            addCommand(pageDownCommand);
            addCommand(doneCommand);
        } else if ((page == pageCount) && (pageCount > 1)) {
            addCommand(pageUpCommand);
            addCommand(doneCommand);
        } else if (pageCount > 1) {
            addCommand(pageDownCommand);
            addCommand(pageUpCommand);

        } else if (pageCount == 1 && !backEnabled) {
            // A single page of fetched news gets only Done, which is the way back to the message
            // while Back is hidden.
            addCommand(doneCommand);
        }
    }
}
