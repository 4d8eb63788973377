/*
 * A named group of chat cards with an icon and actions, shown as a labeled list section. Most list
 * methods synchronize on the instance. add and insert refuse a card already present by equals; add
 * appends it and insert puts it first. insertSort keeps the list ordered by ChatCard.compareTo
 * only if the list was sorted before. fireAllDataStateChanged notifies each card and then the
 * group itself.
 */
package com.jalvedex.cache;

import android.graphics.drawable.Drawable;

import com.jalvedex.view.Action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("serial")
public class CardListItem<T extends ChatCard> extends DataModelBase implements Serializable {
	protected ArrayList<T> items = new ArrayList<T>();
	protected List<Action> actions;
	/**
	 * transient, so serialization skips it and the icon is null after the object is read back.
	 */
	private transient Drawable icon;
	
	private String name = "";
	/**
	 * When true, sectionHeaderVisible keeps the header shown even for an empty group.
	 */
	private boolean reserveGroupHeader = true;
	
	public synchronized boolean add(T card) {
		if (items.contains(card)) {
			return false;
		} else {
			items.add(card);
			return true;
		}
	}
	
	public synchronized void clear() {
		items.clear();
	}
	
	public synchronized boolean contains(T card) {
		return items.contains(card);
	}
	
	/**
	 * A card that throws is logged and skipped, so the other cards and the group itself are still
	 * notified.
	 */
	public synchronized void fireAllDataStateChanged() {
		for (int i = 0; i < items.size(); i++) {
			T card = items.get(i);
			try {
				card.fireDataStateChanged();
			} catch (Exception e) {
				Logger.e(e, "Failed to relay state changed");
			}
		}
		fireDataStateChanged();
	}
	
	public synchronized T get(int index) {
		return items.get(index);
	}
	
	public List<Action> getActions() {
		return actions;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	/**
	 * The group name followed by the card count in parentheses, for example Friends with 3 cards.
	 */
	public String getLabel() {
		return StringUtils.format("%s (%d)", getName(), size());
	}
	
	public String getName() {
		return name;
	}
	
	public synchronized int indexOf(T card) {
		return items.indexOf(card);
	}
	
	public synchronized boolean insert(T card) {
		boolean inserted = false;
		if (items.contains(card)) {
			inserted = false;
		} else {
			items.add(0, card);
			inserted = true;
		}
		return inserted;
	}
	
	/**
	 * binarySearch returns -(insertion point)-1 for a missing card; for example, -3 means insert
	 * at index 2. A card that compares equal, such as another online card with the same title,
	 * counts as found and is not added.
	 */
	public synchronized void insertSort(T card) {
		int index = Collections.binarySearch(items, card);
		if (index < 0) {
			items.add(-index - 1, card);
		}
	}
	
	public boolean isReserveGroupHeader() {
		return reserveGroupHeader;
	}
	
	public synchronized T remove(int index) {
		return items.remove(index);
	}
	
	public synchronized boolean remove(T card) {
		return items.remove(card);
	}
	
	public synchronized boolean sectionHeaderVisible() {
		if (items.size() > 0 || reserveGroupHeader) {
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike the other list methods this one is not synchronized, and it does not fire any change
	 * event.
	 */
	public void setCardStates(int state) {
		for (int i = 0; i < items.size(); i++) {
			T card = items.get(i);
			card.setState(state);
		}
	}
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setReserveGroupHeader(boolean reserveGroupHeader) {
		this.reserveGroupHeader = reserveGroupHeader;
	}
	
	public synchronized int size() {
		return items.size();
	}
	
	public synchronized void sort() {
		Collections.sort(items);
	}
	
	@SuppressWarnings("unchecked")
	public synchronized ArrayList<T> toList() {
		// A shallow copy: callers can iterate it without the lock, but the card objects are shared
		// with this list.
		return (ArrayList<T>) items.clone();
	}
}
