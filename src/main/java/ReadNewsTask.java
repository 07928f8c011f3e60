/*
 * Fetches the URL the ReadNewsForm holds on a worker thread, stores the chars there and shows them
 * in a NewsPageCanvas whose Back leads to that form. Any failure is shown as text in the form's
 * info screen.
 */
import java.io.IOException;

final class ReadNewsTask implements Runnable
{
	private final ReadNewsForm owner;

	ReadNewsTask(ReadNewsForm rf)
	{
		owner = rf;
	}

	public final void run()
	{
		try
		{
			ReadNewsForm.setNewsChars(owner, ReadNewsForm.fetchText(ReadNewsForm
					.getEnteredUrl(owner)));
			NewsPageCanvas ncp = new NewsPageCanvas(ReadNewsForm.getSelfForm(owner),
					ReadNewsForm.getNewsChars(owner), "Display News");
			CNewsReadMidlet.display.setCurrent(ncp);
		} catch (IOException ie)
		{
			ReadNewsForm.getInfoForm(owner).deleteAll();
			ReadNewsForm.getInfoForm(owner).append("Error - IOException:\n"
					+ ie.toString());
			CNewsReadMidlet.display.setCurrent(ReadNewsForm.getInfoForm(owner));
		} catch (Exception e)
		{
			ReadNewsForm.getInfoForm(owner).deleteAll();
			ReadNewsForm.getInfoForm(owner).append("Error - Exception:\n"
					+ e.toString());
			CNewsReadMidlet.display.setCurrent(ReadNewsForm.getInfoForm(owner));
		}

	}

}
