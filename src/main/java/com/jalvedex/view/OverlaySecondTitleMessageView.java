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
 * Two-part overlay: a top bar with logo and title, and a bottom row with the caller's image and a
 * message.
 */
public class OverlaySecondTitleMessageView <IV extends ImageView> extends LinearLayout {
    private ImageView logoView;
    private IV imageView;
    private TextView messageView;
    private TextView titleView;

    /**
     * s becomes the title text; the message stays empty until set through getTextView().
     */
    public OverlaySecondTitleMessageView(Context context, IV imageView, String s) {
        super(context);
        this.imageView = imageView;
        // The outer view and the bottom row both keep a 200-unit minimum width so the two
        // backgrounds line up.
        setMinimumWidth(ThreadUtils.rp(200));
        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.VERTICAL);
        RelativeLayout l = new RelativeLayout(context);
        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation( LinearLayout.HORIZONTAL);
        l2.setBackgroundResource(R.drawableID("toast_s_top"));
        l2.setGravity(Gravity.CENTER);
        this.logoView = new ImageView(context);
        this.logoView.setImageResource(R.drawableID("banner_logo"));
        // The title's RIGHT_OF rule points at this id, so the logo id and that rule must change
        // together.
        this.logoView.setId(2);
        RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(
            ThreadUtils.rp(26), ThreadUtils.rp(29));
        // Rules 9 and 15 put the logo at the parent's left edge, centred vertically.
        localLayoutParams1.addRule(9);
        localLayoutParams1.addRule(15);
        l.addView(this.logoView, localLayoutParams1);
        this.titleView = new TextView(context);
        this.titleView.setId(1);
        this.titleView.setText(s);
        this.titleView.setTextColor(Color.WHITE);
        this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
        this.titleView.setTextSize(15.0F);
        this.titleView.setShadowLayer(10.0F, -11.0F, 5.0F, -9360638);
        this.titleView.setGravity(Gravity.CENTER);
        this.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(
            -2, -2);
        localLayoutParams2.addRule(15);
        // Keeps the title to the right of the logo with id 2, so the two never overlap.
        localLayoutParams2.addRule(RelativeLayout.RIGHT_OF, 2);
        localLayoutParams2.leftMargin = ThreadUtils.rp(2);
        l.addView( this.titleView, localLayoutParams2);
        LinearLayout.LayoutParams localLayoutParams3 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, ThreadUtils.rp(38));
        localLayoutParams3.gravity = Gravity.CENTER;
        l2.addView(l, localLayoutParams3);
        addView(l2, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, ThreadUtils.rp(38)));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setBackgroundResource(R.drawableID("toast_s_bottom"));
        linearLayout.setMinimumWidth(ThreadUtils.rp(200));
        LinearLayout.LayoutParams localLayoutParams4 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        localLayoutParams4.gravity = Gravity.CENTER;
        addView(linearLayout, localLayoutParams4);
        // The image is fit into a fixed 24x24 box below, so any source size scales to it.
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams localLayoutParams5 = new LinearLayout.LayoutParams( 
            ThreadUtils.rp(context, 24), ThreadUtils.rp(context, 24));
        localLayoutParams5.gravity = Gravity.CENTER_VERTICAL;
        localLayoutParams5.leftMargin = ThreadUtils.rp(5);
        localLayoutParams5.rightMargin = ThreadUtils.rp(5);
        linearLayout.addView(this.imageView, localLayoutParams5);
        this.messageView = new TextView(context);
        this.messageView.setTextColor(-9623552);
        this.messageView.setTextSize(15.0F);
        // 17 is Gravity.CENTER.
        this.messageView.setGravity(17);
        this.messageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams localLayoutParams6 = new LinearLayout.LayoutParams( 
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        localLayoutParams6.gravity = Gravity.CENTER;
        localLayoutParams6.leftMargin = ThreadUtils.rp(5);
        localLayoutParams6.rightMargin = ThreadUtils.rp(5);
        linearLayout.addView(this.messageView, localLayoutParams6);
        // This LayoutParams is never assigned or used.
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

    public TextView getTitleView() {
        return this.titleView;
    }
}
