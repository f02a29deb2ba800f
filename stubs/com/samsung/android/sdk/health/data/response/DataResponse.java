/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.response;

import java.util.List;

/** One page of results; the page token is null on the last page. */
public final class DataResponse<T> {
    private final List<T> dataList;
    private final String pageToken;

    public DataResponse(List<T> dataList, String pageToken) {
        this.dataList = dataList;
        this.pageToken = pageToken;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public String getPageToken() {
        return pageToken;
    }
}
