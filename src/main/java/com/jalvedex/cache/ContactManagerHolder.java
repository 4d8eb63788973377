package com.jalvedex.cache;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.jalvedex.Papaya;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Moves contacts between the device's phone book and the session's contact cards, whose fields
 * follow UserCard.vcardFieldNames (1 given name, 4 to 9 phones, 13 to 15 emails).
 */
public final class ContactManagerHolder {
	private static final ContactManagerHolder instance = new ContactManagerHolder();

	private ContactManagerHolder() {
	}

	public static ContactManagerHolder getContactManager() {
		return instance;
	}

	/**
	 * The device's contacts as cards keyed by their contact id, with the name, up to six phones
	 * and up to three emails.
	 */
	private HashMap<Integer, UserCard> readDeviceContacts() {
		HashMap<Integer, UserCard> cards = new HashMap<Integer, UserCard>();
		ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.CONTACT_ID,
					ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				int contactId = cursor.getInt(0);
				String type = cursor.getString(1);
				String value = cursor.getString(2);
				UserCard card = cards.get(contactId);
				if (card == null) {
					card = new UserCard(new HashMap<Integer, Object>());
					card.setContactID(contactId);
					cards.put(contactId, card);
				}
				if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
					card.fields.put(1, value);
				} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type)) {
					putFirstFree(card, 4, 9, value);
				} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
					putFirstFree(card, 13, 15, value);
				}
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to read contacts");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cards;
	}

	private static void putFirstFree(UserCard card, int first, int last, String value) {
		for (int key = first; key <= last; key++) {
			if (card.fields.get(key) == null) {
				card.fields.put(key, value);
				return;
			}
		}
	}

	/**
	 * Sends the device's phone numbers and emails to the server with the given command.
	 */
	public void collectPhonesEmails(int command) {
		Vector<String> phones = new Vector<String>();
		Vector<String> emails = new Vector<String>();
		for (UserCard card : readDeviceContacts().values()) {
			String[] tels = card.gettel();
			for (int i = 0; tels != null && i < tels.length; i++) {
				phones.add(tels[i]);
			}
			for (int key = 13; key <= 15; key++) {
				if (card.fields.get(key) != null) {
					emails.add((String) card.fields.get(key));
				}
			}
		}
		Papaya.send(command, phones, emails);
	}

	/**
	 * Adds the device contacts that the session doesn't hold yet to its contact cards.
	 */
	public void importContacts() {
		ThreadUtils.showToast(Papaya.getString("alert_sync_importing"), Toast.LENGTH_SHORT);
		addDeviceContacts();
	}

	private void addDeviceContacts() {
		UserCardList contacts = Papaya.getSession().getAllContacts();
		for (UserCard card : readDeviceContacts().values()) {
			if (contacts.findByContactID(card.getContactID()) == null && contacts.existUserCard(card) == null) {
				contacts.add(card);
			}
		}
		Papaya.getSession().fireDataStateChanged();
	}

	/**
	 * Writes the session's contact cards that the device doesn't hold, by id or by name, into its
	 * phone book.
	 */
	public void exportContacts() {
		ThreadUtils.showToast(Papaya.getString("alert_sync_exporting"), Toast.LENGTH_SHORT);
		writeDeviceContacts();
	}

	private void writeDeviceContacts() {
		UserCardList contacts = Papaya.getSession().getAllContacts();
		HashMap<Integer, UserCard> deviceContacts = readDeviceContacts();
		HashSet<String> deviceNames = new HashSet<String>();
		for (UserCard deviceCard : deviceContacts.values()) {
			deviceNames.add(deviceCard.getName());
		}
		ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
		for (int i = 0; i < contacts.size(); i++) {
			UserCard card = contacts.get(i);
			if (!deviceContacts.containsKey(card.getContactID()) && !deviceNames.contains(card.getName())) {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
				addData(operations, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, card.getName());
				String[] tels = card.gettel();
				for (int t = 0; tels != null && t < tels.length; t++) {
					addData(operations, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, tels[t]);
				}
				if (!"~".equals(card.getemail())) {
					addData(operations, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, card.getemail());
				}
				try {
					resolver.applyBatch(ContactsContract.AUTHORITY, operations);
				} catch (Exception e) {
					Logger.e(e, "Failed to export contact %s", card.getName());
				}
			}
		}
	}

	private static void addData(ArrayList<ContentProviderOperation> operations, String type, String value) {
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, type).withValue(ContactsContract.Data.DATA1, value).build());
	}

	/**
	 * Both ways: the device gets the session's contacts and the session the device's.
	 */
	public void mergeContacts() {
		ThreadUtils.showToast(Papaya.getString("alert_sync_merging"), Toast.LENGTH_SHORT);
		writeDeviceContacts();
		addDeviceContacts();
	}
}
