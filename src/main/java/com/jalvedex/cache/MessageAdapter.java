/*
 * Supplies a list view with the messages of the one ChatCard set through refreshWithCard, which
 * also triggers a redraw. Each row's layout follows the message type. Type 2 uses the own-message
 * layout with the self card's color, types 3 and 4 use the partner layout with the sender card's
 * color, and type 1 uses the system layout; any other type is logged. Own and partner rows get a
 * date header when the message starts a new date: today, yesterday, a month-day label, or
 * month-day with the year.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.view.BasePausableAdapter;

import java.util.Calendar;

public final class MessageAdapter extends BasePausableAdapter
{

    public MessageAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    // the date header is shown for the first message and whenever the date increases
    private boolean startsNewDate(int position, ChatMessage chatMessage)
    {
        // For example, if the previous message is on day 4 and this one on day 5 of the same month
        // and year, the result is true.
        boolean showDate = false;
        if(position - 1 >= 0)
        {
			ChatMessage previous = currentCard.messages.get(position-1);

            // Year, month and day are each compared separately with the previous message; a larger
            // value in any one of them starts a new date.
            if((chatMessage.getYear() > previous.getYear()) || (chatMessage.getMonth() > previous.getMonth()) ||
               (chatMessage.getDay() > previous.getDay()))
                showDate = true;
        }
        // The first row always gets a header, since it has no previous message.
        if(position == 0) showDate = true;
        return showDate;
    }

    /**
     * Starts from the month-day label and adds the year when it is later than the previous
     * message's year. Within the current month and year it then switches to today or yesterday.
     */
    private String dateHeader(int position, ChatMessage chatMessage)
    {
        String label = chatMessage.getMonth_day();
        if(position - 1 >= 0)
        {
		    ChatMessage previous = currentCard.messages.get(position - 1);
            if(chatMessage.getYear() > previous.getYear())
                label = (new StringBuilder(String.valueOf(label))).append(", ").append(chatMessage.getYear()).toString();
        }
        Calendar calendar = Calendar.getInstance();
        // Compared with Calendar.MONTH plus one, because Calendar months run 0 to 11 while the
        // message month is taken as 1 to 12.
        if(chatMessage.getYear() == calendar.get(Calendar.YEAR) &&
           chatMessage.getMonth() == 1 + calendar.get(Calendar.MONTH))
            if(chatMessage.getDay() == calendar.get(Calendar.DAY_OF_MONTH))
            {
                label = Papaya.getString("chat_today");
            }
            else
            {
                // Yesterday applies only when the day is exactly one less within the current
                // month; otherwise the month-day label stays.
                if(chatMessage.getDay() != calendar.get(Calendar.DAY_OF_MONTH) - 1)
                    return label;
                label = Papaya.getString("chat_yesterday");
            }
        return label;
    }

    @Override
    public final int getCount()
    {
        // Zero rows when no card or message list is set.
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
        // The position doubles as the id, so ids change when messages shift; hasStableIds reports
        // false to match.
        return position;
    }

    @Override
    public final int getItemViewType(int position)
    {
        // Inconsistent states are logged, but a type is still returned; with a null card or
        // message list the type is 0.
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
        View rowView = convertView;
        try
        {
            if(currentCard != null && currentCard.messages != null)
            {
                {
                    ChatMessage chatMessage = currentCard.messages.get(position);
                    // The label is computed for every row, including system rows that never show
                    // it.
                    String dateLabel = dateHeader(position, chatMessage);
                    boolean addDate = startsNewDate(position, chatMessage);

                    switch (chatMessage.type)
                    {
                        case 2:
                            // A recycled view is reused only when its tag holds the matching
                            // holder; otherwise a fresh layout is inflated without a parent.
                            if(convertView == null || !(convertView.getTag() instanceof ChatMessageViewHolder))
                            {
                                rowView = inflater.inflate(R.layoutID("message_self"), null);
                                rowView.setTag(new ChatMessageViewHolder(rowView));
                            }
                            ChatMessageViewHolder holder = (ChatMessageViewHolder)rowView.getTag();
                            holder.imageView.refreshWithCard(chatMessage.card);
                            holder.messageView.setText(chatMessage.text);
                            // Own bubbles always take the static self card's color, not the color
                            // of the message's card.
                            holder.setBubbleBackground(SessionManager.selfCard.getColor());
                            if(addDate)
                                holder.setMonth(dateLabel);
                            else
                                holder.removeMonth();
                        break;

                        case 4:
                        case 3: {
                            if(convertView == null || !(convertView.getTag() instanceof MessageViewHolder))
                            {
                                rowView = inflater.inflate(R.layoutID("message_friend"), null);
                                rowView.setTag(new MessageViewHolder(rowView));
                            }
                            MessageViewHolder friendHolder = (MessageViewHolder)rowView.getTag();
                            friendHolder.imageView.refreshWithCard(chatMessage.card);
                            friendHolder.messageView.setText(chatMessage.text);
                            // Link movement lets the ClickableSpan in a market message respond to
                            // taps.
                            if(chatMessage.type == 4)
                                friendHolder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                            ChatCard chatCard = chatMessage.card;
                            int colorIndex;
                            // A card color of -1 falls back to color index 0.
                            if(chatCard.getColor() == -1)
                                colorIndex = 0;
                            else
                                colorIndex = chatCard.getColor();
                            friendHolder.setBubbleBackground(colorIndex);
                            if(addDate)
                            {
                                friendHolder.setMonth(dateLabel);
                            } else
                            {
                                friendHolder.removeMonth();
                            }
                        }
                        break; 

                        case 1: {
                            if(convertView == null || !(convertView.getTag() instanceof MessageTextViewHolder))
                            {
                                rowView = inflater.inflate(R.layoutID("message_system"), null);
                                rowView.setTag(new MessageTextViewHolder(rowView));
                            }
                            ((MessageTextViewHolder)rowView.getTag()).messageView.setText(chatMessage.text);
                        }
                        break;

                        default:
                            // For an unknown type, rowView stays as convertView, which may be null
                            // or a view from another layout.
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
        // When no row was built, e.g. no card is set or an exception happened before inflating, an
        // empty View is returned so the list never receives null.
        return rowView == null ? new View(context) : rowView;
    }

    @Override
    public final int getViewTypeCount()
    {
        // Five view types, so each message type from 0 to 4 is recycled separately.
        return 5;
    }

    @Override
    public final boolean hasStableIds()
    {
        return false;
    }

    public final void refreshWithCard(ChatCard chatCard)
    {
        // Switching the card replaces the whole data set, and notifyDataSetChanged makes the list
        // rebuild its rows.
        currentCard = chatCard;
        notifyDataSetChanged();
    }

    private Context context;
    private LayoutInflater inflater;

	private ChatCard currentCard;
}
