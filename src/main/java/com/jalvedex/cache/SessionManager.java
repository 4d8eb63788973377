/*
 * Keeps the signed-in user's chat session in memory and updates it from server pushes: friends,
 * contacts, IM accounts, chat rooms, groups, private chats and the list of open conversations.
 * handleServerResponse is the entry point for incoming commands. It reads the command number at
 * index 0, changes the matching list or card, and calls fireDataStateChanged on the changed object
 * and on this model so observers redraw. Outgoing requests go through Papaya.send, and several
 * pair with a handled reply: login with 600, requestChatRecord with 800 and 802, and blockUser
 * with 801. The session key set by reply 600 decides isLoggedIn, which gates saving in saveData
 * and quit; logout wipes both the stored files and the in-memory lists.
 */
package com.jalvedex.cache;

import android.app.Activity;
import android.content.Intent;

import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.PPYEventHandlerBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * The constructor registers this object as a connection delegate, so Papaya.sessionHost must be
 * set before construction. quit undoes that registration.
 */
public final class SessionManager extends DataModelBase implements ConnectionDelegate, ConnectionStateListener, MainThreadListener
{
  /**
   * Static, so every instance shares it. getUserID reads from it, clearSessionData resets its user
   * ID to 0, and reply 600 and onConnectionLost change its state.
   */
  public static final UserCard selfCard = new MeTab();
  private String sessionKey;
  private String displayName;
  /**
   * Storage revision, where -1 means none has been loaded. clearSessionData resets it to -1,
   * saveCards writes it first, loadCards reads it back, and increaseRevision adds one.
   */
  private int revision = -1;
  /**
   * Only loadCards fills this, from the first block of the stored list. saveCards writes that
   * block with a count of 0, so after one save and reload it stays empty.
   */
  private UserCardList storedCards = new UserCardList();
  /**
   * Holds every card. insertUserCard, removeUserCard and loadCards also place or remove each card
   * in friends or contacts according to its user ID.
   */
  private UserCardList allContacts = new UserCardList();
  private FriendList friends = new FriendList();
  private UserCardList contacts = new UserCardList();
  /**
   * Open conversations, holding cards of several types: user cards, groups, private chats and IM
   * users. Its indices are passed to ChatActivity as the "active" extra.
   */
  private ChattingList chattings = new ChattingList();
  private ChatRoomList chatRooms = new ChatRoomList();
  private ChatGroupList chatGroups = new ChatGroupList();
  private PrivateChatList privateChats = new PrivateChatList();
  private IMAccountList ims = new IMAccountList();
  private FriendList appFriends = new FriendList();
  private FriendList nonappFriends = new FriendList();
  /**
   * refreshCardLists rebuilds this from scratch. Each IM account is a separate entry here, so the
   * list must be rebuilt whenever ims changes.
   */
  private List<CardListItem> cardLists = new ArrayList();
  /**
   * User IDs allowed to open a private chat. A reply 37 from anyone else is answered with command
   * 62 and dropped; callers fill the set through getPrivateChatWhiteList.
   */
  private HashSet<Integer> privateChatWhiteList;
  private HashSet<Integer> acceptedChatRoomRules;
  private UserCardList waitAdds;
  /**
   * Reply 7 appends raw lists here; nothing in this class reads or clears them.
   */
  private List<List> pendingLists;
  /**
   * Listeners told about session-key changes by firePotpSessionUpdated. addSessionDelegate refuses
   * null listeners.
   */
  private DelegateList<SessionListener> sessionDelegates;

  public SessionManager()
  {
    new HashMap();
    this.privateChatWhiteList = new HashSet(100);
    this.acceptedChatRoomRules = new HashSet(4);
    this.waitAdds = new UserCardList();
    this.pendingLists = new ArrayList();
    this.sessionDelegates = new DelegateList(4);
    Papaya.sessionHost.addConnectionDelegate(this);
  }

  /**
   * Deletes the persisted stores by key, including "papayacontact1" written by saveCards and
   * "papayaim1" written for IM accounts. logout calls this before clearSessionData, so neither
   * disk nor memory keeps the old session.
   */
  private void clearRMSData()
  {
    PapayaUtil.del("papayacontact1");
    PapayaUtil.del("papayaaccount1");
    PapayaUtil.del("papayaim1");
    PapayaUtil.del("papayafact");
    PapayaUtil.del("papayacontactorder");
    PapayaUtil.del("papayaregister");
  }

  /**
   * Clears the in-memory lists and the session key, so isLoggedIn returns false afterwards.
   * refreshCardLists runs after ims is cleared so cardLists drops the old IM account entries. Chat
   * rooms, groups and private chats are left untouched.
   */
  private void clearSessionData()
  {
    this.allContacts.clear();
    this.friends.clear();
    this.appFriends.clear();
    this.nonappFriends.clear();
    this.contacts.clear();
    this.chattings.clear();
    this.ims.clear();
    refreshCardLists();
    this.revision = -1;
    this.sessionKey = null;
    selfCard.setUserID(0);
  }

  /**
   * The size is read once before the loop, so a listener added during notification is not called
   * this round. Main-thread listeners get a posted task and may run after this method returns.
   */
  private void firePotpSessionUpdated(String oldSessionKey, String newSessionKey)
  {
    int count = this.sessionDelegates.size();
    for (int i = 0; i < count; i++)
    {
      SessionListener listener = this.sessionDelegates.get(i);
      if (listener != null)
      {
        // These listeners are notified on the handler thread.
        if (listener instanceof MainThreadListener)
          ThreadUtils.runInHandlerThread(new SessionUpdatedTask(listener, oldSessionKey, newSessionKey));
        else
          listener.onPotpSessionUpdated(oldSessionKey, newSessionKey);
      }
    }
  }

  // User ID 55 is the Papaya admin account.
  private boolean getAdmin(int userId)
  {
    return userId == 55;
  }

  /**
   * Rebuilds the card lists from the "papayacontact1" store. The stored list holds the revision,
   * an old count and that many (contact ID, fields) pairs, then the full count and four slots per
   * card: contact ID, fields and two skipped slots. With an old count of 0, the full count sits at
   * index 2, the first card's ID and fields at 3 and 4, and the next card's at 7 and 8. Any cast
   * or index failure is logged and leaves the lists partly filled.
   */
  private void loadCards()
  {
    try
    {
      List stored = (List)FileUtils.loadPotpStorage("papayacontact1");
      if (stored != null)
      {
        // The lists are cleared before reading so a reload replaces their contents rather than
        // appending to them.
        this.storedCards.clear();
        this.allContacts.clear();
        this.friends.clear();
        this.contacts.clear();
        this.revision = ((Integer)stored.get(0)).intValue();
        int oldCount = ((Integer)stored.get(1)).intValue();
        int index = 2;
        for (int j = 0; j < oldCount; j++)
        {
          UserCard card = new UserCard((HashMap)stored.get(index + 1));
          card.setContactID(((Integer)stored.get(index)).intValue());
          this.storedCards.add(card);
          index += 2;
        }
        int allCount = ((Integer)stored.get(index)).intValue();
        int position = index + 1;
        for (int j = 0; j < allCount; j++)
        {
          UserCard card = new UserCard((HashMap)stored.get(position + 1));
          card.setContactID(((Integer)stored.get(position)).intValue());
          this.allContacts.add(card);
          // A positive user ID sends the card to friends; zero or negative sends it to contacts.
          if (card.getUserID() > 0)
            this.friends.add(card);
          else
            this.contacts.add(card);
          position += 4;
        }
        // Cards are added unsorted during the loop and sorted once here, instead of using
        // insertSort for each card.
        this.friends.sort();
        this.contacts.sort();
        Logger.i("load storage: old %d, all %d, friends %d, contacts %d", new Object[] { Integer.valueOf(this.storedCards.size()), Integer.valueOf(this.allContacts.size()), Integer.valueOf(this.friends.size()), Integer.valueOf(this.contacts.size()) });
      }
    }
    catch (Exception e)
    {
      Logger.e(e, "Failed to load cards from storage");
    }
  }

