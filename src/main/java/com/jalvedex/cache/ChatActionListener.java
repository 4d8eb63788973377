/*
 * Carries out the action chosen from the chat menu on the ChatActivity's current chat. Depending
 * on the action id it opens a user's home, closes the chat, shows a numbered dialog, sends a group
 * flag change, opens a group management page or toggles private chat. Most cases first check the
 * current chat's runtime type, so an action that does not fit that type reaches its break and does
 * nothing. The session's private chat white list is shared state: ChatDialogActionListener also
 * adds to it, and ChatRoomUser subtitles read it. Any exception is logged, not rethrown.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;

// Handles the actions of the chat menu button.
// Actions 6 and 7 turn private chat off and on: for a chat room all of its users
// are removed from or added to the private chat white list, for a private chat its partner.
public final class ChatActionListener implements ActionsImageButton.Delegate
{
    /**
     * The activity whose currentChat every action reads; it is assigned only in the constructor.
     */
    private ChatActivity chatActivity;

    public ChatActionListener(ChatActivity chatActivity)
    {
        this.chatActivity = chatActivity;
    }

    @Override
    public final void onActionSelected(ActionsImageButton actionsImageButton, Action action)
    {
        try
        {
            // Fetched before the switch, although only actions 6 and 7 use it.
            SessionManager sessionManager = Papaya.getSession();

            switch (action.id)
            {
                case 1:
                    // Acts only when the current chat is a UserCard; for any other chat
                    // type the action does nothing.
                    if (chatActivity.currentChat instanceof UserCard)
                    {
                        UserCard progressDialogBase = (UserCard)chatActivity.currentChat;
                        AppNavigator.openHome(chatActivity, progressDialogBase.getUserID());
                    }
                break;

                case 0:
                    // A null current chat makes the close action a no-op instead of calling
                    // closeActiveChat.
                    if (chatActivity.currentChat != null)
                        chatActivity.closeActiveChat();
                break;

                case 8:
                    // Dialog 4 is shown whatever type the current chat is, unlike dialogs 5 and 2
                    // below.
                    chatActivity.showDialog(4);
                break;

                case 3:
                    if (chatActivity.currentChat instanceof UserCard)
                        chatActivity.showDialog(5);
                break;

                case 12:
                    if ((chatActivity.currentChat instanceof ChatGroup))
                    {
                        ChatGroup chatGroup = (ChatGroup)chatActivity.currentChat;
                        // Action 12 sends message 315 with the group id and 0, then applies the
                        // same value to the local flags through StringUtils.bitSet and notifies
                        // the group's listeners.
                        Papaya.send(315, Integer.valueOf(chatGroup.groupID), Integer.valueOf(0));
                        chatGroup.flags = StringUtils.bitSet(chatGroup.flags, 0, 0);
                        chatGroup.fireDataStateChanged();
                    }
                break;

                case 11:
                    if ((chatActivity.currentChat instanceof ChatGroup))
                    {
                        ChatGroup chatGroup = (ChatGroup)chatActivity.currentChat;
                        // Action 11 mirrors action 12, using 1 both in the message and in the
                        // local flags.
                        Papaya.send(315, Integer.valueOf(chatGroup.groupID), Integer.valueOf(1));
                        chatGroup.flags = StringUtils.bitSet(chatGroup.flags, 0, 1);
                        chatGroup.fireDataStateChanged();
                    }
                break;

                case 9:
                    if ((chatActivity.currentChat instanceof ChatGroup))
                        AppNavigator.openPRIALink(chatActivity, (new StringBuilder("static_manage_chatgroup?gid=")).append(((ChatGroup)chatActivity.currentChat).groupID).toString());
                break;

                case 5:
                    if ((chatActivity.currentChat instanceof ChatRoom))
                        chatActivity.showDialog(2);
                break;

                case 10:
                    chatActivity.showDialog(3);
                break;

                case 6:
                    if (chatActivity.currentChat instanceof ChatRoom)
                    {
                        String msg = "";
                        ChatRoom chatRoom = (ChatRoom)chatActivity.currentChat;

                        // post a system message and remove this chat room's users from the white list
                        msg = Papaya.getString("privateoff_info");
                        chatRoom.addSystemMessage(msg);
                        // Every user currently in the room is removed from the white list by user
                        // id; users who joined later are not affected.
                        for(int i=0; i<chatRoom.users.size(); i++)
                            sessionManager.getPrivateChatWhiteList().remove(chatRoom.users.get(i).userID);
                        // Notifying the room lets views that show ChatRoomUser subtitles refresh,
                        // since those subtitles read the white list.
                        chatRoom.fireDataStateChanged();
                    }
                    else if(chatActivity.currentChat instanceof PrivateChat)
                    {
                        String msg = Papaya.getString("chat_msg_sys_private_chat_off");
                        chatActivity.currentChat.addSystemMessage(msg);
                        // For a private chat, only the single partner's id is removed.
                        sessionManager.getPrivateChatWhiteList().remove(((PrivateChat)chatActivity.currentChat).userId);
                        chatActivity.currentChat.fireDataStateChanged();
                    }
                break;

                case 7:
                    // Action 7 is the inverse of action 6: the same message and notification
                    // steps, but ids are added to the white list.
                    if (chatActivity.currentChat instanceof ChatRoom)
                    {
                        String msg = "";
                        ChatRoom chatRoom = (ChatRoom)chatActivity.currentChat;

                        msg = Papaya.getString("privateon_info");
                        chatRoom.addSystemMessage(msg);
                        for(int i=0; i<chatRoom.users.size(); i++)
                            sessionManager.getPrivateChatWhiteList().add(chatRoom.users.get(i).userID);
                        chatRoom.fireDataStateChanged();
                    }
                    else if(chatActivity.currentChat instanceof PrivateChat)
                    {
                        String msg = Papaya.getString("chat_msg_sys_private_chat_on");
                        chatActivity.currentChat.addSystemMessage(msg);
                        sessionManager.getPrivateChatWhiteList().add(((PrivateChat)chatActivity.currentChat).userId);
                        chatActivity.currentChat.fireDataStateChanged();
                    }
                break;

                default:
                    // Ids 2 and 4 have no case here, so they end up in this log branch, as does
                    // any other unknown id.
                    Logger.e((new StringBuilder("unknown action: ")).append(action.id).toString());
                break;
            }
        }
        catch (Exception exception)
        {
            // A failure in any action, such as a bad cast or a failing send, is logged here so it
            // does not propagate out of the menu callback.
            Logger.e(exception, "Error occurred in onActionSelected");
        }
    }
}
