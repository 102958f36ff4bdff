/*
 * Self-drawn card for one app. It paints the background, focus highlight, cached icon, name,
 * download count, a circular progress overlay and an installed badge. Selecting it, by key or
 * touch, calls openOrDownload. That method launches the installed app, installs a cached file, or
 * starts DownloadService. The grid then pushes download state through setTotal, setProgress,
 * markFailed and markInstalled, each of which repaints with postInvalidate so it can be called
 * from any thread. A name too wide for its area scrolls as a marquee while the card is focused,
 * driven by a repaint thread.
 */
package com.tv.videoapps.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.tv.videoapps.MainActivity;
import com.tv.videoapps.cache.BitmapCache;
import com.tv.videoapps.config.AppConfig;
import com.tv.videoapps.download.filedl.service.DownloadService;
import com.tv.videoapps.util.InstallUtils;
import com.tv.videoapps.util.PackageUtils;
import com.tv.videoapps.util.ScreenMetrics;

import java.io.File;

public class AppItemView extends View implements Focusable {
	private String name;
	private String icon;
	private String url;
	private String fileName;
	private boolean focused;
	private boolean failed;
	private boolean started;
	private boolean installed;
	private boolean downloaded;
	private Path path = new Path();
	private RectF rect = new RectF();
	private Paint paint = new Paint();
	/**
	 * progress/total drives the pie. A total of 0 hides the overlay, and markPending uses 1 so the
	 * overlay appears before the first real total.
	 */
	private long progress;
	private long total;
	private String packname;
	private int appId;
	private String downnum;
	/**
	 * X positions of the two copies of the marquee name, kept one name width plus 40 px apart.
	 */
	private int scrollX;
	private int scrollX2;
	/**
	 * Zero until the marquee first starts; it is not set back to zero afterwards.
	 */
	private long scrollStartTime;
	private long scrollLastTime;
	/**
	 * The repaint thread, or null when none runs; startScrollAnimation uses it to keep to a single
	 * thread.
	 */
	private volatile Thread worker;
	protected PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public AppItemView(Context context) {
		super(context);
		paint.setAntiAlias(true);
		super.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch-down focuses this card by its tag, then runs the current screen's select
				// action. Returning true consumes every touch event.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					MainActivity.getInstance().focusByTag((String) getTag());
					MainActivity.getInstance().getScreen().getKeyHandler().onSelect();
				}
				return true;
			}
			
		});
	}

	/**
	 * Draws the card background, icon, scrolling name, download count,
	 * download progress and the installed badge.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);
		Bitmap bg = BitmapCache.getBitmap("weixuanzhong.png");
		rect.left = 0;
		rect.top = 0;
		rect.right = super.getWidth();
		rect.bottom = ScreenMetrics.scaleToDesign(220);
		// The same rect is reused for each bitmap, so every block sets all four edges first. The
		// card art covers the full width and 220 units of height.
		canvas.drawBitmap(bg, null, rect, null);
		if (focused) {
			rect.left = 0;
			rect.top = 0;
			rect.right = super.getWidth();
			rect.bottom = ScreenMetrics.scaleToDesign(220);
			bg = BitmapCache.getBitmap("xuanzhong.png");
			canvas.drawBitmap(bg, null, rect, null);
		}
		if (icon != null) {
			Bitmap iconbg = BitmapCache.getBitmap(icon);
			// Until the cache returns the icon bitmap, no icon is drawn.
			if(iconbg!=null){
				rect.left = ScreenMetrics.scaleToDesign(40);
				rect.top = ScreenMetrics.scaleToDesign(46);
				rect.right = rect.left + ScreenMetrics.scaleToDesign(128);
				rect.bottom = rect.top + ScreenMetrics.scaleToDesign(128);
				canvas.drawBitmap(iconbg, null, rect, null);
			}
		}
		if (name != null) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(ScreenMetrics.scaleToDesign(40));
			int sW = ScreenMetrics.scaleToDesign(196);
			int sH = ScreenMetrics.scaleToDesign(56);
			// The text runs from x = 196 units to the card width minus 196 units minus 28 px.
			int maxW = super.getWidth()-ScreenMetrics.scaleToDesign(196)-28;
			int nameW = (int) paint.measureText(name);
			// Names wider than the text area marquee while the item is focused
			if(nameW>maxW&&focused){
				if(scrollStartTime==0){
					scrollStartTime = System.currentTimeMillis();
					// scrollLastTime is set only here, so for the first second the name is held at
					// its start position.
					scrollLastTime = scrollStartTime;
					scrollX = sW;
					scrollX2 = sW+nameW+40;
				}else{
					if(System.currentTimeMillis()-scrollLastTime>1000){
						if(System.currentTimeMillis() - scrollStartTime > 200&&focused){
							scrollStartTime = System.currentTimeMillis();
							// Steps 10 px left at most once per 200 ms, while repaints come every
							// 100 ms. A copy that is fully past the left edge jumps behind the
							// other copy. With sW 196 and nameW 300, a copy below -104 resets to
							// 536.
							scrollX -= 10;
							scrollX2 -= 10;
							if(scrollX<sW-nameW){
								scrollX = sW+40+nameW;
							}
							if(scrollX2<sW-nameW){
								scrollX2 = sW+nameW+40;
							}
						}else{
							if(!focused){
								scrollX = sW;
								scrollX2 = sW+nameW+40;
							}
						}
					}else{
						scrollX = sW;
						scrollX2 = sW+nameW+40;
					}
				}
				canvas.save();
				// The clip keeps both copies inside the text area.
				canvas.clipRect(sW, 0, sW+maxW, super.getHeight());
				canvas.drawText(name, scrollX, sH + Math.abs(paint.ascent()), paint);
				canvas.drawText(name, scrollX2, sH + Math.abs(paint.ascent()), paint);
				canvas.restore();
				startScrollAnimation();
			}else{
				canvas.save();
				canvas.clipRect(sW, 0, sW+maxW, super.getHeight());
				canvas.drawText(name, sW, sH + Math.abs(paint.ascent()), paint);
				canvas.restore();
			}
		}
		int lineHeight = (int) (paint.descent()-paint.ascent());
		if (downnum != null) {
			paint.setColor(0xFFC7C7C7);
			paint.setTextSize(ScreenMetrics.scaleToDesign(30));
			int labelW = (int) paint.measureText("下载量:");
			int sW = ScreenMetrics.scaleToDesign(196);
			int sH = ScreenMetrics.scaleToDesign(116);
			canvas.drawText("下载量:", sW, sH-paint.ascent(), paint);
			paint.setColor(0xFF25B6E6);
			// The count starts 16 units past the end of the label (212 - 196).
			canvas.drawText(downnum, labelW+ScreenMetrics.scaleToDesign(212), sH-paint.ascent(), paint);
		}
		if (total != 0) {
			Bitmap pbg = BitmapCache.getBitmap("jindutiao.png");
			rect.left = 0;
			rect.top = 0;
			rect.right = super.getWidth();
			rect.bottom = ScreenMetrics.scaleToDesign(220);
			canvas.drawBitmap(pbg, null, rect, null);
			paint.setColor(0xCC22B312);
			int radius = ScreenMetrics.scaleToDesign(70);
			rect.left = super.getWidth() * 0.5f - radius;
			rect.top = ScreenMetrics.scaleToDesign(220) * 0.5f - radius;
			rect.right =super.getWidth() * 0.5f + radius;
			rect.bottom = ScreenMetrics.scaleToDesign(220) * 0.5f + radius;
			if (total > 0) {
				// The sweep is negative and shrinks as the download proceeds. Progress 25 of 100
				// gives -270, three quarters of the circle. The pending state (0 of 1) gives a
				// full circle. Long arithmetic keeps 360 * progress from overflowing an int.
				canvas.drawArc(rect, -90, 360 * progress / total - 360, true, paint);
			}
		}
		if(installed){
			int icwith = ScreenMetrics.scaleToDesign(80);
			rect.left = ScreenMetrics.scaleToDesign(0);
			rect.top = ScreenMetrics.scaleToDesign(0);
			rect.right = rect.left + icwith;
			rect.bottom = rect.top + icwith;
			Bitmap cbg = BitmapCache.getBitmap("yianzhuang.png");
			canvas.drawBitmap(cbg, null, rect, null);
		}
	}
	
	/**
	 * If the card is downloaded or failed, the installed state is checked again first. A cached
	 * file is installed. If the file is missing, the flags are reset and the download restarts. A
	 * card that has started and not failed does nothing.
	 */
	public void openOrDownload(){
		if(installed){
			PackageUtils.launchApp(packname);
		}else if(downloaded||failed){
			installed = PackageUtils.isPackageInstalled(packname);
			if(installed){
				PackageUtils.launchApp(packname);
			}else{
				File file = new File(AppConfig.cacheDir, fileName);
				if(file.exists()){
					InstallUtils.installIfExists(MainActivity.getInstance(), file,packname);
				}else{
					downloaded = false;
					failed = false;
					started = false;
					startDownloadService(false);
				}
			}
		}else if(!failed&&!started){
			startDownloadService(false);
		}
	}
	
	/**
	 * started is set only after the service starts without throwing. A failed start leaves it
	 * false so a later select tries again. markPending shows the full pie at once.
	 */
	private void startDownloadService(boolean downloadall) {
		if(!started){
			try {
				Intent intent = new Intent();
				intent.setClass(MainActivity.getInstance(), DownloadService.class);
				intent.putExtra("packName", packname);
				intent.putExtra("appId", appId);
				intent.putExtra("downloadurl", url);
				MainActivity.getInstance().getApplicationContext().startService(intent);
				markPending();
			} catch (Exception e) {
				return;
			}
			started = true;
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
		// fileName and downloaded depend on url, so openOrDownload needs setUrl to have been
		// called first.
		fileName = PackageUtils.fileNameFromPath(url);
		this.downloaded = PackageUtils.isFileInConfigDir(fileName);
	}

	@Override
	public int getId() {		
		return appId;
	}

	@Override
	public void setId(int id) {
		this.appId = id;		
	}

	@Override
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isItemFocused(){
		return this.focused;
	}

	public void setTotal(int total) {
		this.total = total;
		postInvalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();

	}

	public void markFailed() {
		// Clearing total hides the overlay. The failed flag makes the next select check the cached
		// file again.
		failed = true;
		progress = 0;
		total = 0;
		postInvalidate();
	}
	
	public void markPending() {
		total = 1;
		postInvalidate();
	}

	public String getPackname() {
		return packname;
	}

	public void setPackname(String packname) {
		this.packname = packname;
		// The installed state is read once, here; after that only markInstalled and openOrDownload
		// change it.
		installed = PackageUtils.isPackageInstalled(packname);
		postInvalidate();
	}

	public String getDownnum() {
		return downnum;
	}

	public void setDownnum(String downnum) {
		this.downnum = downnum;
	}

	public void markInstalled() {
		installed = true;
		postInvalidate();
	}
	
	/**
	 * Repaints every 100 ms while the card stays focused. When focus leaves, the thread clears
	 * worker and repaints once, so the name is drawn without the marquee.
	 */
	private void startScrollAnimation() {
		if (worker == null) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (isItemFocused()) {
							postInvalidate();
							Thread.sleep(100);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					worker = null;
					postInvalidate();
				}
			});
			worker.start();
		}
	}
	
}
