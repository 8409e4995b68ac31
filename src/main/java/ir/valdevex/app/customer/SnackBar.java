package ir.valdevex.app.customer;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Short messages at the bottom of a screen.
 */
public class SnackBar {

    /**
     * Shows message on a green bar at the bottom of view's screen for a few seconds.
     */
    public static void showSuccess(View view, String message, Activity activity) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View snackView = snackbar.getView();
        snackView.setBackgroundColor(activity.getResources().getColor(R.color.green2));
        snackbar.show();
    }
}
