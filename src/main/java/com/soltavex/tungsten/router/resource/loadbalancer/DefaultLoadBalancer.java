/*
 * Always sends requests to a master and ignores the slaves, the session and the URL.
 */
package com.soltavex.tungsten.router.resource.loadbalancer;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.router.jdbc.TSRSession;

import java.util.ArrayList;

public class DefaultLoadBalancer extends DataSourceLoadBalancer

{

    @Override
    public DataSource getDataSource(ArrayList<DataSource> masterDsList,
            ArrayList<DataSource> slaveDsList, TSRSession session, boolean waitIfUnavailable, int waitIfUnavailableTimeout , RouterURL url)
    {
        // Returns null when no master in the list is available.
        return getMaster(masterDsList);
    }

}
