package com.dalnovex.tiaohuo.model;

/**
 * A community (service centre) an address belongs to: the community record of
 * ajax/community/getbyLocation.jhtml, whose fields and parser CenterAddressBean holds.
 */
public class CommunityBean extends CenterAddressBean {
	private static final long serialVersionUID = 1L;
}
