// Stand-in for the Baidu map API 1.x: the map view; it draws a plain surface with a word, no map tiles.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the view with one light colour and centres a gray word that setTraffic switches; overlays
 * are kept but never drawn.
 */
public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<>();
	private final MapController controller = new MapController();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean traffic;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setTraffic(boolean on) {
		traffic = on;
		invalidate();
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(242, 239, 233));
		paint.setColor(Color.GRAY);
		paint.setTextSize(48);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(traffic ? "交通" : "地图", getWidth() / 2f, getHeight() / 2f, paint);
	}
}
