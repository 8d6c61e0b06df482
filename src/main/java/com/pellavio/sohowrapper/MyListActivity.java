/*
 * Keeps a row buffer of html-parsed texts and icon ids in step, and each listUpdate swaps in an
 * adapter over a snapshot of that buffer, so later listClear or listAdd calls show only on the
 * next listUpdate.
 */
package com.pellavio.sohowrapper;

import android.app.ListActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A ListActivity whose rows are an html text and an icon. Rows are collected with listClear and
 * listAdd and shown by listUpdate, at the position listPosSave saved.
 */
public class MyListActivity extends ListActivity {
    private ArrayList<Spanned> texts = new ArrayList<Spanned>();
    private ArrayList<Integer> icons = new ArrayList<Integer>();
    private int pos = 0;

    protected void listClear() {
        texts.clear();
        icons.clear();
    }

    protected void listAdd(String html, int icon) {
        texts.add(Html.fromHtml(html));
        icons.add(icon);
    }

    protected void listPosSave() {
        pos = getListView().getFirstVisiblePosition();
    }

    protected void listUpdate() {
        // The copies give the adapter its own rows, and icon k matches text k because listAdd
        // always appends to both lists together.
        final ArrayList<Integer> rowIcons = new ArrayList<Integer>(icons);
        setListAdapter(new ArrayAdapter<Spanned>(this, R.layout.row, R.id.text, new ArrayList<Spanned>(texts)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(rowIcons.get(position));
                return row;
            }
        });
        // pos starts at 0, so a list whose position was never saved opens at the top.
        setSelection(pos);
    }
}
