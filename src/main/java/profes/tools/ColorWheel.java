package profes.tools;

import android.graphics.Color;

/**
 * Hands out gradient color pairs in turn, so that consecutive items (events in the calendar)
 * get different icon backgrounds. Each call to getGcolors() returns the next pair {start, end}.
 */
public class ColorWheel {

    private static final String[][] GRADIENTS = {
            {"#FF7E5F", "#FEB47B"},
            {"#36D1DC", "#5B86E5"},
            {"#56AB2F", "#A8E063"},
            {"#DA22FF", "#9733EE"},
            {"#F7971E", "#FFD200"},
            {"#EE0979", "#FF6A00"},
            {"#00B09B", "#96C93D"},
            {"#4776E6", "#8E54E9"}
    };

    private int next = 0;

    public int[] getGcolors() {
        String[] pair = GRADIENTS[next];
        next = (next + 1) % GRADIENTS.length;
        return new int[]{Color.parseColor(pair[0]), Color.parseColor(pair[1])};
    }
}
