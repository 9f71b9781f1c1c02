/*
 * Shows the community list of one area: onCreate sets the layout and title, reads areaId, binds
 * the adapter and at once posts one request to ajax/community/list.jhtml. The reply goes through
 * Status.parse; a success whose content parses as a JSON array replaces the shown rows, and
 * anything else shows the server message or a generic failure. Tapping a row returns that
 * CommunityBean as the result and finishes. The communities list is shared by the adapter and the
 * reply handler, so it is only cleared and refilled, never reassigned.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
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
import com.dalnovex.tiaohuo.model.CommunityBean;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.view.CustomListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择社区页面: lists the communities of the area given in the "areaId" extra; a tapped one goes
 * back as RESULT_OK with the CommunityBean under "community".
 */
public class CommunityActivity extends BaseActivity {

	private CustomListView listView;
	private CommunityAdapter adapter;
	private List<CommunityBean> communities;
	private String areaId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_listview);
		// txv_head is set right after initTop, so the fixed text is what remains, whatever initTop
		// wrote there.
		initTop(R.string.selectarea_name, true, false, -1, false, -1);
		((TextView) findViewById(R.id.txv_head)).setText("选择社区");

		// initData must run first: initView binds the adapter it creates and getCommunities reads
		// the areaId it stores.
		initData();
		initView();
		getCommunities();
	}

	@Override
	protected void initData() {
		areaId = getIntent().getStringExtra("areaId");
		communities = new ArrayList<CommunityBean>();
		adapter = new CommunityAdapter();
	}

	@Override
	protected void initView() {
		listView = (CustomListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
	}

	// 请求该地区的社区
	private void getCommunities() {
		// Without areaId no request is sent; the list stays empty and the user sees only the
		// prompt.
		if (ValidateHelper.isEmpty(areaId)) {
			Helper.showMsg(context, "请先选择所属区域");
			return;
		}
		String url = Configs.host + "ajax/community/list.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleFail() {
				Helper.showMsg(context, R.string.requestFail);
			}

			@Override
			protected void handleSuccess(String data) {
				Status status = Status.parse(data);
				// Any type other than success, or content that is not a JSON array, gives null;
				// e.g. type "error" with content "no area" shows that text, while an empty content
				// shows requestFail.
				List<CommunityBean> list = status.getType().equals("success") ? parse(status.getContent()) : null;
				if (list == null) {
					if (ValidateHelper.isEmpty(status.getContent())) {
						Helper.showMsg(context, R.string.requestFail);
					} else {
						Helper.showMsg(context, status.getContent());
					}
					return;
				}
				// An empty array still falls through, so rows shown before are cleared after the
				// notice.
				if (list.isEmpty()) {
					Helper.showMsg(context, "该区域暂无社区");
				}
				// Cleared and refilled in place because the adapter reads this same list object.
				communities.clear();
				communities.addAll(list);
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void handleConnect() {

			}
		});
		task.setParam("areaId", areaId);
		addRequest(task);
	}

	/**
	 * The content of a success reply: [{id, name, ...}], one per community. Null when it is not
	 * such a list.
	 */
	private List<CommunityBean> parse(String content) {
		try {
			JSONArray array = new JSONArray(content);
			// optString gives "" for a missing id or name, so such rows show blank instead of
			// failing; an element that is not an object throws and the whole list is dropped as
			// null.
			List<CommunityBean> list = new ArrayList<CommunityBean>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CommunityBean community = new CommunityBean();
				community.setId(o.optString("id"));
				community.setName(o.optString("name"));
				list.add(community);
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	private void select(CommunityBean community) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("community", community);
		intent.putExtras(bundle);
		// setResult comes before finish so the calling activity receives the chosen community.
		setResult(RESULT_OK, intent);
		finish();
	}

	private class CommunityAdapter extends BaseAdapter {
		/**
		 * Row height is 48 dp converted to pixels once per adapter and shared by every row.
		 */
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, Helper.dip2px(context, 48.0F));

		public int getCount() {
			return communities.size();
		}

		public Object getItem(int position) {
			return communities.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only when it is a TextView; its listener is replaced below
			// so it points at the new position.
			TextView t = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
			t.setLayoutParams(lp);
			t.setText(communities.get(position).getName());
			t.setGravity(Gravity.CENTER_VERTICAL);
			t.setPadding(30, 0, 0, 0);
			// The listener captures position, so each bind sets a fresh one; a tap selects the
			// entry at that index in communities at tap time.
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(communities.get(position));
				}
			});
			return t;
		}
	}
}
