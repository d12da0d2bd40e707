package org.soltavex.myosotis.analyzer;

import com.soltavex.tungsten.common.cluster.resource.QualityOfService;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;

import org.apache.log4j.Logger;
import org.soltavex.myosotis.configuration.Configuration;

/**
 * Decides the QoS and routing flags for each request. Subclasses read their settings from the
 * shared Configuration.
 */
public abstract class RequestAnalyzer
{
    protected static final Logger logger        = Logger.getLogger(RequestAnalyzer.class);

    protected Configuration       configuration = null;

    public RequestAnalyzer(Configuration config)
    {
        configuration = config;
        if (logger.isInfoEnabled())
            logger.info("Using " + this.getClass().getSimpleName());
    }

    /**
     * Analyses the passed SQL request and returns the result holding the RouterURL to use
     * with the TSR for connecting
     * @param request the request to analyse
     * @param truncated is this request truncated?
     * @param inTx are we currently in a transaction
     * @param currentURL the current URL (so we are not reset for each request)
     * @return the analysis result
     */
    public abstract AnalyzerResult analyzeRequest(String request, boolean truncated,
            boolean inTx, RouterURL currentURL);
    
    /**
     * A parser for the qos portion of a one line or embedded comment.
     * The result is persistent if the qos carries the _FORCED suffix.
     * @param input the string containing the qos
     * @param origURL the RouterURL corresponding to the connection type
     * @return an AnalyzerResult with the completed RouterURL
     * @throws IllegalArgumentException if no qos is given or it is unknown
     */
    public static AnalyzerResult qosStringToURL(String input, RouterURL origURL) throws IllegalArgumentException
    {
        // For example, "RW_STRICT_FORCED" sets RW_STRICT and makes the result persistent, while
        // "RO_RELAXED" is not persistent. The passed URL itself is changed.
        if (input != null && !input.isEmpty())
        {
            String qos = input;
            boolean largeScope = false;
            if (input.endsWith("_FORCED"))
            {
                qos = input.substring(0, input.length() - "_FORCED".length());
                largeScope = true;
            }
            // An unknown QoS name throws IllegalArgumentException from valueOf.
            origURL.setQoS(QualityOfService.valueOf(qos));
            // Comment hints never mark a request as a read.
            return new AnalyzerResult(origURL, false, largeScope);
        }
        else
            throw new IllegalArgumentException("QoS not found in " + input);
    }
}
