/*
 * Draws one compass bitmap centred at a fixed point, rotated by the angle given through setValue.
 * The constructor decodes the compass drawable twice: at full size into slot 0 and at half size
 * into slot 3. Only slot 0 is ever drawn. setValue only stores its arguments; nothing here
 * requests a redraw, so a new rotation shows at the next draw.
 */
package com.obrivia.carinjt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obrivia.carinjt.activity.R;

import java.io.InputStream;

public class CompassView extends View {
	private Bitmap[] mBitmapArray = new Bitmap[4];
	private float[] mValues;
	private float angle;

	public CompassView(Context context) {
		this(context, null);
	}

	int[] mBitmapWidth = new int[4];
	int[] mBitmapHeight = new int[4];
	InputStream is;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 2;
		setBitMapArray(context, 0, opts,R.drawable.icon_compass);
	}

	private void setBitMapArray(Context context, int id, BitmapFactory.Options opts, int resid) {
		is = context.getResources().openRawResource(resid);
		mBitmapArray[id] = BitmapFactory.decodeStream(is);
		mBitmapWidth[id] = mBitmapArray[id].getWidth();
		mBitmapHeight[id] = mBitmapArray[id].getHeight();
		is = context.getResources().openRawResource(resid);
		// With id 0, id + 3 is index 3, the last slot of the four-element arrays; inSampleSize 2
		// halves each dimension.
		mBitmapArray[id + 3] = BitmapFactory.decodeStream(is, null, opts);
		mBitmapHeight[id + 3] = mBitmapArray[id + 3].getHeight();
		mBitmapWidth[id + 3] = mBitmapArray[id + 3].getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final Paint p = new Paint();
		p.setAntiAlias(true);
		int w = 45,h = 45;// 宽高

		int cx = w/2;
		int cy = h/2;
		// Integer division puts the centre at (22, 22) inside the fixed 45 by 45 area.
		canvas.translate(cx, cy);
		drawPictures(canvas, 0);

	}

	private void drawPictures(Canvas canvas, int idDelta) {	//中间指示的图片
		if (mValues != null) {
			// For example, angle 0 and mValues[0] 90 rotate the image by -90 degrees; the negative
			// half-size offsets keep it centred.
			canvas.rotate(angle - mValues[0]);
			canvas.drawBitmap(mBitmapArray[idDelta + 0], -mBitmapWidth[idDelta + 0] / 2, -mBitmapHeight[idDelta + 0] / 2, null);
			canvas.rotate(angle + 360f + mValues[0]);
		} else {
			canvas.drawBitmap(mBitmapArray[idDelta + 0], -mBitmapWidth[idDelta + 0] / 2, -mBitmapHeight[idDelta + 0] / 2, null);
		}
	}

	public void setValue(float[] values, float angle) {
		mValues = values;
		this.angle = angle;
	}
}
