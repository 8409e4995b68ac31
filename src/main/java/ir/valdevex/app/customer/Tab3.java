/*
 * Builds the third report tab. It inflates the tab's layout, shows the entries of G.dataOnroadList
 * through a Report2Adapter, and reveals the empty-state panel when that list is empty.
 */
package ir.valdevex.app.customer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

public class Tab3 extends Fragment
{
    LinearLayout layNoReport;
    ListView list;
    /**
     * Static, so each onCreateView replaces the one adapter shared by all Tab3 instances.
     */
    static Report2Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.tab_fragment_3, container, false);
        layNoReport = view.findViewById(R.id.lay_no_report);
        list = view.findViewById(R.id.list);

        adapter = new Report2Adapter(G.dataOnroadList ,getActivity());
        list.setAdapter(adapter);

        // The panel is only ever shown here, never hidden; otherwise its state comes from the
        // layout file.
        if(G.dataOnroadList.size() == 0)
            layNoReport.setVisibility(View.VISIBLE);

        return view;
    }


}
