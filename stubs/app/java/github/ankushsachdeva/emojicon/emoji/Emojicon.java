/*
 * Stand-in for github.ankushsachdeva.emojicon.emoji.Emojicon of the "emojicon" library
 * (Apache-2.0), which no registry serves. Holds one emoji as text.
 */
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