  private boolean loadLogin()
  {
    return false;
  }

  /**
   * Command IDs registered with the session host for this handler. Registered IDs that have no
   * case in handleServerResponse, such as 305 and 601, reach its default branch and are logged as
   * unknown if delivered.
   */
  private void registerCommands()
  {
    Papaya.sessionHost.registerCmds(this, 0, 1, 2, 3, 5, 6, 7, 8, 11, 13, 14, 15, 16, 17, 25, 26, 27, 28, 29, 34, 37, 56, 57, 58, 59, 72, 80, 90, 91, 92, 93, 200, 300, 303, 305, 306, 307, 309, 310, 311, 312, 313, 314, 317, 600, 601, 800, 801, 802, 803, 10001);
  }

  /**
   * Removes the group from both open conversations and the group list. An unknown ID changes
   * nothing and fires no event.
   */
  private void removeChatGroup(int groupId)
  {
    ChatGroup group = this.chatGroups.findByGroupID(groupId);
    if (group != null)
    {
      this.chattings.remove(group);
      this.chatGroups.remove(group);
      this.chattings.fireDataStateChanged();
      fireDataStateChanged();
    }
  }

  /**
   * Writes the layout loadCards expects: the revision, an old count of 0, the card count, then
   * four slots per card padded with a null and a 0. For example, two cards give 3 + 2 × 4 = 11
   * entries. Errors are logged, not thrown.
   */
  private void saveCards()
  {
    try
    {
      Vector data = new Vector();
      data.add(Integer.valueOf(this.revision));
      data.add(Integer.valueOf(0));
      data.add(Integer.valueOf(this.allContacts.size()));
      for (int i = 0; i < this.allContacts.size(); i++)
      {
        UserCard card = this.allContacts.get(i);
        data.add(Integer.valueOf(card.getContactID()));
        data.add(card.getFields());
        data.add(null);
        data.add(Integer.valueOf(0));
      }
      PapayaUtil.write("papayacontact1", PapayaUtil.dumps(data));
    }
    catch (Exception e)
    {
      Logger.e(e, "Failed in saveCards");
    }
  }

  /**
   * Posts the badge update to the handler thread instead of changing it here. The task takes value
   * first and key second.
   */
  private void setFriendValue(String key, String value)
  {
    ThreadUtils.runInHandlerThread(new SetBadgeValueTask(value, key));
  }

  /**
   * Starts at index 1 because index 0 holds the command number when called from replies 300 and
   * 313. Each entry is a field list: ID at 0, a joinable flag at 1 where only 1 means true, name
   * at 3, description at 6 and member limit at 7; fields 2, 4 and 5 are read but not kept. Groups
   * are appended with no lookup by ID; reply 300 clears the list first and reply 313 does not.
   */
  public final void addChatGroups(List groups)
  {
    for (int i = 1; i < groups.size(); i++)
    {
      List fields = (List)StringUtils.sget(groups, i);
      ChatGroup group = new ChatGroup();
      group.groupID = StringUtils.sgetInt(fields, 0);
      group.joinable = StringUtils.sgetInt(fields, 1) == 1;
      StringUtils.sgetInt(fields, 2);
      group.name = ((String)StringUtils.sget(fields, 3));
      StringUtils.sgetInt(fields, 4);
      StringUtils.sgetInt(fields, 5);
      group.description = ((String)StringUtils.sget(fields, 6));
      group.maxMembers = StringUtils.sgetInt(fields, 7);
      this.chatGroups.add(group);
    }
    this.chatGroups.fireDataStateChanged();
    fireDataStateChanged();
  }

  /**
   * Does nothing if an account with the same service ID and name already exists. cardLists is
   * rebuilt because each IM account is its own entry there. State 2 is set right after command 4
   * is sent, and reply 5 shows the failed-login notice only while the account is still in state 2.
   */
  public final void addIMAccount(int serviceId, String account, String password)
  {
    if (findIM(serviceId, account) == null)
    {
      IMAccount imAccount = new IMAccount();
      imAccount.faceId = serviceId;
      imAccount.name = account;
      imAccount.password = password;
      this.ims.add(imAccount);
      refreshCardLists();
      Papaya.send(4, new Object[] { Integer.valueOf(serviceId), account, password });
      imAccount.setImState(2);
      fireDataStateChanged();
      this.ims.saveToFile("papayaim1");
    }
  }

  public final void addSessionDelegate(SessionListener listener)
  {
    if (listener != null)
      this.sessionDelegates.add(listener);
  }

  /**
   * Only UserCard targets send the request. The outcome arrives as reply 801, which updates the
   * card and shows a toast.
   */
  public final void blockUser(ChatCard card)
  {
    if ((card instanceof UserCard))
      Papaya.send(801, new Object[] { Integer.valueOf(((UserCard)card).getUserID()) });
  }

  /**
   * Removes each of the account's users from open conversations and sets the account to state 1.
   * That is the same state reply 5 sets on a failed login and onConnectionLost sets on every
   * account. The account itself stays in ims.
   */
  public final void closeIM(IMAccount imAccount)
  {
    for (IMUser user : imAccount.toList())
    {
      this.chattings.remove(user);
    }
    imAccount.setImState(1);
    this.chattings.fireDataStateChanged();
    fireDataStateChanged();
  }

  /**
   * Looks up an account by the server-assigned session ID that reply 5 stores in serverId. The
   * other overload matches by service ID and name instead. Returns null when nothing matches.
   */
  public final IMAccount findIM(int sessionId)
  {
    for (int i = 0; i < this.ims.size(); i++)
    {
      IMAccount imAccount = this.ims.get(i);
      if (imAccount.serverId == sessionId)
        return imAccount;
    }
    return null;
  }

  /**
   * Matches the service ID stored in faceId and the name compared with StringUtils.equal.
   * addIMAccount uses it to refuse duplicates, and reply 5 uses it to find the account being
   * confirmed.
   */
  public final IMAccount findIM(int serviceId, String account)
  {
    for (int i = 0; i < this.ims.size(); i++)
    {
      IMAccount imAccount = this.ims.get(i);
      if ((imAccount.faceId == serviceId) && (StringUtils.equal(imAccount.name, account)))
        return imAccount;
    }
    return null;
  }

