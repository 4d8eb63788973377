/*
 * Builds a two-part toast-style panel in code. A top bar holds a logo and a bold white title, and
 * a bottom bar holds an image supplied by the caller next to a message line. Every child is
 * created and attached in the constructor, so the view is complete once constructed. Callers then
 * change its content through the three getters, which return the child views that are actually
 * displayed.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.cache.R;
import com.jalvedex.cache.ThreadUtils;

/**
 * The IV parameter lets callers pass their own ImageView subclass and get it back through
 * getImageView without a cast.
 */
public class OverlaySecondTitleMessageView <IV extends ImageView> extends LinearLayout {
    private ImageView logoView;
    /**
     * Supplied by the caller rather than created here, then added to the bottom bar. Android's
     * addView rejects a child that already has a parent.
     */
    private IV imageView;
    private TextView messageView;
    private TextView titleView;

    /**
     * title becomes the title text; the message stays empty until set through getTextView().
     */
    public OverlaySecondTitleMessageView(Context context, IV imageView, String title) {
        super(context);
        this.imageView = imageView;
        setMinimumWidth(ThreadUtils.rp(200));
        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.VERTICAL);
        // A RelativeLayout lets the title be placed relative to the logo. It sits inside topBar,
        // which supplies the background and centers the row.
        RelativeLayout titleRow = new RelativeLayout(context);
        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation( LinearLayout.HORIZONTAL);
        topBar.setBackgroundResource(R.drawableID("toast_s_top"));
        topBar.setGravity(Gravity.CENTER);
        this.logoView = new ImageView(context);
        this.logoView.setImageResource(R.drawableID("banner_logo"));
        // The title's RIGHT_OF rule below refers to this id, so the two must change together, or
        // the title would no longer be placed beside the logo.
        this.logoView.setId(2);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
            ThreadUtils.rp(26), ThreadUtils.rp(29));
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleRow.addView(this.logoView, logoParams);
        this.titleView = new TextView(context);
        this.titleView.setId(1);
        this.titleView.setText(title);
        this.titleView.setTextColor(Color.WHITE);
        this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
        this.titleView.setTextSize(15.0F);
        this.titleView.setShadowLayer(10.0F, -11.0F, 5.0F, -9360638);
        this.titleView.setGravity(Gravity.CENTER);
        this.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleParams.addRule(RelativeLayout.RIGHT_OF, 2);
        titleParams.leftMargin = ThreadUtils.rp(2);
        titleRow.addView( this.titleView, titleParams);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, ThreadUtils.rp(38));
        rowParams.gravity = Gravity.CENTER;
        topBar.addView(titleRow, rowParams);
        // FILL_PARENT makes the top bar span the panel's width, at least the minimum width set
        // above, and its height matches the one given to titleRow.
        addView(topBar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, ThreadUtils.rp(38)));
        // This is the bottom bar, which is horizontal by LinearLayout's default, so the image sits
        // to the left of the message.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setBackgroundResource(R.drawableID("toast_s_bottom"));
        linearLayout.setMinimumWidth(ThreadUtils.rp(200));
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.CENTER;
        addView(linearLayout, bottomParams);
        // FIT_CENTER scales the caller's image to fit inside its square box without cropping and
        // keeps its aspect ratio.
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams( 
            ThreadUtils.rp(context, 24), ThreadUtils.rp(context, 24));
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        imageParams.leftMargin = ThreadUtils.rp(5);
        imageParams.rightMargin = ThreadUtils.rp(5);
        linearLayout.addView(this.imageView, imageParams);
        // FILL_PARENT with centered gravity centers the message text in the width left over after
        // the image and its margins.
        this.messageView = new TextView(context);
        this.messageView.setTextColor(-9623552);
        this.messageView.setTextSize(15.0F);
        this.messageView.setGravity(Gravity.CENTER);
        this.messageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams( 
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.CENTER;
        messageParams.leftMargin = ThreadUtils.rp(5);
        messageParams.rightMargin = ThreadUtils.rp(5);
        linearLayout.addView(this.messageView, messageParams);
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    
        public IV getImageView() {
        return this.imageView;
    }

    public TextView getTextView() {
        return this.messageView;
    }

    /**
     * The returned view is the one on screen, so calling setText on it changes the top bar
     * directly.
     */
    public TextView getTitleView() {
        return this.titleView;
    }
}
