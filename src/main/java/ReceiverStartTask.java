/**
 * Runnable that, when run, calls SmsReceiveForm.startListening with the form given to its
 * constructor.
 */
final class ReceiverStartTask implements Runnable {
	private final SmsReceiveForm owner;

	ReceiverStartTask(SmsReceiveForm owner) {
		this.owner = owner;
	}

	public final void run() {
		SmsReceiveForm.startListening(owner);
	}

}
