/*
 * Six content kinds; get(n) returns the constant with ordinal n, so 0 gives text.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
	text, image, voice, location, video, custom;
    public static ContentType get(int position){
        return ContentType.values()[position];
    }
}
