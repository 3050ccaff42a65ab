/*
 * Holds a list of Coupon items together with an int totalCount, with no logic of its own.
 */
package com.soltelix.mtpc.passenger.model;

import java.util.List;

public class CouponList {
	/**
	 * 优惠券集合
	 */
	public List<Coupon> items;
	
	/**
	 * 该用户所有优惠券
	 */
	public int totalCount;
}
