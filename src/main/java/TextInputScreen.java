/**
 * Multi-tap text entry over a bordered box. Digit, * and # key codes each select one
 * separator-delimited group in chars. Pressing the same key within 1200 ms replaces the last
 * character with the next one in its group. Back removes the last character, or leaves to backMode
 * when the text is empty. OK hands the buffer to owner.commitText and switches to okMode. render
 * measures the box once, draws the text centred or scrolled within a 128-pixel band, and blinks a
 * cursor at the position the canvas reports after drawing, redrawing every 100 ms.
 */
public final class TextInputScreen extends Screen {
    private ScreenOwner owner;
    private int okMode;
    private int backMode;
    private StringBuffer text;
    private int charIndex;
    private char separator;
    private String chars;
    private int rightSymbol;
    private int flags;
    private long lastKeyTime;
    private int boxWidth;
    private int boxX;
    private boolean blinkOn;
    private MenuItem textBox;
    private int maxLength;
    private int popupX;
    private int leftSymbol;
    private int lastKey;

    private int cursorX;
    private int cursorY;
    private int cursorHeight;

    public final void onShow(int phase) {
    }

    public final void onCommand(int command) {
        blinkOn = false;
        // Command 12 deletes like back while there is text; on empty text it falls through and is
        // ignored as a non-digit.
        if (command == 12 && text.length() > 0) {
            command = 2;
        }
        if (command == 2 || command == 3) {
            if (text.length() > 0) {
                text.deleteCharAt(text.length() - 1);
                // the next key starts a new character: the one it would have cycled is gone
                lastKeyTime = System.currentTimeMillis() - 1200L - 1L;
            } else {
                if (backMode != 0) {
                    owner.pending = true;
                    owner.setMode(backMode);
                }
            }
            return;
        } else if (command == 1 || command == 4) {
            owner.commitText(owner.mode, text);
            owner.setMode(okMode);
            return;
        } else if ((command < 48 || command > 57) && command != 42 && command != 35) {
            return;
        } else if (command == 42) {
            command = 58;
        } else if (command == 35) {
            command = 59;
        }

        // multi-tap: the same key pressed again within 1200 ms cycles through its character group
        long currentTime = System.currentTimeMillis();
        if (command == lastKey && currentTime - lastKeyTime < 1200L) {
            int chNdx;
            // This scan assumes the last character belongs to the current key's group; it searches
            // from the group start for it.
            for (chNdx = charIndex; chars.charAt(chNdx) != text.charAt(text.length() - 1); ++chNdx) {
            }
            chNdx++;
            // Stepping past the end of the group wraps to its first character: with group "abc"
            // after 'c' comes the separator, so 'a' is chosen.
            if (chars.charAt(chNdx) == separator) {
                chNdx = charIndex;
            }
            text.deleteCharAt(text.length() - 1);
            text.append(chars.charAt(chNdx));
            lastKeyTime = currentTime;
        } else {
            lastKeyTime = currentTime - 1200L - 1L;
            charIndex = 0;
            // skip to the separator-delimited group belonging to this key
            int nk = 0;
            // Example: with chars ".,|abc|def|" and separator '|', key '2' (50) skips two
            // separators, leaving charIndex on 'd'.
            while (nk < command - 48) {
                while (chars.charAt(charIndex++) != separator) {
                }
                ++nk;
            }
            // An empty group, or a full buffer, appends nothing.
            if (text.length() < maxLength && chars.charAt(charIndex) != separator) {
                text.append(chars.charAt(charIndex));
                // Only groups with more than one character open the 1200 ms window; a
                // one-character group leaves lastKeyTime expired, so a repeat press appends again.
                if (chars.charAt(charIndex + 1) != separator) {
                    lastKeyTime = currentTime;
                }
            }
        }
        lastKey = command;
    }

