/*
 * When an emoticon is picked, appends its text to the chat input field and then dismisses the
 * activity's dialog with id 0.
 */
package com.jalvedex.cache;

import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.EmoticonPanelView;

public final class EmoticonSelectListener implements EmoticonPanelView.Delegate {
	private ChatActivity activity;
	
	public EmoticonSelectListener(ChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onEmoticonSelected(EmoticonPanelView settingPanel, int position, String emoticon) {
		activity.inputField.append(emoticon);
		activity.dismissDialog(0);
	}
}
