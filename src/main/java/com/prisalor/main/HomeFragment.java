/*
 * Lists the labels of the active tabs from the tabs manager and opens the tapped tab's screen
 * through ApiUtils.openTab, keyed by the tab's id.
 */
package com.prisalor.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prisalor.api.navigation.TabsManager;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.layout.R;
import com.prisalor.model.Tab;
import com.prisalor.utils.ApiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The home: the tabs the user may open, each opening its screen.
 */
public class HomeFragment extends CommonFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fw_home;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept final so the click listener can map a row position back to the tab whose label was
        // placed at that position, because labels and tabs share one order.
        final List<Tab> tabs = TabsManager.getInstance().getActiveTabs();
        List<String> labels = new ArrayList<>();
        for (Tab tab : tabs) {
            labels.add(tab.getLabel());
        }
        ListView tabsList = root.findViewById(R.id.fw_tabs_list);
        tabsList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        tabsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tab id is passed; the three remaining arguments are left null.
                ApiUtils.openTab(getActivity(), tabs.get(position).getTabId(), null, null, null);
            }
        });
        return root;
    }
}
