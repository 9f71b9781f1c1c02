/*
 * Posts a runnable to a view so it runs on the next animation frame, through the
 * View.postOnAnimation call added in API 16.
 */
package com.dalnovex.tiaohuo.ui.chat.view.photoview;

import android.annotation.TargetApi;
import android.view.View;

/**
 * <pre>
 * 支持版本：16 及以上
 * </pre>
 */
@TargetApi(16)
public class SDK16 {
	
    public static void postOnAnimation(View view, Runnable r) {
        view.postOnAnimation(r);
    }
}
