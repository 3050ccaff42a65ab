/*
 * Plain holder for an order id, a car id and an int status; the ids are long, unlike in
 * LoopOrderStatus.
 */
package com.soltelix.mtpc.passenger.model;

public class OrderPollStatus {

    public OrderPollStatus() {
    }

    public long orderId;

    public long carId;

    public int status;

}
