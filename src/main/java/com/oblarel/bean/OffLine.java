/*
 * A plain holder that links a download record's id, timestamps and status to its trip, route and
 * offline route.
 */
package com.oblarel.bean;

import com.oblarel.net.bean.NetRouteMap;

public class OffLine {

    /**
     * 下载对象id
     */
    public long id;
    public OffLineTrip trip;
    public NetRouteMap route;

    public long createTime;
    public long updateTime;
    public int status;
    public OfflineRoute offlineRoute;

}
