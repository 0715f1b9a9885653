/*
 * Holds one page of transaction results: the page count, the current page index, the items on that
 * page as TransactionItemEntity objects and an order fee figure. It only stores these values and
 * does no paging or summing itself.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;
import java.util.List;

public class TransactionEntity implements Serializable{
    private static final long serialVersionUID = 1L;
    int pageCount;
    int pageindex;
    List<TransactionItemEntity> transactionItems;
    float orderFee;

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPageindex() {
        return pageindex;
    }

    public void setPageindex(int pageindex) {
        this.pageindex = pageindex;
    }

    public float getOrderFee() {
        return orderFee;
    }

    public void setOrderFee(float orderFee) {
        this.orderFee = orderFee;
    }

    public List<TransactionItemEntity> getTransactionItems() {
        return transactionItems;
    }

    public void setTransactionItems(List<TransactionItemEntity> transactionItems) {
        this.transactionItems = transactionItems;
    }

}
