/*
 * Collects the extras of a customer's request (insurance, packing, workers, valuable items, load
 * type and a note) and stores the choices in static fields of G before opening Factor. onCreate
 * wires the switches and rows, resets those G fields and starts initializeRrequest, whose server
 * reply fills the packing, load-type and valuable-item lists and then opens the load-type dialog.
 * Turning a switch on opens the matching dialog. The dialog writes its values into G on submit, or
 * turns the switch back off on cancel. The next button requires a chosen load type and turns the
 * switch states into "1"/"0" flags in G.
 */
package ir.valdevex.app.customer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cepheuen.elegantnumberbutton.view.ElegantNumberButton;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.rey.material.widget.Switch;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen whose request state lives in G rather than in the activity; the fields here only hold the
 * views that the listeners and dialogs read and update.
 */
public class RequestDetail extends AppCompatActivity {
    /**
     * page stays hidden and progress stays visible until the server reply in initializeRrequest
     * arrives.
     */
    LinearLayout btn_back, btn_next, layPacking, layValuableItems, layWorker, layLoadType, progress, page;
    EditText edtdescription;
    TextView txtLoadType;
    Switch swbime, swboxing, swworker, sw_costed_items, swexpress;
    /**
     * Assigned the running instance in onCreate, so code outside this class can reach the current
     * screen statically.
     */
    public static AppCompatActivity me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed on open, so it does not pop up for edtdescription.
        getWindow().setSoftInputMode
                (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_request_detail);
        // G.currentActivity and G.context are set before anything else, so helpers in G such as
        // forceLogout and the toasts below have a context to use.
        G.currentActivity = this;
        me = this;
        G.context = getApplicationContext();

        btn_back = findViewById(R.id.btn_back);
        btn_next = findViewById(R.id.btn_next);
        layPacking = findViewById(R.id.layPacking);
        layValuableItems = findViewById(R.id.layValuableItems);
        layWorker = findViewById(R.id.layWorker);
        layLoadType = findViewById(R.id.layLoadType);

