/*
 * A popup keyboard whose keys edit the target field's text directly. showKeyboard builds the popup
 * and wires the three tab buttons, then switchView fills the container with one tab's keys, all
 * sharing the one listener. The listener routes tab, shift, delete and character keys.
 * keyboardIndex and isCapital, set by switchView and the shift key, decide the case of a typed
 * letter. hideKeyboard drops the popup, so the next showKeyboard builds a fresh one on the digits.
 */
package com.vallanor.impay.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.vallanor.impay.encoder.OrderEncoder;
import com.vallanor.impay.ui.juyinzhifu.R;

/**
 * The app's own keyboard for passwords, in a popup at the bottom of the screen: digits in a new
 * order each time, letters (shift for capitals) and symbols. Keys type into the field given to
 * showKeyboard at its cursor, so a password never passes through the system's input method.
 */
public class CustomKeyBoard {
	private final Activity activity;
	public PopupWindow popup;
	/**
	 * Set true on every showKeyboard, even one that only retargets an open popup, and false on
	 * hide.
	 */
	public boolean isShowing = false;
	public boolean isCapital = false;
	private EditText target;
	private LinearLayout container;
	private Button btnNumber, btnCharacter, btnSymbol;
	/**
	 * The tab on show, 0 digits, 1 letters, 2 symbols; it is read to force letter case.
	 */
	private int keyboardIndex = 0;

	private final View.OnClickListener keys = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_keyboard_ok || id == R.id.btn_finish) {
				hideKeyboard();
			} else if (id == R.id.btn_number) {
				select(0, v);
			} else if (id == R.id.btn_character) {
				select(1, v);
			} else if (id == R.id.btn_symbol) {
				select(2, v);
			} else if (id == R.id.btn_shift) {
				isCapital = !isCapital;
				switchView(1);
			} else if (id == R.id.btn_clear) {
				// Deletes the character before the cursor, so at position 0 nothing changes; "abc"
				// with the cursor at 3 becomes "ab" with the cursor at 2.
				int index = target.getSelectionEnd();
				if (index > 0) {
					String text = new StringBuilder(target.getText().toString()).deleteCharAt(index - 1).toString();
					target.setText(text);
					// setText moves the cursor, so it is put back by hand.
					target.setSelection(index - 1);
				}
			} else if (v instanceof Button) {
				// Spaces are stripped from the label so a padded label types only its character.
				String key = ((Button) v).getText().toString().replaceAll(" ", "");
				if (keyboardIndex == 1) {
					// Letter case comes from isCapital, not from the label.
					key = isCapital ? key.toUpperCase() : key.toLowerCase();
				}
				// getSelectionEnd is -1 when the field has no cursor, so the key goes at the
				// start; "ab" with the cursor at 1 and key "x" gives "axb" with the cursor at 2.
				int index = Math.max(target.getSelectionEnd(), 0);
				target.setText(new StringBuilder(target.getText().toString()).insert(index, key).toString());
				target.setSelection(index + key.length());
			}
		}
	};

	public CustomKeyBoard(Activity activity) {
		this.activity = activity;
	}

	/** Opens the keyboard on the digits for the field; an open keyboard now types there. */
	public void showKeyboard(EditText editText) {
		target = editText;
		isShowing = true;
		// An open popup is kept, and only the target changes.
		if (popup != null && popup.isShowing()) {
			return;
		}
		View popView = activity.getLayoutInflater().inflate(R.layout.popwindow_keyboard, null);
		// Not focusable, so the popup does not take focus.
		popup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		btnNumber = (Button) popView.findViewById(R.id.btn_number);
		btnCharacter = (Button) popView.findViewById(R.id.btn_character);
		btnSymbol = (Button) popView.findViewById(R.id.btn_symbol);
		btnNumber.setOnClickListener(keys);
		btnCharacter.setOnClickListener(keys);
		btnSymbol.setOnClickListener(keys);
		popView.findViewById(R.id.btn_keyboard_ok).setOnClickListener(keys);
		container = (LinearLayout) popView.findViewById(R.id.llkeyboard);
		switchView(0);
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	public void hideKeyboard() {
		isShowing = false;
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
		// Cleared so the next showKeyboard inflates a new popup.
		popup = null;
	}

	/**
	 * Resets all three tab buttons before highlighting the tapped one, so only one looks selected.
	 */
	private void select(int index, View tab) {
		for (Button b : new Button[] {btnNumber, btnCharacter, btnSymbol}) {
			b.setBackgroundResource(R.drawable.key_btn_normal);
			b.setTextColor(Color.BLACK);
		}
		tab.setBackgroundResource(R.drawable.change);
		((Button) tab).setTextColor(Color.WHITE);
		switchView(index);
	}

	/** Shows the keys of one tab: 0 the digits, 1 the letters, any other value the symbols. */
	public void switchView(int index) {
		// Before the first showKeyboard there is no container, and the call does nothing.
		if (container == null) {
			return;
		}
		keyboardIndex = index;
		container.removeAllViews();
		int layout = index == 0 ? R.layout.keyboard_digitals
				: index == 1 ? (isCapital ? R.layout.keyboard_character_capital : R.layout.keyboard_character)
						: R.layout.keyboard_symbol;
		View keyboard = activity.getLayoutInflater().inflate(layout, null);
		String prefix = index == 0 ? "btn_digital" : index == 1 ? "btn_character" : "btn_symbol";
		// Letters have 26 keys, and digits and symbols 10; each layout needs ids from prefix1 to
		// prefixN, or findViewById gives null here.
		int count = index == 1 ? 26 : 10;
		// A new order is taken on every switch, and its first ten values label btn_digital1 to
		// btn_digital10.
		int[] digits = new OrderEncoder().reOrder();
		for (int i = 0; i < count; i++) {
			int id = activity.getResources().getIdentifier(prefix + (i + 1), "id", activity.getPackageName());
			Button key = (Button) keyboard.findViewById(id);
			if (index == 0) {
				key.setText(Integer.toString(digits[i]));
			}
			key.setOnClickListener(keys);
		}
		keyboard.findViewById(R.id.btn_clear).setOnClickListener(keys);
		// Only some layouts have a shift key, hence the null check.
		View shift = keyboard.findViewById(R.id.btn_shift);
		if (shift != null) {
			shift.setOnClickListener(keys);
		}
		container.addView(keyboard);
	}
}
