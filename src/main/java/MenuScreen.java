/*
 * Draws one screen that works in one of three modes: a scrolling list, a text input box, or a
 * multi-line text panel split into pages. The mode is chosen by calling initList, initText or
 * initMulti. onKey routes each key code by mode, and paint draws the matching layout on a fixed
 * 176x208 area. Text entry is multi-tap: a digit key cycles through its letters, and the shown
 * letter stays pending until one second passes, a different key is pressed or the caret moves.
 * Confirming either reports to IM.app or, for style 1 lists, flips a bit in IM.options. paint
 * needs an init call first because drawTitle reads title.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Custom menu screen implementing a list page, a multiline panel, and a text input box.
 */
public class MenuScreen {
    // page mode: 0=list, 1=text input, 2=multi-line text
    private int mode = 0;
    private long pauseTime;
    private String title;
    private String[] items;
    private int itemCount;
    private int firstItem;
    private int endItem;
    private int selected;
    private String leftLabel = "";
    private String rightLabel = "";
    private String multiText = "";
    /**
     * Line number where the last page starts; initMulti rounds it down to a multiple of 9.
     */
    private int lastPageOffset;
    private boolean enabled;
    private boolean ready;
    private int[] offsets;
    private int shiftState;
    private int pageOffset;
    private int keyCount;
    private int style;

    /**
     * Index in text of the caret, or of the pending letter while pending is set; commitChar never
     * moves it past 8.
     */
    private int caretIndex;
    /**
     * Digit (0 to 9) of the previous typed key, compared to decide whether a press keeps cycling
     * the pending letter.
     */
    private int lastKey;
    /**
     * Position in the current key's letter group that the next press selects; it wraps through
     * charsForKey.
     */
    private int pressCount;
    /**
     * Number of characters in text, at most 8; drawCaret and the caret clamps rely on it equalling
     * text.length().
     */
    private int textLength;
    /**
     * True while the letter at caretIndex can still be replaced by another press of the same key.
     */
    private boolean pending;
    /**
     * Time of the last letter press, used for the one-second commit timeout and as the base of the
     * caret blink.
     */
    private long lastKeyTime;
    private StringBuffer text;

    private static Image arrowsImage;

    MenuScreen() {
    }

    /**
     * Discards any earlier input by creating a new buffer, so each text prompt starts empty.
     */
    protected void initText(String str, String lb, String rb) {
        mode = 1;
        title = str;
        leftLabel = lb;
        rightLabel = rb;
        caretIndex = 0;
        lastKey = 0;
        pressCount = 0;
        textLength = 0;
        pending = false;
        lastKeyTime = 0L;
        text = new StringBuffer();
    }

    /**
     * Lines are terminated by ';', so counting separators gives the line count.
     */
    protected void initMulti(String str, String mstr, String lb, String rb) {
        mode = 2;
        title = str;
        multiText = mstr;
        leftLabel = lb;
        rightLabel = rb;
        pageOffset = 0;
        lastPageOffset = 0;
        for(int i = 0; i < mstr.length(); ++i) {
            if(mstr.charAt(i) == ';') {
                ++lastPageOffset;
            }
        }

        // Text with no ';' becomes one line, e.g. "Hello" turns into "Hello;" with a count of 1,
        // which then rounds down to a last page offset of 0.
        if(lastPageOffset <= 0) {
            lastPageOffset = 1;
            multiText = (new StringBuffer()).append(multiText).append(";").toString();
        }

        // Rounds the count down to the first line of the last 9-line page: 20 lines give 18 (pages
        // at 0, 9, 18), while an exact 9 gives 0 rather than an empty page at 9.
        if(lastPageOffset % 9 != 0) {
            lastPageOffset -= lastPageOffset % 9;
        } else {
            lastPageOffset -= 9;
        }

        text = new StringBuffer();
        textLength = 0;
    }

