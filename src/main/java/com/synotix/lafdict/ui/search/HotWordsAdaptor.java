/*
 * Supplies the flow layout with one text tag per hot word, taking the word list from the services
 * object once, when the adaptor is built.
 */
package com.synotix.lafdict.ui.search;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

public class HotWordsAdaptor extends TagAdapter<String>
{

    public HotWordsAdaptor(LafdictServices lafdictServices)
    {
        super(lafdictServices.getHotWords());
    }

    @Override
    public View getView(FlowLayout flowLayout, int position, String hotWord)
    {
        LayoutInflater inflater = LayoutInflater.from(flowLayout.getContext());
        // Passing the flow layout as parent with attachToRoot false gives the item its layout
        // parameters, and the flow layout adds the view itself.
        View view = inflater.inflate(R.layout.layout_hot_word_item, flowLayout, false);
        TextView txtHistoryItem = view.findViewById(R.id.txtHistoryItem);
        txtHistoryItem.setText(hotWord);
        return view;
    }
}
