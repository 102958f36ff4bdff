/*
 * Builds a TV screen with a message bar at the top right and a three-column grid of app cards
 * loaded from a remote JSON list. fetchApps asks a primary host, falls back to a backup host, and
 * hands the text to parseApps. parseApps builds one AppItemView per entry and indexes it by
 * package name, so setTotal, setProgress, markFailed and markInstalled can find the card to
 * update. Remote-control focus lives in the key handler's focusedView. Every card is tagged "ap-N"
 * with its grid position, so arrow keys find neighbours by adding or subtracting 1 or 3.
 */
package com.tv.videoapps.screen;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.dalsaria.flames.Flames;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.message.listener.MessagePageCallback;
import com.dalsaria.flames.provider.message.listener.MessageReadChangeListener;
import com.dalsaria.flames.ui.home.MessageBarView;
import com.tv.videoapps.MainActivity;
import com.tv.videoapps.R;
import com.tv.videoapps.download.ImageLoader;
import com.tv.videoapps.download.ResultCallback;
import com.tv.videoapps.download.TextFetcher;
import com.tv.videoapps.util.ScreenMetrics;
import com.tv.videoapps.util.ToastUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class AppGridLayout extends RelativeLayout implements AppGridHost {
	private MessageBarView messageView;
	private GridView grid;
	private ViewListAdapter adapter;
	private int cellWidth;
	private KeyHandler keyHandler;
	/**
	 * Filled by parseApps; a repeated package name overwrites the earlier entry, so download
	 * updates for that name reach only the last card.
	 */
	private HashMap<String, AppItemView> appsByPackage;

	public AppGridLayout(Context context) {
		super(context);
		this.setClipChildren(false);
		this.setClipToPadding(false);
		appsByPackage = new HashMap<String, AppItemView>();
		super.setBackgroundResource(R.drawable.background_new);

		// Centres three 502-unit cards across the screen's long side, then pulls them in by two
		// 39-unit gaps; if scaleToDesign returned its input on a 1920-wide screen, (1920 - 1506) /
		// 2 - 78 = 129.
		int left = (int) ((ScreenMetrics.getScreenLong() - ScreenMetrics
				.scaleToDesign(502) * 3) / 2.0f)
				- ScreenMetrics.scaleToDesign(39) * 2;
		setupMessage(context);
		RelativeLayout screen = new RelativeLayout(context);
		super.addView(screen, b.a.a_2.a( 0, 146, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false));
		int top = ScreenMetrics.scaleToDesign(44);
		// The left side gets one extra 39-unit gap on top of the shared margin, so the grid sits
		// slightly right of centre.
		screen.setPadding(ScreenMetrics.scaleToDesign(39) + left, top, left, 0);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With the 129 margin above, (1920 - 258) / 3 = 554 per column.
		cellWidth = (ScreenMetrics.getScreenLong() - left * 2) / 3;
		grid = (GridView) inflater.inflate(R.layout.grid, null);
		grid.setVerticalSpacing(ScreenMetrics.scaleToDesign(0));
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops, the grid's selection is reset to the focused card's
				// position, taken from the number after "-" in its tag. This keeps the grid in
				// step with the focus that the key handler tracks.
				if (scrollState == SCROLL_STATE_IDLE
						&& keyHandler.getFocusedView() != null) {
					String _tag = (String) keyHandler.getFocusedView().getTag();
					String[] _tagArr = _tag.split("-");
					grid.setSelection(Integer.parseInt(_tagArr[1]));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		screen.addView(grid);
		adapter = new ViewListAdapter();
		grid.setAdapter(adapter);

		// Positions are 0-based and the grid has three columns, so left and right step by 1 and up
		// and down step by 3. With no card focused, most keys first focus "ap-0".
		keyHandler = new KeyHandler(this) {
			@Override
			public void onLeft() {
				if (focusedView == null) {
					MainActivity.getInstance().focusByTag("ap-0");
				} else {
					int pos = 0;
					String _tag = (String) focusedView.getTag();
					String[] _tagArr = _tag.split("-");
					pos = Integer.parseInt(_tagArr[1]);
					// At the first card nothing happens; focus does not wrap.
					if (pos > 0) {
						MainActivity.getInstance().focusByTag(
								"ap-" + (pos - 1));
						grid.smoothScrollToPosition(pos - 1);
					}
				}
			}

			@Override
			public void onUp() {
				if (focusedView == null) {
					// While the message bar holds focus, focusedView is null and Up does nothing,
					// which keeps focus on the bar.
					if(messageView.findFocus()==null){
						MainActivity.getInstance().focusByTag("ap-0");
					}
					return;
				} else {
					int pos = 0;
					String _tag = (String) focusedView.getTag();
					String[] _tagArr = _tag.split("-");
					pos = Integer.parseInt(_tagArr[1]);
					// Positions 0 to 2 form the top row. Up from there goes to the message bar
					// only while the bar is visible.
					if (pos >= 3) {
						MainActivity.getInstance().focusTagWhenVisible(
								"ap-" + (pos - 3));
						grid.smoothScrollToPosition(pos - 3);
					} else if(messageView.getVisibility()==View.VISIBLE){
						// The card's highlight is cleared by hand and focusedView is nulled before
						// focus moves. Down then treats focus as being in the bar and lands on
						// "ap-0".
						AppItemView focus = (AppItemView) findViewWithTag(_tag);
						focus.setFocused(false);
						focus.invalidate();
						focusedView = null;
						messageView.requestFocus();
					}
				}
			}

			@Override
			public void onSelect() {
				if (focusedView == null) {
					MainActivity.getInstance().focusByTag("ap-0");
				} else {
					if (focusedView instanceof AppItemView) {
						((AppItemView) focusedView).openOrDownload();
					}
				}
			}

			@Override
			public void onRight() {
				if (focusedView == null) {
					MainActivity.getInstance().focusByTag("ap-0");
				} else {
					int pos = 0;
					String _tag = (String) focusedView.getTag();
					String[] _tagArr = _tag.split("-");
					pos = Integer.parseInt(_tagArr[1]);
					// Stops at the last card; with 7 cards, position 6 stays put.
					if (pos < adapter.getCount() - 1) {
						MainActivity.getInstance().focusByTag(
								"ap-" + (pos + 1));
						grid.smoothScrollToPosition(pos + 1);
					}
				}
			}

			@Override
			public void onDown() {
				// Down also leaves the message bar: it takes focus away from the bar and returns
				// it to the grid before moving.
				messageView.clearFocus();
				grid.requestFocus();
				if (focusedView == null) {
					MainActivity.getInstance().focusByTag("ap-0");
				} else {
					int pos = 0;
					String _tag = (String) focusedView.getTag();
					String[] _tagArr = _tag.split("-");
					pos = Integer.parseInt(_tagArr[1]);
					// Moves only when a card exists three places on. With 7 cards, position 3 goes
					// to 6, but positions 4 and 5 stay where they are.
					if (pos < adapter.getCount() - 3) {
						MainActivity.getInstance().focusTagWhenVisible(
								"ap-" + (pos + 3));
						grid.smoothScrollToPosition(pos + 3);
					}
				}
			}

			@Override
			public void onBack() {
				MainActivity.getInstance().showExitAd();
			}

			// 卡片获得焦点时由列表持有窗口焦点，遥控器按键才会交给这里
			@Override
			public void setFocusedView(View view) {
				super.setFocusedView(view);
				grid.requestFocus();
			}
		};
	}

	/**
	 * Sets the bar's drawables and sizes, places it at the top right, and feeds it every message
	 * page delivered by the Flames callback.
	 */
	private void setupMessage(Context context) {
		messageView = new MessageBarView(context);
		messageView.setTag("message-1");
		messageView.setMessageFocus(R.drawable.bg_big_focus);
		messageView.setMessageNormal(R.drawable.bg_big_nor);
		messageView.setCenterFocus(R.drawable.bg_small_focus);
		messageView.setCenterNormal(R.drawable.bg_small_nor);
		messageView.setMessageWidth(510);
		messageView.setGravity(ALIGN_PARENT_RIGHT);
		messageView.setCenterWidth(226);
		messageView.setGonHeight(78);
		messageView.setItemLeftMargin(19);
		messageView.setItemRightMargin(24);
		messageView.setGonMarginRight(164);
		messageView.setMessageReadChangeListener( new MessageReadChangeListener() {
			@Override
			public void onReadChange(boolean isRead, MessageData data) {
				// Once a message is read, the bar is re-laid at the 226 by 78 size given to
				// setCenterWidth and setGonHeight.
				if (isRead) {
					messageView.setLayoutParams(b.a.a_2.a(1530, 34, 226, 78, false));
				}
			}
		});
		super.addView(messageView, b.a.a_2.a( 1246, 34, 510,
				78, false));
		Flames.getInstance().registerMessagePageCallback(
				new MessagePageCallback() {
					@Override
					public void onMessagePage(ALLMessagePageData pageData) {
						messageView.setMessageData(pageData);
					}
				});
	}

	/**
	 * The model has its spaces stripped before it goes into the query. A null result from the
	 * primary host triggers one request to the backup host. If that is also null, a toast is shown
	 * on the UI thread. Non-null text is parsed on the thread that delivers the callback, so
	 * parseApps posts its own view work.
	 */
	public void fetchApps() {
		TextFetcher.fetch("http://www.applist.example/api/sp.php?brand="+Build.BRAND+"&model="+Build.MODEL.replace(" ", ""), new ResultCallback() {
			@Override
			public void onResult(Object result) {
				if (result == null) {
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextFetcher.fetch("http://backup.applist.example/api/sp.php?brand="
									+ Build.BRAND + "&model=" + Build.MODEL.replace(" ", ""), new ResultCallback() {
										@Override
										public void onResult(Object result) {
											if (result == null) {
												MainActivity.getInstance()
														.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																ToastUtils
																		.showToast(
																				MainActivity
																						.getInstance(),
																				"获取数据失败");
															}
														});
											}else{
												parseApps((String) result);
											}
										}
									});
						}
					});
				} else {
					parseApps((String) result);
				}
			}
		});
	}

	/**
	 * Expects "allnum" plus entries keyed "1" to "allnum". Missing keys are skipped, but pos
	 * counts only the cards actually built, so tags stay contiguous: allnum 3 with only "1" and
	 * "3" gives ap-0 and ap-1. Any exception, such as a missing field or a non-numeric appid, ends
	 * the loop. Cards already added remain, and the initial focus is never posted.
	 */
	private void parseApps(String result) {
		try {
			JSONObject jsons = new JSONObject(result);
			int count = jsons.getInt("allnum");
			int pos = 0;
			for (int i = 0; i < count; i++) {
				String num = String.valueOf(i + 1);
				if (jsons.has(num)) {
					JSONObject json = jsons.getJSONObject(num);
					AppItemView appItemView = new AppItemView(
							MainActivity.getInstance());
					appItemView.setTag("ap-" + pos++);
					String icon = json.getString("appico");
					// The file name after the last "/" becomes the cache key that onDraw uses for
					// the icon; "img/x.png" gives "x.png".
					appItemView.setIcon(icon.substring(icon.lastIndexOf("/")+1));
					ImageLoader.getInstance().load(icon,appItemView);
					appItemView.setName(json.getString("apptitle"));
					appItemView.setUrl(json.getString("downurl"));
					appItemView.setId(Integer.parseInt(json.getString("appid")));
					appItemView.setDownnum(json.getString("downnum"));
					appItemView.setPackname(json.getString("packname"));
					// The wrapper is 282 units tall while the card draws its art only to 220,
					// which leaves room under each card.
					RelativeLayout item = new RelativeLayout(MainActivity.getInstance());
					item.addView(appItemView,new RelativeLayout.LayoutParams(
							ScreenMetrics.scaleToDesign(502),
							ScreenMetrics.scaleToDesign(282)));
					addAppView(item);
					appsByPackage.put(appItemView.getPackname(), appItemView);
				}
			}
			// This runnable is posted after every addAppView runnable, so it runs once all the
			// cards are in the adapter.
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.getInstance().focusTagWhenVisible("ap-0");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter is changed only on the UI thread, because the grid reads it there.
	 */
	protected void addAppView(final View view) {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.addView(view);
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();				
			}			
		});
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public KeyHandler getKeyHandler() {
		return keyHandler;
	}

	public String getDefaultFocus() {
		return "ap-0";
	}


	@Override
	public void setTotal(String app, int total) {
		// Packages that have no card are ignored; the same applies in the three update methods
		// below.
		AppItemView view = appsByPackage.get(app);
		if (view != null) {
			view.setTotal(total);
		}
	}

	@Override
	public void setProgress(String app, int progress) {
		AppItemView view = appsByPackage.get(app);
		if (view != null) {
			view.setProgress(progress);
		}
	}

	@Override
	public void markFailed(String app) {
		AppItemView view = appsByPackage.get(app);
		if (view != null) {
			view.markFailed();
		}
	}

	public void markInstalled(String app) {
		AppItemView view = appsByPackage.get(app);
		if (view != null) {
			view.markInstalled();
		}
	}
}
