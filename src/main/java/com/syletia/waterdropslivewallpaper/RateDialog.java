/*
 * Exit-confirmation dialog. The constructor inflates rate_dialog, loads three Roboto fonts from
 * assets, styles the title, text and buttons, and then shows itself. Cancel only dismisses. Exit
 * dismisses the dialog and finishes the MainActivity. Rate opens the store page, then dismisses
 * and finishes.
 */
package com.syletia.waterdropslivewallpaper;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class RateDialog extends Dialog {

	private MainActivity mainActivity;
	public static Typeface boldTypeface,mediumTypeface,regularTypeface;

	@SuppressWarnings("deprecation")
	public RateDialog(MainActivity mainActivity, int style) {
		super(mainActivity, style);
		this.mainActivity = mainActivity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rate_dialog);
		 // Each construction reloads the fonts and overwrites the static fields, so they hold the
		 // fonts from the latest dialog.
		 boldTypeface = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/Roboto-Bold.ttf");
		 mediumTypeface = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/Roboto-Medium.ttf");
		 regularTypeface = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/Roboto-Regular.ttf");
		// Touches outside the dialog do not close it, but the back key still cancels it because
		// Dialog is cancelable by default.
		setCanceledOnTouchOutside(false);

		TextView btCancel = (TextView) findViewById(R.id.btCancle);
		TextView btExit = (TextView) findViewById(R.id.btExit);
		TextView btRate = (TextView) findViewById(R.id.btRate);
		
		btCancel.setTypeface(mediumTypeface);
		btExit.setTypeface(mediumTypeface);
		btRate.setTypeface(mediumTypeface);
		
		TextView tvRateTitle = (TextView) findViewById(R.id.tvRateTitle);
		tvRateTitle.setTypeface(mediumTypeface);

		TextView tvRateContent = (TextView) findViewById(R.id.tvRateContent);
		tvRateContent.setTypeface(regularTypeface);
		
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the main activity finishes.
				dismiss();
				RateDialog.this.mainActivity.finish();
			}
		});

		btRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://play.google.com/store/apps/details?id="
						+ RateDialog.this.mainActivity.getPackageName();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The store activity is started while MainActivity is still alive, and only then
				// is it finished.
				RateDialog.this.mainActivity.startActivity(i);
				dismiss();
				RateDialog.this.mainActivity.finish();
			}
		});

		// Because the dialog shows itself, a bare "new RateDialog(...)" is enough to display it.
		show();
	}
}