  /**
   * This and the other getters return the live collections, so callers change this model's state
   * directly.
   */
  public final HashSet<Integer> getAcceptedChatRoomRules()
  {
    return this.acceptedChatRoomRules;
  }

  public final UserCardList getAllContacts()
  {
    return this.allContacts;
  }

  public final FriendList getAppFriends()
  {
    return this.appFriends;
  }

  public final List<CardListItem> getCardLists()
  {
    return this.cardLists;
  }

  public final ChatGroupList getChatGroups()
  {
    return this.chatGroups;
  }

  public final ChatRoomList getChatRooms()
  {
    return this.chatRooms;
  }

  public final ChattingList getChattings()
  {
    return this.chattings;
  }

  public final UserCardList getContacts()
  {
    return this.contacts;
  }

  public final String getDispname()
  {
    return this.displayName;
  }

  public final FriendList getFriends()
  {
    return this.friends;
  }

  public final IMAccountList getIms()
  {
    return this.ims;
  }

  public final FriendList getNonappFriends()
  {
    return this.nonappFriends;
  }

  public final HashSet<Integer> getPrivateChatWhiteList()
  {
    return this.privateChatWhiteList;
  }

  public final PrivateChatList getPrivateChats()
  {
    return this.privateChats;
  }

  /**
   * Read from the static selfCard, so it is 0 after clearSessionData.
   */
  public final int getUserID()
  {
    return selfCard.getUserID();
  }

  public final UserCardList getWaitAdds()
  {
    return this.waitAdds;
  }

