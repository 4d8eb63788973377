/*
 * User cards with two synchronized lookups, each returning the first match or null.
 */
package com.jalvedex.cache;

public class UserCardList extends CardListItem<UserCard> {
	public synchronized UserCard existUserCard(UserCard card) {
		for (int i = 0; i < items.size(); i++) {
			UserCard other = items.get(i);
			// A card matches when its name and every field from key 2 to the last vcardFieldNames
			// key compare equal through PapayaUtil.same; the inner loop stops at the first
			// difference.
			int matches = StringUtils.equal(card.getName(), other.getName()) ? 1 : 0;
			for (int field = 2;
					(field < UserCard.vcardFieldNames.size())
							&& (matches != 0); field++) {
				if ((matches != 0) && (PapayaUtil.same(card.fields.get(Integer.valueOf(field)),
						other.fields.get(Integer.valueOf(field)), true)))
					matches = 1;
				else
					matches = 0;
			}
			if (matches != 0)
				return other;
		}
		return null;
	}

	public synchronized UserCard findByContactID(int contactId) {
		for (int i = 0; i < items.size(); i++) {
			UserCard card = items.get(i);
			if (card.getContactID() == contactId) {
				return card;
			}
		}
		return null;
	}
}
