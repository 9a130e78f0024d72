/*
 * Shows the posCode and mapCode arguments in two text views; a missing bundle or key shows empty.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;

/**
 * A stand-in for the map page (FragmentHolder page 22). The real page renders a campus map; no map
 * renderer is rebuilt here, so this page only shows the location it was opened with: its
 * "posCode" and "mapCode" arguments.
 */
public class MapPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_page, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) v.findViewById(R.id.tvMapPosCode)).setText(getString(R.string.map_page_pos_code, args.getString("posCode", "")));
        ((TextView) v.findViewById(R.id.tvMapMapCode)).setText(getString(R.string.map_page_map_code, args.getString("mapCode", "")));
        return v;
    }
}
