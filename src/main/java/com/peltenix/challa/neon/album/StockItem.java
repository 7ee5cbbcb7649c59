/*
 * Holds a stock file's storage path and its sort order, and compares items by order, lowest first,
 * so sorting a list puts negative orders ahead. Comparing with anything but a StockItem throws
 * ClassCastException.
 */
package com.peltenix.challa.neon.album;

public class StockItem implements Comparable {
    private int order;
    private String path;

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int compareTo(Object t1) {
        StockItem stockItem = (StockItem)t1;

        if(this.order < stockItem.order)
            return -1;
        else if(this.order > stockItem.order)
            return 1;

        return 0;
    }

    public String getPath() {
        return path;
    }

    public int getOrder() {
        return order;
    }
}
