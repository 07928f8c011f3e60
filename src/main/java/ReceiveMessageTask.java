/*
 * Runs on its own thread for each incoming SMS notice. It blocks in receive on the form's
 * connection, records the message on the form, then shows a text message in a page canvas or
 * appends a binary one to the inbox as hex.
 */
import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

final class ReceiveMessageTask implements Runnable {
	private final SmsReceiveForm owner;
	
	ReceiveMessageTask(SmsReceiveForm owner) {
		this.owner = owner;
	}
	
	public final void run() {
		try {
			// Each task keeps its own message, since the next arrival replaces the form's last one.
			Message message = SmsReceiveForm.storeMessage(owner, SmsReceiveForm.getConnection(owner).receive());
        
			if (message == null) return;
                                
			if (message instanceof TextMessage) {
				TextMessage textMessage = (TextMessage) message;
                
				String str = textMessage.getPayloadText();
				char[] chars = str.toCharArray();
				NewsPageCanvas pageCanvas = new NewsPageCanvas(SmsReceiveForm.getInbox(owner), chars, "From: "
					+ message.getAddress().substring(6));

				CNewsReadMidlet.display.setCurrent(pageCanvas);
			} else {
				StringBuffer buffer = new StringBuffer();
                
				BinaryMessage binaryMessage = (BinaryMessage) message;
				byte[] bytes = binaryMessage.getPayloadData();
                
				for (int i = 0; i < bytes.length; i++) {
					// Masking gives 0 to 255 and the zero pad keeps two digits, so byte 0x0A
					// prints as 0a followed by a space.
					int b = bytes[i] & 0x00FF;
                    
					if (b < 0x10) {
						buffer.append("0");
					}
					buffer.append(Integer.toHexString(b));
					buffer.append(' ');
				}
                
				SmsReceiveForm.getInbox(owner).append(buffer.toString());
			}
		} catch (IOException ioe) {
			SmsReceiveForm.getInbox(owner).append(ioe.toString());
		}
	}

}
