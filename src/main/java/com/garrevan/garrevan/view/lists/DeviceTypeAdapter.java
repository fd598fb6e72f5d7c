/*
 * Shows a list of value items, each row with its label and an optional header above it. Rows whose
 * description is "common_first" or "common" form a block whose header is the ir_common string,
 * shown only on the "common_first" row. Every other row is grouped by the upper-cased first
 * character of its description. getView uses getSectionForPosition and getPositionForSection to
 * show a header only on the first row of each group. setItems swaps the backing list and redraws.
 */
package com.garrevan.garrevan.view.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.ValueItem;

import java.util.List;

public class DeviceTypeAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Held by reference as given to the constructor or setItems. getCount and every lookup read it
	 * directly, so it must not be null.
	 */
	private List<ValueItem> items = null;
	private Context context;

	@Override
    public Object getItem(int position) {
        // Delegates to getEntry, so both return the same element.
        return getEntry(position);
    }
	
	public DeviceTypeAdapter(Context context, List<ValueItem> items) {
		this.context = context;
		this.items = items;
	}

	public void setItems(List<ValueItem> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public ValueItem getEntry(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so ids do not follow an item when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ValueItem entry = items.get(position);
		TypeViewHolder holder = null;
		if (convertView == null) {
			holder = new TypeViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.yaokan_device_type_list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			holder.divider = (ImageView) convertView.findViewById(R.id.img_divider);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder that was tagged onto it when it was first
			// inflated.
			holder = (TypeViewHolder) convertView.getTag();
		}
		// The two "common" markers are matched exactly before the letter grouping, so those rows
		// never get a letter header.
		if ("common_first".equals(items.get(position).getDescription())) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(context.getResources().getString(R.string.ir_common));
		} else if ("common".equals(items.get(position).getDescription())) {
			holder.catalog.setVisibility(View.GONE);
		} else {
			int section = getSectionForPosition(position);

			// The header view is recycled, so any listener left on it is cleared.
			holder.catalog.setOnClickListener(null);
			// The header appears only on the first non-common row with the same first letter. For
			// example, with descriptions "Air" and "Audio", both rows get section 65; the lookup
			// returns 0, so row 0 shows "Air" and row 1 hides its header. The header text is the
			// whole description, not just the letter.
			if (position == getPositionForSection(section)) {
				holder.catalog.setVisibility(View.VISIBLE);
				holder.catalog.setText(entry.getDescription());
			} else {
				holder.catalog.setVisibility(View.GONE);
			}
		}
		// The divider is shown when this description contains the next one, i.e. both rows are in
		// the same group. The last row has no divider.
		if (position+1 < getCount()) {
			if (!items.get(position).getDescription().contains(items.get(position+1).getDescription())) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
		} else {
			holder.divider.setVisibility(View.GONE);
		}
		holder.title.setText(items.get(position).getLabel());

		return convertView;
	}

	static final class TypeViewHolder {
		TextView title;
		TextView catalog;
		ImageView divider;
	}  
	
	@Override
	public int getSectionForPosition(int position) {
		// The section is the character code of the upper-cased first character, e.g. 'A' gives 65.
		// An empty description throws.
		return Character.toUpperCase(items.get(position).getDescription().charAt(0));
	}

	@Override
	public int getPositionForSection(int section) {
		// A linear scan from the top, so the earliest matching row wins. It returns -1 when no row
		// matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = items.get(i).getDescription();
			// Skips any description containing "common", which covers both markers, so the common
			// block never claims a letter.
			if (sortStr != null && sortStr.contains("common")) {
			    continue;
			}
			char firstChar = sortStr.toUpperCase().charAt(0);
			// The char is widened to its int code, so it compares directly with the value from
			// getSectionForPosition.
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
