/*
 * Builds the settings screen in three steps from onCreate. viewInit finds the two text views,
 * viewFill writes the stored names and username into them, and viewListeners wires the four
 * buttons. Logout and address clearing each go through a yes/no AlertDialog and act only on the
 * positive button.
 */
package ir.valdevex.app.customer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the stored name and username, and offers profile editing, clearing the remembered
 * addresses and logout.
 */
public class Setting extends AppCompatActivity {

    TextView txtfullname, txtphone;

    public static AppCompatActivity me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        G.currentActivity = this;
        me = this;
        viewInit();
        viewFill();
        viewListeners();
    }

    private void viewInit() {

        txtfullname = findViewById(R.id.txtfullname);
        txtphone = findViewById(R.id.txtphone);

    }

    /**
     * Runs only from onCreate, so a name changed in ChangeProfile shows here only once this screen
     * is created again.
     */
    private void viewFill() {

        // The full name is the first and last name joined by one space.
        txtfullname.setText(G.getFirstName(this) + " " + G.getLastName(this));
        txtphone.setText(G.getUsername(this));


    }

    public void viewListeners() {

        this.findViewById(R.id.btnlogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLogout();
            }
        });

        this.findViewById(R.id.btnaddressclear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAddressClear();
            }
        });

        this.findViewById(R.id.btnprofile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Setting.this, ChangeProfile.class);
                startActivity(i);
            }
        });

        this.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting.this.finish();
            }
        });


    }


    /**
     * Yes clears the stored api value, closes MainActivity, CurrentOrder and this screen, then
     * starts Splash; No, back or a tap outside only dismisses.
     */
    public void dialogLogout() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("آیا مایلید خارج شوید؟");
        builder.setCancelable(true);
        builder.setPositiveButton("بله", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which)
            {

                G.setApi(null,Setting.this);

                Intent i = new Intent(Setting.this, Splash.class);
                // Each finish is wrapped on its own, so a null static handle for a screen that was
                // never opened does not stop the rest of logout.
                try {
                    MainActivity.me.finish();
                } catch (Exception e) {

                }
                try {
                    CurrentOrder.me.finish();
                } catch (Exception e) {

                }

                // This screen is finished before Splash starts; the Intent was already built with
                // this activity as its context.
                Setting.this.finish();
                startActivity(i);



            }
        });

        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });


        builder.create().show();




    }


    /**
     * Yes deletes every row of the addresses table in Splash.database, which must already be open,
     * then confirms with a toast and closes the dialog.
     */
    public void dialogAddressClear() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("آیا مایلید آدرس های پیشنهادی هنگام وارد کردن آدرس مبدا و مقصد حذف شوند؟");
        builder.setCancelable(true);
        builder.setPositiveButton("بله", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which)
            {

               Splash.database.execSQL("delete from addresses");

                Toast.makeText(getApplicationContext(), "عملیات انجام شد." ,Toast.LENGTH_LONG).show();

                dialog.dismiss();

            }
        });

        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.create().show();

    }


}
