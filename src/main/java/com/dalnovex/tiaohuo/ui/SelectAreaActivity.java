/*
 * Lets the user pick an area by walking down a tree one level at a time, then returns the chosen
 * leaf to the caller. children caches every node loaded so far, while childs holds only the rows
 * on show and backs AreaAdapter. Tapping a row sets level and parentId from that row. getArea then
 * serves the next level from the cache or asks the server through getChildArea. A reply with no
 * nodes marks the row as a leaf, whose id and full name go back with RESULT_OK, and back() uses
 * the same cache to climb one level.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ValidateHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.AreaResult;
import com.dalnovex.tiaohuo.view.CustomListView;

import java.util.ArrayList;

/**
 * 选择地区页面
 */
public class SelectAreaActivity extends BaseActivity {
	
	/**
	 * Nodes from every level fetched so far; filtering by level and parent id rebuilds any list
	 * without a new request.
	 */
	private ArrayList<AreaResult> children;
	/**
	 * Rows now on screen. It is cleared and refilled in place because the adapter reads this same
	 * list.
	 */
	private ArrayList<AreaResult> childs;
	
	private CustomListView listView;
	private AreaAdapter adapter;
	
	/**层级**/
	private int level = 0;
	/**上级地区ID**/
	private String parentId = "";
	private String parentName;
	
	/**
	 * Position of the last tapped row, read when the server reports that row has no children.
	 */
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_listview);
		initTop(R.string.selectarea_name, true, false, -1, false, -1);
		
		// initData must run before initView, which hands the adapter created there to the list,
		// and both must run before getRootArea fills the lists.
		initData();
		initView();
		getRootArea();
	}
	
	/**
	 * 返回函数调用
	 */
	public void back() {
		// Trace: roots are parsed at level 0 with "" as their parent id, and tapping root R gives
		// level 1 with parentId R. Back lowers level to 0, finds R in the cache and takes its
		// parent id "", then lists the level-0 nodes under "", which are the roots again. One more
		// back reaches -1 and finishes.
		level--;
		if(level != -1) {
			for(AreaResult arearesult : children) {
				// 找到正在访问的结点
				if(arearesult.getLevel() == level && arearesult.getId().equals(parentId)) {
					// The node whose children were listed gives the parent id of the restored
					// level.
					parentId = arearesult.getParentId();
					break;
				}
			}
			ArrayList<AreaResult> tp = new ArrayList<AreaResult>();
			for(AreaResult arearresult : children) {
				// 找到上级结点下的子结点
				if(arearresult.getParentId().equals(parentId) && arearresult.getLevel() == level) {
					tp.add(arearresult);
				}
			}
			childs.clear();
			childs.addAll(tp);
			adapter.notifyDataSetChanged();
			tp.clear();
		}else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key steps up one level; back() closes the picker from the root level
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 获得该地区
	 */
	private void getArea() {
		ArrayList<AreaResult> tp = new ArrayList<AreaResult>();
		for(AreaResult arearresult : children) {
			// 只获得该地区结点
			if(arearresult.getParentId().equals(parentId) && arearresult.getLevel() == level) {
				tp.add(arearresult);
			}
		}
		// A cache hit avoids a request; only on a miss is the server asked, with parentId as the
		// area id.
		if(tp.size() > 0) {
			childs.clear();
			childs.addAll(tp);
			adapter.notifyDataSetChanged();
			tp.clear();
		}else {
			getChildArea(parentId);
		}
	}

	@Override
	protected void initData() {
		children = new ArrayList<AreaResult>();
		childs = new ArrayList<AreaResult>();
		adapter = new AreaAdapter();
	}

	@Override
	protected void initView() {
		listView = (CustomListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
	}
	
	// 请求根地区数据
	private void getRootArea() {
		String url = Configs.host + "ajax/area/roots.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleFail() {
				
			}
			@Override
			protected void handleSuccess(String data) {
				// Roots are parsed while level is still 0, with empty parent id and name. The
				// first parsed entry is dropped before the rest go to both lists.
				ArrayList<AreaResult> tmpList = AreaResult.parse(data,level,"", "");
				tmpList.remove(0);
				childs.addAll(tmpList);
				adapter.notifyDataSetChanged();
				children.addAll(tmpList);
			}
			
			@Override
			protected void handleConnect() {
				
			}
		});
		addRequest(task);
	}
	
	// 请求子结点数据
	private void getChildArea(String areaId) {
		String url = Configs.host + "ajax/area/childrens.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleFail() {
				
			}
			@Override
			protected void handleSuccess(String data) {
				
				ArrayList<AreaResult> tmpList = AreaResult.parse(data,level,parentId,parentName);
				// A count of one means the reply held only the leading status entry. On "success"
				// the tapped row was a leaf; otherwise its content is shown, or a stock failure
				// text when the content is empty.
				if(tmpList.size() == 1) {
					AreaResult re = tmpList.remove(0);
					if(re.getType().equals("success")) {
						Intent intent  = new Intent();
						// childs is untouched on this path, so index still points at the tapped
						// row.
						intent.putExtra("id", childs.get(index).getId());
						intent.putExtra("name",childs.get(index).getFullName());
						setResult(RESULT_OK, intent);
						finish();
					}else if(ValidateHelper.isEmpty(re.getContent())){
						Helper.showMsg(context, R.string.requestFail);
					}else {
						Helper.showMsg(context, re.getContent());
					}
				}else {
					tmpList.remove(0);
					childs.clear();
					childs.addAll(tmpList);
					adapter.notifyDataSetChanged();
				}
				// Caching the new level lets getArea answer a later visit to this parent without a
				// request.
				children.addAll(tmpList);
				
			}
			
			@Override
			protected void handleConnect() {
				
			}
		});
		task.setParam("areaId", areaId);
		addRequest(task);
	}
	
	private class AreaAdapter extends BaseAdapter {
		/**
		 * One row height, 48dp converted to pixels, shared by every row view.
		 */
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, Helper.dip2px(context, 48.0F));
		
		public AreaAdapter() {
		}

		public int getCount() {
			return childs.size();
		}

		public Object getItem(int position) {
			return childs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new TextView is built for each call and convertView is not reused.
			TextView t = new TextView(context);
			t.setLayoutParams(lp);
			t.setText(childs.get(position).getName());
			t.setGravity(Gravity.CENTER_VERTICAL);
			t.setPadding(30, 0, 0, 0);
			
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The next level is one below the tapped row's own level. The row's id and
					// full name become the parent data used by the cache lookup and by parse.
					level = childs.get(position).getLevel();
					index = position;
					parentName = childs.get(position).getFullName();
					parentId = childs.get(position).getId();
					level ++;
					getArea();
				}
			});
			return t;
		}

	}
	
}
