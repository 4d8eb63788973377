/*
 * Holds two parallel tables of chat bubble drawable names, one for right-side and one for
 * left-side bubbles, filled once when the class loads. The same index picks the same color on both
 * sides, so valid indices run from 0 to 7; ChatMessageViewHolder reads the left table.
 */
package com.jalvedex.cache;

public final class ChatBubbleColors {
    public static String[] chatColorsRight;
    public static String[] chatColorsLeft;

    static {
        String[] rightColors = new String[8];
        rightColors[0] = "chat_green_r";
        rightColors[1] = "chat_blue_r";
        rightColors[2] = "chat_darkblue_r";
        rightColors[3] = "chat_pink_r";
        rightColors[4] = "chat_red_r";
        rightColors[5] = "chat_orange_r";
        rightColors[6] = "chat_yellow_r";
        rightColors[7] = "chat_gray_r";
        chatColorsRight = rightColors;
        String[] leftColors = new String[8];
        leftColors[0] = "chat_green_l";
        leftColors[1] = "chat_blue_l";
        leftColors[2] = "chat_darkblue_l";
        leftColors[3] = "chat_pink_l";
        leftColors[4] = "chat_red_l";
        leftColors[5] = "chat_orange_l";
        leftColors[6] = "chat_yellow_l";
        leftColors[7] = "chat_gray_l";
        chatColorsLeft = leftColors;
    }
}
