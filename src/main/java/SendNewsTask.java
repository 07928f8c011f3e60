/*
 * Shows a sending notice on the news form's info screen, encodes the typed news characters as
 * UTF-8, stores them as the form's payload and posts them to the form's server URL.
 */
import java.io.UnsupportedEncodingException;

final class SendNewsTask implements Runnable {
	private final SendNewsForm owner;

	SendNewsTask(SendNewsForm owner) {
		this.owner = owner;
	}

	public final void run() {
		SendNewsForm.getInfoForm(owner).deleteAll();
		SendNewsForm.getInfoForm(owner).append("Sending, please wait... \n");
		CNewsReadMidlet.display.setCurrent(SendNewsForm.getInfoForm(owner));

		try {
			SendNewsForm.setPayload(owner, new String(SendNewsForm.getNewsChars(owner)).getBytes("UTF8"));
			owner.postPayload(SendNewsForm.getPayload(owner), SendNewsForm.getServerUrl(owner));
		} catch (UnsupportedEncodingException uee) {
			// Only the encoding failure is handled here, and the notice is replaced by its error
			// text.
			SendNewsForm.getInfoForm(owner).deleteAll();
			SendNewsForm.getInfoForm(owner).append("UTF8 UnsupportedEncodingException");
			CNewsReadMidlet.display.setCurrent(SendNewsForm.getInfoForm(owner));
		}
	}

}
