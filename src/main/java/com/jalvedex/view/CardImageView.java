package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvedex.cache.ChatCard;

/**
 * The picture of a chat card: the card's default picture, replaced by its image when it has one.
 */
public class CardImageView extends LazyImageView {
	public CardImageView(Context context) {
		super(context);
	}

	public CardImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refreshWithCard(ChatCard card) {
		// Sets the default picture first, so it stays up when the card has no image URL or while
		// the image downloads.
		setImageDrawable(card.getDefaultDrawable());
		setImageUrl(card.getImageUrl());
	}
}
