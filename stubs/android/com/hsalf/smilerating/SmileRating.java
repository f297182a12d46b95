/* Stand-in for the SmileRating widget (com.hsalf.smilerating, not on Maven Central): a small
 * working rating view. It shows one tappable label per level, TERRIBLE (0) to GREAT (4), keeps the
 * level the user tapped and reports it through getRating() as 1..5. Written from its one caller
 * (InfoDialog): level names, getRating, and inflation from XML. */
package com.hsalf.smilerating;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmileRating extends LinearLayout {

    public static final int TERRIBLE = 0;
    public static final int BAD = 1;
    public static final int OKAY = 2;
    public static final int GOOD = 3;
    public static final int GREAT = 4;

    private final TextView[] levels = new TextView[5];
    private int selected = OKAY;

    public SmileRating(Context context) {
        this(context, null);
    }

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        String[] names = {"Terrible", "Bad", "Okay", "Good", "Great"};
        for (int i = 0; i < levels.length; i++) {
            final int level = i;
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setText(names[i]);
            label.setOnClickListener(v -> setSelectedSmile(level));
            addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            levels[i] = label;
        }
        setSelectedSmile(selected);
    }

    /** Sets the label shown for one level (TERRIBLE..GREAT). */
    public void setNameForSmile(int smile, String name) {
        levels[smile].setText(name);
    }

    /** Selects a level (TERRIBLE..GREAT): what a tap on its label does. */
    private void setSelectedSmile(int smile) {
        selected = smile;
        for (int i = 0; i < levels.length; i++) {
            levels[i].setTypeface(null, i == smile ? Typeface.BOLD : Typeface.NORMAL);
            levels[i].setSelected(i == smile);
        }
    }

    /** The selected level as a rating from 1 (terrible) to 5 (great). */
    public int getRating() {
        return selected + 1;
    }
}
