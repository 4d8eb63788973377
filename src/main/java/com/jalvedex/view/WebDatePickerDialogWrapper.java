package com.jalvedex.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;

import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.StringUtils;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * The page's date picker: {"year", "month" (1 to 12), "day", "callback"}, today by default. The
 * chosen date is called back as callback(year, month, day).
 */
public class WebDatePickerDialogWrapper implements DatePickerDialog.OnDateSetListener {
	private PageView webView;
	private String callback;
	private DatePickerDialog dialog;

	public WebDatePickerDialogWrapper(PageView webView, JSONObject ctx) {
		this.webView = webView;
		Calendar today = Calendar.getInstance();
		NetUtils.setDefault(ctx, "year", today.get(Calendar.YEAR));
		// The page counts months 1 to 12 and Calendar counts 0 to 11: in March, Calendar gives 2
		// and the page gets 3.
		NetUtils.setDefault(ctx, "month", today.get(Calendar.MONTH) + 1);
		NetUtils.setDefault(ctx, "day", today.get(Calendar.DAY_OF_MONTH));
		// A missing callback means picking a date only closes the dialog.
		callback = NetUtils.getJsonString(ctx, "callback");
		// Subtract 1 again, because DatePickerDialog takes Calendar months.
		dialog = new DatePickerDialog(webView.getOwnerActivity(), this, ctx.optInt("year"), ctx.optInt("month") - 1, ctx.optInt("day"));
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (!StringUtils.isEmpty(callback)) {
			// Add 1 back so the page gets month 1 to 12.
			webView.callJSFunc("%s(%d, %d, %d)", callback, year, month + 1, day);
		}
	}
}
