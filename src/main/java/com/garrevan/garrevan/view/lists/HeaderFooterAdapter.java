package com.garrevan.garrevan.view.lists;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter of items with an optional header view above them and an optional footer
 * view below. Subclasses create the item holders and bind an item by its index in items (adapter
 * position minus the header). They override either bindItem / bindPayload or
 * onBindItemViewHolder / onBindItemWithPayloads; both pairs lead to the same binding.
 */
public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = -1;
    public static final int TYPE_FOOTER = -2;
    public static final int TYPE_ITEM = 0;

    protected List<T> items = new ArrayList<T>();
    private View header;
    private View footer;

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Binds a whole item. Calls bindItem unless overridden.
     */
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, T item) {
        bindItem(holder, position, item);
    }

    /**
     * Binds the parts of an item that a notifyItemChanged payload names. With no payload the
     * whole item is bound; otherwise bindPayload is called unless overridden.
     */
    public void onBindItemWithPayloads(RecyclerView.ViewHolder holder, int position, T item, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindItemViewHolder(holder, position, item);
        } else {
            bindPayload(holder, position, item, payloads);
        }
    }

    public void bindItem(RecyclerView.ViewHolder holder, int position, T item) {
    }

    /**
     * Called with a non-empty payload list; rebinds the whole item unless overridden.
     */
    public void bindPayload(RecyclerView.ViewHolder holder, int position, T item, List<Object> payloads) {
        onBindItemViewHolder(holder, position, item);
    }

    public void addHeader(View view) {
        header = view;
        notifyDataSetChanged();
    }

    public void addFooter(View view) {
        footer = view;
        notifyDataSetChanged();
    }

    public View getHeader() {
        return header;
    }

    public void addItems(List<T> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    private int headerCount() {
        return header == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return headerCount() + items.size() + (footer == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (header != null && position == 0) {
            return TYPE_HEADER;
        }
        if (footer != null && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderFooterViewHolder(header);
        }
        if (viewType == TYPE_FOOTER) {
            return new HeaderFooterViewHolder(footer);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER || type == TYPE_FOOTER) {
            return;
        }
        int index = position - headerCount();
        onBindItemViewHolder(holder, index, items.get(index));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER || type == TYPE_FOOTER) {
            return;
        }
        int index = position - headerCount();
        onBindItemWithPayloads(holder, index, items.get(index), payloads);
    }

    /**
     * Holder of the header, the footer, and the base of the item holders.
     */
    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
