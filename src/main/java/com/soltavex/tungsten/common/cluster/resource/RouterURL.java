package com.soltavex.tungsten.common.cluster.resource;

import java.sql.SQLException;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A router URL: jdbc:t-router://&lt;dataServiceName&gt;[/&lt;dbname&gt;][?key=value[&amp;key=value...]],
 * where '?' may also stand between parameters. Parameters override the same keys of the info
 * properties given with the URL. The keys qos (a QualityOfService name, default RW_STRICT),
 * maxAppliedLatency (seconds), affinity (the name of the data source to prefer) and sessionId are
 * read into fields; user, password and every other key stay as properties. Without a sessionId a
 * unique one is generated and isAutoSession() is true, so that a clone switched to RW_SESSION
 * still belongs to the session of its connection.
 */
public class RouterURL implements Cloneable
{
    /**
     * -1 means no limit was given; toString() then leaves the parameter out.
     */
    public static final double  MAX_APPLIED_LATENCY_UNDEF = -1;
    private static final String PREFIX                    = "jdbc:t-router://";

    private String              dataServiceName           = null;
    private String              dbname                    = null;
    private QualityOfService    qos                       = QualityOfService.RW_STRICT;
    private double              maxAppliedLatency         = MAX_APPLIED_LATENCY_UNDEF;
    private String              affinity                  = null;
    private String              sessionId                 = null;
    private boolean             autoSession               = false;
    /**
     * Holds user, password and every key not read into a field; clone() copies it so that the
     * copies stay apart.
     */
    private Properties          props                     = new Properties();

    /**
     * Parses a router URL.
     * 
     * @param url the URL
     * @param info connection properties, may be null
     * @throws SQLException if the URL is malformed
     */
    public RouterURL(String url, Properties info) throws SQLException
    {
        if (url == null || !url.startsWith(PREFIX))
            throw new SQLException("Not a router URL: " + url);
        // The info properties are copied first, so that the URL parameters override the same keys.
        if (info != null)
            for (String key : info.stringPropertyNames())
                props.setProperty(key, info.getProperty(key));

        String[] parts = url.substring(PREFIX.length()).split("\\?", 2);
        // The limit of 2 keeps further slashes in the database name: east/app/x gives the dbname
        // app/x.
        String[] path = parts[0].split("/", 2);
        dataServiceName = path[0];
        dbname = path.length > 1 ? path[1] : "";
        if (dataServiceName.isEmpty())
            throw new SQLException("No data service name in URL " + url);
        if (parts.length > 1)
            for (String param : parts[1].split("[&?]"))
            {
                if (param.isEmpty())
                    continue;
                int eq = param.indexOf('=');
                // Rejects a parameter with no '=' or with an empty key; an empty value such as a=
                // is accepted.
                if (eq <= 0)
                    throw new SQLException("Malformed parameter '" + param
                            + "' in URL " + url);
                // When a key repeats, the later one wins.
                props.setProperty(param.substring(0, eq),
                        param.substring(eq + 1));
            }

        try
        {
            // Removing the keys keeps them out of props, so that toString() does not write them
            // twice. The values are always Strings, since only setProperty fills props.
            String value = (String) props.remove("qos");
            if (value != null)
                qos = QualityOfService.valueOf(value);
            value = (String) props.remove("maxAppliedLatency");
            if (value != null)
                maxAppliedLatency = Double.parseDouble(value);
        }
        catch (IllegalArgumentException e)
        {
            // NumberFormatException from the latency is an IllegalArgumentException too, so it is
            // reported here.
            throw new SQLException("Bad parameter in URL " + url + ": "
                    + e.getMessage());
        }
        affinity = (String) props.remove("affinity");
        sessionId = (String) props.remove("sessionId");
        // The sessionId may come from the URL or from info. Only when neither gives one is it
        // generated.
        autoSession = sessionId == null;
        if (autoSession)
            sessionId = UUID.randomUUID().toString();
    }

    /**
     * Returns a copy whose settings and properties can be changed without touching this URL.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone() copies sessionId and autoSession, so the copy stays in the same session.
        RouterURL copy = (RouterURL) super.clone();
        copy.props = (Properties) props.clone();
        return copy;
    }

    public String getDataServiceName()
    {
        return dataServiceName;
    }

    /**
     * Returns the database name, "" when the URL names none.
     */
    public String getDbname()
    {
        return dbname;
    }

    public void setDbname(String dbname)
    {
        this.dbname = dbname;
    }

    public QualityOfService getQos()
    {
        return qos;
    }

    public void setQoS(QualityOfService qos)
    {
        this.qos = qos;
    }

    /**
     * Returns the highest replica latency allowed, in seconds, or MAX_APPLIED_LATENCY_UNDEF.
     */
    public double getMaxAppliedLatency()
    {
        return maxAppliedLatency;
    }

    public void setMaxAppliedLatency(double maxAppliedLatency)
    {
        this.maxAppliedLatency = maxAppliedLatency;
    }

    /**
     * Returns the name of the data source to prefer, or null.
     */
    public String getAffinity()
    {
        return affinity;
    }

    /**
     * Returns the session id under RW_SESSION, the only QoS that uses a session, and null
     * otherwise.
     */
    public String getSessionId()
    {
        // The stored id is kept under every QoS, so setQoS(RW_SESSION) makes it visible again.
        return qos == QualityOfService.RW_SESSION ? sessionId : null;
    }

    /**
     * Tells whether the session id was generated because the URL gave none.
     */
    public boolean isAutoSession()
    {
        return autoSession;
    }

    public String getProperty(String key)
    {
        return props.getProperty(key);
    }

    /**
     * Rebuilds the URL with every setting and property; a generated session id is left out and
     * the password is masked.
     */
    @Override
    public String toString()
    {
        // '/' and qos are always written, so an empty dbname gives east/?qos=RW_STRICT.
        StringBuilder builder = new StringBuilder(PREFIX)
                .append(dataServiceName).append('/').append(dbname)
                .append("?qos=").append(qos);
        if (maxAppliedLatency != MAX_APPLIED_LATENCY_UNDEF)
            builder.append("&maxAppliedLatency=").append(maxAppliedLatency);
        if (affinity != null)
            builder.append("&affinity=").append(affinity);
        // A generated id is left out, so two URLs that differ only in their generated ids print
        // the same.
        if (!autoSession)
            builder.append("&sessionId=").append(sessionId);
        // Keys are sorted, so the text, and with it equals and hashCode, does not depend on
        // insertion order.
        for (String key : new TreeSet<String>(props.stringPropertyNames()))
            builder.append('&').append(key).append('=')
                    .append("password".equals(key) ? "*****" : props
                            .getProperty(key));
        return builder.toString();
    }

    /**
     * Two URLs are equal when they have the same settings and properties; generated session ids
     * are not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        // toString() masks the password, so props are compared too; otherwise URLs that differ
        // only in password would be equal.
        return obj instanceof RouterURL
                && toString().equals(obj.toString())
                && props.equals(((RouterURL) obj).props);
    }

    @Override
    public int hashCode()
    {
        // Stays consistent with equals, since equal URLs have equal toString() output.
        return toString().hashCode();
    }
}
