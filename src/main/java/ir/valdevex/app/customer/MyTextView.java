package ir.valdevex.app.customer;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * The text view that screens build their name/value rows from in code. Built that way its text
 * sits at the right, vertically centred, as Persian rows read; from a layout it takes the layout's
 * attributes.
 */
public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context) {
        super(context);
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
