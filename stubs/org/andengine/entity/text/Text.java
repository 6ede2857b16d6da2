/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Text (the engine is not rebuilt); nothing is drawn.
 * Its size is measured as the widest line at half the font size a character, by the font size a
 * line. As in the engine, it holds at most the given number of characters (by default the first
 * text's length; whitespace not counted) and setText throws past that.
 */
package org.andengine.entity.text;

import org.andengine.entity.Entity;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Text extends Entity {

    private final Font mFont;
    private final int mCharactersMaximum;
    private CharSequence mText;

    public Text(float x, float y, Font font, CharSequence text, VertexBufferObjectManager vbom) {
        this(x, y, font, text, text.length(), null, vbom);
    }

    public Text(float x, float y, Font font, CharSequence text, TextOptions options, VertexBufferObjectManager vbom) {
        this(x, y, font, text, text.length(), options, vbom);
    }

    public Text(float x, float y, Font font, CharSequence text, int charactersMaximum, VertexBufferObjectManager vbom) {
        this(x, y, font, text, charactersMaximum, null, vbom);
    }

    public Text(float x, float y, Font font, CharSequence text, int charactersMaximum, TextOptions options, VertexBufferObjectManager vbom) {
        super(x, y);
        mFont = font;
        mCharactersMaximum = charactersMaximum;
        setText(text);
    }

    public CharSequence getText() {
        return mText;
    }

    public void setText(CharSequence text) {
        int characters = 0;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                characters++;
            }
        }
        if (characters > mCharactersMaximum) {
            throw new IllegalStateException("Characters: maximum: '" + mCharactersMaximum + "' required: '" + characters + "'.");
        }
        mText = text;
        String[] lines = text.toString().split("\n", -1);
        int widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, line.length());
        }
        setWidth(widest * mFont.getLineHeight() / 2);
        setHeight(lines.length * mFont.getLineHeight());
    }
}
