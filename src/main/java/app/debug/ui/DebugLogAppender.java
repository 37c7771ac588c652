/*
 * Appends one message to the debug page's text view with a ">" prefix, logs it under the DebugPage
 * tag, and, when autoScroll is on, scrolls so the newest line sits at the bottom.
 */
package app.debug.ui;

import android.util.Log;

import nu.obtalix.RadonSniffer.debugging.DebugPage;

public class DebugLogAppender implements Runnable {

    public final DebugPage page;
    public final String message;

    @Override
    public void run() {
        Log.d("DebugPage", this.message);
        this.page.debugTextView.append(">" + this.message + "\n");
        // getLayout() is null until the view has been laid out, so scrolling is skipped then.
        if(this.page.debugTextView.getLayout() != null) {
            if(this.page.autoScroll) {
                // getLineTop(lineCount) is the bottom of the last line; for example, 40 lines of
                // 20 px in a 500 px view give 800 - 500 = 300. Text shorter than the view gives a
                // non-positive value and scrolls to the top.
                int scrolly = this.page.debugTextView.getLayout().getLineTop(this.page.debugTextView.getLineCount()) - this.page.debugTextView.getHeight();
                if (scrolly > 0) {
                    this.page.debugTextView.scrollTo(0, scrolly);
                } else {
                    this.page.debugTextView.scrollTo(0, 0);
                }
            }
        }
    }

    public DebugLogAppender(DebugPage page, String message) {
        this.page = page;
        this.message = message;
    }
}
