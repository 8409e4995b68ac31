/*
 * Offers four vehicle buttons, each of which writes its code into the shared G.typecar and opens
 * RequestDetail; btn_back simply closes the screen.
 */
package ir.valdevex.app.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

public class SelectCarType extends AppCompatActivity {
    /**
     * Static handle to the latest instance, set in onCreate.
     */
    public static AppCompatActivity me;

    LinearLayout btnvanet,btnneysan,btnkamiunet,btnmotor,btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car_type);
        G.currentActivity = this;
        G.context = getApplicationContext();
        me=this;

        btnvanet = findViewById(R.id.btnvanet);
        btnneysan = findViewById(R.id.btnneysan);
        btnkamiunet = findViewById(R.id.btnkamiunet);
        btnmotor = findViewById(R.id.btnmotor);
        btn_back = findViewById(R.id.btn_back);

        // This screen is not finished on a pick, so back from RequestDetail returns here to choose
        // again.
        btnvanet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // G.typecar is set before the start because the Intent carries no extras; it is
                // the only choice handed on.
                G.typecar="1";
                Intent i = new Intent(SelectCarType.this, RequestDetail.class);
                SelectCarType.this.startActivity(i);
            }
        });

        btnneysan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.typecar="2";
                Intent i = new Intent(SelectCarType.this, RequestDetail.class);
                SelectCarType.this.startActivity(i);
            }
        });

        // btnkamiunet sends "4" and btnmotor "3"; keep each button's exact string when editing,
        // since the codes are compared as text elsewhere only through G.typecar.
        btnkamiunet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.typecar="4";
                Intent i = new Intent(SelectCarType.this, RequestDetail.class);
                SelectCarType.this.startActivity(i);
            }
        });

        btnmotor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.typecar="3";
                Intent i = new Intent(SelectCarType.this, RequestDetail.class);
                SelectCarType.this.startActivity(i);
            }
        });


        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
