package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Stand-in for the vendor's camera scanner screen. There is no camera: it decodes, with zxing
 * core, the QR code picture it is handed (the Bitmap extra "image", as a camera frame would be)
 * and returns RESULT_OK with the text in extra "result"; with no readable code it returns
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap image = getIntent().getParcelableExtra("image");
		try {
			int w = image.getWidth(), h = image.getHeight();
			int[] pixels = new int[w * h];
			image.getPixels(pixels, 0, w, 0, 0, w, h);
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
					.getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
