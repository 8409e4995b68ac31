package ir.valdevex.app.customer;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

/**
 * The text view that screens build their name/value rows from in code. Its text sits at the
 * right, vertically centred, as Persian rows read.
 */
public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context) {
        super(context);
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    /**
     * A width left to the text (wrap_content in a row) is held to two thirds of the room given, so
     * that a long value wraps and the name beside it keeps the rest of the row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 2 / 3, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
