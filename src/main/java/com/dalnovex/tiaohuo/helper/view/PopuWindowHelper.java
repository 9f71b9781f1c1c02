/*
 * Shows drop-down filter pickers anchored under a view, each backed by a static list of id/name
 * items. Shop and category lists are fetched over a socket task, cached in static fields and
 * reused while they are non-empty. Status and report lists come from the caller, and the chart
 * list is rebuilt from four fixed entries on each call. Every path ends in showWindow, which shows
 * at most four rows at a time and passes the picked position to the caller's listener. The getters
 * return the same list objects so a position can be mapped back to an item, and clean() empties
 * them all.
 */
package com.dalnovex.tiaohuo.helper.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.adapter.PopupAdapter;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.model.BaseItem;
import com.dalnovex.tiaohuo.socket.SocketDataTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 筛选选择对话框
 *
 */
public class PopuWindowHelper {
	//门店列表
	private static List<BaseItem> shopList = new ArrayList<BaseItem>();
	//商品分类列表
	private static List<BaseItem> sortList = new ArrayList<BaseItem>();
	//商品上下架列表
	private static List<BaseItem> statusList = new ArrayList<BaseItem>();
	//报表列表
	private static List<BaseItem> reportList = new ArrayList<BaseItem>();
	//图表列表
	private static List<BaseItem> chartList = new ArrayList<BaseItem>();

	/**
	 * Once a fetch succeeds the cache holds at least the "all" entry, so later calls skip the
	 * server until clean() empties it.
	 */
	public static void chooseShop(final Context context, final View parent,
								  final AdapterView.OnItemClickListener listener) {
		// 已有缓存数据时直接显示，否则从服务端获取
		if (shopList.size() > 0) {
			showWindow(context, parent, shopList, listener);
		} else {
			SocketDataTask task = new SocketDataTask("TMBShopInfo",
					new BaseHandler() {
						@Override
						protected void handleSuccess(String data) {
							try {
								JSONObject o = new JSONObject(data);
								// The reply is parsed in layers: the top-level "type" must be
								// "success", then "content" is itself a JSON string whose "data"
								// is a JSON array string of objects with "id" and "name".
								if (o.getString("type").equals("success")) {
									String content = o.getString("content");
									JSONObject o1 = new JSONObject(content);
									// Without a "data" key no popup is shown and no message is
									// given.
									if (o1.has("data")) {
										String params = o1.getString("data");
										JSONArray array = new JSONArray(params);
										if (shopList.size() > 0) {
											shopList.clear();
										}
										for (int i = 0; i < array.length(); i++) {
											BaseItem item = new BaseItem();
											item.setId(array.getJSONObject(i)
													.getString("id"));
											item.setName(array.getJSONObject(i)
													.getString("name"));
											shopList.add(item);
										}

										// An "all" entry with an empty id goes to position 0, so
										// popup positions are one past the server's array indexes;
										// for example, position 2 is the server's second item.
										BaseItem item = new BaseItem();
										item.setId("");
										item.setName("全部");
										shopList.add(0,item);
										showWindow(context, parent, shopList,
												listener);
									}
								} else {
									// 错误提示
									Helper.showMsg(context, "获取店铺列表失败"
											+ data);
								}
							} catch (JSONException e) {
								// A malformed reply is only printed as a stack trace; the user
								// sees neither a popup nor a message.
								e.printStackTrace();
							}
						}

						@Override
						protected void handleFail() {
							// 错误提示
							Helper.showMsg(context, "获取店铺列表失败，请检查您的网络连接");
						}

						@Override
						protected void handleConnect() {
						}
					});
			// The request carries the tenant id, sent as an integer, and the username taken from
			// UserManager.
			task.setParam("tenantId", "integer", UserManager.get().getTenantId());
			task.setParam("username", "string", UserManager.get().getUsername());
			task.execute();
		}
	}

	public static void chooseStatus(final Context context, List<BaseItem> list, final View parent,
									final AdapterView.OnItemClickListener listener) {
		// The caller's list object itself is stored, so getStatusList() returns it and clean()
		// empties it.
		statusList = list;
		showWindow(context, parent, statusList, listener);
	}

