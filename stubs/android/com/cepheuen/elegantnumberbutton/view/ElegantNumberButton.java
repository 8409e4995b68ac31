// Stand-in for the ElegantNumberButton widget: a counter (minus, number, plus) that never goes below 0.
package com.cepheuen.elegantnumberbutton.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ElegantNumberButton extends LinearLayout {

    /** Told after each change of the number. */
    public interface OnClickListener {
        void onClick(View view);
    }

    private final TextView txtNumber;
    private int number;
    private OnClickListener listener;

    /**
     * Reads none of the widget's own XML attributes, such as an initial or final number, unlike
     * the library widget; here the count always starts at 0 and has no upper limit.
     */
    public ElegantNumberButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button btnMinus = new Button(context);
        btnMinus.setText("-");
        txtNumber = new TextView(context);
        txtNumber.setGravity(Gravity.CENTER);
        txtNumber.setMinEms(2);
        txtNumber.setText(String.valueOf(number));
        Button btnPlus = new Button(context);
        btnPlus.setText("+");

        addView(btnMinus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(txtNumber, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(btnPlus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (number > 0) {
                    change(number - 1);
                }
            }
        });
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change(number + 1);
            }
        });
    }

    private void change(int newNumber) {
        number = newNumber;
        txtNumber.setText(String.valueOf(number));
        if (listener != null) {
            listener.onClick(this);
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public String getNumber() {
        return String.valueOf(number);
    }
}
