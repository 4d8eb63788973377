/*
 * One chat line, turned from raw text into styled text. The constructor records the type, owning
 * card and timestamp, derives the year, month, day and time labels, and turns a string body into a
 * SpannableString. A "[Picture <uri>]" body keeps its uri and is replaced by a fixed notice that
 * ends with the picture emoticon code. Emoticon codes become ImageSpans, using a static table and
 * a regex built lazily from it. Type 4 bodies are market links whose whole text becomes clickable.
 * The time label is appended after four spaces and styled white at a fixed size.
 */
package com.jalvedex.cache;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.jalvedex.Papaya;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatMessage
{

    public ChatMessage()
    {
        timestamp = 0L;
        color = 0;
    }

    public ChatMessage(int type, ChatCard chatCard, CharSequence data, int unicode, long timestamp)
    {
        // Reassigned from the argument below; a value of zero makes translateTimeToString use the
        // current time.
        this.timestamp = 0L;
        color = 0;
        this.type = type;
        card = chatCard;
        this.timestamp = timestamp;
        translateTimeToString(this.timestamp);
        if(data instanceof String)
        {
            pictureUri = parseUri((String)data);
            if(pictureUri != null)
                data = (new StringBuilder(Papaya.getString("chat_msg_just_sent_picture"))).append(emoticonList.get(-1 + emoticonList.size())).append(Papaya.getString("chat_msg_tap_view")).toString();
            // The suffix is four spaces plus the time, e.g. "hello" at 14:05 becomes "hello
            // 14:05".
            text = parseEmoticonEnd((String)data, (new StringBuilder("    ")).append(this.time).toString());
        } else
        {
            // Non-string bodies, such as text that is already styled, are stored as given, without
            // emoticon or time processing.
            text = data;
        }
    }

    /**
     * Joins all 43 list entries, each wrapped by Pattern.quote, into one alternation; quoting
     * keeps characters such as ( ) and | inside the codes literal. Alternatives are tried in list
     * order, so an earlier code wins when two could match at the same position.
     */
    private static void buildPattern()
    {
        StringBuilder stringbuilder = new StringBuilder(168);
        stringbuilder.append('(');
        int i = 0;
        do
        {
            if(i >= 43)
                break;
            stringbuilder.append(Pattern.quote(getEmoticonString(i)));
            // There is no bar after the last index, 42, so the alternation ends without an empty
            // branch.
            if(i < 42)
                stringbuilder.append('|');
            i++;
        } while(true);
        stringbuilder.append(')');
        emoticonPattern = Pattern.compile(stringbuilder.toString());
    }

    public static String getEmoticonString(int index)
    {
        return emoticonList.get(index);
    }

    // extracts the uri from a "[Picture <uri>]" message
    public static String parseUri(String s)
    {
        String uri = null;
		int end;
        if(s != null && s.startsWith("[Picture "))
        {
            end = s.indexOf(']');
            if(end != -1)
            {
                // Takes the text between the 9-character prefix and the first ']' and trims it,
                // e.g. "[Picture  img01 ]" gives "img01"; with no ']' the result stays null.
                uri = s.substring(9, end).trim();
            }
        }
        return uri;
    }

    private void translateTimeToString(long milis)
    {
        Calendar calendar = Calendar.getInstance();
        if(milis == 0L)
            milis = calendar.getTimeInMillis();
        Date date = new Date(milis);
        year = StringUtils.getYear(date);
        month = StringUtils.getMonth(date);
        day = StringUtils.getDay(date);
        // If formatting yields null, both labels fall back to empty strings, so the time appended
        // by the constructor is not the word null.
        if(StringUtils.date2String("HH:mm", date) != null)
        {
            time = StringUtils.date2String("HH:mm", date);
            // A month-day label such as "Mar 5", used by MessageAdapter date headers.
            monthDay = StringUtils.date2String("MMM d", date);
            return;
        } else
        {
            time = "";
            monthDay = "";
            return;
        }
    }

    public final int getColor()
    {
        return color;
    }

    public final int getDay()
    {
        return day;
    }

    public final int getMonth()
    {
        return month;
    }

    public final String getMonth_day()
    {
        return monthDay;
    }

    public final String getTime()
    {
        return time;
    }

    public final int getYear()
    {
        return year;
    }

    public final CharSequence parseEmoticon(String s)
    {
        return parseEmoticon(s, null);
    }

    /**
     * The same emoticon replacement as parseEmoticonEnd, but baseline-aligned, with an optional
     * prefix and no link or time styling.
     */
    public final CharSequence parseEmoticon(String s, String prefix)
    {
        if(s == null)
            return null;
        if(emoticonPattern == null)
            buildPattern();
        if(prefix != null)
            s = (new StringBuilder(String.valueOf(prefix))).append(s).toString();
        SpannableString spannableString = new SpannableString(s);
        Matcher matcher = emoticonPattern.matcher(s);
        int i = 0;
        do
        {
            if(!matcher.find())
                break;
            i++;
            // At most 500 images are added per string, which bounds the number of spans and
            // drawable loads.
            if(i > 500)
                break;
            // The matched code's resource name, e.g. "e0" for ":)" or "photo" for the picture
            // marker, is passed to R.drawableID.
            Drawable drawable = Papaya.getApplicationContext().getResources().getDrawable(R.drawableID(emoticonResIds.get(matcher.group())));
            drawable.setBounds(0, 0, ThreadUtils.rp(25), ThreadUtils.rp(25));
            spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } while(true);
        return spannableString;
    }

    // appends the suffix (the time label) to the text, replaces emoticons with images
    // and, for market link messages, makes the whole text open the link
    public final CharSequence parseEmoticonEnd(String s, String suffix)
    {
        if(s == null)
        {
            return null;
        }

        if(type == 4)
        {
            try
            {
                int i = s.indexOf("<a href=papaya://openMarket?");
                uri = s.substring(i + ("<a href=papaya://openMarket?").length(), s.indexOf(" msg="));
                s = s.substring(s.indexOf(" msg=") + " msg=".length(), s.indexOf("></a>"));
            }
            catch(Exception exception)
            {
                Logger.w(exception, "parse URL error");
                s = "";
            }
        }
        if (emoticonPattern == null)
            buildPattern();
        // Only a market message that kept its text after parsing becomes a link.
        boolean link = type == 4 && !StringUtils.isEmpty(s);
        if (suffix != null)
            s = (new StringBuilder(s)).append(suffix).toString();
        SpannableString spannablestring = new SpannableString(s);
        Matcher matcher = emoticonPattern.matcher(s);
        int j = 0;
        do
        {
            if (!matcher.find())
                break;
            j++;
            if (j > 500)
                break;
            Drawable drawable = Papaya.getApplicationContext().getResources().getDrawable(R.drawableID(emoticonResIds.get(matcher.group())));
            // Shifted up by rp(1) compared with parseEmoticon and paired with bottom alignment.
            drawable.setBounds(0, -ThreadUtils.rp(1), ThreadUtils.rp(25), ThreadUtils.rp(25) - ThreadUtils.rp(1));
            spannablestring.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } while (true);
        if (link)
        {
            final ChatMessage chatMessage = this;
            // The click span covers the whole string, time included, and reads uri at click time
            // through the captured message.
            spannablestring.setSpan(new ClickableSpan()
            {

                @Override
                public final void onClick(View view)
                {
                    ThreadUtils.openExternalUri(Papaya.getApplicationContext(), chatMessage.uri);
                }

            }
, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The color and size spans start three characters into the suffix, so with the
        // constructor's four-space suffix they cover the last space and the time.
        spannablestring.setSpan(new ForegroundColorSpan(Color.WHITE), s.length() - suffix.length() + 3, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannablestring.setSpan(new AbsoluteSizeSpan(ThreadUtils.rp(15)), s.length() - suffix.length() + 3, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannablestring;
    }

    public final void setColor(int color)
    {
        this.color = color;
    }

    public final void setDay(int day)
    {
        this.day = day;
    }

    public final void setMonth(int month)
    {
        this.month = month;
    }

    public final void setMonth_day(String monthDay)
    {
        this.monthDay = monthDay;
    }

    public final void setYear(int year)
    {
        this.year = year;
    }

    public ChatCard card;
    private int color;
    private int day;
    private int month;
    private String monthDay;
    /**
     * Set when the body was a picture message, otherwise null.
     */
    private String pictureUri;
    public CharSequence text;
    private String time;
    private long timestamp;
    public int type;
    private int year;
    /**
     * Base codes; the code at index i maps to resource "e" followed by i.
     */
    private static String emoticonCodes[] = {
        ":)", ":D", ":p", ":(", ":'(", "|-)", ":@", ":s", ":o", ":$",
        "(y)", "(n)", "(h)", "8o|", "(l)"
    };

	private static ArrayList<String> emoticonList;
    private static HashMap<String, String> emoticonResIds;
    /**
     * Null until the first parse call builds it.
     */
    private static Pattern emoticonPattern;
    /**
     * Market link target taken from a type 4 body and opened by the click span.
     */
    private String uri;

    // 42 emoticons: the text codes above, then "[~n~]" codes, plus the picture marker
    static 
    {
        emoticonList = new ArrayList<String>(42);
        emoticonPattern = null;
        emoticonResIds = new HashMap<String, String>(42);
        for(int i = 0; i < emoticonCodes.length; i++)
        {
            emoticonList.add(emoticonCodes[i]);
            emoticonResIds.put(emoticonCodes[i], (new StringBuilder("e")).append(i).toString());
        }

        // Fills indices 15 to 41 with "[~0~]" through "[~26~]", mapped to e15 through e41.
        for(int j = emoticonCodes.length; j < 42; j++)
        {
            String s1 = (new StringBuilder("[~")).append(j - emoticonCodes.length).append("~]").toString();
            emoticonList.add(s1);
            emoticonResIds.put(s1, (new StringBuilder("e")).append(j).toString());
        }

        // Index 42, the picture marker, maps to the photo resource; buildPattern's count of 43
        // includes it.
        emoticonList.add("[~pic~]");
        emoticonResIds.put("[~pic~]", "photo");
    }
}
