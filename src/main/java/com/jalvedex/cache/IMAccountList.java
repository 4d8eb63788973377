/*
 * Stores IM accounts as a flat list where each account takes four entries: server id, face id,
 * name, password. Example: two accounts become eight entries, and loading reads indices 0 to 3 and
 * then 4 to 7.
 */
package com.jalvedex.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class IMAccountList extends ArrayList<IMAccount> {
	public final void loadFromFile(String fileName) {
		// Cleared first, so a missing file leaves the list empty and a failure part-way keeps only
		// the accounts read before it.
		clear();
		List list = (List) FileUtils.loadPotpStorage(fileName);
		if (list != null)
			try {
				// Each account is stored as four consecutive entries
				for (int i = 0; i < list.size(); i += 4) {
					IMAccount account = new IMAccount();
					account.serverId = StringUtils.sgetInt(list, i);
					account.faceId = StringUtils.sgetInt(list, i + 1);
					account.name = ((String) StringUtils.sget(list, i + 2));
					account.password = ((String) StringUtils.sget(list, i + 3));
					add(account);
				}
			} catch (Exception e) {
				Logger.e(e, "Failed to load from " + fileName);
			}
	}

	public final void saveToFile(String fileName) {
		try {
			Vector vector = new Vector();
			for (int i = 0; i < size(); i++) {
				IMAccount account = get(i);
				vector.add(Integer.valueOf(account.serverId));
				vector.add(Integer.valueOf(account.faceId));
				vector.add(account.name);
				vector.add(account.password);
			}
			PapayaUtil.write(fileName, PapayaUtil.dumps(vector));
		} catch (Exception e) {
			Logger.e(e, "Failed to save to " + fileName);
		}
	}
}
