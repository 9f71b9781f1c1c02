/*
 * Lets the user build a list of goods models, each row holding editable model, price and stock
 * text. Three parallel lists store the row values by index and must always have the same length.
 * addModelView appends an empty entry to each list and refreshes, and GoodsAdapter renders one row
 * per entry below a fixed header. Typing writes back into the lists through TextWatchers, and a
 * row's close button removes that index from all three.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.helper.Helper;

import java.util.ArrayList;

public class GoodsShelvesActivity extends BaseActivity{
    
    private Button subButton;
    private ListView listview;
    private TextView addmodelText;
    
    /**
     * Row i's model, price and stock are modellist[i], pricelist[i] and stocklist[i]; adding or
     * removing one list without the others breaks getView's lookups.
     */
    private ArrayList<String> modellist = new ArrayList<String>();
	private ArrayList<String> pricelist = new ArrayList<String>();
	private ArrayList<String> stocklist = new  ArrayList<String>();
    
	private int viewId = 0;
	private View headView;
	View modelView;
	
	private GoodsAdapter adapter;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_shelves);
		// Panning keeps the focused row field visible above the soft keyboard instead of resizing
		// the list.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		initView();
	}
	
	@Override
	protected void initView() {
		initTop(R.string.goodsshelves,true,false,-1,false,-1);
		
		subButton = (Button)findViewById(R.id.goods_shelves_add_button);
		listview = (ListView)findViewById(R.id.goods_shelves_list);
		addmodelText = (TextView)findViewById(R.id.goods_add_model_text);
		headView = getLayoutInflater().inflate(R.layout.item_goods_shelves_top, null);
		// The header must be added before setAdapter so it sits above the model rows.
		listview.addHeaderView(headView);
		adapter = new GoodsAdapter(GoodsShelvesActivity.this);
		listview.setAdapter(adapter);
		
		subButton.setOnClickListener(this);
		addmodelText.setOnClickListener(this);
	}
	
	@Override
	protected void initData() {
		
	}
	
	/**
	 * An empty string in each list gives a new row with blank fields, so the lists stay aligned.
	 */
	public void addModelView(){
		modellist.add("");
		pricelist.add("");
		stocklist.add("");
		adapter.notifyDataSetChanged();
	}
	
	public void doSubmit(){
		Helper.showMsg(getApplicationContext(), "asdf");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.goods_shelves_add_button) {
			doSubmit();
		} else if (id == R.id.goods_add_model_text) {
			addModelView();
		}
	}
	
    /**
     * An inner class, so it reads and writes the activity's three lists directly rather than
     * holding its own copy.
     */
    public class GoodsAdapter extends BaseAdapter{
	    
		ViewHolder holder;
		LayoutInflater inflater;
	    Context context;
	    
	    public GoodsAdapter(Context context){
	    	this.context = context;
	    }

		@Override
		public int getCount() {
			// The count comes from modellist alone; pricelist and stocklist are assumed to match
			// its length.
			return modellist==null?0:modellist.size();
		}

		@Override
		public Object getItem(int position) {
			return modellist==null?null:modellist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return modellist==null?0:position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				if(inflater == null){
					inflater = LayoutInflater.from(context);
				}
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_add_goods_model, null);
				holder.model = (EditText) convertView.findViewById(R.id.item_add_goods_model_edit);
				holder.price = (EditText) convertView.findViewById(R.id.item_add_goods_price_edit);
				holder.stock = (EditText) convertView.findViewById(R.id.item_add_goods_stock_edit);
				holder.imgbutton = (ImageButton)convertView.findViewById(R.id.goods_close_model);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
		    
			if(holder != null){
				// A recycled row still holds the watchers of its earlier position; they go before
				// setText, so each field writes only the position it shows now.
				holder.model.removeTextChangedListener(holder.modelWatcher);
				holder.price.removeTextChangedListener(holder.priceWatcher);
				holder.stock.removeTextChangedListener(holder.stockWatcher);
				// The size check skips setText when the lists are empty.
				if(modellist.size()>0){
					holder.model.setText(modellist.get(position));
					holder.price.setText(pricelist.get(position));
					holder.stock.setText(stocklist.get(position));
				}
				holder.model.addTextChangedListener(holder.modelWatcher = new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
					
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Every keystroke stores the whole field text at this row's index.
						modellist.set(position, s+"");
					}
				});
				
				holder.price.addTextChangedListener(holder.priceWatcher = new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
					
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
					
					@Override
					public void afterTextChanged(Editable s) {
						pricelist.set(position, s+"");
					}
				});
				
				holder.stock.addTextChangedListener(holder.stockWatcher = new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
					
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
					
					@Override
					public void afterTextChanged(Editable s) {
						stocklist.set(position, s+"");
					}
				});
				
				// setOnClickListener replaces the previous listener, so only the latest position
				// is bound to the button.
				holder.imgbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Removing index 1 of three shifts the old index 2 down to 1.
						// notifyDataSetChanged then rebinds the rows so their watchers capture the
						// new positions.
						modellist.remove(position);
						pricelist.remove(position);
						stocklist.remove(position);
						adapter.notifyDataSetChanged();
					}
				});
			}
			return convertView;
		}
		
		/**
		 * Besides the views, the holder keeps the watchers attached to them so the next bind can
		 * detach them.
		 */
		public class ViewHolder {
			EditText model, price, stock;
			TextWatcher modelWatcher, priceWatcher, stockWatcher;
			ImageButton imgbutton;
		}
	}
    
}
