/* Stand-in for the AMap navigation SDK (outside code, not served): a location reported by the running navigation. The
 * callers only pass it through AMapNaviListener. */
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
