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
 * Area picker that drills down one level at a time. It returns the chosen leaf as RESULT_OK with
 * "id" and "name" extras. children caches every area fetched so far; childs holds the list
 * currently shown.
 */
public class SelectTypeActivity extends BaseActivity {
	private ArrayList<AreaResult> children;
	private ArrayList<AreaResult> childs;
	private int index;
	private CustomListView listView;
	private AreaAdapter adapter;
	private int level = 0;
	private String parentId = "";
	private String parentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_listview);
		initTop(R.string.selectarea_name, true, false, -1, false, -1);
		// initData must run before initView, because initView gives the list the adapter that
		// initData creates.
		initData();
		initView();
		getRootArea();
	}

	/**
	 * Steps up one level. Leaving the root (level becomes -1) closes the picker. Otherwise the
	 * list is rebuilt from the cache only, using the parent id of the cached entry whose children
	 * were listed.
	 */
	public void back() {
		level--;
		if (level != -1) {
			for (AreaResult item : children) {
				if (item.getLevel() == level && item.getId().equals(parentId)) {
					parentId = item.getParentId();
					break;
				}
			}
			ArrayList<AreaResult> tp = new ArrayList<AreaResult>();
			for (AreaResult item : children) {
				if (item.getParentId().equals(parentId)
						&& item.getLevel() == level) {
					tp.add(item);
				}
			}
			childs.clear();
			childs.addAll(tp);
			adapter.notifyDataSetChanged();
			tp.clear();
		} else {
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
	 * If the cache already holds children of parentId at this level, they are shown without a
	 * request. The server is asked only when the cache has none.
	 */
	private void getArea() {
		ArrayList<AreaResult> tp = new ArrayList<AreaResult>();
		for (AreaResult item : children) {
			if (item.getParentId().equals(parentId)
					&& item.getLevel() == level) {
				tp.add(item);
			}
		}
		if (tp.size() > 0) {
			childs.clear();
			childs.addAll(tp);
			adapter.notifyDataSetChanged();
			tp.clear();
		} else {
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
	public void onClick(View arg0) {

	}

	private void getRootArea() {
		String url = Configs.host + "ajax/area/roots.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				ArrayList<AreaResult> tmpList = AreaResult.parse(data, level,
						"", "");
				// The first parsed entry is not an area, since getChildArea reads the response
				// type from it. It is dropped before display and caching.
				tmpList.remove(0);
				childs.addAll(tmpList);
				adapter.notifyDataSetChanged();
				children.addAll(tmpList);
			}

			@Override
			protected void handleFail() {

			}

			@Override
			protected void handleConnect() {

			}
		});
		this.addRequest(task);
	}

	private void getChildArea(final String areaId) {
		String url = Configs.host + "ajax/area/childrens.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				ArrayList<AreaResult> tmpList = AreaResult.parse(data, level,
						parentId, parentName);
				// A single entry means the server sent no children, only the status entry. On
				// "success" the tapped item at index is a leaf and becomes the result.
				if (tmpList.size() == 1) {
					AreaResult re = tmpList.remove(0);
					if (re.getType().equals("success")) {
						Intent intent = new Intent();
						intent.putExtra("id", childs.get(index).getId());
						intent.putExtra("name", childs.get(index).getFullName());
						setResult(RESULT_OK, intent);
						finish();
					} else if (ValidateHelper.isEmpty(re.getContent())) {
						Helper.showMsg(context, R.string.requestFail);
					} else {
						Helper.showMsg(context, re.getContent());
					}
				} else {
					tmpList.remove(0);
					childs.clear();
					childs.addAll(tmpList);
					adapter.notifyDataSetChanged();
				}
				// In the single-entry branch tmpList is empty by now, so nothing is cached for a
				// leaf.
				children.addAll(tmpList);
			}

			@Override
			protected void handleFail() {

			}

			@Override
			protected void handleConnect() {

			}
		});
		task.setParam("areaId", areaId);
		this.addRequest(task);
	}

	private class AreaAdapter extends BaseAdapter {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				Helper.dip2px(context, 48));

		public AreaAdapter() {

		}

		@Override
		public int getCount() {
			return childs.size();
		}

		@Override
		public Object getItem(int position) {
			return childs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			TextView t = new TextView(context);
			t.setLayoutParams(lp);
			t.setText(childs.get(position).getName());
			t.setGravity(Gravity.CENTER_VERTICAL);
			t.setPadding(30, 0, 0, 0);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The child level is the tapped item's level plus one. index is kept so that a
					// leaf reply can return this same item.
					level = childs.get(position).getLevel();
					index = position;
					parentName = childs.get(position).getFullName();
					parentId = childs.get(position).getId();
					level++;
					getArea();
				}
			});

			return t;
		}

	}

}
