/*
 * Stand-in for github.ankushsachdeva.emojicon.EmojiconTextView of the "emojicon" library
 * (Apache-2.0), which no registry serves. Emoji are shown as the platform font draws them.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
