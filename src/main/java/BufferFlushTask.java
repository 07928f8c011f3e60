/*
 * Timer callback that, while the canvas is in typing state, commits the pending cycled letter into
 * the pinyin buffer and then flags that a flush happened.
 */
import java.util.TimerTask;

final class BufferFlushTask extends TimerTask {
	private final PinyinInputCanvas editor;
	
	BufferFlushTask(PinyinInputCanvas editor) {
		this.editor = editor;
	}
	public final void run() {
		if (PinyinInputCanvas.isTyping(editor)) {
			PinyinInputCanvas.setPinyinBuffer(editor, PinyinInputCanvas.getPinyinBuffer(editor) + PinyinInputCanvas.getCurrentLetter(editor));
			PinyinInputCanvas.setCurrentLetter(editor, "");
			
			PinyinInputCanvas.markPinyinFlushed(editor, true);
		}
	}

}