  /**
   * Most branches look up a target by ID and do nothing if it is missing. Otherwise they update
   * the target and fire change events on it and on this model. Commands in the first group are
   * accepted and ignored, and unlisted ones are logged.
   */
  @Override
  public final void handleServerResponse(Vector<Object> response)
  {
    int command = StringUtils.sgetInt(response, 0);
    switch (command)
    {
    case 0:
    case 1:
    case 2:
    case 17:
    case 57:
    case 58:
    case 200:
    case 10001:
      break;
    // Incoming friend chat. A String at index 1 means the sender is not a friend: a toast is shown
    // unless a chat screen is in front, and the message is not stored. An Integer at index 1 is a
    // user ID looked up in friends; index 2 holds the text, 3 a type, 4 the time as a string and 5
    // a color.
    case 3:
    {
      String message = (String)StringUtils.sget(response, 2);
      int userId = 0;
      UserCard card = null;
      if (response.get(1) instanceof String)
      {
        if (!(AppNavigator.getActiveActivity() instanceof ChatActivity))
          ThreadUtils.showToast(StringUtils.format("%s : %s", "stranger", message), 1);
      }
      else if (response.get(1) instanceof Integer)
      {
        userId = StringUtils.sgetInt(response, 1, 0);
        card = this.friends.findByUserID(userId);
      }
      int color = StringUtils.sgetInt(response, 5, 0);
      // An unknown sender gets a card only when getAdmin matches. The card is built with field 1
      // as its name and added to friends, the same way startChat does.
      if (card == null && getAdmin(userId))
      {
        HashMap<Integer, Object> adminData = new HashMap();
        adminData.put(Integer.valueOf(0), "");
        adminData.put(Integer.valueOf(1), "Papaya Admin");
        card = new UserCard(adminData);
        card.setUserID(userId);
        this.friends.add(card);
      }
      if (card != null)
      {
        if (!(AppNavigator.getActiveActivity() instanceof ChatActivity))
        {
          Logger.d("show toast for chat ! %s", new Object[] { StringUtils.format("%s : %s", new Object[] { card.getName(), message }) });
          ThreadUtils.showToast(StringUtils.format("%s : %s", new Object[] { card.getName(), message }), 1);
        }
        // A color of -1 means unset, so the first message fixes the color and later messages leave
        // it alone.
        if (card.getColor() == -1)
          card.setColor(color);
        long time = StringUtils.longValue((String)StringUtils.sget(response, 4, ""), 0L);
        // logTime keeps the earliest timestamp seen, with -1 meaning none. For example, a stored
        // 1000 and an incoming 900 give 900, while an incoming 1200 leaves 1000.
        if (card.getLogTime() == -1L)
          card.setLogTime(time);
        else if (card.getLogTime() > time)
          card.setLogTime(time);
        if (getAdmin(card.getUserID()))
          card.addAdminMessage(message, card, time, false);
        else
          card.addChatMessage(message, card, StringUtils.sgetInt(response, 3, 0), time);
        this.chattings.add(card);
        this.chattings.fireDataStateChanged();
        card.fireDataStateChanged();
      }
      break;
    }
    // Reply to the add request sent by addIMAccount. Index 1 is the server session ID; the service
    // ID at 2 and the account name at 3 find the account. A positive ID sets state 3; zero or less
    // sets state 1, with a failure notice only if the account was still in state 2.
    case 5:
    {
      IMAccount imAccount = findIM(StringUtils.sgetInt(response, 2), (String)StringUtils.sget(response, 3));
      if (imAccount != null)
      {
        imAccount.serverId = StringUtils.sgetInt(response, 1);
        if (imAccount.serverId > 0)
        {
          imAccount.setImState(3);
        }
        else
        {
          if (imAccount.getImState() == 2)
            AppNavigator.showInfo(StringUtils.format(Papaya.getString("info_im_failed_login"), imAccount.name));
          imAccount.setImState(1);
        }
        fireDataStateChanged();
      }
      break;
    }
    // IM contact status. The account is found by session ID at 1; then come the user name at 2,
    // status text at 3 and state at 4, and a detail at 5 that is read only when present.
    case 6:
    {
      IMAccount imAccount = findIM(StringUtils.sgetInt(response, 1));
      if (imAccount != null)
      {
        IMUser imUser = imAccount.getIMUser((String)response.get(2));
        imUser.statusText = ((String)StringUtils.sget(response, 3));
        imUser.setState(StringUtils.sgetInt(response, 4));
        if (response.size() > 5)
          imUser.detail = ((String)StringUtils.sget(response, 5));
        imUser.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    case 7:
      this.pendingLists.add((List)response.get(1));
      break;
    // IM message, stored with type 0 and time 0; friend messages carry real values for both.
    case 8:
    {
      IMAccount imAccount = findIM(StringUtils.sgetInt(response, 1));
      if (imAccount != null)
      {
        IMUser imUser = imAccount.getIMUser((String)response.get(2));
        imUser.addChatMessage((String)response.get(3), imUser, 0, 0L);
        imUser.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    // Echo of one of the user's own messages. Index 1 picks the target: -1 means a friend by user
    // ID, -2 a group by group ID, and any other value an IM session ID. The -1 and -2 markers
    // match the first argument sendPhoto puts on command 7. The text is at 3 and the time at 4.
    case 11:
    {
      int target = StringUtils.sgetInt(response, 1);
      ChatCard chatCard;
      if (target == -1)
      {
        chatCard = this.friends.findByUserID(StringUtils.sgetInt(response, 2));
      }
      else if (target == -2)
      {
        chatCard = this.chatGroups.findByGroupID(StringUtils.sgetInt(response, 2));
      }
      else
      {
        IMAccount imAccount = findIM(target);
        if (imAccount != null)
          chatCard = imAccount.getIMUser((String)response.get(2));
        else
          chatCard = null;
      }
      if (chatCard != null)
      {
        chatCard.addSelfMessage((String)response.get(3), StringUtils.sgetLong(response, 4, 0L));
        chatCard.fireDataStateChanged();
      }
      break;
    }
    case 13:
      // Index 0 holds the command, so user IDs begin at 1.
      for (int i = 1; i < response.size(); i++)
      {
        UserCard card = this.friends.findByUserID(StringUtils.sgetInt(response, i));
        if (card != null)
        {
          // Removing the card and calling insertSort puts it back in sorted position after its
          // online flag changes.
          card.updateOnline(true);
          this.friends.remove(card);
          this.friends.insertSort(card);
          card.fireDataStateChanged();
        }
      }
      this.friends.fireDataStateChanged();
      fireDataStateChanged();
      break;
    // Same steps as reply 13, but the listed friends are marked offline.
    case 14:
      for (int i = 1; i < response.size(); i++)
      {
        UserCard card = this.friends.findByUserID(StringUtils.sgetInt(response, i));
        if (card != null)
        {
          card.updateOnline(false);
          this.friends.remove(card);
          this.friends.insertSort(card);
          card.fireDataStateChanged();
        }
      }
      this.friends.fireDataStateChanged();
      fireDataStateChanged();
      break;
    // Single status update. Its time is set to now in seconds rather than read from the reply.
    case 15:
    {
      UserCard card = this.friends.findByUserID(StringUtils.sgetInt(response, 1));
      if (card != null)
      {
        card.setMiniblog((String)response.get(3));
        card.setMiniblogTime(System.currentTimeMillis() / 1000L);
        this.friends.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    // Batch status updates in groups of four: user ID, an unused slot, the text, and an age in
    // seconds subtracted from now. For example, an age of 60 read at 1,000,000 s gives a time of
    // 999,940.
    case 16:
    {
      List entries = (List)StringUtils.sget(response, 1);
      for (int i = 0; i < entries.size(); i += 4)
      {
        UserCard card = this.friends.findByUserID(StringUtils.sgetInt(entries, i));
        if (card != null)
        {
          card.setMiniblog((String)entries.get(i + 2));
          card.setMiniblogTime(System.currentTimeMillis() / 1000L - StringUtils.sgetInt(entries, i + 3));
        }
        this.friends.fireDataStateChanged();
        fireDataStateChanged();
      }
      this.friends.fireDataStateChanged();
      break;
    }
    // Room membership event. The details list holds the action at 0, the user ID at 1, the name at
    // 3 and, for login, sid at 4. An unknown action is logged but change events still fire.
    case 25:
    {
      ChatRoom room = this.chatRooms.findByRoomID(StringUtils.sgetInt(response, 1));
      if (room != null)
      {
        List details = (List)StringUtils.sget(response, 2);
        String action = (String)StringUtils.sget(details, 0);
        int userId = StringUtils.sgetInt(details, 1);
        String userName = (String)StringUtils.sget(details, 3);
        if ("login".equals(action))
        {
          ChatRoomUser user = new ChatRoomUser();
          user.userID = userId;
          user.sid = StringUtils.sgetInt(details, 4);
          user.nickname = userName;
          user.isFriend = this.friends.isFriend(userId);
          StringUtils.sgetInt(details, 5);
          room.addUser(user);
          room.addSystemMessage(StringUtils.format(Papaya.getString("chat_msg_sys_enter"), userName));
        }
        else if ("logout".equals(action))
        {
          room.removeUser(userId);
          room.addSystemMessage(StringUtils.format(Papaya.getString("chat_msg_sys_left"), userName));
        }
        else
        {
          Logger.e("unknown chatroom action: %s", action);
        }
        room.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    // Room message. A negative user ID means the text at index 3 is a system line. Otherwise the
    // sender is looked up in the room; an unknown sender gets a temporary ChatRoomUser named from
    // index 3 that is not added to the room, and the text is at 4.
    case 26:
    {
      int roomId = StringUtils.sgetInt(response, 1);
      int userId = StringUtils.sgetInt(response, 2);
      ChatRoom room = this.chatRooms.findByRoomID(roomId);
      if (room != null)
      {
        if (userId < 0)
        {
          room.addSystemMessage((String)StringUtils.sget(response, 3));
        }
        else
        {
          ChatRoomUser user = room.findUser(userId);
          if (user == null)
          {
            user = new ChatRoomUser();
            user.userID = userId;
            user.nickname = ((String)StringUtils.sget(response, 3));
          }
          room.addChatMessage((String)StringUtils.sget(response, 4), user, StringUtils.sgetInt(response, 5, 0), StringUtils.sgetLong(response, 6, 0L));
        }
        room.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    // Full member list on joining. Existing users are cleared and the state is set to 1 first, so
    // a repeated reply replaces the list rather than merging into it. Each entry holds the ID at
    // 0, the name at 2 and sid at 4.
    case 27:
    {
      ChatRoom room = this.chatRooms.findByRoomID(StringUtils.sgetInt(response, 1));
      if (room != null)
      {
        room.users.clear();
        room.setState(1);
        List users = (List)StringUtils.sget(response, 2);
        for (int i = 0; i < users.size(); i++)
        {
          List fields = (List)users.get(i);
          ChatRoomUser user = new ChatRoomUser();
          user.userID = StringUtils.sgetInt(fields, 0);
          user.sid = StringUtils.sgetInt(fields, 4);
          user.isFriend = this.friends.isFriend(user.userID);
          user.nickname = ((String)StringUtils.sget(fields, 2));
          StringUtils.sgetInt(fields, 5);
          room.addUser(user);
        }
        room.addSystemMessage(Papaya.getString("chat_msg_sys_you_joined") + room.name);
        room.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    // Replies 28, 29 and 72 set the state of the listed friends to 2, 1 and 3 respectively,
    // skipping IDs not in friends. Unlike replies 13 and 14, they do not re-sort the friend list.
    case 28:
      for (int i = 1; i < response.size(); i++)
      {
        UserCard card = this.friends.findByUserID(StringUtils.intValue(response.get(i)));
        if (card != null)
          card.setState(2);
      }
      fireDataStateChanged();
      break;
    case 29:
      for (int i = 1; i < response.size(); i++)
      {
        UserCard card = this.friends.findByUserID(StringUtils.intValue(response.get(i)));
        if (card != null)
          card.setState(1);
      }
      fireDataStateChanged();
      break;
    // Removal from a room: the room is logged out and the server's text at index 3 is shown.
    case 34:
    {
      ChatRoom room = this.chatRooms.findByRoomID(StringUtils.sgetInt(response, 1));
      if (room != null)
      {
        room.logout();
        room.addSystemMessage((String)StringUtils.sget(response, 3));
        room.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    // Private chat message. Index 1 is the session ID, 2 the user ID, 3 the name and 4 a content
    // list of type and text. Type -1 is a chat message whose extra values come from 5 and 6; any
    // other type is a system line. The first message of a session creates the PrivateChat and adds
    // it to both chattings and privateChats.
    case 37:
    {
      int sessionId = StringUtils.sgetInt(response, 1);
      int userId = StringUtils.sgetInt(response, 2);
      String userName = (String)StringUtils.sget(response, 3);
      List content = (List)StringUtils.sget(response, 4);
      if (!this.privateChatWhiteList.contains(Integer.valueOf(userId)))
      {
        Papaya.send(62, new Object[] { Integer.valueOf(sessionId) });
        break;
      }
      PrivateChat privateChat = this.privateChats.findBySID(sessionId);
      if (privateChat == null)
      {
        privateChat = new PrivateChat();
        // The session ID is stored in sid; sendChatMessage sends sid as the session for command
        // 32.
        privateChat.sid = sessionId;
        privateChat.userId = userId;
        privateChat.nickname = userName;
        this.chattings.add(privateChat);
        this.privateChats.add(privateChat);
        this.chattings.fireDataStateChanged();
        fireDataStateChanged();
      }
      if (privateChat != null)
      {
        int type = StringUtils.sgetInt(content, 0);
        String text = (String)StringUtils.sget(content, 1);
        if (type == -1)
          privateChat.addChatMessage(text, privateChat, StringUtils.sgetInt(response, 5), StringUtils.sgetLong(response, 6, 0L));
        else
          privateChat.addSystemMessage(text);
        privateChat.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    // Kick result. The details list holds the room ID, a name and a result code; a positive result
    // removes the user whose ID is at index 3 of the reply.
    case 56:
    {
      List details = (List)StringUtils.sget(response, 1);
      int roomId = StringUtils.sgetInt(details, 0);
      String userName = (String)StringUtils.sget(details, 1);
      int result = StringUtils.sgetInt(details, 2);
      int kickedUserId = StringUtils.sgetInt(response, 3);
      ChatRoom room = this.chatRooms.findByRoomID(roomId);
      if (room != null)
      {
        if (result > 0)
        {
          room.removeUser(kickedUserId);
          room.addSystemMessage(userName + Papaya.getString("base_kickout"));
        }
        else
        {
          room.addSystemMessage(Papaya.getString("chat_msg_sys_fail_kick") + userName);
        }
        room.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    // The user was removed from the room. The room is logged out before the notice is added.
    case 59:
    {
      int roomId = StringUtils.sgetInt(response, 1);
      ChatRoom room = this.chatRooms.findByRoomID(roomId);
      if (room != null)
      {
        room.logout();
        room.fireDataStateChanged();
        room.addSystemMessage(Papaya.getString("base_meout"));
        fireDataStateChanged();
      }
      break;
    }
    case 72:
      for (int i = 1; i < response.size(); i++)
      {
        UserCard card = this.friends.findByUserID(StringUtils.intValue(response.get(i)));
        if (card != null)
          card.setState(3);
      }
      fireDataStateChanged();
      break;
    // Status text, read in triples of user ID, text and time.
    case 80:
    {
      List entries = (List)response.get(1);
      for (int i = 0; i < entries.size(); i += 3)
      {
        this.friends.updateMiniblog(StringUtils.intValue(entries.get(i)), (String)entries.get(i + 1), StringUtils.intValue(entries.get(i + 2)));
      }
      fireDataStateChanged();
      break;
    }
    // Replaces the whole room list. Fields are ID at 0, name at 1, member count at 2, limit at 3
    // and roomKey at 6.
    case 90:
    {
      this.chatRooms.clear();
      List rooms = (List)response.get(1);
      for (int i = 0; i < rooms.size(); i++)
      {
        List fields = (List)StringUtils.sget(rooms, i);
        ChatRoom room = new ChatRoom();
        room.roomID = StringUtils.sgetInt(fields, 0);
        room.name = ((String)StringUtils.sget(fields, 1));
        room.memberCount = StringUtils.sgetInt(fields, 2);
        room.maxMembers = StringUtils.sgetInt(fields, 3);
        StringUtils.sgetInt(fields, 4);
        StringUtils.sgetInt(fields, 5);
        room.roomKey = ((String)StringUtils.sget(fields, 6));
        this.chatRooms.add(room);
      }
      fireDataStateChanged();
      break;
    }
    // Pairs of room ID and member count start at the odd indices. For example, [91, 4, 12, 7, 3]
    // sets room 4 to 12 and room 7 to 3; index 0 holds the command and fails the parity test.
    case 91:
      for (int i = 0; i < response.size(); i++)
      {
        if (i % 2 == 1)
        {
          int roomId = StringUtils.sgetInt(response, i);
          ChatRoom room = this.chatRooms.findByRoomID(roomId);
          if (room != null)
          {
            room.memberCount = StringUtils.sgetInt(response, i + 1);
            room.fireDataStateChanged();
          }
        }
      }
      fireDataStateChanged();
      break;
    // Uses the same pairing as reply 91 but stores the second value in roomKey. It fires events
    // only on each room, not on this model.
    case 92:
      for (int i = 1; i < response.size(); i++)
      {
        if (i % 2 == 1)
        {
          int roomId = StringUtils.sgetInt(response, i);
          String topic = (String)StringUtils.sget(response, i + 1);
          ChatRoom room = this.chatRooms.findByRoomID(roomId);
          if (room != null)
          {
            room.roomKey = topic;
            room.fireDataStateChanged();
          }
        }
      }
      break;
    case 93:
      StringUtils.sgetInt(response, 1);
      StringUtils.toString(StringUtils.sget(response, 2), null);
      break;
    // Reply 300 replaces the group list; reply 313 appends to it through the same parser.
    case 300:
      this.chatGroups.clear();
      addChatGroups(response);
      break;
    // Leave-group result. A nonzero status at 2 shows the server's error from 3, or a local string
    // if that is null. On success the chat screen is flagged for refresh and closed if it is in
    // front.
    case 303:
    {
      if (StringUtils.sgetInt(response, 2) != 0)
      {
        String error = (String)StringUtils.sget(response, 3);
        AppNavigator.showInfo(error == null ? Papaya.getString("alert_chatgroup_failed_leave") : error);
        break;
      }
      ChatActivity.needRefresh = true;
      Activity activeActivity = AppNavigator.getActiveActivity();
      if ((activeActivity instanceof ChatActivity))
        activeActivity.finish();
      break;
    }
    // Replies 306, 307 and 314 all remove the group whose ID is at index 1.
    case 306:
      removeChatGroup(StringUtils.sgetInt(response, 1));
      break;
    case 307:
      removeChatGroup(StringUtils.sgetInt(response, 1));
      break;
    // Group messages pushed live. An unknown group ID gets a placeholder named "group_" plus the
    // ID, with pendingName set so startGroupChat later replaces the name. Each entry from index 2
    // is a list of member ID, name, text, color and time string, and the text is prefixed with the
    // member's title.
    case 309:
    {
      Logger.w("case 309 sssss = %s", new Object[] { response });
      int groupId = StringUtils.sgetInt(response, 1);
      ChatGroup group = this.chatGroups.findByGroupID(groupId);
      if (group == null)
      {
        if (Logger.debugEnabled)
          Logger.w("c == null create a new grouo chat ", new Object[0]);
        group = new ChatGroup();
        group.groupID = groupId;
        group.name = ("group_" + groupId);
        group.pendingName = true;
        this.chatGroups.add(group);
      }
      if (group != null)
      {
        for (int i = 2; i < response.size(); i++)
        {
          List fields = (List)StringUtils.sget(response, i);
          GroupMemberCard member = group.getUserCard(StringUtils.sgetInt(fields, 0), (String)fields.get(1));
          member.setState(1);
          long time = StringUtils.longValue((String)StringUtils.sget(fields, 4, ""), 0L);
          // Applies the same earliest-time rule as friend messages, but to the group.
          if (group.getLogTime() == -1L)
            group.setLogTime(time);
          else if (group.getLogTime() > time)
            group.setLogTime(time);
          int color = StringUtils.sgetInt(fields, 3);
          if (member.getColor() == -1)
            member.setColor(color);
          String text = (String)StringUtils.sget(fields, 2);
          group.addChatMessage(member.getTitle() + ": " + text, member, 0, time);
        }
        group.fireDataStateChanged();
        fireDataStateChanged();
      }
      break;
    }
    // Updates or adds group details, using the same field layout as addChatGroups. Unlike reply
    // 313, it updates an existing group in place instead of appending another.
    case 312:
      for (int i = 1; i < response.size(); i++)
      {
        List fields = (List)StringUtils.sget(response, i);
        ChatGroup group = this.chatGroups.findByGroupID(StringUtils.sgetInt(fields, 0));
        if (group == null)
        {
          group = new ChatGroup();
          group.groupID = StringUtils.sgetInt(fields, 0);
          this.chatGroups.add(group);
        }
        group.joinable = StringUtils.sgetInt(fields, 1) == 1;
        StringUtils.sgetInt(fields, 2);
        group.name = ((String)StringUtils.sget(fields, 3));
        StringUtils.sgetInt(fields, 4);
        StringUtils.sgetInt(fields, 5);
        group.description = ((String)StringUtils.sget(fields, 6));
        group.maxMembers = StringUtils.sgetInt(fields, 7);
        group.fireDataStateChanged();
      }
      fireDataStateChanged();
      break;
    case 313:
      addChatGroups(response);
      break;
    case 314:
      removeChatGroup(StringUtils.sgetInt(response, 1));
      break;
    // Group system message; events fire only on the group.
    case 317:
    {
      ChatGroup group = this.chatGroups.findByGroupID(StringUtils.sgetInt(response, 1));
      if (group != null)
      {
        group.addSystemMessage((String)response.get(2));
        group.fireDataStateChanged();
      }
      break;
    }
    // Login reply. Index 1 is the new session key, so isLoggedIn returns true unless that key is
    // empty. Delegates receive the old and new keys; the old one is null on first login or after
    // clearSessionData. The user's own friend entry is then re-sorted, command 82 is sent and
    // overlay 5 is removed.
    case 600:
    {
      String oldSessionKey = this.sessionKey;
      this.sessionKey = ((String)StringUtils.sget(response, 1));
      firePotpSessionUpdated(oldSessionKey, this.sessionKey);
      selfCard.setState(1);
      selfCard.fireDataStateChanged();
      UserCard card = this.friends.findByUserID(selfCard.getUserID());
      if (card != null)
      {
        this.friends.remove(card);
        this.friends.insertSort(card);
      }
      Papaya.send(82, new Object[0]);
      AppNavigator.removeOverlayDialog(5);
      break;
    }
    // History page for a friend, answering requestChatRecord. A time of -1 marks the end of the
    // log. If the reply's time equals the card's stored time, the records are skipped. Records use
    // type 1 for the friend's messages and any other type for the user's own, with text at 1 and
    // time at 2. They are inserted, not appended.
    case 800:
    {
      int userId = StringUtils.sgetInt(response, 1, 0);
      int color = StringUtils.sgetInt(response, 4, 0);
      UserCard card = this.friends.findByUserID(userId);
      Vector records = (Vector)StringUtils.sget(response, 2);
      long time = StringUtils.longValue((String)StringUtils.sget(response, 3, ""), 0L);
      if (card != null)
      {
        ThreadUtils.runInHandlerThread(new DismissProgressTask(card));
        if (time == -1L)
          card.setEndLog(true);
        if (card.getLogTime() != time)
        {
          if (card.getLogTime() == -1L)
            card.setLogTime(time);
          else if (card.getLogTime() >= time)
            card.setLogTime(time);
          if (card.getColor() == -1)
            card.setColor(color);
          // Fewer than 20 records means the history has no older entries.
          if (records.size() < 20)
            card.setEndLog(true);
          for (Vector record : (Vector<Vector>)records)
          {
            if (card != null)
            {
              long recordTime = StringUtils.longValue((String)StringUtils.sget(record, 2, ""), 0L);
              if (StringUtils.sgetInt(record, 0, 0) == 1)
              {
                if (getAdmin(card.getUserID()))
                  card.addAdminMessage((String)StringUtils.sget(record, 1, ""), card, recordTime, true);
                else
                  card.insertChatMessage((String)StringUtils.sget(record, 1, ""), card, 0, recordTime);
              }
              else
              {
                card.insertSelfMessage((String)StringUtils.sget(record, 1, ""), recordTime);
              }
              this.chattings.add(card);
              this.chattings.fireDataStateChanged();
              card.fireDataStateChanged();
            }
          }
        }
      }
      break;
    }
    // Block result. -1 means failure; 1 means the friend is now blocked, and any other value means
    // unblocked. Blocking closes a chat screen that is in front. Unblocking shows dialog 7 there
    // when the friend has also blocked the user and the chat is active. The toast uses the card's
    // title.
    case 801:
    {
      UserCard card = this.friends.findByUserID(StringUtils.sgetInt(response, 1, 0));
      int result = StringUtils.sgetInt(response, 2);
      if (card != null)
      {
        String toastText;
        if (result == -1)
        {
          toastText = card.isBlocked() ? Papaya.getString("chat_block_failed") : Papaya.getString("chat_block_failed");
        }
        else
        {
          boolean blocked;
          if (result == 1)
            blocked = true;
          else
            blocked = false;
          ChatActivity.needRefresh = true;
          String format;
          if (!blocked)
          {
            format = Papaya.getString("chat_unblock_succ");
            Activity activeActivity = AppNavigator.getActiveActivity();
            if ((activeActivity instanceof ChatActivity) && (card.isBlockedMe()) && (card.isChatActive()))
              activeActivity.showDialog(7);
          }
          else
          {
            format = Papaya.getString("chat_block_succ");
            Activity activeActivity = AppNavigator.getActiveActivity();
            if ((activeActivity instanceof ChatActivity))
              activeActivity.finish();
          }
          toastText = StringUtils.format(format, card.getTitle());
          card.setBlocked(blocked);
        }
        ThreadUtils.showToast(toastText, 1);
      }
      break;
    }
    // History page for a group, answering requestChatRecord; it uses the same time rules as reply
    // 800. Each record holds color, member ID, name, text and time. Records from selfCard's ID are
    // stored as the user's own messages with the local prefix; others are prefixed with the
    // member's title.
    case 802:
    {
      int groupId = StringUtils.sgetInt(response, 1, 0);
      ChatGroup group = this.chatGroups.findByGroupID(groupId);
      Vector records = (Vector)StringUtils.sget(response, 2);
      long time = StringUtils.longValue((String)StringUtils.sget(response, 3, ""), 0L);
      if (group != null)
      {
        ThreadUtils.runInHandlerThread(new DismissProgressTask(group));
        if (time == -1L)
          group.setEndLog(true);
        if (group.getLogTime() != time)
        {
          if (group.getLogTime() == -1L)
            group.setLogTime(time);
          else if (group.getLogTime() > time)
            group.setLogTime(time);
          // Fewer than 20 records means the history has no older entries.
          if (records.size() < 20)
            group.setEndLog(true);
          for (Vector record : (Vector<Vector>)records)
          {
            int color = StringUtils.sgetInt(record, 0, 0);
            int memberId = StringUtils.sgetInt(record, 1, 0);
            String memberName = (String)StringUtils.sget(record, 2, "");
            CharSequence text = (CharSequence)StringUtils.sget(record, 3, "");
            long recordTime = StringUtils.longValue((String)StringUtils.sget(record, 4, ""), 0L);
            GroupMemberCard member = group.getUserCard(memberId, memberName);
            if (member != null)
            {
              if (member.getColor() == -1)
                member.setColor(color);
              if (memberId != selfCard.getUserID())
                group.insertChatMessage(member.getTitle() + ": " + text, member, 0, recordTime);
              else
                group.insertSelfMessage(Papaya.getString("chat_msg_prefix") + text, recordTime);
            }
            group.setState(1);
            this.chattings.fireDataStateChanged();
            group.fireDataStateChanged();
          }
        }
      }
      break;
    }
    // Friend count. A value of zero or less leaves the badge unchanged.
    case 803:
    {
      int friendCount = StringUtils.sgetInt(response, 1, 0);
      if (friendCount > 0)
        setFriendValue("friends", String.valueOf(friendCount));
      break;
    }
    default:
      Logger.e("Unknown cmd: " + command);
      break;
    }
  }

  /**
   * The revision starts at -1, so the first increase gives 0.
   */
  public final void increaseRevision()
  {
    this.revision = (1 + this.revision);
  }

  /**
   * Registers the handled commands and builds the first cardLists. It should run before any server
   * replies are expected.
   */
  public final void initialize()
  {
    registerCommands();
    refreshCardLists();
  }

  /**
   * Adds the card to allContacts, and to friends when its user ID is non-zero or to contacts when
   * it is zero.
   */
  public final void insertUserCard(UserCard card)
  {
    if (card != null)
    {
      this.allContacts.insertSort(card);
      if (card.getUserID() != 0)
        this.friends.insertSort(card);
      else
        this.contacts.insertSort(card);
    }
  }

  /**
   * Depends only on sessionKey, which reply 600 sets and clearSessionData clears.
   */
  public final boolean isLoggedIn()
  {
    return !StringUtils.isEmpty(this.sessionKey);
  }

  /**
   * Cards are loaded only when loadLogin returns true. The method is synchronized, so concurrent
   * callers run one at a time.
   */
  public final synchronized void loadCoreData()
  {
    if (loadLogin())
      loadCards();
  }

  /**
   * Loads IM accounts from "papayaim1", rebuilds cardLists so they appear, and fires a change.
   * Failures are logged.
   */
  public final void loadMiscData()
  {
    try
    {
      this.ims.loadFromFile("papayaim1");
      refreshCardLists();
      fireDataStateChanged();
    }
    catch (Exception e)
    {
      Logger.e(e, "Failed in loadMiscData");
    }
  }

  /**
   * Sends login command 600 with ten arguments only when the session host is running and the
   * connection is up; otherwise nothing happens and no error is raised. The arguments include the
   * current user ID and the connection's session key, and case 600 handles the reply.
   */
  public final void login()
  {
    if (Papaya.sessionHost.isRunning() && PapayaConnection.getInstance().isConnected())
    {
      SocialInternalBase social = SocialInternalBase.getInstance();
      Object[] loginArgs = new Object[10];
      loginArgs[0] = Integer.valueOf(9);
      loginArgs[1] = Integer.valueOf(150);
      loginArgs[2] = CacheConfig.ANDROID_ID;
      loginArgs[3] = social.getApiKey();
      loginArgs[4] = Integer.valueOf(0);
      loginArgs[5] = PapayaConfigBase.language;
      loginArgs[6] = Integer.valueOf(0);
      loginArgs[7] = PapayaConfigBase.socialVersion;
      loginArgs[8] = Integer.valueOf(getUserID());
      loginArgs[9] = PapayaConnection.getInstance().getSessionKey();
      Papaya.send(600, loginArgs);
      PPYEventHandlerBase.getInstance().loginStart("" + getUserID());
      PPYInterfaceBase.getInstance().resumeGame();
    }
  }

  /**
   * The logout marker is written and the API-key file deleted first, then the account layer logs
   * out, then stored keys and memory are cleared. File errors are logged and do not stop the later
   * steps.
   */
  public final void logout()
  {
    if (isLoggedIn())
      Logger.i("Logging out papaya!");
    try
    {
      PapayaUtil.write("papayaaccountlogout", PapayaUtil.dumps(Integer.valueOf(1)));
      FileUtils.deleteFile(new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.apiKey));
    }
    catch (Exception e)
    {
      Logger.e(e, "Failed save logout");
    }
    AccountManager.logout();
    clearRMSData();
    clearSessionData();
  }

  @Override
  public final void onConnectionEstablished()
  {
  }

  /**
   * Resets presence rather than removing the lists. Open conversations and groups are cleared, IM
   * accounts go to state 1, rooms and friends go to state 0, and unread counts are recounted
   * before change events fire.
   */
  @Override
  public final void onConnectionLost()
  {
    this.chattings.clear();
    for (int i = 0; i < this.ims.size(); i++)
    {
      this.ims.get(i).setImState(1);
    }
    selfCard.setState(0);
    this.chatGroups.clear();
    this.chatRooms.setCardStates(0);
    this.friends.setCardStates(0);
    UnreadTracker.refreshUnread();
    this.chattings.fireDataStateChanged();
    selfCard.fireDataStateChanged();
    fireDataStateChanged();
  }

  /**
   * Saves only when logged in; otherwise it sends an analytics event. Either way it then
   * unregisters from the session host.
   */
  public final void quit()
  {
    if (isLoggedIn())
      saveData();
    else
      PPYEventHandlerBase.getInstance().onEvent("sessionquit", null);
    if (Papaya.sessionHost != null)
      Papaya.sessionHost.removeConnectionDelegate(this);
  }

  /**
   * The order sets how lists are shown: open conversations, each IM account, groups, rooms, then
   * friends. Call it after any change to ims.
   */
  public final void refreshCardLists()
  {
    this.cardLists.clear();
    this.cardLists.add(this.chattings);
    this.cardLists.addAll(this.ims);
    this.cardLists.add(this.chatGroups);
    this.cardLists.add(this.chatRooms);
    this.cardLists.add(this.friends);
  }

  public final void removeSessionDelegate(SessionListener listener)
  {
    if (listener != null)
      this.sessionDelegates.remove(listener);
  }

  /**
   * Mirrors insertUserCard with the same user-ID split, so the card is removed from the list it
   * was added to.
   */
  public final void removeUserCard(UserCard card)
  {
    if (card != null)
    {
      this.allContacts.remove(card);
      if (card.getUserID() != 0)
        this.friends.remove(card);
      else
        this.contacts.remove(card);
    }
  }

  /**
   * A non-negative bound is lowered by one, so 1000 is sent as 999; negative values are sent
   * unchanged. User cards request through 800 and groups through 802. Any other card type sends
   * nothing and shows no progress.
   */
  public final void requestChatRecord(ChatCard card, long before)
  {
    if (before >= 0L)
      before -= 1L;
    if ((card instanceof UserCard))
    {
      if (Logger.debugEnabled)
        Logger.d("c instanc of Usercard request Record ", new Object[0]);
      Papaya.send(800, new Object[] { Integer.valueOf(((UserCard)card).getUserID()), Long.valueOf(before) });
      ThreadUtils.runInHandlerThread(new ShowProgressTask(card));
    }
    else if ((card instanceof ChatGroup))
    {
      Papaya.send(802, new Object[] { Integer.valueOf(((ChatGroup)card).groupID), Long.valueOf(before) });
      ThreadUtils.runInHandlerThread(new ShowProgressTask(card));
    }
  }

  /**
   * Users at index 1 go into friends and appFriends, and users at index 2 go into friends and
   * nonappFriends. allContacts and contacts are not touched.
   */
  public final void reupdateFriendList(JSONArray friendData)
  {
    this.friends.clear();
    this.appFriends.clear();
    this.nonappFriends.clear();
    this.friends.addUserFromJSON(friendData.optJSONArray(1), 0);
    this.appFriends.addUserFromJSON(friendData.optJSONArray(1), 0);
    this.friends.addUserFromJSON(friendData.optJSONArray(2), 0);
    this.nonappFriends.addUserFromJSON(friendData.optJSONArray(2), 0);
    if (Logger.debugEnabled)
      Logger.d("friends updated: friend %d, app_friend %d, nonapp_friend %d", new Object[] { Integer.valueOf(this.friends.size()), Integer.valueOf(this.appFriends.size()), Integer.valueOf(this.nonappFriends.size()) });
    this.friends.fireDataStateChanged();
    fireDataStateChanged();
  }

  /**
   * Nothing is written unless the user is logged in.
   */
  public final void saveData()
  {
    if (isLoggedIn())
    {
      saveCards();
      this.ims.saveToFile("papayaim1");
    }
  }

  public final void saveGameGuide()
  {
  }

  public final void saveLogin()
  {
  }

  /**
   * Updates the card's earliest time before sending. Each card type maps to its own command and
   * arguments: friends use 6 with -1 first, IM users 6 with the account's session ID, rooms 22
   * with no time, private chats 32, and groups 308. Other types are only logged.
   */
  public final void sendChatMessage(ChatCard card, String message, long time)
  {
    if ((card.getLogTime() == -1L) || (card.getLogTime() > time))
      card.setLogTime(time);
    String timeText = String.valueOf(time);
    if ((card instanceof UserCard))
    {
      Papaya.send(6, new Object[] { Integer.valueOf(-1), Integer.valueOf(((UserCard)card).getUserID()), message, timeText });
    }
    else if ((card instanceof IMUser))
    {
      Papaya.send(6, new Object[] { Integer.valueOf(((IMUser)card).account.serverId), ((IMUser)card).userName, message });
    }
    else if ((card instanceof ChatRoom))
    {
      Papaya.send(22, new Object[] { Integer.valueOf(((ChatRoom)card).roomID), message });
    }
    else if ((card instanceof PrivateChat))
    {
      Papaya.send(32, new Object[] { Integer.valueOf(((PrivateChat)card).sid), message, timeText });
    }
    else if ((card instanceof ChatGroup))
    {
      Papaya.send(308, new Object[] { Integer.valueOf(((ChatGroup)card).groupID), message, timeText });
    }
    else
    {
      Logger.e("Unknown card to send text: " + card);
    }
  }

  /**
   * Photos can go only to friends, IM users and groups, all through command 7. Any other type
   * sends nothing and adds no "sending" notice.
   */
  public final void sendPhoto(ChatCard card, byte[] photo, String fileName)
  {
    boolean sent;
    if ((card instanceof UserCard))
    {
      Papaya.send(7, new Object[] { Integer.valueOf(-1), Integer.valueOf(((UserCard)card).getUserID()), photo, fileName });
      sent = true;
    }
    else if ((card instanceof IMUser))
    {
      Papaya.send(7, new Object[] { Integer.valueOf(((IMUser)card).account.serverId), ((IMUser)card).userName, photo, fileName });
      sent = true;
    }
    else if ((card instanceof ChatGroup))
    {
      Papaya.send(7, new Object[] { Integer.valueOf(-2), Integer.valueOf(((ChatGroup)card).groupID), photo, fileName });
      sent = true;
    }
    else
    {
      sent = false;
    }
    if (sent)
    {
      card.addSystemMessage(Papaya.getString("chat_msg_sending_photo"));
      card.fireDataStateChanged();
    }
  }

  public final void setDispname(String displayName)
  {
    this.displayName = displayName;
  }

  /**
   * blocked and blockedMe mean true only when they equal 1. The card is added to chattings before
   * its index is taken for the "active" extra. An unknown ID that is not an admin opens nothing.
   */
  public final void startChat(int userId, int blocked, int blockedMe)
  {
    boolean blockedMeDefault = false;
    UserCard card = this.friends.findByUserID(userId);
    if ((card == null) && (getAdmin(userId)))
    {
      HashMap<Integer, Object> adminData = new HashMap();
      adminData.put(Integer.valueOf(0), "");
      adminData.put(Integer.valueOf(1), "Papaya Admin");
      card = new UserCard(adminData);
      card.setUserID(userId);
      this.friends.add(card);
    }
    if (card != null)
    {
      card.setBlocked(blocked == 1);
      card.setBlockedMe(blockedMe == 1 ? true : blockedMeDefault);
      this.chattings.add(card);
      Intent intent = new Intent(Papaya.getApplicationContext(), ChatActivity.class).putExtra("active", this.chattings.indexOf(card)).putExtra("no_title", true);
      AppNavigator.startActivity(intent);
    }
  }

  /**
   * Creates the group if it is missing. A placeholder from reply 309 has its name replaced once
   * with the given name, and pendingName is then cleared.
   */
  public final void startGroupChat(int groupId, String name)
  {
    ChatGroup group = this.chatGroups.findByGroupID(groupId);
    if (group == null)
    {
      if (Logger.debugEnabled)
        Logger.w("c == null create a new group chat ", new Object[0]);
      group = new ChatGroup();
      group.groupID = groupId;
      group.name = name;
      this.chatGroups.add(group);
    }
    if (group != null)
    {
      if (group.pendingName)
      {
        group.name = name;
        group.pendingName = false;
      }
      this.chattings.add(group);
      Intent intent = new Intent(Papaya.getApplicationContext(), ChatActivity.class).putExtra("active", this.chattings.indexOf(group)).putExtra("no_title", true);
      AppNavigator.startActivity(intent);
    }
  }
}
