/*
 * Holds one user line of user.map, with user name, host, password, data service and an optional
 * preferred site, all fixed at construction.
 */
package org.soltavex.myosotis.configuration;

/**
 * This class defines a user map item.
 */

public class UserMapItem
{
    private final String userName;
    private final String host;
    private final String password;
    private final String dataServiceName;
    private final String preferredSite;

    /**
     * Creates a new user map item.
     */
    public UserMapItem(String userName, String host, String password, String dataServiceName, String preferredSiteParam)
    {
        this.userName = userName;
        this.host = host;
        this.password = password;
        this.dataServiceName = dataServiceName;
        this.preferredSite = preferredSiteParam;
    }

    /**
     * @return Returns the userName.
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @return Returns the dataServiceName.
     */
    public String getDataServiceName()
    {
        return dataServiceName;
    }

    public String getHost()
    {
        return host;
    }

    public String getPreferredSite()
    {
        return preferredSite;
    }

    public String toString()
    {
        // The password is always printed as xxx; the affinity part appears only when a preferred
        // site was given.
        return "user=" + userName + ", host=" + host + ", password=xxx, data service=" + dataServiceName
                + (preferredSite != null ? ", affinity=" + preferredSite : "");
    }

    public boolean isEmpty()
    {
        // True only when user name, host, password and data service are all null or empty; the
        // preferred site is ignored.
        return (userName == null || userName.length() == 0) && (host == null || host.length() == 0)
                && (password == null || password.length() == 0) && (dataServiceName == null || dataServiceName.length() == 0);

    }
}
