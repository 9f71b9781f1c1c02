/*
 * Screen for creating a new product or editing an existing one, covering pictures, prices,
 * member-rank prices, a main specification and extra specification rows, all posted to the server
 * as one form. onCreate builds the views, then either starts an empty form or restores one from
 * the saved bundle, and fetches the member ranks when none are held. When a GoodBean came in the
 * intent, the rank reply triggers the detail request, and that reply fills the fields and calls
 * initData again. Input lives in plain fields: getInputValue copies them out of the views and
 * initData writes them back, so both must be kept in step when a field is added. Publishing runs
 * submit, which reads and validates input, uploads local pictures one at a time through
 * uploadImage, and ends in commit, which sends the form and closes the screen on a success status.
 */
package com.dalnovex.tiaohuo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chenxi.module.crop.Crop;
import com.google.gson.Gson;
import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.ImageHelper;
import com.dalnovex.tiaohuo.helper.StorageHelper;
import com.dalnovex.tiaohuo.helper.view.PhotoHelper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.http.UploadImageTask;
import com.dalnovex.tiaohuo.model.GoodBean;
import com.dalnovex.tiaohuo.model.GoodDetailBean;
import com.dalnovex.tiaohuo.model.GoodImage;
import com.dalnovex.tiaohuo.model.GoodModel;
import com.dalnovex.tiaohuo.model.MemberPrice;
import com.dalnovex.tiaohuo.model.ProductCategory;
import com.dalnovex.tiaohuo.model.ProductImage;
import com.dalnovex.tiaohuo.model.SpecificationsProductBean;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.view.GoodsImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGoodsActivity extends BaseActivity {

	/**
	 * Key under which the bundle built by saveState is nested inside the instance state.
	 */
	private static final String KEY = "ADD_GOODS_KEY";
	/**
	 * These lists are static, so they outlive one activity instance. onCreate resets them only on
	 * a fresh start, and saveState does not write them. Because priceList is still filled after
	 * recreation, onCreate can skip the rank request. After the process was killed they are null,
	 * and onCreate starts modelList and remotePicUrls empty.
	 */
	private static ArrayList<GoodModel> modelList;
	/**
	 * Images already on the server for the product being edited; the delete button of a remote
	 * thumbnail finds its entry here by matching the source value.
	 */
	private static ArrayList<GoodImage> remotePicUrls;
	/**
	 * One entry per member rank from getRank. Once addPriceView has run, each entry also holds the
	 * name and value views of its row, which getInputValue reads.
	 */
	private static List<MemberPrice> priceList;
	private LinearLayout linearImg, linearModel, linearMemberPrice,
			linearMainModel;
	private TextView txvTenantCategory;
	private CheckBox checkMember, checkIsNew, checkRecommend;
	private ImageView imgAdd;
	private Button btnBack, btnPublish, btnAddModel;
	private EditText edtName, edtDesc, edtSalePrice, edtWholesalePirce,
			edtStock, edtUnit;
	private LinearLayout linearPrice, linearOtherInfo;
	private EditText edtProfit, edtMainModel, edtMainColor, edtMainPrice,
			edtMainStock;

	/**
	 * Product passed in the intent for editing; null means a new product, which selects the save
	 * URL in commit and hides the other-info block.
	 */
	private GoodBean good;
	/**
	 * Detail fetched for good. When it is set, commit sends its id and full name, and removing the
	 * last spec row no longer brings back the plain price inputs.
	 */
	private GoodDetailBean goodDetail;
	/**
	 * Specification of the product itself, built when the fetched detail has specification values;
	 * its section replaces the plain price and stock inputs.
	 */
	private GoodModel mainModel;

	/**
	 * Extra specification rows on screen, keyed by each inflated row's view id; getInputValue and
	 * onSaveInstanceState turn these into modelList.
	 */
	private HashMap<Integer, ModelView> modelViewMap;
	/**
	 * Local file paths of chosen pictures that are not yet uploaded.
	 */
	private ArrayList<String> picList;
	/**
	 * Images for the request, rebuilt on each submit: remote images first, then one entry per
	 * uploaded local picture.
	 */
	private ArrayList<GoodImage> picUrls;
	private boolean isCheckMember, isNew, isRecommend;
	/**
	 * Values read from the inputs by getInputValue; memberPrice holds the member-rank prices as
	 * one string, taken either from the fetched detail or built from the rank rows.
	 */
	private String name, desc, unit, stock, price, wholesalePrice, memberPrice = "";
	private ProductCategory category, tenantCategory;
	private String fee;

	/**
	 * Set by validate when the main model has a color; commit then sends the color specification
	 * for the main model and for every row.
	 */
	boolean isNeedColor = false;
	/**
	 * Last id handed out to a spec row; it counts up for the life of this activity instance.
	 */
	private int modelViewId = 0;

	/**
	 * Editors of one spec row, plus the id of the existing specification product the row was
	 * loaded from (null for rows the user adds).
	 */
	private class ModelView {
		public String id;
		public EditText edtModel, edtColor, edtPrice, edtStock;

		public ModelView() {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_goods);
		// initView must run before initData, which writes into the views it looks up.
		initView();
		// The category is read from the intent every time; on restore the saved value then
		// replaces it.
		getCategory();
		// A fresh start takes the product to edit from the intent and empties every field; for an
		// edit, the detail request fills them later.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null) {
				good = (GoodBean) intent.getSerializableExtra("good");
			}
			picList = new ArrayList<String>();
			isCheckMember = false;
			modelList = new ArrayList<GoodModel>();
			name = "";
			desc = "";
			stock = "";
			price = "";
			wholesalePrice = "";
			unit = "";
			remotePicUrls = new ArrayList<GoodImage>();
			fee = "";
			priceList = new ArrayList<MemberPrice>();
		} else {
			// The static lists may have been lost with the process, so they are recreated empty
			// here; the other values come from the bundle stored under KEY.
			if (modelList == null) {
				modelList = new ArrayList<GoodModel>();
			}
			if (remotePicUrls == null) {
				remotePicUrls = new ArrayList<GoodImage>();
			}
			Bundle saveState = savedInstanceState.getBundle(KEY);
			if (saveState != null) {
				picList = saveState.getStringArrayList("pictures");
				isCheckMember = saveState.getBoolean("isCheckMember");
				isNew = saveState.getBoolean("isNew");
				isRecommend = saveState.getBoolean("isRecommend");
				name = saveState.getString("name");
				desc = saveState.getString("desc");
				stock = saveState.getString("stock");
				price = saveState.getString("price");
				wholesalePrice = saveState.getString("wholesalePrice");
				unit = saveState.getString("unit");
				good = (GoodBean) saveState.getSerializable("good");
				goodDetail = (GoodDetailBean) saveState
						.getSerializable("goodDetail");
				mainModel = (GoodModel) saveState.getSerializable("mainModel");
				tenantCategory = (ProductCategory) saveState
						.getSerializable("tenantCategory");
				fee = saveState.getString("fee");
				category = (ProductCategory) saveState
						.getSerializable("category");
				memberPrice = saveState.getString("memberPrice");
			}
		}
		// Rows are re-created by initData from modelList, so the map starts empty on every create.
		modelViewMap = new HashMap<Integer, ModelView>();
		// On a fresh start the list was just emptied, so the rank request runs then, and for an
		// edit the detail request follows it.
		if (priceList == null || priceList.size() == 0) {
			// 获取会员等级
			getRank();
		}
		// Shows the current fields now; for an edit, initData runs again when the detail arrives.
		initData();
	}

	/**
	 * Reads the platform category chosen before this screen; commit sends its id as
	 * productCategoryId.
	 */
	private void getCategory() {
		Intent intent = getIntent();
		if (intent != null) {
			category = (ProductCategory) intent.getSerializableExtra("category");
		}
	}

	/**
	 * Packs the form's instance fields into a bundle that onCreate reads back.
	 */
	public Bundle saveState() {
		Bundle outState = new Bundle();
		outState.putStringArrayList("pictures", picList);
		outState.putString("name", name);
		outState.putString("desc", desc);
		outState.putString("unit", unit);
		outState.putBoolean("isCheckMember", isCheckMember);
		outState.putString("stock", stock);
		outState.putString("price", price);
		outState.putString("wholesalePrice", wholesalePrice);
		outState.putSerializable("good", good);
		outState.putSerializable("goodDetail", goodDetail);
		outState.putSerializable("mainModel", mainModel);
		outState.putSerializable("tenantCategory", tenantCategory);
		outState.putSerializable("fee", fee);
		outState.putBoolean("isNew", isNew);
		outState.putBoolean("isRecommend", isRecommend);
		outState.putSerializable("category", category);
		outState.putString("memberPrice", memberPrice);
		return outState;
	}

	/**
	 * Copies the spec rows into the static modelList and the inputs into fields before saving, so
	 * a recreated screen can rebuild the rows from modelList.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		modelList.clear();
		for (Integer key : modelViewMap.keySet()) {
			ModelView modelView = modelViewMap.get(key);
			GoodModel model = new GoodModel();
			model.setId(modelView.id);
			model.setName(modelView.edtModel.getText().toString());
			model.setColor(modelView.edtColor.getText().toString());
			model.setPrice(modelView.edtPrice.getText().toString());
			model.setStock(modelView.edtStock.getText().toString());
			modelList.add(model);
		}
		// getInputValue also rebuilds modelList from the rows and reads the main-model or price
		// section, whichever is visible.
		getInputValue();
		outState.putBundle(KEY, saveState());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_add_model) {
			// null gives an empty row for a new specification.
			addModelView(null);
		} else if (id == R.id.img_add_pic) {
			PhotoHelper.selectPicture(this);
		} else if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_publish) {
			submit();
		} else if (id == R.id.txv_tenant_category) {
			Intent intent = new Intent();
			intent.setClass(context, SelectTenantCategoryActivity.class);
			// onActivityResult matches request code 1 to take the chosen tenant category.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void initView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		btnPublish = (Button) findViewById(R.id.btn_publish);
		btnPublish.setOnClickListener(this);
		btnAddModel = (Button) findViewById(R.id.btn_add_model);
		btnAddModel.setOnClickListener(this);
		linearModel = (LinearLayout) findViewById(R.id.linear_model);
		imgAdd = (ImageView) findViewById(R.id.img_add_pic);
		imgAdd.setOnClickListener(this);
		linearImg = (LinearLayout) findViewById(R.id.linear_img);
		linearMemberPrice = (LinearLayout) findViewById(R.id.linear_member_price);
		checkMember = (CheckBox) findViewById(R.id.check_member);
		edtName = (EditText) findViewById(R.id.edt_name);
		edtDesc = (EditText) findViewById(R.id.edt_desc);
		edtSalePrice = (EditText) findViewById(R.id.edt_sale_price);
		edtWholesalePirce = (EditText) findViewById(R.id.edt_wholesale_pirce);
		edtStock = (EditText) findViewById(R.id.edt_stock);
		edtUnit = (EditText) findViewById(R.id.edt_unit);
		// Toggling member pricing shows or hides the rank rows. Turning it on passes the current
		// memberPrice string to MemberPrice.parse together with priceList, then rebuilds one row
		// per rank, and each row shows its rank's value.
		checkMember
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isCheck) {
						isCheckMember = isCheck;
						if (isCheck) {
							linearMemberPrice.setVisibility(View.VISIBLE);
							if (priceList != null) {
								MemberPrice.parse(priceList, memberPrice);
								linearMemberPrice.removeAllViews();
								for (int i = 0; i < priceList.size(); i++) {
									addPriceView(i);
								}
							}
						} else {
							linearMemberPrice.setVisibility(View.GONE);
						}
					}
				});
		linearPrice = (LinearLayout) findViewById(R.id.linear_price);
		linearOtherInfo = (LinearLayout) findViewById(R.id.linear_other_info);
		txvTenantCategory = (TextView) findViewById(R.id.txv_tenant_category);
		txvTenantCategory.setOnClickListener(this);
		checkIsNew = (CheckBox) findViewById(R.id.check_is_new);
		checkRecommend = (CheckBox) findViewById(R.id.check_recommend);
		edtProfit = (EditText) findViewById(R.id.edt_profit);
		linearMainModel = (LinearLayout) findViewById(R.id.linear_main_model);
		edtMainModel = (EditText) findViewById(R.id.edt_main_model);
		edtMainColor = (EditText) findViewById(R.id.edt_main_color);
		edtMainPrice = (EditText) findViewById(R.id.edt_main_price);
		edtMainStock = (EditText) findViewById(R.id.edt_main_stock);
	}

	/**
	 * Adds a thumbnail to the picture row. isRemote decides whether pathName is loaded as a server
	 * image or a local file, and it also decides which list the delete button removes the picture
	 * from.
	 */
	private void addImg(String pathName, final boolean isRemote) {
		final GoodsImage img = new GoodsImage(context);
		if (isRemote) {
			img.setRemoteImage(pathName);
		} else {
			img.setImage(pathName);
		}
		img.setOnDelBtnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image view's tag serves as its path: it is matched against each remote
				// image's source, or removed from picList.
				String pathName = img.getTag();
				if (isRemote) {
					GoodImage item = null;
					for (GoodImage goodImage : remotePicUrls) {
						if (goodImage.getSource().equals(pathName)) {
							item = goodImage;
							break;
						}
					}
					if (item != null) {
						remotePicUrls.remove(item);
					}
				} else {
					picList.remove(pathName);
				}
				// After a removal the count is below the limit, so the add button shows again.
				imgAdd.setVisibility(View.VISIBLE);
				linearImg.removeView(img);
				img.hide();
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 4dp left margin separates the thumbnails.
		params.setMargins(Helper.dip2px(context, 4), 0, 0, 0);
		linearImg.addView(img, params);
	}

	@Override
	protected void initData() {
		// The other-info block shows only when an existing product is being edited.
		if (good != null) {
			linearOtherInfo.setVisibility(View.VISIBLE);
		} else {
			linearOtherInfo.setVisibility(View.GONE);
		}
		linearImg.removeAllViews();
		// Remote pictures are drawn before local ones, the same order picUrls uses on submit.
		if (remotePicUrls != null && remotePicUrls.size() > 0) {
			for (GoodImage img : remotePicUrls) {
				addImg(img.getSource(), true);
			}
		}
		if (picList != null && picList.size() > 0) {
			for (String pathName : picList) {
				addImg(pathName, false);
			}
		}
		// A product that already has 6 pictures takes no more.
		imgAdd.setVisibility(picList.size() + remotePicUrls.size() >= 6 ? View.GONE : View.VISIBLE);
		edtName.setText(name);
		edtDesc.setText(desc);
		edtUnit.setText(unit);
		edtWholesalePirce.setText(wholesalePrice);
		// If the state changes, setChecked fires the listener set in initView, which does the same
		// work as the block below.
		checkMember.setChecked(isCheckMember);
		if (isCheckMember) {
			linearMemberPrice.setVisibility(View.VISIBLE);
			if (priceList != null) {
				MemberPrice.parse(priceList, memberPrice);
				linearMemberPrice.removeAllViews();
				for (int i = 0; i < priceList.size(); i++) {
					addPriceView(i);
				}
			}
		} else {
			linearMemberPrice.setVisibility(View.GONE);
		}
		// The main-model section stands in for the plain price inputs; its editors are only given
		// non-empty values.
		if (mainModel != null) {
			linearMainModel.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(mainModel.getName())) {
				edtMainModel.setText(mainModel.getName());
			}
			if (!TextUtils.isEmpty(mainModel.getColor())) {
				edtMainColor.setText(mainModel.getColor());
			}
			if (!TextUtils.isEmpty(mainModel.getPrice())) {
				edtMainPrice.setText(mainModel.getPrice());
			}
			if (!TextUtils.isEmpty(mainModel.getStock())) {
				edtMainStock.setText(mainModel.getStock());
			}
		} else {
			linearMainModel.setVisibility(View.GONE);
		}
		// Rows are redrawn only when modelList has entries.
		if (modelList != null && modelList.size() > 0) {
			if (modelList != null && modelList.size() > 0) {
				linearModel.removeAllViews();
				for (GoodModel model : modelList) {
					addModelView(model);
				}
			}
		}
		// The plain price and stock inputs show only when there is neither a main model nor any
		// spec row, and only then are price and stock written into them.
		if (mainModel == null && modelList.size() == 0) {
			linearPrice.setVisibility(View.VISIBLE);
			edtSalePrice.setText(price);
			edtStock.setText(stock);
		} else {
			linearPrice.setVisibility(View.GONE);
		}
		if (tenantCategory != null) {
			txvTenantCategory.setText(tenantCategory.getName());
		}
		if (!TextUtils.isEmpty(fee)) {
			edtProfit.setText(fee);
		}
		checkIsNew.setChecked(isNew);
		checkRecommend.setChecked(isRecommend);
	}

	/**
	 * Inflates one member-price row for the rank at position and fills in its name and value. Both
	 * views are stored on that rank so getInputValue can read the typed price back.
	 */
	private void addPriceView(int position) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_member_price, null);
		TextView name = (TextView) view.findViewById(R.id.txv_member_name);
		EditText value = (EditText) view.findViewById(R.id.edt_member_price);
		if (priceList.get(position) != null) {
			if (!TextUtils.isEmpty(priceList.get(position).getName())) {
				name.setText(priceList.get(position).getName());
			}
			if (!TextUtils.isEmpty(priceList.get(position).getValue())) {
				value.setText(priceList.get(position).getValue());
			}
		}
		priceList.get(position).setTxvName(name);
		priceList.get(position).setEdtValue(value);
		linearMemberPrice.addView(view);
	}

	/**
	 * Adds one spec row, filled from model when one is given; adding any row hides the plain price
	 * inputs.
	 */
	private void addModelView(GoodModel model) {
		linearPrice.setVisibility(View.GONE);
		ModelView modelView = new ModelView();
		final View view = LayoutInflater.from(context).inflate(
				R.layout.layout_add_model,
				null);
		// The view id doubles as the modelViewMap key, and the remove listener looks the entry up
		// by the same value. It counts up from 1, so rows loaded in the same millisecond keep
		// their own keys and the map gives the rows in the order they were added (loaded rows,
		// which send specificationProductIds, first).
		view.setId(++modelViewId);
		modelView.edtModel = (EditText) view.findViewById(R.id.edt_model);
		modelView.edtColor = (EditText) view.findViewById(R.id.edt_color);
		modelView.edtPrice = (EditText) view.findViewById(R.id.edt_price);
		modelView.edtStock = (EditText) view.findViewById(R.id.edt_stock);
		ImageView imgRemoveModel = (ImageView) view
				.findViewById(R.id.img_remove_model);
		imgRemoveModel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linearModel.removeView(view);
				modelViewMap.remove(new Integer(view.getId()));
				// Removing the last row brings the plain price inputs back only when no detail was
				// fetched; while a fetched product is edited they stay hidden.
				if (modelViewMap.size() == 0 && goodDetail == null) {
					linearPrice.setVisibility(View.VISIBLE);
				}
			}
		});
		// A loaded row keeps its server id so commit can send it as specificationProductIds; only
		// non-empty values are copied into the editors.
		if (model != null) {
			modelView.id = model.getId();
			if (!TextUtils.isEmpty(model.getName())) {
				modelView.edtModel.setText(model.getName());
			}
			if (!TextUtils.isEmpty(model.getColor())) {
				modelView.edtColor.setText(model.getColor());
			}
			if (!TextUtils.isEmpty(model.getPrice())) {
				modelView.edtPrice.setText(model.getPrice());
			}
			if (!TextUtils.isEmpty(model.getStock())) {
				modelView.edtStock.setText(model.getStock());
			}
		}
		modelViewMap.put(view.getId(), modelView);
		linearModel.addView(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This runs before the RESULT_OK block, which never sees the case because 404 is not
		// RESULT_OK.
		if (requestCode == 6709 && resultCode == 404) {
			// a failed crop comes back with 404, not RESULT_OK
			handleCrop(resultCode, data);
		}
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PhotoHelper.REQUEST_GALLERY) {
				// 相册
				beginCrop(data.getData());
			} else if (requestCode == PhotoHelper.REQUEST_CAMERA) {
				// 照片
				beginCrop(PhotoHelper.getImageFileUri());
			} else if (requestCode == 6709) {
				// 裁剪
				handleCrop(resultCode, data);
			} else if (requestCode == 1) {
				if (data != null) {
					tenantCategory = (ProductCategory) data
							.getSerializableExtra("category");
					if (tenantCategory != null) {
						txvTenantCategory.setText(tenantCategory.getName());
					}
				}
			} else if (requestCode == 65535) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap cropBm = extras.getParcelable("data");
						if (cropBm != null) {
							// The bitmap is saved as a jpg named with the current time, in the
							// directory from StorageHelper.getAvatorDir, and then treated like any
							// local picture.
							String file = StorageHelper.getAvatorDir(this)
									+ File.separator + "Avator_"
									+ System.currentTimeMillis() + ".jpg";
							ImageHelper.saveBitmap(file, cropBm, true);
							picList.add(file);
							addImg(file, false);
							// The add button hides once 6 pictures exist, remote ones included.
							if (picList.size() + remotePicUrls.size() >= 6) {
								imgAdd.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
		// The super call comes only after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts a square crop of source into a cache file named by the current time in milliseconds;
	 * onActivityResult takes the result as request 6709.
	 */
	private void beginCrop(Uri source) {
		Uri destination = Uri.fromFile(new File(getCacheDir(), String
				.valueOf(System.currentTimeMillis())));
		Crop.of(source, destination).asSquare().start(this);
	}

	/**
	 * On success, the cropped file's path becomes a local picture and the add button hides at 6
	 * pictures; on result code 404, the crop error's message is shown.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			// 剪切图片返回
			final Uri uri = Crop.getOutput(result);
			String pathName = uri.getPath();
			picList.add(pathName);
			addImg(pathName, false);
			if (picList.size() + remotePicUrls.size() >= 6) {
				imgAdd.setVisibility(View.GONE);
			}
		} else if (resultCode == 404) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the file behind uri into the image directory under a time-based jpg name and adds the
	 * copy to picList. Returns the copy's path, or an empty string when the source file does not
	 * exist.
	 */
	private String savePic(Uri uri) {
		String fileName = "";
		// 获取图片路径
		File file = new File(uri.getPath());
		if (file.exists()) {
			// 将图片拷贝到外部存储
			File dst = new File(StorageHelper.getImageDir(context)
					+ File.separator + System.currentTimeMillis() + ".jpg");
			Log.d("lhs", "dest = " + dst.getPath());
			fileChannelCopy(file, dst);
			picList.add(dst.getPath());
			return dst.getPath();
		}
		return fileName;
	}

	/**
	 * Copies src to dst in one channel transfer of src's full size; the streams and channels are
	 * closed in the finally block, and an IOException is only printed.
	 */
	public void fileChannelCopy(File src, File dst) {

		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			try {
				inStream = new FileInputStream(src);
				outStream = new FileOutputStream(dst);
				inChannel = inStream.getChannel();
				outChannel = outStream.getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} finally {
				inStream.close();
				inChannel.close();
				outStream.close();
				outChannel.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies every input into the instance fields and rebuilds modelList. validate, commit and
	 * saveState read only those fields, so this must run before them.
	 */
	private void getInputValue() {
		name = edtName.getText().toString();
		unit = edtUnit.getText().toString();
		desc = edtDesc.getText().toString();
		wholesalePrice = edtWholesalePirce.getText().toString();
		// Each rank's price is read from the editor stored by addPriceView, written back into the
		// rank with setValue and put into a JSONObject keyed by the rank id; memberPrice becomes
		// Gson's serialization of that object.
		if (isCheckMember) {
			JSONObject member = new JSONObject();
			String memberId;
			for (int i = 0; i < priceList.size(); i++) {
				memberId = priceList.get(i).getId();
				String value = priceList.get(i).getEdtValue().getText()
						.toString();
				priceList.get(i).setValue(value);
				try {
					member.put(memberId, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			memberPrice = new Gson().toJson(member);
		}
		// Price and stock come from whichever section is visible; when neither is visible, they
		// keep their earlier values.
		if (linearMainModel.getVisibility() == View.VISIBLE) {
			if (mainModel == null) {
				mainModel = new GoodModel();
			}
			mainModel.setName(edtMainModel.getText().toString());
			mainModel.setColor(edtMainColor.getText().toString());
			mainModel.setPrice(edtMainPrice.getText().toString());
			mainModel.setStock(edtMainStock.getText().toString());
			price = edtMainPrice.getText().toString();
			stock = edtMainStock.getText().toString();
		} else if (linearPrice.getVisibility() == View.VISIBLE) {
			price = edtSalePrice.getText().toString();
			stock = edtStock.getText().toString();
		}
		// modelList follows the map's iteration order, which validate uses for its row numbers and
		// commit for its row order.
		modelList.clear();
		for (Integer key : modelViewMap.keySet()) {
			ModelView modelView = modelViewMap.get(key);
			GoodModel model = new GoodModel();
			model.setId(modelView.id);
			model.setName(modelView.edtModel.getText().toString());
			model.setColor(modelView.edtColor.getText().toString());
			model.setPrice(modelView.edtPrice.getText().toString());
			model.setStock(modelView.edtStock.getText().toString());
			modelList.add(model);
		}
		fee = edtProfit.getText().toString();
		isNew = checkIsNew.isChecked();
		isRecommend = checkRecommend.isChecked();
	}

	/**
	 * Checks the fields filled by getInputValue in screen order and shows a message for the first
	 * problem it finds; returns false in that case and true otherwise.
	 */
	private boolean validate() {

		if (TextUtils.isEmpty(name)) {
			Helper.showMsg(context, "请输入商品名称");
			return false;
		}
		if (TextUtils.isEmpty(unit)) {
			Helper.showMsg(context, "请输入商品单位");
			return false;
		}
		// mainModel is non-null here, because getInputValue creates it whenever its section is
		// visible.
		if (linearMainModel.getVisibility() == View.VISIBLE) {
			if (TextUtils.isEmpty(mainModel.getName())) {
				Helper.showMsg(context, "请输入型号");
				return false;
			}
			if (TextUtils.isEmpty(mainModel.getPrice())) {
				Helper.showMsg(context, "请输入价格");
				return false;
			}
			if (TextUtils.isEmpty(mainModel.getStock())) {
				Helper.showMsg(context, "请输入库存");
				return false;
			}
		} else if (linearPrice.getVisibility() == View.VISIBLE) {
			if (TextUtils.isEmpty(price)) {
				Helper.showMsg(context, "请输入商品价格");
				return false;
			}
			if (TextUtils.isEmpty(stock)) {
				Helper.showMsg(context, "请输入商品库存");
				return false;
			}
		}
		// i numbers the rows from 1 for the messages; count tallies the rows that have a color.
		int i = 1;
		int count = 0;
		for (GoodModel model : modelList) {
			String name = model.getName();
			String color = model.getColor();
			String price = model.getPrice();
			String stock = model.getStock();
			if (TextUtils.isEmpty(name)) {
				Helper.showMsg(context, "请输入第" + i + "种规格的名称");
				return false;
			}

			if (!TextUtils.isEmpty(color)) {
				count++;
			}

			if (TextUtils.isEmpty(price)) {
				Helper.showMsg(context, "请输入第" + i + "种规格的价格");
				return false;
			}
			if (TextUtils.isEmpty(stock)) {
				Helper.showMsg(context, "请输入第" + i + "种规格的库存");
				return false;
			}
			i++;
		}
		
		// When the main model has a color, every row must have one too: for example, 3 rows with 2
		// colors give count 2 against size 3 and fail. Without a main model, isNeedColor keeps its
		// previous value.
		if (mainModel != null) {
			if (!TextUtils.isEmpty(mainModel.getColor())) {
				isNeedColor = true;
				if (count != modelList.size()) {
					Helper.showMsg(context, "请正确填写规格");
					return false;
				}
			} else {
				isNeedColor = false;
			}
		}

		return true;
	}

	/**
	 * Builds the save or update form from the fields and picUrls and queues it. On a parsed status
	 * the message is shown, and the screen closes only when the status type is success.
	 */
	private void commit() {
		String url = "";
		if (good == null) {
			url = Configs.host + "ajax/member/product/save.jhtml";
		} else {
			url = Configs.host + "ajax/member/product/update.jhtml";
		}
		RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url,
				new BaseHandler() {

					@Override
					protected void handleConnect() {
					}

					@Override
					protected void handleSuccess(String data) {
						Status status = Status.parse(data);
						if (status != null) {
							Helper.showMsg(context, status.getContent());
							if (status.getType().equals("success")) {
								finish();
							}
						} else {
							Helper.showMsg(context, "保存失败，请重试");
						}
					}

					@Override
					protected void handleFail() {
						Helper.showMsg(context, "保存失败，请重试");
					}
				});
		// The cases fall through, so a size of n sends images n-1 down to 0; for example, 3 sends
		// indices 2, 1 and 0. A size of 0 or above 6 sends none, and only non-empty values are
		// sent.
		int sizeOfPic = picUrls.size();
		switch (sizeOfPic) {
		case 6:
			if (!TextUtils.isEmpty(picUrls.get(5).getSource())) {
				task.setParameter("productImages[5].source", picUrls.get(5)
						.getSource());
			}
			if (!TextUtils.isEmpty(picUrls.get(5).getLarge())) {
				task.setParameter("productImages[5].large", picUrls.get(5)
						.getLarge());
			}
			if (!TextUtils.isEmpty(picUrls.get(5).getMedium())) {
				task.setParameter("productImages[5].medium", picUrls.get(5)
						.getMedium());
			}
			if (!TextUtils.isEmpty(picUrls.get(5).getThumbnail())) {
				task.setParameter("productImages[5].thumbnail", picUrls.get(5)
						.getThumbnail());
			}
			if (!TextUtils.isEmpty(picUrls.get(5).getLocal())) {
				task.setParameter("productImages[5].local", picUrls.get(5)
						.getLocal());
			}
			if (!TextUtils.isEmpty(picUrls.get(5).getTitle())) {
				task.setParameter("productImages[5].title", picUrls.get(5)
						.getTitle());
			}
		case 5:
			if (!TextUtils.isEmpty(picUrls.get(4).getSource())) {
				task.setParameter("productImages[4].source", picUrls.get(4)
						.getSource());
			}
			if (!TextUtils.isEmpty(picUrls.get(4).getLarge())) {
				task.setParameter("productImages[4].large", picUrls.get(4)
						.getLarge());
			}
			if (!TextUtils.isEmpty(picUrls.get(4).getMedium())) {
				task.setParameter("productImages[4].medium", picUrls.get(4)
						.getMedium());
			}
			if (!TextUtils.isEmpty(picUrls.get(4).getThumbnail())) {
				task.setParameter("productImages[4].thumbnail", picUrls.get(4)
						.getThumbnail());
			}
			if (!TextUtils.isEmpty(picUrls.get(4).getLocal())) {
				task.setParameter("productImages[4].local", picUrls.get(4)
						.getLocal());
			}
			if (!TextUtils.isEmpty(picUrls.get(4).getTitle())) {
				task.setParameter("productImages[4].title", picUrls.get(4)
						.getTitle());
			}
		case 4:
			if (!TextUtils.isEmpty(picUrls.get(3).getSource())) {
				task.setParameter("productImages[3].source", picUrls.get(3)
						.getSource());
			}
			if (!TextUtils.isEmpty(picUrls.get(3).getLarge())) {
				task.setParameter("productImages[3].large", picUrls.get(3)
						.getLarge());
			}
			if (!TextUtils.isEmpty(picUrls.get(3).getMedium())) {
				task.setParameter("productImages[3].medium", picUrls.get(3)
						.getMedium());
			}
			if (!TextUtils.isEmpty(picUrls.get(3).getThumbnail())) {
				task.setParameter("productImages[3].thumbnail", picUrls.get(3)
						.getThumbnail());
			}
			if (!TextUtils.isEmpty(picUrls.get(3).getLocal())) {
				task.setParameter("productImages[3].local", picUrls.get(3)
						.getLocal());
			}
			if (!TextUtils.isEmpty(picUrls.get(3).getTitle())) {
				task.setParameter("productImages[3].title", picUrls.get(3)
						.getTitle());
			}
		case 3:
			if (!TextUtils.isEmpty(picUrls.get(2).getSource())) {
				task.setParameter("productImages[2].source", picUrls.get(2)
						.getSource());
			}
			if (!TextUtils.isEmpty(picUrls.get(2).getLarge())) {
				task.setParameter("productImages[2].large", picUrls.get(2)
						.getLarge());
			}
			if (!TextUtils.isEmpty(picUrls.get(2).getMedium())) {
				task.setParameter("productImages[2].medium", picUrls.get(2)
						.getMedium());
			}
			if (!TextUtils.isEmpty(picUrls.get(2).getThumbnail())) {
				task.setParameter("productImages[2].thumbnail", picUrls.get(2)
						.getThumbnail());
			}
			if (!TextUtils.isEmpty(picUrls.get(2).getLocal())) {
				task.setParameter("productImages[2].local", picUrls.get(2)
						.getLocal());
			}
			if (!TextUtils.isEmpty(picUrls.get(2).getTitle())) {
				task.setParameter("productImages[2].title", picUrls.get(2)
						.getTitle());
			}
		case 2:
			if (!TextUtils.isEmpty(picUrls.get(1).getSource())) {
				task.setParameter("productImages[1].source", picUrls.get(1)
						.getSource());
			}
			if (!TextUtils.isEmpty(picUrls.get(1).getLarge())) {
				task.setParameter("productImages[1].large", picUrls.get(1)
						.getLarge());
			}
			if (!TextUtils.isEmpty(picUrls.get(1).getMedium())) {
				task.setParameter("productImages[1].medium", picUrls.get(1)
						.getMedium());
			}
			if (!TextUtils.isEmpty(picUrls.get(1).getThumbnail())) {
				task.setParameter("productImages[1].thumbnail", picUrls.get(1)
						.getThumbnail());
			}
			if (!TextUtils.isEmpty(picUrls.get(1).getLocal())) {
				task.setParameter("productImages[1].local", picUrls.get(1)
						.getLocal());
			}
			if (!TextUtils.isEmpty(picUrls.get(1).getTitle())) {
				task.setParameter("productImages[1].title", picUrls.get(1)
						.getTitle());
			}
		// For the first image, the literal text null is skipped as well.
		case 1:
			if (!TextUtils.isEmpty(picUrls.get(0).getSource())
					&& !picUrls.get(0).getSource().equals("null")) {
				task.setParameter("productImages[0].source", picUrls.get(0)
						.getSource());
			}
			if (!TextUtils.isEmpty(picUrls.get(0).getLarge())
					&& !picUrls.get(0).getLarge().equals("null")) {
				task.setParameter("productImages[0].large", picUrls.get(0)
						.getLarge());
			}
			if (!TextUtils.isEmpty(picUrls.get(0).getMedium())
					&& !picUrls.get(0).getMedium().equals("null")) {
				task.setParameter("productImages[0].medium", picUrls.get(0)
						.getMedium());
			}
			if (!TextUtils.isEmpty(picUrls.get(0).getThumbnail())
					&& !picUrls.get(0).getThumbnail().equals("null")) {
				task.setParameter("productImages[0].thumbnail", picUrls.get(0)
						.getThumbnail());
			}
			if (!TextUtils.isEmpty(picUrls.get(0).getLocal())
					&& !picUrls.get(0).getLocal().equals("null")) {
				task.setParameter("productImages[0].local", picUrls.get(0)
						.getLocal());
			}
			if (!TextUtils.isEmpty(picUrls.get(0).getTitle())
					&& !picUrls.get(0).getTitle().equals("null")) {
				task.setParameter("productImages[0].title", picUrls.get(0)
						.getTitle());
			}
		default:
		}

		// id and full_name are sent only when a detail was fetched.
		if (goodDetail != null) {
			task.setParameter("id", goodDetail.getId());
			task.setParameter("full_name", goodDetail.getFullName());
		}
		task.setParameter("name", name);
		task.setParameter("unit", unit);
		task.setParameter("descriptionapp", desc);
		// category must be set here, from the intent, the saved state or the detail.
		task.setParameter("productCategoryId", category.getId() + "");
		if (tenantCategory != null) {
			task.setParameter("productCategoryTenantId", tenantCategory.getId()
					+ "");
		}
		// An empty price, stock or wholesale price is sent as 0.
		if (!TextUtils.isEmpty(price)) {
			task.setParameter("price", price);
		} else {
			task.setParameter("price", "0");
		}

		if (!TextUtils.isEmpty(stock)) {
			task.setParameter("stock", stock);
		} else {
			task.setParameter("stock", "0");
		}

		if (!TextUtils.isEmpty(wholesalePrice)) {
			task.setParameter("wholePrice", wholesalePrice);
		} else {
			task.setParameter("wholePrice", "0");
		}
		String value;
		// Rank prices are numbered from 1 in priceList order, and empty ones are sent as 0.
		if (isCheckMember) {
			for (int i = 0; i < priceList.size(); i++) {
				value = priceList.get(i).getValue();
				if (TextUtils.isEmpty(value)) {
					value = "0";
				}
				task.setParameter("memberPrice_" + (i + 1), value);
			}
		}

		task.setParameter("barcode", "");
		if (!TextUtils.isEmpty(fee)) {
			task.setParameter("fee", fee);
		} else {
			task.setParameter("fee", "0");
		}
		// Fixed values for fields this screen does not edit.
		task.setParameter("minReserve", "1");
		task.setParameter("brandId", "");
		task.setParameter("isMarketable", true + "");
		task.setParameter("_isMarketable", true + "");
		task.setParameter("isList", true + "");
		task.setParameter("_isList", true + "");
		task.setParameter("_isTop", false + "");
		task.setParameter("_isGift", false + "");
		task.setParameter("memo", "");
		task.setParameter("type", "0");
		task.setParameter("introduction", "");
		// Each checked flag sets tagIds. With both checked, the second call applies in whatever
		// way setParameter treats a repeated name.
		if (isNew) {
			task.setParameter("tagIds", "2");
		}
		if (isRecommend) {
			task.setParameter("tagIds", "5");
		}

		// specificationIds is set to 1 when any spec exists, and set again to 2 when isNeedColor
		// holds, matching specification_1 and specification_2 below.
		if (modelViewMap.size() > 0 || mainModel != null) {
			task.setParameter("specificationIds", "1");
			if(isNeedColor) {
				task.setParameter("specificationIds", "2");
			}
		}
		
		// The main model goes first, using the detail's id as its product id; each row then sets
		// the same parameter names, and rows without an id send no specificationProductIds.
		if (mainModel != null) {
			task.setParameter("specificationProductIds", goodDetail.getId());
			task.setParameter("specification_1", mainModel.getName());
			if(isNeedColor){
				task.setParameter("specification_2", mainModel.getColor());
			}
			task.setParameter("specification_price", mainModel.getPrice());
			task.setParameter("specification_stock", mainModel.getStock());
		}
		
		String id, model, color, mPrice, mStock;
		for (GoodModel goodModel : modelList) {
			id = goodModel.getId();
			model = goodModel.getName();
			color = goodModel.getColor();
			mPrice = goodModel.getPrice();
			mStock = goodModel.getStock();
			if (!TextUtils.isEmpty(id)) {
				task.setParameter("specificationProductIds", id);
			}
			task.setParameter("specification_1", model);
			if(isNeedColor){
				task.setParameter("specification_2", color);
			}
			task.setParameter("specification_price", mPrice);
			task.setParameter("specification_stock", mStock);
		}
		addRequest(task);
	}

	/**
	 * Uploads the picture at index and, on a parsed reply, adds an image to picUrls that carries
	 * only its local value. It then uploads the next picture, or calls commit after the last one,
	 * so pictures go one at a time in picList order.
	 */
	private void uploadImage(final int index, String pic) {
		ProgressHelper.getInstance().show(context,
				"正在上传第" + (index + 1) + "张图片", false);
		String url = Configs.host + "ajax/member/product/upload.jhtml";
		UploadImageTask task = new UploadImageTask(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				ProgressHelper.getInstance().cancel();
				String re = msg.obj.toString();
				if (!TextUtils.isEmpty(re)) {
					ProductImage img = ProductImage.parse(re);
					if (img != null) {
						GoodImage goodImage = new GoodImage();
						goodImage.setLocal(img.getLocal());
						picUrls.add(goodImage);
						int next = index + 1;
						if (next < picList.size()) {
							String pic = picList.get(next);
							uploadImage(next, pic);
						} else {
							commit();
						}
					} else {
						// A failed upload stops the chain without calling commit; submit rebuilds
						// picUrls the next time it runs.
						Helper.showMsg(context, "上传图片失败");
					}
				} else {
					Helper.showMsg(context, "上传图片失败");
				}
			}
		});
		task.execute(url, pic);
	}

	/**
	 * Starts publishing. picUrls begins with the remote images, and input is read and checked.
	 * Local pictures are uploaded before commit, or commit runs at once when only remote pictures
	 * exist; at least one picture is required.
	 */
	private void submit() {
		picUrls = new ArrayList<GoodImage>();
		if (remotePicUrls != null) {
			picUrls.addAll(remotePicUrls);
		}
		getInputValue();
		if (validate()) {
			if (picList.size() > 0) {
				uploadImage(0, picList.get(0));
			} else if (picUrls.size() > 0) {
				commit();
			} else {
				Helper.showMsg(context, "请至少上传一张商品图片");
			}
		}
	}

	/**
	 * Fetches the product being edited and loads it into the fields, replacing the pictures, main
	 * model and spec rows, then redraws the form with initData; a failure closes the screen.
	 */
	private void getGoodsDetail() {
		String url = Configs.host + "ajax/member/product/detail/"
				+ good.getId() + ".jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				ProgressHelper.getInstance().cancel();
				goodDetail = GoodDetailBean.parse(data);
				if (goodDetail != null) {
					name = goodDetail.getName();
					desc = goodDetail.getDescriptionapp();
					unit = goodDetail.getUnit();
					price = goodDetail.getPrice();
					stock = goodDetail.getStock();
					wholesalePrice = goodDetail.getWholePrice();
					memberPrice = goodDetail.getMemberPrices();
					// Member pricing counts as on whenever the product's member price string is
					// non-empty.
					if (TextUtils.isEmpty(memberPrice)) {
						isCheckMember = false;
					} else {
						isCheckMember = true;
					}
					remotePicUrls = new ArrayList<GoodImage>();
					remotePicUrls
							.addAll(goodDetail.getProductImages());
					// Local picks are dropped because the detail defines the pictures.
					picList = new ArrayList<String>();
					category = goodDetail.getProductCategory();
					tenantCategory = goodDetail.getProductCategoryTenant();
					// The first specification value becomes the main model's name, and a second
					// one its color; price and stock are the product's own.
					if (goodDetail.getSpecificationValues() != null
							&& goodDetail.getSpecificationValues().size() > 0) {
						mainModel = new GoodModel();
						mainModel.setId(goodDetail.getId());
						mainModel.setName(goodDetail
								.getSpecificationValues().get(0).getName());
						if(goodDetail.getSpecificationValues().size() > 1) {
							mainModel.setColor(goodDetail
									.getSpecificationValues().get(1).getName());
						}
						mainModel.setPrice(goodDetail.getPrice());
						mainModel.setStock(goodDetail.getStock());
					}
					// modelList was just emptied, so the size check always passes. Each product
					// becomes one row, whose name and color come from its first two specification
					// values when present.
					modelList = new ArrayList<GoodModel>();
					if (goodDetail.getProducts() != null
							&& goodDetail.getProducts().size() > 0
							&& modelList.size() == 0) {
						for (SpecificationsProductBean product : goodDetail
								.getProducts()) {
							GoodModel model = new GoodModel();
							model.setId(product.getId());
							if(product.getSpecificationValues().size() > 0) {
								model.setName(product
										.getSpecificationValues().get(0).getName());
							}
							if(product.getSpecificationValues().size() > 1) {
								model.setColor(product
										.getSpecificationValues().get(1).getName());
							}
							model.setPrice(product.getPrice());
							model.setStock(product.getStock());
							modelList.add(model);
						}
					}
					fee = goodDetail.getFee();
					initData();
				}
			}

			@Override
			protected void handleFail() {
				Helper.showMsg(context, "获取商品详情失败,请重试！");
				ProgressHelper.getInstance().cancel();
				finish();
			}

			@Override
			protected void handleConnect() {
			}
		});
		addRequest(task);
	}

	/**
	 * Fetches the member ranks into priceList behind a progress dialog. When editing, the detail
	 * request follows and closes the dialog; otherwise the dialog closes here. A failure closes
	 * the screen.
	 */
	private void getRank() {
		String url = Configs.host + "ajax/member/product/member/rank.jhtml";
		RequestDataTask task = new RequestDataTask(url, new BaseHandler() {
			@Override
			protected void handleSuccess(String data) {
				priceList = MemberPrice.parse(data);
				if (good != null) {
					getGoodsDetail();
				} else {
					ProgressHelper.getInstance().cancel();
				}
			}

			@Override
			protected void handleConnect() {
				ProgressHelper.getInstance().show(context, false);
			}

			@Override
			protected void handleFail() {
				Helper.showMsg(context, "获取会员等级失败,请重试！");
				ProgressHelper.getInstance().cancel();
				finish();
			}
		});
		addRequest(task);
	}
}
