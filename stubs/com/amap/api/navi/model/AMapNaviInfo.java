/* Stand-in for the AMap navigation SDK (outside code, not served): guidance information of the running navigation. The
 * callers only pass it through AMapNaviListener. */
package com.amap.api.navi.model;

public class AMapNaviInfo {
}
