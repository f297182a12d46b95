/* Stand-in for the SlotsInputView widget (com.github.hakkazuu:slotsinputview, not on Maven
 * Central): a code input. Here it is a LinearLayout holding one number EditText (its child 0);
 * getText() gives what was typed. Written from the caller (signup.SignUpFragment). */
package com.github.hakkazuu.slotsinputview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SlotsInputView extends LinearLayout {

    private final EditText editText;

    public SlotsInputView(Context context) {
        this(context, null);
    }

    public SlotsInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The typed code. */
    public String getText() {
        return editText.getText().toString();
    }
}
