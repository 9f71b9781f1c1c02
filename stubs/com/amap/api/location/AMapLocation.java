/* Stand-in for the AMap location SDK (outside code, not served): one location fix with its
 * address parts and error. Extras hold "citycode" and "desc". */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	private AMapLocException exception = new AMapLocException();
	private String province;
	private String city;
	private String district;
	private String road;
	private String street;
	private String address;
	private String adCode;
	private String poiName;

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	void setAMapException(AMapLocException e) {
		exception = e;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getRoad() {
		return road;
	}

	public String getStreet() {
		return street;
	}

	public String getAddress() {
		return address;
	}

	public String getAdCode() {
		return adCode;
	}

	public String getPoiName() {
		return poiName;
	}

	void setPlace(String province, String city, String district, String road, String street,
			String address, String adCode, String poiName) {
		this.province = province;
		this.city = city;
		this.district = district;
		this.road = road;
		this.street = street;
		this.address = address;
		this.adCode = adCode;
		this.poiName = poiName;
	}
}
