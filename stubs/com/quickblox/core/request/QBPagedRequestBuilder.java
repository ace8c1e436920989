// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-core).
package com.quickblox.core.request;

/** Which page of a list to fetch; pages start at 1. */
public class QBPagedRequestBuilder {
    private int page = 1;
    private int perPage = 10;

    public QBPagedRequestBuilder setPage(int page) {
        this.page = page;
        return this;
    }

    public QBPagedRequestBuilder setPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }
}
