/*
 * Produces flicker effects for text and home buttons. getCharacterTitle steps a counter through a
 * repeating pattern of characters, glitchText randomly corrupts the text last passed to
 * setTextBase, and glitchorNotToGlitchHomeButtons randomly swaps a button background for a
 * glitched drawable. State lives in the single lazily created instance, so all callers share the
 * counter and the base text.
 */
package eldaren.gr1d.managers;

import android.view.View;

import eldaren.gr1d.R;

public class TextAnimator {

    private static TextAnimator instance = null;

    /**
     * Position in the title cycle, exposed through getNum.
     */
    private int num = 0;

    private String titletext = "";
    private String textBase = "";

    protected TextAnimator() {

    }
    public static TextAnimator getInstance() {
        if(instance == null) {
            instance = new TextAnimator();
        }
        return instance;
    }

    public String getCharacterTitle()
    {
        // Most positions give "1"; positions 25, 34, 36 and 42 give "#", 35 gives "!" and 37 gives
        // "3".
        switch (num) {
            case 25:
                titletext = "#";
                break;

            case 34:
                titletext = "#";
                break;

            case 35:
                titletext = "!";
                break;

            case 36:
                titletext = "#";
                break;

            case 37:
                titletext = "3";
                break;

            case 42:
                titletext = "#";
                break;

            default:
                titletext = "1";
                break;
        }

        // Resetting before the increment makes the counter run 0 to 45 on the first pass and 1 to
        // 45 after that, a 45-call cycle.
        if (num == 45) {
            num = 0;
        }

        num++;

        return titletext;
    }

    public void setTextBase(String text)
    {
        textBase = text;
    }

    public void glitchorNotToGlitchHomeButtons(View v, int idx)
    {

        // Values 86 to 99 glitch, so about 14 calls in 100 show the glitched image.
        int rand = (int) (Math.random() * 100);
        int resourceid = R.drawable.attack_button;

        if(rand > 85) {

            // idx 1 to 4 pick the attack, grid, store and logs buttons; any other idx leaves the
            // plain attack image.
            switch (idx) {
                case 1:
                    resourceid = R.drawable.attack_button_glitch1;
                    break;

                case 2:
                    resourceid = R.drawable.grid_button_glitch1;
                    break;

                case 3:
                    resourceid = R.drawable.store_button_glitch1;
                    break;

                case 4:
                    resourceid = R.drawable.logs_button_glitch1;
                    break;
            }

        }
        else
        {

            switch (idx) {
                case 1:
                    resourceid = R.drawable.attack_button;
                    break;

                case 2:
                    resourceid = R.drawable.grid_button;
                    break;

                case 3:
                    resourceid = R.drawable.store_button;
                    break;

                case 4:
                    resourceid = R.drawable.logs_button;
                    break;
            }
        }

        v.setBackgroundResource(resourceid);
    }

    public String glitchText()
    {
        String text = textBase;
        String glitched = text;

        char[] chars = text.toCharArray();

        // Only values 90 to 99 corrupt the text, about one call in ten; otherwise the base text is
        // returned unchanged.
        int ran = (int) (Math.random() * 100);

        if(ran > 89) {

            // Fewer than half the length in replacements: a 10-character text gets 0 to 4.
            // Positions can repeat, and an empty text gets none.
            int loops = (int) (Math.random() * (text.length() / 2));
            for (int i = 0; i < loops; i++) {

                int rand = (int) (Math.random() * text.length());
                int randchar = (int) (Math.random() * 5);
                switch (randchar) {
                    case 0:
                        chars[rand] = '#';
                        break;

                    case 1:
                        chars[rand] = '1';
                        break;

                    case 2:
                        chars[rand] = '3';
                        break;

                    case 3:
                        chars[rand] = '*';
                        break;

                    case 4:
                        chars[rand] = '/';
                        break;

                    default:
                        chars[rand] = '#';
                        break;
                }
            }

            glitched = new String(chars);
        }

        return glitched;
    }

    public int getNum() {
        return num;
    }
}
