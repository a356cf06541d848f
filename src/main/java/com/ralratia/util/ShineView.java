/*
 * Full-screen splash view that fades a logo in and out on a white background, then asks the
 * activity to switch to the update view. startShine runs the fade on a background thread that only
 * changes mAlpha and posts invalidate calls to the UI thread. onDraw then paints the logo there
 * with that alpha.
 */
package com.ralratia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ShineView extends View {
	private static final String TAG = "UpdateView";
	private final Bitmap bitmapPlatform = null;
	private Bitmap bitmapLogo = null;
	private int mAlpha = 1;
	private final Rect rtDst = new Rect();
	private final Paint paint = new Paint();
	
	public ShineView(Context in_context) {
		super(in_context);
		// Initial logo, chosen through the shine_logo text entry; startShine replaces it before
		// the fade.
		bitmapLogo = Device.getImageFromAssetsFile( TextManager.getText("shine_logo"));
		Log.d(TAG, "ShineView");
	}
	
	public void startShine(){
		Thread shineThread = new Thread(){
        	@Override
        	public void run() {
        		try {
					bitmapLogo = Device.getImageFromAssetsFile("otherlogo.png");
					
					if(bitmapLogo != null){
						// Alpha runs 1, 8, ..., 253 in 37 steps about 33 ms apart, roughly 1.2 s;
						// the fade-out then goes 255, 248, ..., 3.
						for( int i = 1; i < 256; i+= 7){
							mAlpha = i;
							// invalidate is posted to the UI thread because this loop runs on the
							// worker thread.
							Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									invalidate();
								}
							});
							
							Thread.sleep(33);
						}
						
						for(int i = 255; i > 0; i-= 7){
							mAlpha = i;
							Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									invalidate();
								}
							});
							
							Thread.sleep(33);
						}
					}
					
					// Reached even when the logo failed to load, so the update view still follows.
					Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxActivity.getContext().switchToUpdateView();
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        };
        
        shineThread.start();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor( Color.WHITE);
		float height = canvas.getHeight();
		float width = canvas.getWidth();
		// The logo is scaled for a 1280-wide design and centred: on a 1920x1080 canvas a 400x200
		// logo becomes 600x300 at (660, 390).
		float scaleApp = width / 1280f;
		float appheight = bitmapLogo.getHeight();
		float appwidth = bitmapLogo.getWidth();
		float x = (width - appwidth * scaleApp) / 2;
		float y = (height - appheight * scaleApp) / 2;
		rtDst.set((int) x, (int) y, (int) (appwidth * scaleApp + x),
				(int) (appheight * scaleApp + y));
		paint.setAlpha(mAlpha);
		canvas.drawBitmap(bitmapLogo, null, rtDst, paint);
	}
}
