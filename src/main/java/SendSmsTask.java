/**
 * Shows a sending notice on the SMS form's info screen, then sends the stored payload as one text
 * message through sendText, which reports the outcome.
 */
final class SendSmsTask implements Runnable {
	private final SmsSendForm owner;

	SendSmsTask(SmsSendForm owner) {
		this.owner = owner;
	}

	public final void run() {
		SmsSendForm.getInfoForm(owner).deleteAll();
		SmsSendForm.getInfoForm(owner).append("Sending, please wait... \n");
		CNewsReadMidlet.display.setCurrent(SmsSendForm.getInfoForm(owner));

		owner.sendText(new String(SmsSendForm.getPayload(owner)));
	}

}
