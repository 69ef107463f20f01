/*
 * Shows the legend image in a dialog titled from resources and scaled to fit its view; the layout
 * is inflated in onCreate before the image view is looked up.
 */
package com.obnedex.japan_weather_radar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 凡例を表示するダイアログのクラス
 */
public class LegendDialog extends Dialog {

	private ImageView mImageView;

	public LegendDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legend);
		setTitle(R.string.legend_dialog);

		// ImageViewの属性の設定
		mImageView = (ImageView) findViewById(R.id.legend_image);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setImageResource(R.drawable.legend);
		// An empty listener makes the image clickable, so taps land on it and do nothing.
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 何もしない
			}
		});
	}
}
