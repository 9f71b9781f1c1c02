/*
 * Serializable type with no fields or methods beyond its serial version.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

public class MemberPriceBean implements Serializable {
	private static final long serialVersionUID = -5039058281929926981L;

}
