package com.jalvedex.cache;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public final class StyledRadioButton extends RadioButton {
    private int leftMargin;
    private Drawable drawable;

    public StyledRadioButton(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        int[] arrayOfInt;
        // the CompoundButton attribute set is not public, so it is looked up by reflection
        try {
            Class styleableClass = Class.forName("android.R$styleable");
            arrayOfInt = (int[]) styleableClass.getField("CompoundButton").get(styleableClass);
        } catch (ClassNotFoundException localClassNotFoundException) {
            localClassNotFoundException.printStackTrace();
            arrayOfInt = null;
        } catch (NoSuchFieldException localNoSuchFieldException) {
            localNoSuchFieldException.printStackTrace();
            arrayOfInt = null;
        } catch (IllegalArgumentException localIllegalArgumentException) {
            localIllegalArgumentException.printStackTrace();
            arrayOfInt = null;
        } catch (IllegalAccessException localIllegalAccessException) {
            localIllegalAccessException.printStackTrace();
            arrayOfInt = null;
        }
        // where the platform hides the set, its first two attributes are public ones
        if (arrayOfInt == null)
            arrayOfInt = new int[] { android.R.attr.checked, android.R.attr.button };
        TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, arrayOfInt, 0, 0);
        this.drawable = localTypedArray.getDrawable(1);
        localTypedArray.recycle();
        super.setButtonDrawable(new ColorDrawable(0));
    }

    @Override
    protected final void onDraw(Canvas canvas) {
    	int k;
    	super.onDraw(canvas);
        if (this.drawable != null) {
            this.drawable.setState(getDrawableState());
            int i = getGravity() & 0x70;
            int j = this.drawable.getIntrinsicHeight();
            switch (i) {
            default:
            	k = 0;
                break;
            case 16:
            	k = (getHeight() - j) / 2;
                break;
            case 80:
            	k = getHeight() - j;
            }
            int n = this.drawable.getIntrinsicWidth();
            this.drawable.setBounds(this.leftMargin, k, this.leftMargin + n, k + j);
            this.drawable.draw(canvas);
        }
    }

    public final void setLeftMargin(int paramInt) {
        this.leftMargin = ThreadUtils.rp(paramInt);
    }
}