    public final void render() {
        int ySz = 0;
        int xY = 0;
        int textHeight;
        int textWidth;
        canvas.drawItem(textBox, textBox.itemFlags);
        canvas.drawBackground();
        // The cursor uses the position saved on the previous frame and shows on every other
        // render.
        if (blinkOn && cursorY > 0) {
            canvas.setColor(0x947D29);
            canvas.fillRectangle(cursorX, cursorY, 1, cursorHeight);
        }
        blinkOn = !blinkOn;
        canvas.bitmapFont.selectCachedColor(0, 0xFFFF00);
        int i;
        // Integer.MAX_VALUE marks popupX as unset until the first render.
        if (popupX == Integer.MAX_VALUE) {
            popupX = canvas.titleHeight + 41;
        }

        if (boxWidth == 0) {
            boxWidth = 152;
            // The base offset works out to menuOffsetX + 11.
            boxX = 4 + canvas.menuOffsetX - 1 + 3 + 2 + 3;
            // fit the box to maxLength copies of the widest character
            char maxChar = ' ';
            int maxCharVal = 0;
            for (i = 0; i < chars.length(); ++i) {
                int charWidth;
                if ((charWidth = canvas.measureSubstring(chars, i, 1)) > maxCharVal) {
                    maxCharVal = charWidth;
                    maxChar = chars.charAt(i);
                }
            }
            StringBuffer strBuf = new StringBuffer(2);
            strBuf.append(maxChar);
            textWidth = canvas.measureString(strBuf.toString());
            strBuf.append(maxChar);
            // The advance is the width of two characters minus one, so inter-character spacing is
            // included. Example: textWidth 7, advance 8, maxLength 10 gives 8*9+7 = 79, so the box
            // shrinks from 152 to 79 and shifts right by (152-79)>>1 = 36.
            int advance = canvas.measureString(strBuf.toString()) - textWidth;
            int fitWidth = advance * (maxLength - 1) + textWidth;
            if (boxWidth > fitWidth) {
                boxX += boxWidth - fitWidth >> 1;
                boxWidth = fitWidth;
            }

        }

        // The first pass (flag false, limit 5000) sets popupX from the full text height. The
        // second pass (flag true, limit 128) draws with that popupX.
        for (i = 1; i >= 0; i--) {
            if ((textHeight = canvas.drawWrappedText(i == 0, text.toString(), boxX, canvas.titleHeight + 41 + 2 + 3 + 1, boxWidth, i == 0 ? 128 : 5000, canvas.titleHeight + 41 + 2 + 3 + 1 - popupX, 0, 4, 0, 20, -1)) > 128) {
                // Text taller than 128 is shifted up so its end shows. Example: a height of 160
                // puts popupX 32 above the text top, so the offset argument is 32, and the frame
                // stays 134 tall.
                popupX = canvas.titleHeight + 41 + 2 + 3 + 1 + 128 - textHeight;
                xY = canvas.titleHeight + 41 + 3;
                ySz = 134;
            } else {
                // Shorter text is centred in the band. Example: a height of 40 puts popupX
                // (128-40)>>1 = 44 below the text top, and the frame starts 3 above it with height
                // 46.
                popupX = canvas.titleHeight + 41 + 6 + (128 - textHeight >> 1);
                xY = popupX - 2 - 1;
                ySz = textHeight + 6;
            }
        }

        cursorX = canvas.cursorX;
        // While a character can still cycle, the cursor moves back by that character's width so it
        // sits on it.
        if (System.currentTimeMillis() < lastKeyTime + 1200L) {
            cursorX -= canvas.lastCharWidth;
        }
        cursorY = canvas.cursorY;
        cursorHeight = canvas.fontHeight;
        // The two-pixel border is darker on top and left and lighter on bottom and right.
        for (i = 0; i < 2; i++) {
            canvas.setColor(0x4A3810);
            canvas.fillRectangle(boxX - 3 - 2, xY + i, boxWidth - 1 + 12 - i, 1);
            canvas.fillRectangle(boxX - 3 - 2 + i, xY, 1, ySz - i - 1);
            canvas.setColor(0x947D29);
            canvas.fillRectangle(boxX - 3 - 2 + i, xY + ySz - i - 1, boxWidth - 1 + 12 - i, 1);
            canvas.fillRectangle(boxX + boxWidth + 3 + 3 - 1 - i, xY + i, 1, ySz - i);
        }
        // xY is reused for the left symbol. It becomes -1 when the text is empty and there is no
        // back mode to go to.
        xY = leftSymbol;
        if (text.length() == 0 && backMode == 0) {
            xY = -1;
        }
        canvas.drawMenuSymbols(0x775F1E, 0, xY, rightSymbol, 0);

        // The title item is drawn a second time, with bit 16384 added to its flags.
        canvas.drawItem(textBox, textBox.itemFlags | 16384);
        canvas.scheduleTick(100L, true);



    }

    public TextInputScreen(gs60dex gameMidlet, ScreenOwner owner, String title, String initialText, int backMode, int leftSymbol, int okMode, int rightSymbol, int maxLength, String chars, char separator, int flags) {
        super(gameMidlet);
        this.flags = flags;
        this.owner = owner;
        textBox = new MenuItem(null, title, 0, 0, 0, flags | 4096);
        text = new StringBuffer(maxLength);
        text.append(initialText);
        this.backMode = backMode;
        this.leftSymbol = leftSymbol;
        this.okMode = okMode;
        this.rightSymbol = rightSymbol;
        this.maxLength = maxLength;
        this.chars = chars;
        this.separator = separator;
        // The start time is set just outside the 1200 ms window, so the first key press always
        // adds a new character.
        lastKeyTime = System.currentTimeMillis() - 1200L - 1L;
        blinkOn = false;
        popupX = Integer.MAX_VALUE;
        boxWidth = 0;
    }
}
