/*
 * Registry of UI objects keyed first by an integer type and then by a string UI id. addView keeps
 * the first object for an id and logs duplicates. The removal sweeps only detach objects from
 * their parents through ThreadUtils and leave them registered. clear also clears and dismisses
 * them and empties each map. Ids containing "__p" are skipped by the non-persistent sweeps.
 */
package com.jalvedex.cache;

import android.content.DialogInterface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class ViewRegistry implements Clearable {

	private HashMap<Integer, HashMap<String, Object>> viewsByType = new HashMap<Integer, HashMap<String, Object>>();
	
	public final void addView(int type, String uiId, Object view) {
		HashMap<String, Object> iViewsByUIId = viewsByType.get(type);
		if (iViewsByUIId == null) {
			iViewsByUIId = new HashMap<String, Object>();
			viewsByType.put(type, iViewsByUIId);
		}
		// For a duplicate id under the same type, the new object is ignored and the old one kept.
		if (iViewsByUIId.containsKey(uiId))	{
			Logger.w("UI existed, type %d, uiid %s, ui %s", type, uiId, view);
		} else {
			iViewsByUIId.put(uiId, view);
		}
	}
	
	public final void clear() {
		// Only types 1 to 13 are visited, so maps under any other type key are left alone here and
		// in the sweeps, while updateViewsVisibility walks every type.
		for (int i = 1; i < 14; i++) {
			HashMap<String, Object> iViewsByUIId = viewsByType.get(i);
			if (iViewsByUIId != null) {
				Set<Entry<String, Object>> entrySet = iViewsByUIId.entrySet();							
				for (Map.Entry<String,Object> entry : entrySet) {					
					// Each entry has its own try, so one failing object does not stop the rest
					// from being cleared.
					try {
						ThreadUtils.removeFromSuperView(entry.getValue());
						if (entry.getValue() instanceof Clearable) 
							((Clearable)entry.getValue()).clear();
						if (entry.getValue() instanceof DialogInterface) {
							((DialogInterface)entry.getValue()).dismiss();
						}
					} catch(Exception e) {
						Logger.w(e, "Failed in clear");
					}
				}					
				iViewsByUIId.clear();
			}
		}
	}
	
	public final Object findView(int type, String uiId) {
		Object view = null;
		HashMap<String, Object> iViewsByUIId = viewsByType.get(type);
		if (iViewsByUIId != null)
			view = iViewsByUIId.get(uiId);
		return view;		
	}
	
	public final void hideLoadingViews() {
		// Detaches only the objects under type 4; they stay registered.
		HashMap<String, Object> loadingViews = viewsByType.get(4);
		if (loadingViews != null) {
			Collection<Object> views = loadingViews.values();
			for (Object view : views) {
				ThreadUtils.removeFromSuperView(view);
			}
		}
	}

	public final void removeAllFromSuperview() {
		for (int i = 1; i < 14; i++) {
			HashMap<String, Object> iViewsByUIId = viewsByType.get(i);
			if (iViewsByUIId != null) {
				Set<Entry<String, Object>> entrySet = iViewsByUIId.entrySet();							
				for (Map.Entry<String,Object> entry : entrySet) {					
					ThreadUtils.removeFromSuperView(entry.getValue());
				}				
			}
		}
	}
	
	public final void removeNonPersistFromSuperview() {
		for (int i = 1; i < 14; i++) {
			HashMap<String, Object> iViewsByUIId = viewsByType.get(i);
			if (iViewsByUIId != null) {
				Set<Entry<String, Object>> entrySet = iViewsByUIId.entrySet();							
				for (Map.Entry<String,Object> entry : entrySet) {					
					// "__p" anywhere in the id marks it persistent, so "menu__p" stays attached.
					if (!entry.getKey().contains("__p"))
						ThreadUtils.removeFromSuperView(entry.getValue());
				}				
			}
		}
	}
	
	public final void removeNonPersistentFromSuperviewInSet(Collection<String> idSet) {
		for (int i = 1; i < 14; i++) {
			HashMap<String, Object> iViewsByUIId = viewsByType.get(i);
			if (iViewsByUIId != null) {
				Set<Entry<String, Object>> entrySet = iViewsByUIId.entrySet();							
				for (Map.Entry<String,Object> entry : entrySet) {					
					String viewId = entry.getKey();
					// An object is detached only when its id is in idSet and is not persistent.
					if (idSet.contains(viewId) && !viewId.contains("__p")) {
						ThreadUtils.removeFromSuperView(entry.getValue());
					}
				}				
			}
		}		
	}
	
	public final void removeView(int type, String uiId) {
		HashMap<String, Object> iViewsByUIId = viewsByType.get(type);
		if (iViewsByUIId != null) {
			// Only unregisters the object; it is not detached from its parent.
			iViewsByUIId.remove(uiId);
		}
	}
	
	public final void updateViewsVisibility(int visibility) {
		for (HashMap<String, Object> iViewsByUIId : viewsByType.values()) {
			Collection<Object> objects = iViewsByUIId.values();
			for (Object view : objects) {
				ThreadUtils.setVisibility(view, visibility);
			}				
		}
	}
}
