package com.jalvedex.view;

import android.graphics.drawable.Drawable;

/**
 * One choice of an action menu: its id tells the handler what to do, data what to do it on. A
 * disabled action is shown but can't be chosen.
 */
public class Action<T> {
	public int id;
	public Drawable icon;
	public String label;
	public T data;
	/**
	 * New actions start enabled; data stays null until the caller sets it.
	 */
	public boolean enabled = true;

	public Action(int id, Drawable icon, String label) {
		this.id = id;
		this.icon = icon;
		this.label = label;
	}
}
