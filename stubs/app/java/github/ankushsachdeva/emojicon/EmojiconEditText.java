/*
 * Stand-in for github.ankushsachdeva.emojicon.EmojiconEditText of the "emojicon" library
 * (Apache-2.0), which no registry serves. Emoji are typed and shown as plain text.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
