package com.jalvedex.base;

import android.app.TabActivity;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.cache.StringUtils;

import java.util.HashMap;

/**
 * The tab screen that hosts the social pages. Each tab's indicator view is tagged with its label;
 * its title shows the tab's badge value: the one set locally for this screen, else the shared one
 * (Papaya.getTabBadgeValues()).
 */
public class EntryActivity extends TabActivity {
	private final HashMap<String, String> localBadgeValues = new HashMap<String, String>();

	/**
	 * Setting a value does not redraw the tabs; refreshBadgeValues does.
	 */
	public void setLocalBadgeValue(String label, String value) {
		this.localBadgeValues.put(label, value);
	}

	public void refreshBadgeValues() {
		TabWidget tabs = getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			View tab = tabs.getChildTabViewAt(i);
			TextView title = (TextView) tab.findViewById(android.R.id.title);
			// Tabs without a String tag or a title view keep their text.
			if (tab.getTag() instanceof String && title != null) {
				String label = (String) tab.getTag();
				// containsKey rather than get, so a local null or "" still hides the shared value
				// and shows the bare label.
				String value = this.localBadgeValues.containsKey(label) ? this.localBadgeValues.get(label)
						: Papaya.getTabBadgeValues().getLabel(label);
				title.setText(StringUtils.isEmpty(value) ? label : label + " (" + value + ")");
			}
		}
	}
}
