/*
 * Lists every file found in the assets fonts folder and shows each as a row that renders the
 * note's text in that typeface. The constructor loads all typefaces once into a name/typeface
 * list, and getView, getItem, getFont and getFontName all read that list by position. The list is
 * private and only filled in the constructor, and observer registration does nothing, so the
 * adapter serves fixed data.
 */
package com.caltefen.photoedit_notes;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class FontListAdapter implements ListAdapter {

	private String m_noteText;
	private Context m_context;
	private ArrayList<Pair<String, Typeface> > m_typesList = new ArrayList<Pair<String, Typeface>>();
	
	
	public FontListAdapter(Context context, String noteText)
	{
		m_context = context;
		m_noteText = noteText;
		String[] fontList = null;
		try {
			fontList = m_context.getAssets().list("fonts");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If listing throws (fontList stays null) or the folder holds no files, the constructor
		// returns early, and getCount then returns 0.
		if (fontList == null || fontList.length==0) return;
		
		for (int i=0; i<fontList.length; i++) {
		    // list() returns names relative to the folder it was given, so the folder prefix is
		    // added back to build a path from the assets root.
		    Typeface type = Typeface.createFromAsset(m_context.getAssets(), "fonts/"+fontList[i]);
		    Pair<String, Typeface> typeDescr = new Pair<String, Typeface>(fontList[i], type);
		    m_typesList.add(typeDescr);
		}
	}
	
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public int getCount() {
		return m_typesList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_typesList.get(position).first;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView t = new TextView(parent.getContext());
        t.setPadding(4, 2, 4, 2);
        t.setText(m_noteText);
        t.setTypeface(m_typesList.get(position).second);
        t.setTextSize(26);
        return t;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return m_typesList.size()==0;
	}

	public Typeface getFont(int pos)
	{
		return m_typesList.get(pos).second;
	}
	
	public String getFontName(int pos)
	{
		return m_typesList.get(pos).first;
	}
}
