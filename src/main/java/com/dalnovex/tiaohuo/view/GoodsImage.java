/*
 * Thumbnail with a delete button whose inner ImageView remembers, in its tag, the path of the
 * image it shows. The setImage and setRemoteImage methods show the thumbnail area and load the
 * image, and hide clears the remembered path to "" so that getTag tells a shown image from a
 * removed one.
 */
package com.dalnovex.tiaohuo.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.http.ImageManager;

public class GoodsImage extends FrameLayout {

    private RelativeLayout relativeImg;

    private ImageView img;
    private ImageView imgDel;

    private Context context;

    public GoodsImage(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public GoodsImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_image, this);
        relativeImg = (RelativeLayout) findViewById(R.id.relative_img);

        img = (ImageView) findViewById(R.id.img);
        imgDel = (ImageView) findViewById(R.id.img_del);
        imgDel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The default delete action; setOnDelBtnClick replaces it, so a custom listener
                // must call hide itself if the thumbnail should disappear.
                hide();
            }
        });
    }

    public ImageView getImageView(){
        return img;
    }

    public void setOnDelBtnClick(OnClickListener l) {
        imgDel.setOnClickListener(l);
    }

    /**
     * A URI-loaded image does not set the tag, so getTag keeps its previous value.
     */
    public void setImage(Uri uri) {
        relativeImg.setVisibility(View.VISIBLE);
        img.setImageURI(uri);
    }

    public void setImage(String pathName) {
        relativeImg.setVisibility(View.VISIBLE);
        ImageManager.from(context).displayImage(img, pathName, -1, 80, 80);
        setTag(pathName);
    }

    /**
     * Identical to setImage(String).
     */
    public void setRemoteImage(String pathName) {
        relativeImg.setVisibility(View.VISIBLE);
        ImageManager.from(context).displayImage(img, pathName, -1, 80, 80);
        setTag(pathName);
    }

    /**
     * Overloads View.setTag for String arguments and stores the value on the inner ImageView, not
     * on this layout.
     */
    public void setTag(String path) {
        img.setTag(path);
    }

    /**
     * Overrides View.getTag with a String result, so any caller of getTag on this view gets the
     * image path or "" after hide.
     */
    public String getTag() {
        return (String) img.getTag();
    }

    public void show() {
        relativeImg.setVisibility(View.VISIBLE);
    }

    public void hide() {
        relativeImg.setVisibility(View.GONE);
        img.setTag("");
    }

}
