/*
 * Holds a list of OrderStatus orders, a boxed Long lastPosition that can be null, and an int
 * totalCount.
 */
package com.soltelix.mtpc.passenger.model;

import java.util.List;

public class OrderList {

    /**
     * 订单列表
     */
    public List<OrderStatus> orders;

    /**
     * ID最大值
     */
    public Long lastPosition;

    public int totalCount;

}
