/*
 * Holds one process-wide list of DeviceFilter groups, with a changed flag and change listeners.
 * Most mutators lock on the list and set changed. Listeners run only when notifyListeners is
 * called, and changed is cleared only through setChanged.
 */
package com.garrevan.base.cache;

import com.garrevan.base.domain.DeviceFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupList {

	public interface GroupListener {
		public void onGroupsChanged();
	}

	private List<GroupListener> listeners = new ArrayList<GroupListener>();

	private boolean changed = false;

	private final List<DeviceFilter> groups = new ArrayList<DeviceFilter>();

	private GroupList() {
	}

	/**
	 * Holder class: the instance is created on the first getInstance call, and JVM class
	 * initialisation makes that creation thread-safe.
	 */
	private static class InstanceHolder {
		private static GroupList instance = new GroupList();
	}

	public static GroupList getInstance() {
		return InstanceHolder.instance;
	}

	public void setGroups(ArrayList<DeviceFilter> list) {
		synchronized (groups) {
			groups.clear();
			groups.addAll(list);
			changed = true;
		}
	}

	public List<DeviceFilter> getGroups() {
		// Returns the internal list itself, so edits made through it skip both the lock and the
		// changed flag.
		return groups;
	}

	public void addGroup(DeviceFilter group) {
		synchronized (groups) {
			groups.add(group);
			changed = true;
		}
	}

	/**
	 * Unlike removeGroup, this does not set changed. An out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	public DeviceFilter removeGroupAt(int id) {
		synchronized (groups) {
			return groups.remove(id);
		}
	}

	public void removeGroup(DeviceFilter group) {

		synchronized (groups) {
			groups.remove(group);
			changed = true;
		}
	}

	public void clearGroups() {
		synchronized (groups) {
			groups.clear();
			changed = true;
		}
	}

	public DeviceFilter getGroup(int position) {
		synchronized (groups) {
			// A position at or past the end gives null, while a negative position throws.
			return (groups.size() > position) ? groups.get(position) : null;
		}
	}

	/**
	 * Matches on getType and returns the first matching group.
	 */
	public DeviceFilter findGroupById(int filterId) {
		DeviceFilter group;
		synchronized (groups) {
			for (int i = 0; i < groups.size(); i++) {
				group = groups.get(i);
				if ((group != null) && (group.getType() == filterId))
					return group;
			}
		}
		return null;
	}

	public int getGroupCount() {
		return groups.size();
	}

	public void addListener(GroupListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public void setChanged(boolean value) {
		changed = value;
	}

	public boolean isChanged() {
		return changed;
	}

	public void notifyListeners() {
		// Listeners are called in the order they were added, and changed is left as it is.
		for (GroupListener listener : listeners)
			listener.onGroupsChanged();
	}

	public boolean hasGroup(String deviceId) {
		if (deviceId != null) {
			synchronized (groups) {
				Iterator<DeviceFilter> iterator = groups.iterator();
				while (iterator.hasNext()) {
					if (deviceId.equals(iterator.next().getKeyword()))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes tid from the selected items of every group that has them.
	 */
	public void removeKeyFromGroups(String tid) {
		DeviceFilter group;
		synchronized (groups) {
			for (int i = 0; i < groups.size(); i++) {
				group = groups.get(i);
				if (group != null && group.getSelectedItems() != null)
					group.getSelectedItems().remove(tid);
			}
		}
	}
}
