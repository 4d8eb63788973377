/*
 * Acts on one chat room user picked in the user dialog; the user comes from the button's payload.
 * Depending on the action id it opens that user's home, sends a request naming the current room
 * and the user, or starts a private chat. Every branch first dismisses dialog 2. Starting a
 * private chat whitelists the user and reuses a friend card or an existing private chat found by
 * sid. Only if neither exists does it create and register a PrivateChat, then it adds the card to
 * the chatting list and switches the activity to it.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;

// Handles the actions chosen for a user in the chat room user dialog.
public final class ChatDialogActionListener
    implements ActionsImageButton.Delegate
{

    public ChatDialogActionListener(ChatActivity chatActivity)
    {
        this.chatActivity = chatActivity;
    }

    @Override
    public final void onActionSelected(ActionsImageButton actionsImageButton, Action action)
    {
        // Read outside the try, so only failures inside the actions are caught and logged.
        SessionManager sessionManager = Papaya.getSession();

        try
        {
            // The payload must be a ChatRoomUser; any other object throws ClassCastException,
            // which the catch below logs.
            ChatRoomUser chatRoomUser = (ChatRoomUser)actionsImageButton.payload;

            switch (action.id)
            {
                case 1:
                    chatActivity.dismissDialog(2);
                    AppNavigator.openHome(chatActivity, chatRoomUser.userID);
                break;

                case 4:
                    chatActivity.dismissDialog(2);
                    if ((chatActivity.currentChat instanceof ChatRoom))
                        Papaya.send(48, Integer.valueOf(((ChatRoom)chatActivity.currentChat).roomID), Integer.valueOf(chatRoomUser.userID));
                break;

                // start a private chat with the chosen user
                case 2:
                    ChatCard chatCard = null;

                    chatActivity.dismissDialog(2);

                    // add chat room user to private chat white list
                    sessionManager.getPrivateChatWhiteList().add(chatRoomUser.userID);

                    // look for an existing card of this user
                    chatCard = sessionManager.getFriends().findByUserID(chatRoomUser.userID);
                    // Friends are searched by user id first, then private chats by sid, so a
                    // friend card takes precedence over a private chat.
                    if(chatCard == null)
                        chatCard = sessionManager.getPrivateChats().findBySID(chatRoomUser.sid);

                    // not contact, add to private chat list
                    if(chatCard == null)
                    {
                        PrivateChat privateChat = new PrivateChat();
                        privateChat.nickname = chatRoomUser.nickname;
                        privateChat.userId = chatRoomUser.userID;
                        privateChat.sid = chatRoomUser.sid;

                        // add to manager
                        sessionManager.getPrivateChats().add(privateChat);
                        chatCard = privateChat;
                    }

                    // add to chatting list
                    sessionManager.getChattings().add(chatCard);
                    chatActivity.refreshWithCard(chatCard, false);

                    // Both the card and the session notify their listeners, so views of the card
                    // and of the session lists can refresh.
                    chatCard.fireDataStateChanged();
                    sessionManager.fireDataStateChanged();
                break;

                default:
                    Logger.e((new StringBuilder("unknown action id: ")).append(action.id).toString());
                break;
            }
        }
        catch (Exception exception)
        {
            Logger.e(exception, "Failed in onActionSelected");
        }
    }

    /**
     * The activity the dialog belongs to; it is used to dismiss dialog 2, navigate and show the
     * chosen card.
     */
    private ChatActivity chatActivity;
}