        // The load-type row and txtLoadType both open the same dialog.
        layLoadType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTypeDialog();
            }
        });
        // Tapping the row flips the switch; setChecked(true) fires the switch listener, which
        // opens laburDialog, while turning it off zeros the worker count and flag.
        layWorker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!swworker.isChecked()) {
                    swworker.setChecked(true);
                } else {
                    swworker.setChecked(false);
                    G.labur_count = "0";
                    G.needlabur = "0";
                }
            }
        });
        // With no valuable items loaded the row only shows a toast and forces the switch off;
        // otherwise it toggles the switch, and turning it off clears the item string here because
        // the switch listener does nothing when unchecked.
        layValuableItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.valuableItemsList.size() == 0) {
                    Toast.makeText(getApplicationContext(), "موردی برای انتخاب موجود نیست", Toast.LENGTH_LONG).show();
                    sw_costed_items.setChecked(false);
                } else {
                    if (!sw_costed_items.isChecked()) {
                        sw_costed_items.setChecked(true);
                    } else {
                        sw_costed_items.setChecked(false);
                        G.valuableItemList = "";
                    }
                }
            }
        });
        // Same pattern as the valuable-items row: empty list gives a toast, otherwise toggle, and
        // switching off resets G.packing to "0".
        layPacking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.packingTypesList.size() == 0) {
                    Toast.makeText(getApplicationContext(), "موردی برای انتخاب موجود نیست", Toast.LENGTH_LONG).show();
                    swboxing.setChecked(false);
                } else {
                    if (!swboxing.isChecked()) {
                        swboxing.setChecked(true);
                    } else {
                        swboxing.setChecked(false);
                        G.packing = "0";
                    }
                }
            }
        });

        txtLoadType = findViewById(R.id.txtLoadType);
        page = findViewById(R.id.page);
        progress = findViewById(R.id.progress);
        // The content stays hidden until the server reply shows it, so no switch is used before
        // the lists are filled.
        page.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        swbime = findViewById(R.id.swbime);
        swboxing = findViewById(R.id.swboxing);
        swworker = findViewById(R.id.swworker);
        sw_costed_items = findViewById(R.id.sw_costed_items);
        edtdescription = findViewById(R.id.edtdescription);
        // On opens insuranceDialog; off clears cost and weight to empty strings, not the "0" set
        // at the end of onCreate.
        swbime.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    insuranceDialog();
                } else {
                    G.insurance_weight = "";
                    G.insurance_cost = "";
                }
            }
        });

        // The switch repeats the empty-list guard because it can be flipped directly, not only
        // through its row.
        swboxing.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean b) {
                if (G.packingTypesList.size() == 0) {
                    Toast.makeText(getApplicationContext(), "موردی برای انتخاب موجود نیست", Toast.LENGTH_LONG).show();
                    swboxing.setChecked(false);
                } else {
                    if (b) {
                        packingDialog();
                    } else {
                        G.packing = "0";
                    }
                }
            }
        });
        // On opens laburDialog; off resets both the worker count and the need flag to "0".
        swworker.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean c) {
                if (c) {
                    laburDialog();
                } else {
                    G.labur_count = "0";
                    G.needlabur = "0";
                }
            }
        });
        // Only the checked case acts here; clearing G.valuableItemList on uncheck is left to the
        // row click, the dialog's cancel and the next button.
        sw_costed_items.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean b) {
                if (G.valuableItemsList.size() == 0) {
                    Toast.makeText(getApplicationContext(), "موردی برای انتخاب موجود نیست", Toast.LENGTH_LONG).show();
                    sw_costed_items.setChecked(false);
                } else {
                    if (b) {
                        valuableItemsDialog();
                    }
                }
            }
        });
        txtLoadType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTypeDialog();
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Proceeds only once a load type id is set; the switch states are then written to G as
        // "1"/"0" strings before Factor is started.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (G.loadTypeId.equals("")) {
                    Toast.makeText(G.context, "لطفا نوع بار را مشخص کنید!", Toast.LENGTH_LONG).show();
                } else {
                    if (swbime.isChecked()) {
                        G.insurance = "1";
                    } else {
                        G.insurance = "0";
                    }
                    // G.packing is always rewritten here from the switch, so earlier resets of it
                    // only last until this point.
                    if (swboxing.isChecked()) {
                        G.packing = "1";
                    } else {
                        G.packing = "0";
                    }

                    if (swworker.isChecked()) {
                        G.needlabur = "1";
                    } else {
                        G.needlabur = "0";
                    }
                    // A switched-off valuable-items option drops any earlier selection, so a stale
                    // list is not carried to Factor.
                    if (!sw_costed_items.isChecked()) {
                        G.valuableItemList = "";
                    }

                    G.description = edtdescription.getText().toString();
                    Intent i = new Intent(RequestDetail.this, Factor.class);
                    startActivity(i);
                }
            }
        });
        // The request is asynchronous, so the resets below run before its reply arrives and before
        // the load-type dialog it opens; loadTypeId starts as "" so btn_next refuses until a type
        // is picked.
        initializeRrequest();
        G.expdeliver = "0";
        G.needlabur = "0";
        G.labur_count = "0";
        G.packing = "0";
        G.insurance_cost = "0";
        G.insurance_weight = "0";
        G.insurance = "0";
        G.valuableItemList = "";
        G.packingTypeId = "";
        G.loadTypeId = "";
        if (G.valuableItemsList.size() < 0) {
            sw_costed_items.setEnabled(false);
        }
        if (G.packingTypesList.size() < 0) {
            swboxing.setEnabled(false);
        }
        if (G.loadTypesList.size() < 0) {
            txtLoadType.setClickable(false);
            G.loadTypeId = "0";
        }
    }

    /**
     * Non-cancelable dialog that closes only through submit or cancel; submit needs both fields
     * filled and stores the cost with the grouping commas passed through G.removeComma.
     */
    public void insuranceDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_insurance);
        final EditText edtcost = dialog.findViewById(R.id.edtcost);
        final EditText edtweight = dialog.findViewById(R.id.edtweight);
        LinearLayout btnSubmit = dialog.findViewById(R.id.btnsubmit);
        LinearLayout btnCancel = dialog.findViewById(R.id.btncancel);
        // Regroup the entered cost into thousands separated by commas
        edtcost.addTextChangedListener(new TextWatcher() {
            // setText inside onTextChanged triggers onTextChanged again; this flag makes that
            // nested call return at once and then clears itself, so the text is regrouped only
            // once per edit.
            boolean isManualChange = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (isManualChange) {
                    isManualChange = false;
                    return;
                }
                try {
                    // Commas are stripped and the digits reversed so grouping can count from the
                    // units end: "1234567" becomes "7654321", commas go in after the 3rd and 6th
                    // chars giving "765,432,1", and reversing yields "1,234,567".
                    String str = s.toString().replace(",", "");
                    StringBuilder cost = new StringBuilder();
                    cost.append(new StringBuilder(str).reverse());
                    StringBuilder r = new StringBuilder();
                    for (int i = 1; i <= cost.length(); i++) {

                        r.append(cost.charAt(i - 1));
                        // The i != length test stops a comma at the far end: "123456" reversed is
                        // "654321", a comma goes in only at i=3, giving "123,456" rather than
                        // ",123,456".
                        if (i % 3 == 0 && i != cost.length() && i > 0) {
                            r.append(",");
                        }
                    }
                    isManualChange = true;
                    edtcost.setText(r.reverse());
                    // The cursor is moved to the end because replacing the text would otherwise
                    // leave it elsewhere.
                    edtcost.setSelection(r.length());
                } catch (Exception e) {
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edtcost.getText().toString().equals("") || edtweight.getText().toString().equals("")) {
                    Toast.makeText(G.context, "لطفا مقادیر را به درستی وارد کنید.", Toast.LENGTH_LONG).show();
                } else {
                    G.insurance_cost = G.removeComma(edtcost.getText().toString());
                    G.insurance_weight = edtweight.getText().toString();
                    dialog.dismiss();
                }
            }
        });
        // Unchecking the switch here fires its listener with false, which clears the two values
        // again.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                G.insurance_cost = "";
                G.insurance_weight = "";
                swbime.setChecked(false);
            }
        });

        dialog.show();
    }

    /**
     * Asks for the number of workers; submit only checks that the field is not empty and stores
     * the text as entered in G.labur_count.
     */
    public void laburDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_labur);
        final EditText edtlabur = dialog.findViewById(R.id.edtlabur);
        LinearLayout btnSubmit = dialog.findViewById(R.id.btnsubmit);
        LinearLayout btnCancel = dialog.findViewById(R.id.btncancel);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edtlabur.getText().toString().equals("")) {
                    Toast.makeText(G.context, "لطفا مقادیر را به درستی وارد کنید.", Toast.LENGTH_LONG).show();
                } else {
                    G.labur_count = edtlabur.getText().toString();
                    dialog.dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking fires the switch listener, which also zeros the count and flag, so
                // the reset holds whichever path runs first.
                swworker.setChecked(false);
                G.labur_count = "0";
                G.needlabur = "0";
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows one counter row per loaded packing type and, on submit, encodes the non-zero counts
     * into G.packingTypeId.
     */
    public void packingDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_packing_types2);
        LinearLayout layContainer = dialog.findViewById(R.id.layContainer);
        // Each row holds {packing_id, count}
        final int[][] packNumsIdis = new int[G.packingTypesList.size()][2];
        for (int i = 0; i < G.packingTypesList.size(); i++) {
            final int index = i;
            View view = View.inflate(RequestDetail.this, R.layout.view_packing_item, null);
            TextView txtName = view.findViewById(R.id.txtName);
            TextView txtdescription = view.findViewById(R.id.txtdescription);
            final ElegantNumberButton ELGCounter = view.findViewById(R.id.ELGCounter);
            txtName.setText(G.packingTypesList.get(i).type_name);
            txtdescription.setText(G.packingTypesList.get(i).description);
            // A row is recorded only when its counter is clicked; rows never touched stay {0,0}
            // and are skipped on submit.
            ELGCounter.setOnClickListener(new ElegantNumberButton.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int iNum = Integer.parseInt(ELGCounter.getNumber());
                    // packing_id was built with String.valueOf(optInt), so it always parses as an
                    // int here.
                    packNumsIdis[index][0] = Integer.parseInt(G.packingTypesList.get(index).packing_id);
                    packNumsIdis[index][1] = iNum;
                }
            });
            layContainer.addView(view);
        }
        final LinearLayout btnSubmit = dialog.findViewById(R.id.btnsubmit);
        LinearLayout btnCancel = dialog.findViewById(R.id.btncancel);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so repeated submits do not append to an earlier result.
                G.packingTypeId = "";
                // Build "id,count#id,count..." from the selected counts
                for (int i = 0; i < packNumsIdis.length; i++) {
                    if (packNumsIdis[i][1] > 0)
                        G.packingTypeId = G.packingTypeId + packNumsIdis[i][0] + "," + packNumsIdis[i][1] + "#";
                }
                // The loop leaves a trailing '#', which is cut off: ids 3 with count 2 and 5 with
                // count 1 give "3,2#5,1#" and then "3,2#5,1".
                if (G.packingTypeId.length() > 0) {
                    G.packingTypeId = G.packingTypeId.substring(0, G.packingTypeId.length() - 1);
                    dialog.dismiss();
                } else {
                    // With every count at zero the dialog stays open, since it is non-cancelable,
                    // until something is chosen or cancel is pressed.
                    Toast.makeText(getApplicationContext(), "لطفا نوع بسته بندی را مشخص کنید", Toast.LENGTH_LONG).show();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Unchecking the switch fires its listener, which sets G.packing to "0" as well.
                G.packingTypeId = "0";
                swboxing.setChecked(false);
            }
        });
        dialog.show();
    }

    /**
     * Same row-and-counter scheme as packingDialog, reusing its item layout, but keyed by item_id
     * and written to G.valuableItemList in the "id,count#id,count" form.
     */
    public void valuableItemsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_costed_items);
        LinearLayout layContainer = dialog.findViewById(R.id.itemContainer);
        final int[][] valuableNumsIdis = new int[G.valuableItemsList.size()][2];
        for (int i = 0; i < G.valuableItemsList.size(); i++) {
            final int index = i;
            View view = View.inflate(RequestDetail.this, R.layout.view_packing_item, null);
            TextView txtName = view.findViewById(R.id.txtName);
            TextView txtDescription = view.findViewById(R.id.txtdescription);
            final ElegantNumberButton ELGCounter = view.findViewById(R.id.ELGCounter);
            txtName.setText(G.valuableItemsList.get(i).item_name);
            txtDescription.setText(G.valuableItemsList.get(i).item_description);
            ELGCounter.setOnClickListener(new ElegantNumberButton.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int iNum = Integer.parseInt(ELGCounter.getNumber());
                    valuableNumsIdis[index][0] = Integer.parseInt(G.valuableItemsList.get(index).item_id);
                    valuableNumsIdis[index][1] = iNum;
                }
            });
            layContainer.addView(view);
        }
        LinearLayout btnSubmit = dialog.findViewById(R.id.btnsubmit);
        LinearLayout btnCancel = dialog.findViewById(R.id.btncancel);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt from scratch on each submit; untouched rows keep a zero count and are
                // left out.
                G.valuableItemList = "";
                for (int i = 0; i < valuableNumsIdis.length; i++) {
                    if (valuableNumsIdis[i][1] > 0)
                        G.valuableItemList = G.valuableItemList + valuableNumsIdis[i][0] + "," + valuableNumsIdis[i][1] + "#";
                }
                if (G.valuableItemList.length() > 0) {
                    // Drops the trailing '#' left by the loop, e.g. "7,1#" becomes "7,1".
                    G.valuableItemList = G.valuableItemList.substring(0, G.valuableItemList.length() - 1);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), "لطفا نوع بسته بندی را مشخص کنید", Toast.LENGTH_LONG).show();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Clears the selection before unchecking, since the switch listener does nothing
                // on uncheck.
                G.valuableItemList = "";
                sw_costed_items.setChecked(false);
            }
        });
        dialog.show();
    }

    public void loadTypeDialog() {
        // With no load types there is nothing to choose, and the dialog could not be closed.
        if (G.loadTypesList.size() == 0) {
            Toast.makeText(getApplicationContext(), "موردی برای انتخاب موجود نیست", Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog cannot be dismissed by back or outside taps, so a load type has to be picked
        // before it closes.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_load_types);
        final RadioGroup radioGroup = dialog.findViewById(R.id.radioContainer);
        LinearLayout itemContainer = dialog.findViewById(R.id.itemContainer);
        // Each load type adds a label row to itemContainer and a radio button to radioGroup; the
        // two containers line up only by insertion order and by the matching 10dp top margin and
        // 30dp height, so row i and radio i both mean load type i.
        for (int i = 0; i < G.loadTypesList.size(); i++) {
            final LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = G.convertDpToPixel(10, RequestDetail.this);
            linearLayout.setLayoutParams(params);

            MyTextView textView = new MyTextView(RequestDetail.this);
            textView.setText(G.loadTypesList.get(i).type_name);
            textView.setTextColor(getResources().getColor(R.color.grey_600));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.txt_size_2));
            // Zero width with weight 1 lets the label take all the row width left over.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, G.convertDpToPixel(30, RequestDetail.this));
            params2.rightMargin = G.convertDpToPixel(16, RequestDetail.this);
            params2.weight = 1;
            textView.setLayoutParams(params2);

            final AppCompatRadioButton radioButton = new AppCompatRadioButton(RequestDetail.this);
            RadioGroup.LayoutParams params3 = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, G.convertDpToPixel(30, RequestDetail.this));
            params3.topMargin = G.convertDpToPixel(10, RequestDetail.this);
            radioButton.setLayoutParams(params3);
            linearLayout.addView(textView);
            itemContainer.addView(linearLayout);
            radioGroup.addView(radioButton);
            final int finalI = i;
            // The choice is written to txtLoadType and G.loadTypeId as soon as a radio is clicked,
            // before submit is pressed.
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txtLoadType.setText(G.loadTypesList.get(finalI).type_name);
                    G.loadTypeId = G.loadTypesList.get(finalI).load_id;
                }
            });
            // Tapping the label forwards a click to its radio, so the RadioGroup still keeps a
            // single selection.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioButton.performClick();
                }
            });
        }
        LinearLayout btnSubmit = dialog.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only once an id is set; if an earlier visit already set one, submit
                // closes straight away.
                if (!G.loadTypeId.equals("")) {
                    dialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), "لطفا نوع بار را مشخص کنید", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Fetches packing types, load types and valuable items from the server and refills the three
     * shared lists in G.
     */
    public void initializeRrequest() {
        // The lists are emptied before the request so a failed or partial reply does not leave old
        // entries mixed in.
        G.packingTypesList.clear();
        G.loadTypesList.clear();
        G.valuableItemsList.clear();
        String url = G.url + "/web/initialize/request";
        // Posts the api value from G.getApi as a form field and reads the reply as a UTF-8 string.
        Ion.with(this)
                .load(url)
                .setBodyParameter("api", G.getApi(RequestDetail.this))
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // The page is shown before parsing, so it appears even when the reply
                            // is an error or cannot be parsed.
                            progress.setVisibility(View.GONE);
                            page.setVisibility(View.VISIBLE);
                            // When the request fails, result is null, this parse throws, and the
                            // catch shows the generic failure toast.
                            JSONObject data = new JSONObject(result);
                            boolean error = data.getBoolean("error");
                            if (error) {
                                int status = data.getInt("er_status");
                                String message = data.getString("description");
                                // Status -1 forces a logout, statuses 1 to 3 show the server's
                                // description, and every error reply then closes this screen.
                                if (status == -1) {
                                    G.forceLogout();
                                }
                                if (status == 1 || status == 2 || status == 3) {
                                    Toast.makeText(G.context, message, Toast.LENGTH_LONG).show();
                                }
                                finish();
                            } else {
                                boolean fill = data.getBoolean("fill");
                                // With fill false the screen stays open with empty lists, so each
                                // option reports that nothing is available.
                                if (!fill) {
                                    Toast.makeText(getApplicationContext(), "اطلاعاتی موجود نیست", Toast.LENGTH_LONG).show();
                                } else {
                                    JSONObject dataObj = data.getJSONObject("data");
                                    // optJSONArray returns null for a missing key, so the length
                                    // call throws into the catch, leaving whatever lists were
                                    // filled before it.
                                    JSONArray pktArr = dataObj.optJSONArray("packing_type");
                                    for (int i = 0; i < pktArr.length(); i++) {
                                        StructPackingType item = new StructPackingType();
                                        JSONObject obj = pktArr.getJSONObject(i);
                                        // Ids are read with optInt and kept as strings; a missing
                                        // id becomes "0".
                                        item.packing_id = String.valueOf(obj.optInt("packing_id"));
                                        item.type_name = obj.optString("type_name");
                                        item.description = obj.optString("description");
                                        G.packingTypesList.add(item);
                                    }

                                    JSONArray loadTypeArray = dataObj.optJSONArray("load_type");
                                    for (int i = 0; i < loadTypeArray.length(); i++) {
                                        StructLoadType item = new StructLoadType();
                                        JSONObject obj = loadTypeArray.getJSONObject(i);
                                        item.load_id = String.valueOf(obj.optInt("load_id"));
                                        item.type_name = obj.optString("type_name");
                                        G.loadTypesList.add(item);
                                    }
                                    JSONArray valuableArr = dataObj.optJSONArray("valuable_items");
                                    for (int i = 0; i < valuableArr.length(); i++) {
                                        StructValuableItems item = new StructValuableItems();
                                        JSONObject obj = valuableArr.getJSONObject(i);
                                        item.item_id = String.valueOf(obj.optInt("item_id"));
                                        item.item_name = obj.optString("item_name");
                                        item.item_description = obj.optString("description");
                                        G.valuableItemsList.add(item);
                                    }
                                    // Once the lists are filled the load-type dialog opens by
                                    // itself, making the user pick a type first.
                                    loadTypeDialog();
                                }
                            }
                        } catch (Exception r) {
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }
}