	public static void chooseSort(final Context context, final View parent,
								  final AdapterView.OnItemClickListener listener) {
		// 已有缓存数据时直接显示，否则从服务端获取
		if (sortList != null && sortList.size() > 0) {
			showWindow(context, parent, sortList, listener);
		} else {
			SocketDataTask task = new SocketDataTask("TMBGoodSort",
					new BaseHandler() {
						@Override
						protected void handleSuccess(String data) {
							System.out.println(data);
							try {
								JSONObject o = new JSONObject(data);
								if (o.getString("type").equals("success")) {
									String content = o.getString("content");
									JSONObject o1 = new JSONObject(content);
									if (o1.has("data")) {
										String params = o1.getString("data");
										JSONArray array = new JSONArray(params);
										if (sortList.size() > 0) {
											sortList.clear();
										}
										for (int i = 0; i < array.length(); i++) {
											BaseItem item = new BaseItem();
											item.setId(array.getJSONObject(i)
													.getString("id"));
											item.setName(array.getJSONObject(i)
													.getString("name"));
											sortList.add(item);
										}
										BaseItem item = new BaseItem();
										item.setId("");
										item.setName("全部");
										sortList.add(0,item);
										showWindow(context, parent, sortList,
												listener);
									}
								} else {
									// 错误提示
									Helper.showMsg(context, "获取店铺列表失败"
											+ data);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						protected void handleFail() {
							// 错误提示
							Helper.showMsg(context, "获取店铺列表失败，请检查您的网络连接");
						}

						@Override
						protected void handleConnect() {
						}
					});
			task.setParam("tenantId", "integer", UserManager.get().getTenantId());
			task.setParam("username", "string", UserManager.get().getUsername());
			task.execute();
		}
	}

	public static void chooseReport(final Context context, List<BaseItem> list, final View parent,
									final AdapterView.OnItemClickListener listener) {
		// As with status, the caller's list object is kept here and later emptied by clean().
		reportList = list;
		showWindow(context, parent, reportList, listener);
	}

	public static void chooseChart(final Context context, final View parent,
								   final AdapterView.OnItemClickListener listener) {
		// Ids "1" to "4" are passenger flow, sales amount, average spend per customer and sales
		// volume; each call replaces the field with a fresh list.
		chartList = getCharts();
		showWindow(context, parent, chartList, listener);
	}


	/**
	 * 图表
	 *
	 * @return
	 */
	private static List<BaseItem> getCharts() {
		List<BaseItem> mList = new ArrayList<BaseItem>();
		BaseItem item = new BaseItem();
		item.setId("1");
		item.setName("客流量");
		mList.add(item);
		BaseItem item1 = new BaseItem();
		item1.setId("2");
		item1.setName("销售额");
		mList.add(item1);
		BaseItem item2 = new BaseItem();
		item2.setId("3");
		item2.setName("客单价");
		mList.add(item2);
		BaseItem item3 = new BaseItem();
		item3.setId("4");
		item3.setName("销售量");
		mList.add(item3);
		return mList;
	}

	private static void showWindow(final Context context, final View parent,
								   final List<BaseItem> list, final AdapterView.OnItemClickListener listener) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 引入窗口配置文件
		View view = layoutInflater.inflate(
				R.layout.listview_popupwindow, null);
		ListView lv_group = (ListView) view
				.findViewById(R.id.listview_popupwindow_list);
		PopupAdapter popupAdapter = new PopupAdapter(context,
				list);
		lv_group.setAdapter(popupAdapter);
		// 最多显示4行的高度
		int height = Helper.dip2px(context, 48);
		if (list.size() > 4) {
			height = height * 4;
		} else {
			height = height * list.size();
		}
		// The popup is at least as wide as the anchor view, with dip2px(250) as the floor; the
		// anchor's width only counts once the anchor has been measured.
		int width = parent.getMeasuredWidth();
		if (width < Helper.dip2px(context, 250)) {
			width = Helper.dip2px(context, 250);
		}
		// 创建PopupWindow对象
		final PopupWindow popupWindow = new PopupWindow(view, width,
				height);
		// Being focusable and outside-touchable with a background drawable lets a tap outside or
		// the back key close the popup.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager m = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		popupWindow.showAsDropDown(parent);
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView,
									int position, long id) {
				// The popup is dismissed before the caller's listener gets the position, which
				// indexes the list that was shown.
				if (popupWindow != null)
					popupWindow.dismiss();
				if (listener != null)
					listener.onItemClick(adapterView, itemView, position, id);
			}
		});
	}

	public static List<BaseItem> getShopList() {
		return shopList;
	}

	public static List<BaseItem> getStatusList() {
		return statusList;
	}

	public static List<BaseItem> getSortList() {
		return sortList;
	}

	public static List<BaseItem> getReportList() {
		return reportList;
	}

	public static List<BaseItem> getChartList() {
		return chartList;
	}

	/**
	 * Emptying the caches makes the next chooseShop and chooseSort fetch again; for status and
	 * report this clears the very lists the callers passed in.
	 */
	public static void clean() {
		shopList.clear();
		statusList.clear();
		sortList.clear();
		reportList.clear();
		chartList.clear();
	}
}
