import java.io.IOException;

/**
 * Loads the news numbered by the pressed digit into the canvas. Back stays disabled until Done,
 * and fetch errors leave the page unchanged.
 */
final class FetchNewsTask implements Runnable
{
	private final NewsPageCanvas owner;

	FetchNewsTask(NewsPageCanvas ncp)
	{
		owner = ncp;
	}

	public final void run()
	{
		try
		{
			// For example, digit 3 ends the query with f=news3.
			String urlString = "http://news.example/CSMS/g2u.php?f=news"
					+ NewsPageCanvas.getSelectedDigit(owner);
			char[] fetched = ReadNewsForm.fetchText(urlString);
			// The lock keeps paint from drawing half-replaced text.
			synchronized (owner)
			{
				NewsPageCanvas.setTextChars(owner, fetched);
				NewsPageCanvas.setBackAllowed(owner, false);
				NewsPageCanvas.repaginate(owner);
			}
			owner.repaint();
		} catch (IOException ie)
		{
		} // errors while fetching are ignored
	}

}
