/*
 * Radio button that draws its own button image. It reads the button drawable from the XML
 * attributes and hides the built-in one behind a transparent drawable. In onDraw it paints the
 * saved drawable at leftMargin, placed vertically by the view's gravity.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public final class StyledRadioButton extends RadioButton {
    /**
     * Starts at 0; setLeftMargin stores its ThreadUtils.rp result here, and onDraw uses it as the
     * drawable's left edge.
     */
    private int leftMargin;
    private Drawable drawable;

    public StyledRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] attrIds;
        // the CompoundButton attribute set is not public, so it is looked up by reflection
        try {
            Class styleableClass = Class.forName("android.R$styleable");
            attrIds = (int[]) styleableClass.getField("CompoundButton").get(styleableClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            attrIds = null;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            attrIds = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            attrIds = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            attrIds = null;
        }
        // where the platform hides the set, its first two attributes are public ones
        if (attrIds == null)
            attrIds = new int[] { android.R.attr.checked, android.R.attr.button };
        TypedArray attributes = context.obtainStyledAttributes(attrs, attrIds, 0, 0);
        // Index 1 of either attribute array is the button drawable.
        this.drawable = attributes.getDrawable(1);
        attributes.recycle();
        // A transparent ColorDrawable stops the superclass from drawing the button, leaving onDraw
        // to paint the saved one.
        super.setButtonDrawable(new ColorDrawable(0));
    }

    @Override
    protected final void onDraw(Canvas canvas) {
    	int top;
    	super.onDraw(canvas);
        if (this.drawable != null) {
            // Copies the view's state so the checked and pressed images follow the button.
            this.drawable.setState(getDrawableState());
            // Masks the vertical gravity bits; 16 is center-vertical and 80 is bottom. Example:
            // view height 48 and drawable height 32 give top 8 when centered, 16 at bottom,
            // otherwise 0.
            int verticalGravity = getGravity() & 0x70;
            int height = this.drawable.getIntrinsicHeight();
            switch (verticalGravity) {
            default:
            	top = 0;
                break;
            case 16:
            	top = (getHeight() - height) / 2;
                break;
            case 80:
            	top = getHeight() - height;
            }
            int width = this.drawable.getIntrinsicWidth();
            this.drawable.setBounds(this.leftMargin, top, this.leftMargin + width, top + height);
            this.drawable.draw(canvas);
        }
    }

    public final void setLeftMargin(int margin) {
        this.leftMargin = ThreadUtils.rp(margin);
    }
}
