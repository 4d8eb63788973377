/*
 * Handles taps on the action buttons that FriendsListAdapter builds for each expanded group
 * header, reading the Action kept in the button's tag and dispatching on its id. Ids 2 to 5 are
 * the ones IMAccount.setImState creates and carry that account as their data; ids 0 and 1 open
 * chat-group pages.
 */
package com.jalvedex.cache;

import android.content.DialogInterface;
import android.view.View;

import com.jalvedex.Papaya;
import com.jalvedex.view.Action;
import com.jalvedex.view.CustomDialog;

final class FriendsActionListener implements View.OnClickListener {
	private FriendsListAdapter adapter;

	FriendsActionListener(FriendsListAdapter adapter) {
		this.adapter = adapter;
	}

	public final void onClick(View view) {
		Action action = (Action) view.getTag();
		switch (action.id) {
		case 0:
			AppNavigator.openPRIALink(adapter.activity, "static_newchatgroup");
			break;
		case 1:
			AppNavigator.openPRIALink(adapter.activity, "static_searchchatgroup");
			break;
		case 2: {
			IMAccount account = (IMAccount) action.data;
			// Moving to state 2 swaps the account's actions for the disabled signing-in entry
			// before the request goes out, and the change event below lets monitors such as the
			// adapter redraw the header.
			account.setImState(2);
			Papaya.send(4, Integer.valueOf(account.faceId),
					account.name, account.password);
			Papaya.getSession().fireDataStateChanged();
			break;
		}
		case 3: {
			IMAccount account = (IMAccount) action.data;
			Papaya.send(5, Integer.valueOf(account.serverId));
			Papaya.getSession().closeIM(account);
			break;
		}
		// Id 4 is the disabled signing-in entry, so a tap does nothing.
		case 4:
			break;
		case 5: {
			final IMAccount account = (IMAccount) action.data;
			if (account != null) {
				new CustomDialog.Builder(adapter.activity)
						.setMessage(Papaya.getString("im_delete_confirm"))
						.setPositiveButton(Papaya.getString("delete"),
								new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog,
											int which) {
										// After confirmation the IM is closed before the account
										// leaves the list, the remaining accounts are saved to
										// "papayaim1" so the deletion persists, and only then are
										// the card lists rebuilt and listeners told.
										Papaya.getSession().closeIM(account);
										Papaya.getSession().getIms().remove(account);
										Papaya.getSession().getIms()
												.saveToFile("papayaim1");
										Papaya.getSession().refreshCardLists();
										Papaya.getSession().fireDataStateChanged();
									}
								})
						.setNegativeButton(Papaya.getString("btn_cancel"), null)
						.show();
			}
			break;
		}
		default:
			Logger.e("unknown action id: " + action.id);
		}
	}
}
