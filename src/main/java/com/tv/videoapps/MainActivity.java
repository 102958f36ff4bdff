/*
 * Hosts the app grid. On its first creation in a process it picks a cache directory, starts the
 * download service and checks silent install on a background thread. It then builds the grid
 * screen and shows a splash ad, and sets the grid as content once the ad ends or fails. Key
 * presses go to the screen's key handler under this activity's lock, which focusByTag also takes.
 * Exiting goes through showExitAd, which stops the download service, deletes cached .apk and .temp
 * files with their download records, and finishes the activity.
 */
package com.tv.videoapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.manager.OnAdDisplayListener;
import com.dalsaria.euthenia.manager.OnAdDisplayListenerAdapter;
import com.dalsaria.euthenia.ui.IAdContainer;
import com.dalsaria.msg.push.c.b_2;
import com.dalsaria.update.Update;
import com.tv.videoapps.cache.BitmapCache;
import com.tv.videoapps.config.AppConfig;
import com.tv.videoapps.util.AdbUtils;
import com.tv.videoapps.util.ChannelUtils;
import com.tv.videoapps.util.ScreenMetrics;
import com.tv.videoapps.util.StorageUtils;
import com.tv.videoapps.download.filedl.database.DownloadApkDao;
import com.tv.videoapps.download.filedl.service.DownloadService;
import com.tv.videoapps.screen.AppGridHost;
import com.tv.videoapps.screen.Focusable;
import com.tv.videoapps.screen.KeyHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	private AppGridHost screen;
	/**
	 * Set in onCreate and never cleared, so after this activity is destroyed it still points at
	 * the last one created.
	 */
	private static MainActivity instance = null;
	/**
	 * Never changed in this class, so cleanupAndExit clears the cache on every exit whatever the
	 * storage state.
	 */
	private boolean cleanOnExit = true;
	private boolean screenShown = false;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		b_2.a().b(this);
		instance = this;
		ScreenMetrics.init();
		BitmapCache.init();
		// The cache directory lives in a static config, so this block runs only for the first
		// activity created in the process. A later re-creation reuses the directory and does not
		// restart the service or the check.
		if( AppConfig.cacheDir == null ) {
			AppConfig.externalStorageMounted = Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED );
			AppConfig.externalStorageWritable = StorageUtils.canUseExternalStorage();
			// Mounted and writable storage gets a folder on external storage, created if missing.
			// Mounted but not writable, or not mounted, falls back to the app's internal cache
			// directory.
			if( AppConfig.externalStorageMounted ) {
				if( ! AppConfig.externalStorageWritable ) { //无sd卡，存在内部
					AppConfig.cacheDir = getCacheDir().toString();
				} else {
					AppConfig.cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/spyyjx/";
					File f = new File( AppConfig.cacheDir );
					if( ! f.exists() ) {
						f.mkdirs();
					}
				}
			} else {
				AppConfig.cacheDir = getCacheDir().toString();
			}
			// Started once per process here; cleanupAndExit stops it with an intent for the same
			// class.
			startService( new Intent( this, DownloadService.class ) );
			
			// The check runs off the main thread, so AppConfig.silentInstallAllowed may still hold
			// its earlier value after onCreate returns.
			new Thread( new Runnable() { 
				@Override
				public void run() {
					AppConfig.silentInstallAllowed = AdbUtils.isSilentInstallAllowed();
				}
			} ).start();
		}
		// The grid is built and starts fetching apps before any ad shows, but its view is attached
		// only later in showScreen.
		screen = ScreenManager.getInstance().createScreen();
		showSplashAd();
	}
	/**
	 * Several ad callbacks can call this; only the first sets the content and checks for updates.
	 */
	private void showScreen() {
		if( screenShown ) return;
		screenShown = true;
		View contentView = screen.getView();
		// A view that still has a parent cannot be set as content, so a reused screen view must be
		// detached first.
		ViewGroup parent = (ViewGroup)contentView.getParent();
		if( parent != null ) {
			parent.removeView( contentView ); //先从原父布局中移除
		}
		super.setContentView( contentView );
		//检查更新
		checkUpdate();
	}
	
	private void checkUpdate() {
		final Update update = new Update( this, "YOUR_UPDATE_APP_KEY" );
		update.setChannel( ChannelUtils.getChannel() );
		update.startUpdate( false );
	}
	
	private void showSplashAd() {
		// A null container means there is no splash ad, so the screen shows at once. Otherwise
		// every end state of the ad shows the screen: failed, finished, closed, terminated,
		// skipped and triggered. Only fetch and displaying are ignored.
		IAdContainer container = DalsariaAdManager.getInstance().createSplashAdContainer(this);
		if (container != null) {
			container.setOnAdDisplayListener(new OnAdDisplayListener() {

				@Override
				public void onFetch() {
					
				}

				@Override
				public void onDisplaying() {
					
				}

				@Override
				public void onFailed(Throwable throwable) {
					showScreen();
				}

				@Override
				public void onFinished() {
					showScreen();
				}

				@Override
				public void onClosed() {
					showScreen();
				}

				@Override
				public void onTerminated() {
					showScreen();
				}

				@Override
				public void onSkipped() {
					showScreen();
				}

				@Override
				public void onTriggered() {
					showScreen();
				}
			});
			container.open(false);
		} else {
			showScreen();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics sessions are paired: resume here, pause in onPause.
		MobclickAgent.onResume( this );
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause( this );
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		b_2.a().a( this );
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns null before the first onCreate. After destruction it still returns the old activity.
	 */
	public static MainActivity getInstance() {
		return instance;
	}
	
	public AppGridHost getScreen() {
		return screen;
	}
	
	/**
	 * Polls every 50 ms from the start, stops once the tagged view is shown and focused, or once
	 * this activity is destroyed, and keeps polling until then.
	 */
	public void focusTagWhenVisible( final String tag ) {
		final Timer f_timer = new Timer();
		f_timer.schedule( new TimerTask() {
			@Override
			public void run() {
				// Timer ticks run on a background thread, so the view checks are posted to the UI
				// thread. A new runnable is posted each tick until the timer is cancelled.
				MainActivity.getInstance().runOnUiThread( new Runnable() { public void run() {
					if( isDestroyed() ) {
						f_timer.cancel();
						return;
					}
					if( screen == null ) return;
					KeyHandler handler = screen.getKeyHandler();
					// Returns without cancelling, so a screen whose handler or view is not ready
					// yet is tried again on the next 50 ms tick.
					if( handler == null || handler.getHost() == null || screen.getView() == null ) return;
					View targetView = screen.getView().findViewWithTag( tag );
					if( targetView != null && targetView.isShown() ) {
						// The result is not checked. The timer stops once the view is shown even
						// if focus did not move, as when the view is already focused or is not
						// Focusable.
						MainActivity.this.focusByTag( tag );
						f_timer.cancel();
					}
				}});
			}
		}, 0, 50 );
	}
	
	/**
	 * Looks the tag up under the screen's root view. Focus moves only when the found view differs
	 * from the focused one and is Focusable. Then the old view's flag is cleared and the new one's
	 * set, both request layout so they redraw, and the handler records the new view. Returns true
	 * only then. A null tag, a missing or already focused view, a non-Focusable view or any
	 * exception returns false.
	 */
	public boolean focusByTag(String targetTag) {
		try {
			// Same lock as onKeyDown, so a focus change cannot run in the middle of key dispatch.
			synchronized(this) {
				if (targetTag == null)
					return false;
				View foundView = screen.getView().findViewWithTag(targetTag); 
				KeyHandler handler = screen.getKeyHandler();
				View fView = handler.getFocusedView();
				if( foundView != null && foundView != fView ) {
					if (foundView instanceof Focusable) {
						Focusable targetFocusable = (Focusable)foundView;
						if ((handler != null) && (fView != null)) {
							((Focusable) fView).setFocused(false);
							fView.requestLayout();
						}
						targetFocusable.setFocused( true );
						((View)targetFocusable).requestLayout();
						if( handler != null ) handler.setFocusedView( foundView );
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a screen or key handler the key gets default handling. Otherwise the handler
		// sees it first, and true means it was consumed. An exception while dispatching is
		// printed, and the key falls through to default handling.
		if( screen == null ) return super.onKeyDown( keyCode, event );
		synchronized (this) {
			KeyHandler handler = screen.getKeyHandler();
			if (handler == null) {
				return super.onKeyDown(keyCode, event);
			}
			try {
				if (handler.dispatchKey(keyCode))
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void showExitAd() {
		// No exit ad while another exit or splash ad is showing; the app exits only after the ad
		// finishes or fails, or at once when there is no exit ad.
		if (!DalsariaAdManager.getInstance().isExitOrSplashShowing()) {
			IAdContainer adContainer = DalsariaAdManager.getInstance().createExitAdContainer(
					MainActivity.getInstance());
			if (adContainer == null) {
				cleanupAndExit();
				return;
			}
			// Only finishing and failing lead to exit. Closing, skipping, terminating or
			// triggering the exit ad leaves the app running.
			adContainer.setOnAdDisplayListener(new OnAdDisplayListenerAdapter() {
				@Override
				public void onTriggered() {
				}

				@Override
				public void onSkipped() {
				}

				@Override
				public void onFinished() {
					cleanupAndExit();
				}

				@Override
				public void onClosed() {
				}

				@Override
				public void onTerminated() {
				}

				@Override
				public void onFailed(Throwable throwable) {
					// The adapter's own failure handling runs before the exit.
					super.onFailed(throwable);
					cleanupAndExit();
				}
			});
			adContainer.open(false);
		}
	}
	
	/**
	 * Stops the download service, clears downloaded files when the condition below holds, then
	 * finishes the activity.
	 */
	private void cleanupAndExit() {
		Intent intent = new Intent();
		intent.setClass( MainActivity.this, DownloadService.class );
		stopService( intent );
		if( ! AppConfig.externalStorageMounted || ! AppConfig.externalStorageWritable || cleanOnExit ) { //没有外部存储卡或者不安装或者强制关闭的情况，清理缓存
			File cacheDir = new File( AppConfig.cacheDir );
			// list() gives null for a missing or unreadable directory, and that case is skipped.
			// Only direct children are checked, not subfolders.
			String[] files = cacheDir.list();
			if( files != null && files.length != 0 ) {
				for( int i = 0; i < files.length; i ++ ) {
					File targetFile = new File( AppConfig.cacheDir, files[ i ] );
					if( targetFile.exists() ) {
						// Lower-casing lets names such as APP.APK match too. A fixed locale keeps
						// the case conversion the same whatever the device locale.
						String fname = targetFile.getName().toLowerCase( Locale.CHINA );
						if( fname.endsWith( ".apk" ) || fname.endsWith( ".temp" ) ) {
							targetFile.delete();
						}
					}
				}
			}
			// Download records are wiped together with the files, so no record points at a deleted
			// apk.
			DownloadApkDao dao = new DownloadApkDao( MainActivity.getInstance().getApplicationContext() );
			dao.deleteAll();
		}
		finish();
	}
}
