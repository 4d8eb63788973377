/*
 * Holds an ad type and a show mode, while its attach, detach and layout methods do nothing in this
 * class.
 */
package com.jalvedex.view;

import android.widget.AbsoluteLayout;

import android.view.ViewGroup;

public class AdWrapperViewBase {
   public int adType;
   public int showMode;

   public void addToView(ViewGroup container) {
   }

   public void removeFromSuperView() {
   }

   public void setParams(AbsoluteLayout.LayoutParams params) {
   }
}
