package com.jalvedex.cache;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.view.BasePausableAdapter;

import java.util.Calendar;

/**
 * Adapter for the messages of one ChatCard. The row layout is chosen by message type: 1 system, 2
 * own, 3 others.
 */
public final class MessageAdapter extends BasePausableAdapter
{

    public MessageAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    // the date header is shown for the first message and whenever the date increases
    private boolean getAddMonth(int position, ChatMessage chatMesage)
    {
        boolean showDate = false;
        // Messages are assumed to be in time order. A message starts a new date when its year,
        // month or day is greater than the previous message's.
        if(position - 1 >= 0)
        {
			ChatMessage chatMessage2 = (ChatMessage) currentCard.messages.get(position-1);

            if((chatMesage.getYear() > chatMessage2.getYear()) || (chatMesage.getMonth() > chatMessage2.getMonth()) ||
               (chatMesage.getDay() > chatMessage2.getDay()))
                showDate = true;
        }
        if(position == 0) showDate = true;
        return showDate;
    }

    /**
     * Builds the date header: "MMM d", plus ", year" when the year differs from the previous
     * message, or "today"/"yesterday" for recent dates.
     */
    private String getMonth(int position, ChatMessage chatMesage)
    {
        String str = chatMesage.getMonth_day();
        if(position - 1 >= 0)
        {
		    ChatMessage chatMessage2 = (ChatMessage) currentCard.messages.get(position - 1);
            if(chatMesage.getYear() > chatMessage2.getYear())
                str = (new StringBuilder(String.valueOf(str))).append(", ").append(chatMesage.getYear()).toString();
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added before comparing with the message's month.
        if(chatMesage.getYear() == calendar.get(Calendar.YEAR) &&
           chatMesage.getMonth() == 1 + calendar.get(Calendar.MONTH))
            if(chatMesage.getDay() == calendar.get(Calendar.DAY_OF_MONTH))
            {
                str = Papaya.getString("chat_today");
            }
            else
            {
                // "Yesterday" is detected only within the same month: today the 15th turns a
                // message from the 14th into "yesterday", while any other day keeps its month-day
                // label.
                if(chatMesage.getDay() != calendar.get(Calendar.DAY_OF_MONTH) - 1)
                    return str;
                str = Papaya.getString("chat_yesterday");
            }
        return str;
    }

    @Override
    public final int getCount()
    {
        // No card or no message list means an empty list.
        return currentCard != null && currentCard.messages != null ? currentCard.messages.size() : 0;
    }

    @Override
    public final Object getItem(int position)
    {
        return currentCard != null && currentCard.messages != null ? currentCard.messages.get(position) : null;
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    @Override
    public final int getItemViewType(int position)
    {
        if(currentCard == null)
            Logger.e("invalid card states in getItemViewType: card is null");
        else
            if(position > 0 && (currentCard.messages == null || currentCard.messages.size() <= position))
                Logger.e("invalid card message states: %d, %s", new Object[] {
                    Integer.valueOf(position), currentCard.messages
                });
        // The view type is the message type. Android requires it to lie in
        // 0..getViewTypeCount()-1, which is 0..4.
        return currentCard == null || currentCard.messages == null ? 0 : currentCard.messages.get(position).type;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View convertView1 = convertView;
        try
        {
            if(currentCard != null && currentCard.messages != null)
            {
                {
                    ChatMessage chatMessage = (ChatMessage) currentCard.messages.get(position);
                    String s = getMonth(position, chatMessage);
                    boolean addDate = getAddMonth(position, chatMessage);

                    switch (chatMessage.type)
                    {
                        case 2:
                            // A recycled view is reused only when its tag holds the matching
                            // holder class; otherwise a new layout is inflated.
                            if(convertView == null || !(convertView.getTag() instanceof ChatMessageViewHolder))
                            {
                                convertView1 = inflater.inflate(R.layoutID("message_self"), null);
                                convertView1.setTag(new ChatMessageViewHolder(convertView1));
                            }
                            ChatMessageViewHolder holder = (ChatMessageViewHolder)convertView1.getTag();
                            holder.imageView.refreshWithCard(chatMessage.card);
                            holder.messageView.setText(chatMessage.text);
                            holder.setBubbleBackground(SessionManager.selfCard.getColor());
                            if(addDate)
                                holder.setMonth(s);
                            else
                                holder.removeMonth();
                        break;

                        case 4:
                        case 3: {
                            if(convertView == null || !(convertView.getTag() instanceof MessageViewHolder))
                            {
                                convertView1 = inflater.inflate(R.layoutID("message_friend"), null);
                                convertView1.setTag(new MessageViewHolder(convertView1));
                            }
                            MessageViewHolder messageviewholder = (MessageViewHolder)convertView1.getTag();
                            messageviewholder.imageView.refreshWithCard(chatMessage.card);
                            messageviewholder.messageView.setText(chatMessage.text);
                            if(chatMessage.type == 4)
                                messageviewholder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                            ChatCard chatCard = chatMessage.card;
                            int i;
                            // A color of -1 is replaced by 0 before it is applied to the bubble.
                            if(chatCard.getColor() == -1)
                                i = 0;
                            else
                                i = chatCard.getColor();
                            messageviewholder.setBubbleBackground(i);
                            if(addDate)
                            {
                                messageviewholder.setMonth(s);
                            } else
                            {
                                messageviewholder.removeMonth();
                            }
                        }
                        break; 

                        case 1: {
                            if(convertView == null || !(convertView.getTag() instanceof MessageTextViewHolder))
                            {
                                convertView1 = inflater.inflate(R.layoutID("message_system"), null);
                                convertView1.setTag(new MessageTextViewHolder(convertView1));
                            }
                            ((MessageTextViewHolder)convertView1.getTag()).messageView.setText(chatMessage.text);
                        }
                        break;

                        default:
                            Logger.e((new StringBuilder("unknown message type ")).append(chatMessage.type).toString());
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Logger.e(e, "Failed in ChatAdapter.getView");
        }
        // getView must not return null. When nothing was bound (no card, unknown type or an early
        // exception), an empty View is returned instead.
        return convertView1 == null ? new View(context) : convertView1;
    }

    @Override
    public final int getViewTypeCount()
    {
        return 5;
    }

    @Override
    public final boolean hasStableIds()
    {
        // Ids are positions, and MessageList drops messages from the front, so the same id can
        // refer to different messages.
        return false;
    }

    public final void refreshWithCard(ChatCard chatCard)
    {
        currentCard = chatCard;
        notifyDataSetChanged();
    }

    private Context context;
    private LayoutInflater inflater;

	private ChatCard currentCard;
}
