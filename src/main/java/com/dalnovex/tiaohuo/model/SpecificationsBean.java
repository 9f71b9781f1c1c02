/*
 * Empty serializable type with no fields or methods of its own.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

public class SpecificationsBean implements Serializable {
}
