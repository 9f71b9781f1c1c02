/*
 * Lists SimpleItemBean names, with a check mark shown only beside checked items. Instead of
 * recycling convertView, getView inflates one view per position the first time it is asked for and
 * keeps it in map, then returns that same view on later calls. The shared holder field always
 * points at the ViewHolder of the row being bound. That row's text and check state are refreshed
 * on every call.
 */
package com.dalnovex.tiaohuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.model.SimpleItemBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有单独名字的数据适配器
 */
public class SimpleAdapter extends BaseAdapter{
	
	private Context context;
	private List<SimpleItemBean> dataList;
	private ViewHolder holder;
	/**
	 * Maps each list position to the view built for it. Entries are added as new positions are
	 * shown and are never removed here.
	 */
	private Map<Integer, View> map;
	
	public SimpleAdapter(Context context,List<SimpleItemBean> dataList) {
		this.context = context;
		this.dataList = dataList;
		map = new HashMap<Integer, View>();
	}
	
	public void setDefauultCheck(int position){
		
	}

	@Override
	public int getCount() {
		// A null data list counts as zero rows.
		return dataList==null?0:dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList==null?null:dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// convertView is ignored, so a position keeps its own view even after its data changes.
		// getView still rebinds that view's name and check mark below.
		if(map.get(position)==null){
			view = LayoutInflater.from(context).inflate(R.layout.item_simple, null);
			holder = new ViewHolder();
			holder.txvName = (TextView) view.findViewById(R.id.txv_name);
			holder.imgCheck = (ImageView) view.findViewById(R.id.img_check);
			view.setTag(holder);
			map.put(position, view);
		}else{
			view = map.get(position);
			holder = (ViewHolder) view.getTag();
		}
		
		if(holder!=null){
			SimpleItemBean item = dataList.get(position);
			holder.txvName.setText(item.getItemName());
			// GONE, not INVISIBLE, so an unchecked row takes up no space for the icon.
			if(item.isCheck()){
				holder.imgCheck.setVisibility(View.VISIBLE);
			}else{
				holder.imgCheck.setVisibility(View.GONE);				
			}
		}
		return view;
	}
	
	/**
	 * Caches the row's two child views in the view's tag, so a returning position skips
	 * findViewById.
	 */
	class ViewHolder{
		TextView txvName;
		ImageView imgCheck;
	}
}
