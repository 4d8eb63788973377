/*
 * Keeps a set of radio buttons mutually exclusive by hand. Each added button reports to this
 * listener, which unchecks the previous selection when another button is checked. It records the
 * checked button and, when the tag is an Integer, uses that tag as the index.
 */
package com.jalvedex.cache;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;

public final class RadioGroupController implements
		CompoundButton.OnCheckedChangeListener {
	private CompoundButton checkedButton;
	private int checkedIndex;
	private ArrayList<CompoundButton> radioButtons = new ArrayList<CompoundButton>();

	/**
	 * True only for a Boolean tag that holds true.
	 */
	private boolean judgeTag(Object tag) {
		return tag != null && tag.getClass().equals(Boolean.class)
				&& (Boolean) tag;
	}

	public final void addRadioButton(RadioButton button) {
		button.setOnCheckedChangeListener(this);
		// The first button added becomes the current selection, whatever its checked state; a later
		// one added checked takes it over, as if checked then.
		if (checkedButton == null) {
			checkedButton = button;
			if (judgeTag(button.getTag()))
				if (button.isChecked())
					button.setTextColor(-494848);
		} else if (button.isChecked())
			onCheckedChanged(button, true);
		if (!radioButtons.contains(button))
			radioButtons.add(button);
	}

	public final int getCheckedParam() {
		return checkedIndex;
	}

	public final CompoundButton getCheckedRadioButton() {
		return checkedButton;
	}

	public final ArrayList<CompoundButton> getRadioButtons() {
		return radioButtons;
	}

	public final void onCheckedChanged(CompoundButton compoundButton,
			boolean isChecked) {
		if (isChecked && checkedButton != compoundButton) {
			// Unchecking the old button re-enters this method with false, which can set
			// checkedIndex to the old button's tag. The new button's tag is read afterwards, so it
			// wins. Example: with tags 0 and 1, checking 1 sets the index to 0, then to 1.
			checkedButton.setChecked(false);
			checkedButton = compoundButton;
		}
		Object tag = compoundButton.getTag();
		if (tag instanceof Integer) {
			checkedIndex = ((Integer) tag).intValue();
			Logger.d("index of button = %d", checkedIndex);
		}
	}

	public final void setMobile(boolean mobile) {
	}
}
