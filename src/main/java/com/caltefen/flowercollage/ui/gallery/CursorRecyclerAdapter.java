package com.caltefen.flowercollage.ui.gallery;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor. The cursor may be null (nothing loaded yet). The owner of
 * the cursor (the loader) closes it, so swapCursor never closes the old one. Every position is
 * bound with the raw cursor, unmoved: subclasses position it themselves.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        mCursor = cursor;
    }

    public abstract void onBindViewHolderCursor(VH holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolderCursor(holder, mCursor, position);
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Puts a new cursor in place and returns the old one, unclosed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }
}
