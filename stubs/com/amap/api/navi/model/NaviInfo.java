/* Stand-in for the AMap navigation SDK (outside code, not served): the state of the running navigation (next turn, distances). The
 * callers only pass it through AMapNaviListener. */
package com.amap.api.navi.model;

public class NaviInfo {
}
