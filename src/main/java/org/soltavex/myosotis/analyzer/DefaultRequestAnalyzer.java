package org.soltavex.myosotis.analyzer;

import com.soltavex.tungsten.common.cluster.resource.QualityOfService;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;

import org.soltavex.myosotis.EmbeddedPropertyProcessor;
import org.soltavex.myosotis.configuration.Configuration;

public class DefaultRequestAnalyzer extends RequestAnalyzer
{
    public static final String SELECT           = "select";
    public static final String SHOW             = "show";
    public static final String FOR_UPDATE       = "for update";
    public static final String ONE_LINE_COMMENT = "-- tungsten use";
    public static final String EMBEDDED_COMMENT = "/* tungsten use";

    public DefaultRequestAnalyzer(Configuration conf)
    {
        super(conf);
    }

    @Override
    public AnalyzerResult analyzeRequest(String request, boolean truncated,
            boolean inMasterStatementBlock, RouterURL currentURL)
    {
        RouterURL resultURL = null;
        try
        {
            resultURL = (RouterURL) currentURL.clone();
        }
        catch (CloneNotSupportedException e)
        {
            logger.error("Strange error: clone not supported...", e);
            return null; // unable to continue, should error
        }

        // No QoS forcing in non-smartscale mode without a direct connection
        if (!configuration.getUseSmartScale()
                && configuration.getUserMap().getDirectConnectionURLForUser(
                        currentURL.getProperty("user"), currentURL.getDbname()) == null)
        {
            return new AnalyzerResult(resultURL, false, false);
        }

        String requestTrimmedLowerCase = request.trim().toLowerCase();

        if (requestTrimmedLowerCase.startsWith(ONE_LINE_COMMENT))
        {
            if (logger.isDebugEnabled())
                logger.debug("Detected one line comment QoS");

            // All text after the token, trimmed and upper-cased, must be one QoS name: "--
            // tungsten use rw_strict" yields RW_STRICT, and an unknown name throws
            // IllegalArgumentException from valueOf.
            AnalyzerResult ra = qosStringToURL(requestTrimmedLowerCase.substring(
                    ONE_LINE_COMMENT.length()).trim().toUpperCase(), currentURL);
            // Add a true scope for one-line comments
            ra.setPersistent(true);
            return ra;
        }
        if (requestTrimmedLowerCase.startsWith(EMBEDDED_COMMENT))
        {
            if (logger.isDebugEnabled())
                logger.debug("Detected embedded comment QoS");
            String arg = EmbeddedPropertyProcessor.getEmbeddedProperty(requestTrimmedLowerCase, "tungsten use");

            return qosStringToURL(arg.toUpperCase(), currentURL);
        }

        // Read detection: "select * from t for update" contains FOR UPDATE and drops to the write
        // branch below, while "show tables" counts as a read; a truncated request is never treated
        // as a read.
        if (!truncated
                && (requestTrimmedLowerCase.startsWith(SELECT)
                        && !requestTrimmedLowerCase.contains(FOR_UPDATE) || requestTrimmedLowerCase
                        .startsWith(SHOW)))
        {
            if (!inMasterStatementBlock && !truncated)
            {
                if (configuration.getUseSmartScale())
                {
                    resultURL.setQoS(QualityOfService.RW_SESSION);
                    if (logger.isDebugEnabled())
                        logger.debug("Detected read request with SmartScale");
                }
                else
                {
                    resultURL.setQoS(QualityOfService.RO_RELAXED);
                    if (logger.isDebugEnabled())
                        logger.debug("Detected read request with R/O relaxed");
                }
                return new AnalyzerResult(resultURL, true, false);
            }
            else
            {
                // Inside a master statement block a read is not flagged as read; with SmartScale
                // on, its QoS is left as it was.
                if (!configuration.getUseSmartScale())
                    resultURL.setQoS(QualityOfService.RW_STRICT);
                return new AnalyzerResult(resultURL, false, false);
            }
        }
        else
        {
            // Keeps a RW_SESSION qos, anything else becomes RW_STRICT
            if (resultURL.getQos() != QualityOfService.RW_SESSION)
                resultURL.setQoS(QualityOfService.RW_STRICT);
            return new AnalyzerResult(resultURL, false, false);
        }
    }

}