    /**
     * Copies the labels into its own array, so later changes to the caller's array do not affect
     * the list.
     */
    protected void initList(String title, String[] list, String lb, String rb, int style) {
        arrowsImage =  IM.loadImage(arrowsImage, "/arrows.png");
        mode = 0;

        this.style = style;

        this.title = title;
        itemCount = list.length;
        items = new String[itemCount];

        for(int i = 0; i < itemCount; ++i) {
            items[i] = list[i];
        }

        leftLabel = lb;
        rightLabel = rb;
        firstItem = 0;
        selected = 0;
        // Shows at most 5 rows; fewer items shrink the window to the item count.
        endItem = (itemCount < 5) ? itemCount : 5;
    }

    public void onKey(int key) {
        // Key -6 and any negative key mapped to FIRE confirm. Positive codes are kept out of the
        // FIRE test, so digit presses reach handleKey even if the device maps a digit to FIRE.
        if(key == -6 || (key < 0 && IM.mainScreen.getGameAction(key) == Canvas.FIRE)) {
            if(mode == 1) {
                // The typed text travels as the command's label, with no displayable.
                IM.app.commandAction(new Command(text.toString(), Command.OK, 10), null);
            } else if(mode == 2) {
                IM.app.commandAction(new Command("", Command.OK, 10), null);
            } else if(leftLabel.length() > 0) {
                // Style 1 turns the list into on/off switches. Item n uses bit position 29+n
                // counted from the most significant bit, so item 0 is the value-4 bit, item 1 the
                // value-2 bit and item 2 the value-1 bit.
                if(style == 1) {
                    int newValue;
                    if(Sprite.extractBits(IM.options, 29 + selected, 1, false) == 1) {
                        newValue = 0;
                    } else {
                        newValue = 1;
                    }

                    // Casting back to byte keeps the low eight bits, which hold these switch bits.
                    IM.options = (byte)Sprite.insertBits(IM.options, 29 + selected, 1, newValue);
                } else {
                    IM.app.onMenuSelect(selected);
                }
            }
        } else if(key == -7) {
            // The exit action fires only while a right label is shown.
            if(rightLabel.length() > 0) {
                IM.app.commandAction(new Command("", Command.EXIT, 10), null);
            }
        } else if(mode == 1) {
            handleKey(key);
        } else if(mode == 2) {
            switch (key) {
                case -2:
                    // Down and up keys move a whole 9-line page, clamped to 0..lastPageOffset.
                    pageOffset += 9;
                    if(pageOffset > lastPageOffset) {
                        pageOffset = lastPageOffset;
                    }
                    break;
                case -1:
                    pageOffset -= 9;
                    if(pageOffset < 0) {
                        pageOffset = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // endItem is the exclusive end index of the shown window, so it moves together with
            // firstItem to keep the window at a fixed size.
            switch (key) {
                // Down key; moving past the last item wraps to item 0.
                case -2:
                    if(selected < itemCount - 1) {
                        ++selected;
                    } else {
                        selected = 0;
                    }
                    // Reached only after a wrap, and the window jumps back to the top at the same
                    // size. Example: 8 items, window 3..8, selection 7 wraps to 0, so endItem =
                    // 8-3 = 5 and firstItem = 0.
                    if(selected < firstItem) {
                        endItem -= firstItem - selected;
                        firstItem = selected;
                        break;
                    }
                    // A normal step below the bottom row scrolls the window by one.
                    if(selected >= endItem) {
                        ++firstItem;
                        ++endItem;
                    }
                    break;
                // Up key; moving above item 0 wraps to the last item.
                case -1:
                    if(selected > 0) {
                        --selected;
                    } else {
                        selected = itemCount - 1;
                    }
                    // A normal step above the top row scrolls the window up by one.
                    if(selected < firstItem) {
                        --firstItem;
                        --endItem;
                        break;
                    }
                    // Reached after wrapping to the last item, and the window moves so that item
                    // is the bottom row. Example: 8 items, window 0..5, selection 7: firstItem +=
                    // 7+1-5 = 3, endItem = 8.
                    if(selected >= endItem) {
                        firstItem += selected + 1 - endItem;
                        endItem = selected + 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected void paint(Graphics g) {
        clearBackground(g);
        if(mode == 1) {
            // The pending letter is also committed on repaint, so the one-second timeout takes
            // effect without another key press.
            checkTimeout();
            drawTitle(g);
            drawCaret(g);
            drawSoftKeys(g);
            return;
        }

        if(mode == 2) {
            drawTitle(g);
            g.setFont(LevelCanvas.smallFont);
            drawMultiText(g, true, multiText);
            drawSoftKeys(g);
            // Arrows show whether more content lies above or below: earlier pages or rows, or
            // later ones.
            drawArrows(g, pageOffset > 0, pageOffset < lastPageOffset);
            return;
        }

        drawTitle(g);
        drawItems(g);
        drawSoftKeys(g);
        drawArrows(g, firstItem > 0, endItem < itemCount);
    }

    private void clearBackground(Graphics g) {
        g.setColor(0x00000000);
        // 176x208 is the drawing area all coordinates here assume; x 88 is its horizontal centre.
        g.fillRect(0, 0, 176, 208);
    }

    private void drawTitle(Graphics g) {
        if(title.length() <= 0) {
            return;
        }

        final int TITLE_Y = 6;
        g.setColor(0x00FFFFFF);
        g.setFont(LevelCanvas.bigFont);
        g.drawString(title, 88, TITLE_Y, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawItems(Graphics g) {
        final int ITEMS_Y = 50;
        final int ITEM_PADDING = 0;
        final int ITEM_HEIGHT = 26;
        g.setFont(LevelCanvas.smallFont);
        for(int i = firstItem; i < endItem; ++i) {
            // Rows start at y 50 and are 26 px apart, counted from the first visible item.
            int itemY = ITEMS_Y + ITEM_PADDING + ((i - firstItem) * ITEM_HEIGHT);

            if(i == selected) {
                g.setColor(0x0000FF00);
            } else {
                g.setColor(0x00FFFFFF);
            }

            if(style == 1) {
                g.drawString(items[i], 20, itemY, Graphics.TOP | Graphics.LEFT);
                boolean on;
                // Reads the same bit position onKey flips, using the absolute item index, so the
                // on/off text matches the stored switch.
                if(Sprite.extractBits(IM.options, 29 + i, 1, false) == 1) {
                    on = true;
                } else {
                    on = false;
                }

                g.drawString(on ? IM.app.texts[43] : IM.app.texts[44], 156, itemY, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString(items[i], 88, itemY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawSoftKeys(Graphics g) {
        // Both labels sit with their baseline bottom at y 203, in the left and right corners.
        final int OPTIONS_Y = 203;
        final int OPTIONS_LEFT_X = 5;
        final int OPTIONS_RIGHT_X = 171;
        g.setColor(0x00FFFFFF);
        g.setFont(LevelCanvas.smallFont);
        if(leftLabel.length() >= 0) {
            g.drawString(leftLabel, OPTIONS_LEFT_X, OPTIONS_Y, Graphics.BOTTOM | Graphics.LEFT);
        }

        if(rightLabel.length() >= 0) {
            g.drawString(rightLabel, OPTIONS_RIGHT_X, OPTIONS_Y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawArrows(Graphics g, boolean up, boolean down) {
        final int ARROWS_UP_X = 80;
        final int ARROWS_DOWN_X = ARROWS_UP_X + 9;

        final int ARROWS_UP_Y = 192;
        final int ARROWS_DOWN_Y = 192;

        // The arrow image is read as a grid of 11x7 cells: source x 0 is the up arrow and 11 the
        // down arrow, while source y 0 is used when scrolling is possible and 7 when not.
        // drawClipped leaves the clip set, so this runs last in paint.
        if(up) {
            Sprite.drawClipped(g, arrowsImage, false, 0, 0, 11, 7, ARROWS_UP_X, ARROWS_UP_Y);
        } else {
            Sprite.drawClipped(g, arrowsImage, false, 0, 7, 11, 7, ARROWS_UP_X, ARROWS_UP_Y);
        }

        if(down) {
            Sprite.drawClipped(g, arrowsImage, false, 11, 0, 11, 7, ARROWS_DOWN_X, ARROWS_DOWN_Y);
        } else {
            Sprite.drawClipped(g, arrowsImage, false, 11, 7, 11, 7, ARROWS_DOWN_X, ARROWS_DOWN_Y);
        }
    }

    private void resetInput() {
        pending = false;
        caretIndex = 0;
        pressCount = 0;
        lastKey = -1;
        lastKeyTime = System.currentTimeMillis();
        textLength = 0;
        text.delete(0, text.length());
    }

    // Maps a digit key and its press count to a letter, or '\0' if there is none.
    private char charFor(int key, int press) {
        switch (key) {
            case 2:
                if(press < 3) {
                    // Example: key 7 with press 3 gives 'S'; keys 0 and 1 and other values give
                    // '\0'.
                    return "ABC".charAt(press);
                }

                return '\0';
            case 3:
                if(press < 3) {
                    return "DEF".charAt(press);
                }

                return '\0';
            case 4:
                if(press < 3) {
                    return "GHI".charAt(press);
                }

                return '\0';
            case 5:
                if(press < 3) {
                    return "JKL".charAt(press);
                }

                return '\0';
            case 6:
                if(press < 3) {
                    return "MNO".charAt(press);
                }

                return '\0';
            case 7:
                if(press < 4) {
                    return "PQRS".charAt(press);
                }

                return '\0';
            case 8:
                if(press < 3) {
                    return "TUV".charAt(press);
                }

                return '\0';
            case 9:
                if(press < 4) {
                    return "WXYZ".charAt(press);
                }

                return '\0';
        }

        return '\0';
    }

    /**
     * Size of each key's letter group, used to wrap pressCount; -1 for keys without letters.
     */
    private int charsForKey(int key) {
        switch (key) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                return 3;
            case 7:
            case 9:
                return 4;
        }

        return -1;
    }

    /**
     * Ends cycling and moves the caret past the finished letter. It is reached both from paint,
     * through checkTimeout, and from key handling.
     */
    private synchronized void commitChar() {
        pending = false;
        if(caretIndex < 8) {
            ++caretIndex;
        }

        pressCount = 0;
    }

    private void checkTimeout() {
        if(pending && System.currentTimeMillis() - lastKeyTime >= 1000L) {
            commitChar();
        }
    }

    /**
     * A pending letter is committed first, so it is kept before deletion.
     */
    private void backspace() {
        if(pending) {
            commitChar();
        }

        // Example with "ABCD": caret 0 deletes 'A' in place; caret 3, the last index, deletes 'D'
        // and moves to 2; caret 4 or caret 2 deletes the character before it ('D' or 'B').
        if(textLength > 0) {
            if(caretIndex == 0) {
                text.deleteCharAt(0);
            } else if(caretIndex == textLength - 1) {
                text.deleteCharAt(caretIndex--);
            } else {
                text.deleteCharAt(--caretIndex);
            }

            --textLength;
        }
    }

    private void typeKey(int key) {
        // A press more than one second after the last starts a new letter, even on the same key.
        if(pending && System.currentTimeMillis() - lastKeyTime >= 1000L) {
            commitChar();
        }

        // New letters need room under the 8-character limit. At full length, only another press of
        // the key already cycling the pending letter may replace it.
        if(textLength < 8 || (textLength == 8 && pending && key == lastKey)) {
            // A different key commits the pending letter, and the commit resets pressCount so the
            // new key starts at its first letter.
            if(pending && lastKey != key) {
                commitChar();
            }

            char tch = charFor(key, pressCount);
            if(tch == '\0') {
                return;
            }

            // While pending, the letter at the caret is replaced instead of inserted, so the
            // length stays the same.
            if(pending) {
                text.deleteCharAt(caretIndex);
                text.insert(caretIndex, tch);
            } else {
                text.insert(caretIndex, tch);
                ++textLength;
            }

            if(key > 1) {
                pending = true;
                lastKeyTime = System.currentTimeMillis();
                // Example: three quick presses of 2 show A, B and C, leaving pressCount at 3. That
                // reaches the group size, so pressCount wraps to 0 and a fourth press shows A
                // again.
                if(++pressCount >= charsForKey(key)) {
                    pressCount = 0;
                }
            } else if(caretIndex < 8) {
                ++caretIndex;
            }
        }

        // Recorded even when the length limit refused the letter.
        lastKey = key;
    }

    private void handleKey(int key) {
        if(key > 0) {
            switch (key) {
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    // MIDP key codes for digits are their character codes, so subtracting KEY_NUM0
                    // gives the digit 2 to 9. Each case falls into the return, and other positive
                    // keys such as 0, 1, * and # are ignored.
                    typeKey(key - Canvas.KEY_NUM0);
                default:
                    return;
            }

        }
        switch (key) {
            // Left and right commit any pending letter before moving the caret, clamped to
            // 0..textLength.
            case -3:
                if(pending) {
                    commitChar();
                }

                --caretIndex;
                if(caretIndex < 0) {
                    caretIndex = 0;
                }

                return;
            case -4:
                if(pending) {
                    commitChar();
                }

                ++caretIndex;
                if(caretIndex > textLength) {
                    caretIndex = textLength;
                }

                return;
            // the phone's clear key
            case -8:
                backspace();
                return;
            default:
        }
    }

    private void drawCaret(Graphics g) {
        int tx = 20;
        int ty = 106;
        Font f = g.getFont();

        // Draw a caption
        g.setColor(0x00FFFFFF);
        // A box 144 px wide from x 16 (176 minus twice 20, plus 8) surrounds the text, with
        // texts[18] as a caption just above it.
        g.drawRect(tx - 4, ty - 2, 176 - (tx << 1) + 8, f.getHeight() + 4);
        g.drawString(IM.app.texts[18], 88, ty - 8, Graphics.BOTTOM | Graphics.HCENTER);

        if(!pending) {
            g.setColor(0x00FFFFFF);
            g.drawString(text.toString(), tx, ty, Graphics.TOP | Graphics.LEFT);
            int offset = 0;
            int chw = 0;

            // Sums character widths up to the caret to find its x position.
            for(int i = 0; i <= textLength; ++i) {
                if(i == textLength) {
                    chw = 7;
                } else {
                    chw = f.charWidth(text.charAt(i));
                }

                if(i == caretIndex) {
                    // Blinks the caret: elapsed milliseconds divided by 512, taken as even or odd,
                    // shows it for 512 ms and hides it for the next 512 ms, starting from the last
                    // key press.
                    if(((System.currentTimeMillis() - lastKeyTime) >> 9) % 2L == 0L) {
                        g.setColor(0x0000FF00);
                        g.drawRect(tx + offset - 1, ty, 1, f.getHeight());
                    }

                    break;
                }

                offset += chw;
            }
        } else {
            // While pending, the text is drawn in three runs so the letter being cycled appears
            // green between white text.
            String txt = text.toString();

            g.setColor(0x00FFFFFF);
            g.drawString(txt.substring(0, caretIndex), tx, ty, Graphics.TOP | Graphics.LEFT);

            for(int i = 0; i < caretIndex; ++i) {
                tx += f.charWidth(text.charAt(i));
            }

            g.setColor(0x0000FF00);
            g.drawString(txt.substring(caretIndex, caretIndex + 1), tx, ty, Graphics.TOP | Graphics.LEFT);
            tx += f.charWidth(text.charAt(caretIndex));
            g.setColor(0x00FFFFFF);
            g.drawString(txt.substring(caretIndex + 1, textLength), tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Writes a static but paginated text list.
     */
    private void drawMultiText(Graphics g, boolean centered, String text) {
        if(null == text) {
            return;
        }

        int cursor = 0;
        int xOffset = 16;
        int yOffset = 50;
        int line = 0;
        int lineHeight = 15;

        char[] chs = text.toCharArray();
        g.setColor(0x00B6B7B7);
        g.setFont(LevelCanvas.smallFont);

        // Skips pageOffset lines by advancing the cursor one past each ';'.
        for(; line < pageOffset; ++line) {
            cursor += (text.indexOf(';', cursor) - cursor) + 1;
        }

        for(line = pageOffset; line < pageOffset + 9; ++line) {
            if(cursor >= chs.length) {
                return;
            }

            int sl = (text.indexOf(';', cursor) - cursor);
            if(sl > 0) {
                if(centered) {
                    g.drawChars(chs, cursor, sl, 88, yOffset, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawChars(chs, cursor, sl, 10, yOffset, Graphics.TOP | Graphics.LEFT);
                }
            }

            cursor += sl + 1;
            yOffset += lineHeight;
        }
    }
}
