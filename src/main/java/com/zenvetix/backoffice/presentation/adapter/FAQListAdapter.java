/*
 * Shows a list of strings in a ListView, one row per string in the title TextView of item_faq.
 * setFAQList replaces the list and tells the view to redraw.
 */
package com.zenvetix.backoffice.presentation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybefen.backoffice.unity.R;

import java.util.ArrayList;
import java.util.List;

public class FAQListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater lInflater;
    /**
     * Starts empty so getCount is 0 before setFAQList. setFAQList then holds the caller's list
     * itself, and a null list would make getCount throw.
     */
    private List<String> faqList = new ArrayList<>();

    public FAQListAdapter(Context context) {
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setFAQList(List<String> faqList) {
        this.faqList = faqList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return faqList.size();
    }

    @Override
    public Object getItem(int i) {
        return faqList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply its position.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            // Passing parent gives the row its layout params, and false leaves attaching the row
            // to the ListView.
            view = lInflater.inflate(R.layout.item_faq, parent, false);
        }

        String faq = faqList.get(position);

        // Заполняем TextView для работы с нужной информацией
        ((TextView) view.findViewById(R.id.tvTitleItem)).setText(faq);

        return view;
    }
}
