/*
 * Extends an order detail line with the fee, order string and status values of a transaction
 * record.
 */
package com.melbevo.nursehome.userapp.entity;

public class TransactionItemEntity extends OrderDetailEntity{

    private static final long serialVersionUID = 1L;
    float fee;
    String orderString;
    int orderStatus = -1;//服务的状态
    /**
     * These fields hide the inherited ones of the same name; starting at -1 means an item with no
     * status set shows an empty label.
     */
    int status = -1;//支付状态
    String statusStr;

    /**
     * Overriding both accessors routes status through this class's own field, so these accessors
     * never read or write the inherited OrderDetailEntity status.
     */
    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    public int getOrderStatus() {
	return orderStatus;
    }
    public void setOrderStatus(int orderStatus) {
	this.orderStatus = orderStatus;
    }

    public float getFee() {
        return fee;
    }

    public void setFee(float fee) {
        this.fee = fee;
    }

    public String getOrderString() {
        return orderString;
    }

    public void setOrderString(String orderString) {
        this.orderString = orderString;
    }
    public String getStatusStr() {
        String payState = "";
        switch (status){
            case 0:
                payState = "未付";
                break;
            case 1:
                payState = "已付";
                break;
            case 2:
                payState = "已撤销";
                break;
            case 3:
                payState = "已退款";
                break;
            case 4:
                payState = "支付失败";
                break;
        }
        return payState;
    }
}
