/*
 * Binds ProductModel rows into item_product: image, name, stock, wholesale price, struck-through
 * retail price and unit. bindView reuses the recycled row when one is given and looks up its views
 * through ViewHolder.get. It fills them only when the product at that position is not null.
 */
package com.dalnovex.tiaohuo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseListAdapter;
import com.dalnovex.tiaohuo.ViewHolder;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.model.ProductModel;

import java.util.List;

/**
 * 商品列表数据适配器
 */

@SuppressLint("InflateParams")
public class ShopListAdapter extends BaseListAdapter<ProductModel> {

	public ShopListAdapter(Context context, List<ProductModel> list) {
		super(context, list);
	}

	@SuppressLint("InflateParams")
	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_product, null);
		}
		RelativeLayout relativeImg = ViewHolder.get(convertView, R.id.relative_img);
		
		ImageView img = ViewHolder.get(convertView, R.id.img);
		TextView txvName = ViewHolder.get(convertView, R.id.txv_name);
		TextView txvStock = ViewHolder.get(convertView, R.id.txv_stock);
		TextView txvWholesalePrice = ViewHolder.get(convertView, R.id.txv_wholesale_price);
		TextView txvRetailPrice = ViewHolder.get(convertView, R.id.txv_retail_price);
		TextView txvUnitPrice = ViewHolder.get(convertView,R.id.txv_unit_price);
		TextView txvMinus = ViewHolder.get(convertView, R.id.txv_minus);
		TextView txvPlus = ViewHolder.get(convertView, R.id.txv_plus);
		TextView txvCount = ViewHolder.get(convertView, R.id.txv_count);
		TextView btnBuy = ViewHolder.get(convertView, R.id.btn_buy);
		// A null entry leaves the row exactly as it was, so a recycled row would keep the previous
		// product's text.
		final ProductModel product = list.get(position);
		if (product != null) {
			// When the product has no image to show, the whole image container is removed from the
			// layout. Otherwise product.getMedium() is loaded into img through ImageManager.
			if(product.isShowImg()){
				ImageManager.from(mContext).displayImage(img, product.getMedium(),-1,80,80);
			}else{
				relativeImg.setVisibility(View.GONE);
			}
			txvName.setText(product.getFullName());
			txvStock.setText(product.getStock());
			// Prices are shown with a yuan sign in front, so a price of 12.5 reads "¥12.5".
			txvWholesalePrice.setText("¥" + product.getPrice());
			txvRetailPrice.setText("¥" + product.getMarketPrice());
			// The strike-through is set on the TextView's own paint, so it stays on the retail
			// price of every row this view is reused for.
			txvRetailPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			// Both a null unit and the literal text "null" show no unit, so a recycled row keeps
			// no other product's unit.
			if(product.getUnit()!=null&&!product.getUnit().equals("null")){
				txvUnitPrice.setText(product.getUnit());
			}else{
				txvUnitPrice.setText("");
			}
		}
		return convertView;
	}
}
