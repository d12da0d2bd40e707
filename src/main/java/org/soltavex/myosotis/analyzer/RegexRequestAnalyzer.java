/*
 * Routes requests by regular expressions read from the file named by the configuration's request
 * analyzer setting. Each analyzeRequest call first reloads that file and rebuilds the
 * RegexDefinition list from the keys ending in "regex", sorted by definition name. The definitions
 * are then tried in that order, and the first match sets the QoS on a clone of the current URL and
 * supplies the read and persistent flags. A request that no definition matches gets the cloned URL
 * unchanged, as a non-persistent write.
 */
package org.soltavex.myosotis.analyzer;

import com.soltavex.tungsten.common.cluster.resource.QualityOfService;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.soltavex.myosotis.configuration.Configuration;

/**
 * This class allows handling queries by patterns. Queries are tested against the
 * patterns in the sorted order of their names; the first pattern that matches will
 * determine where the query goes. <br/>
 * Definition is done through a file which is re-read when requests are analyzed
 */
public class RegexRequestAnalyzer extends RequestAnalyzer
{
    protected File              regexFile             = null;
    /**
     * Together with a null regexFile, -1 means no file is known yet, so the next reload locates
     * the file again.
     */
    protected long              regexFileLastModified = -1;
    protected TungstenProperties        analyzerConfig   = new TungstenProperties();
    /**
     * Kept in ascending name order, which is the order analyzeRequest tests them in.
     */
    protected List<RegexDefinition> regexDefinitions = new ArrayList<RegexDefinition>();

    /**
     * Keys read under each definition's prefix: a definition named foo is written as foo.regex,
     * foo.type, foo.qos, foo.group, foo.isRead, foo.persistent, foo.inTx and foo.truncated.
     */
    private static final String REGEX_KEY = "regex";
    private static final String TYPE_KEY = "type";
    private static final String QOS_KEY = "qos";
    private static final String SCOPE_CONFKEY      = "persistent";
    private static final String GROUP_CONFKEY   = "group";
    private static final String IS_READ_CONFKEY = "isRead";
    private static final String IN_TX_CONFKEY = "inTx";
    private static final String TRUNCATED_CONFKEY = "truncated";

    /**
     * EXACT_MATCH needs the pattern to match the whole request and uses the definition's fixed
     * QoS; EMBEDDED searches anywhere in the request and reads the QoS name from a capture group.
     */
    public enum RegexType
    {
        EXACT_MATCH, EMBEDDED
    };

    /**
     * One parsed routing rule; the String setters take raw property values, and a null or empty
     * value leaves the field at its default.
     */
    public class RegexDefinition
    {
        private String    name               = null;
        private Pattern   pattern            = null;
        private RegexType type               = null;
        private QualityOfService qos                = null;
        /**
         * Group 0 is the whole match, so an EMBEDDED pattern with no group setting takes its QoS
         * name from all of the matched text.
         */
        private int       group              = 0;
        private boolean   isRead             = false;
        private boolean   persistent           = false;
        /**
         * When false, this definition is skipped for requests inside a transaction;
         * applyToTruncated does the same for truncated requests.
         */
        private boolean  applyToInTx = false;
        private boolean applyToTruncated = false;

        public RegexDefinition(String name, Pattern pattern, RegexType type,
                QualityOfService qos, int group, boolean isRead, boolean persistent, 
                boolean applyToInTx, boolean applyToTruncated)
        {
            setName(name);
            setPattern(pattern);
            setType(type);
            setQoS(qos);
            setGroup(group);
            setIsRead(isRead);
            setPersistent(persistent);
            setApplyToInTx(applyToInTx);
            setApplyToTruncated(applyToTruncated);
        }

        /**
         * type is required, since Enum.valueOf throws on a missing or unknown name; an unknown qos
         * name or a non-numeric group also throws.
         */
        public RegexDefinition(String name, TungstenProperties tp)
        {
        	setName(name);
        	setPattern(tp.get( REGEX_KEY ));
        	setType(tp.get(TYPE_KEY));
        	setQoS(tp.get( QOS_KEY ));
        	setGroup(tp.get(GROUP_CONFKEY));
        	setIsRead(tp.get(IS_READ_CONFKEY));
        	setPersistent(tp.get(SCOPE_CONFKEY));
        	setApplyToInTx(tp.get(IN_TX_CONFKEY));
        	setApplyToTruncated(tp.get(TRUNCATED_CONFKEY));
        }

        public void setName(String namePrm)
        {
            name = namePrm;
        }

        public String getName()
        {
            return name;
        }

        public Pattern getPattern()
        {
            return pattern;
        }

        public void setPattern(Pattern pattern)
        {
            this.pattern = pattern;
        }

        public void setPattern(String pattern)
        {
            // Case-insensitive, and DOTALL lets . match line breaks, so one pattern can cover a
            // multi-line statement.
            this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }

        public void setType(String type)
        {
            this.type = RegexType.valueOf(type);
        }

        public void setType(RegexType t)
        {
            this.type = t;
        }

        public RegexType getType()
        {
            return type;
        }

        public void setQoS(QualityOfService qos)
        {
            this.qos = qos;
        }

        public void setQoS(String qos)
        {
            if (qos != null && ! qos.isEmpty())
                this.qos = QualityOfService.valueOf( qos );
        }

        public QualityOfService getQoS()
        {
            return qos;
        }

        public int getGroup()
        {
            return group;
        }

        public void setGroup(int group)
        {
            this.group = group;
        }

        public void setGroup(String group)
        {
            if (group != null && !group.isEmpty())
                this.group = Integer.parseInt(group);
        }

        public boolean isRead()
        {
            return isRead;
        }

        public void setIsRead(boolean isRead)
        {
            this.isRead = isRead;
        }
        /**
         * Boolean.parseBoolean gives true only for "true" in any case; any other non-empty text,
         * such as "yes", sets false.
         */
        public void setIsRead(String isRead)
        {
            if (isRead != null && !isRead.isEmpty() )
                this.isRead = Boolean.parseBoolean(isRead);
        }

        public void setPersistent(boolean persistent)
        {
            this.persistent = persistent;
        }
        public void setPersistent(String persistent)
        {
            if (persistent != null && !persistent.isEmpty())
                this.persistent = Boolean.parseBoolean(persistent);
        }

        public boolean isPersistent()
        {
            return persistent;
        }

        public boolean isApplyToInTx()
        {
            return applyToInTx;
        }

        public void setApplyToInTx(boolean applyToInTx)
        {
            this.applyToInTx = applyToInTx;
        }
        public void setApplyToInTx(String applyToInTx)
        {
            if (applyToInTx != null && ! applyToInTx.isEmpty())
            this.applyToInTx = Boolean.parseBoolean(applyToInTx);
        }

        public boolean isApplyToTruncated()
        {
            return applyToTruncated;
        }

        public void setApplyToTruncated(boolean applyToTruncated)
        {
            this.applyToTruncated = applyToTruncated;
        }
        
        public void setApplyToTruncated(String applyToTruncated)
        {
            if (applyToTruncated != null && ! applyToTruncated.isEmpty())
            this.applyToTruncated = Boolean.parseBoolean(applyToTruncated);
        }

    }

    public RegexRequestAnalyzer(Configuration config)
    {
        super(config);
    }

    public void reloadRegexFileIfNeeded()
    {
        // The file is located only on first use or when its modification time differs from the
        // recorded one; File.lastModified returns 0 for a missing file.
        if (regexFile == null
                || regexFile.lastModified() != regexFileLastModified)
        {
            try
            {
                if (logger.isInfoEnabled())
                    logger.info("Loading " + this.getClass()
                            .getSimpleName() + " configuration from "
                            + configuration.getRequestAnalyzerConfigFileName());
                regexFile = new File(configuration
                        .getRequestAnalyzerConfigFileName());
                regexFileLastModified = regexFile.lastModified();
            }
            catch (Exception e)
            {
                logger.warn("Could not read regex file from "
                        + configuration.getRequestAnalyzerConfigFileName()
                        + " because of ", e);
                regexFile = null;
                regexFileLastModified = -1;
            }
        }
        // The properties are loaded again on every call, whether or not the timestamp changed, so
        // the rebuild below always runs against the current file contents.
        if (regexFile != null)
        {
            try (FileInputStream regexStream = new FileInputStream(regexFile))
            {
                analyzerConfig.load(regexStream);
            }
            catch (Exception e)
            {
                logger.warn("Request analyzer: loading configuration from  "
                        + configuration.getRequestAnalyzerConfigFileName()
                        + " because of ", e);
                // An unreadable file leaves an empty configuration, so the rebuild below finds
                // nothing and the current list is kept.
                analyzerConfig = new TungstenProperties();
            }
           
            /* Sort config file items so that the regexes are checked in a consistent order.
             */
            TreeMap<String, RegexDefinition> sortedMap = new TreeMap<String, RegexDefinition>();
            if (analyzerConfig != null && ! analyzerConfig.isEmpty())
            {
            	for (String key : analyzerConfig.keyNames()) 
            	{
            		// sanity test
            		if(! key.endsWith(REGEX_KEY))
            			continue;
            		
            		// Strips ".regex" from the key: for "select_reads.regex", lastIndexOf returns
            		// 13, and substring(0, 12) gives the name "select_reads".
            		String regexName = key.substring(0,key.lastIndexOf(REGEX_KEY)-1);  
            		
            		try
            		{
            			// The subset for the "select_reads." prefix is what the constructor reads
            			// its plain regex, type and qos keys from; TreeMap.put keeps one
            			// definition per name.
            			RegexDefinition def = new RegexDefinition(regexName, analyzerConfig.subset(regexName + ".", true));
            			sortedMap.put(regexName, def);
            		}
            		catch(Exception e )
            		{
            			logger.error("Unable to parse attributes for key " + regexName, e );
            			// The first definition that fails to parse ends the scan; definitions
            			// already put into sortedMap are still installed below.
            			break;
            		}
            	}
    
            	// switch over to the newly loaded definitions
            	regexDefinitions.clear();
    
            	// TreeMap iterates in String order, so a definition named "10" is tested before
            	// "9"; zero-padded names such as 01 and 02 keep numeric order.
            	for( String key : sortedMap.keySet() )
            		regexDefinitions.add( sortedMap.get(key) );
            }
        }
    }

    /**
     * The connections of a listener share the analyzer, and each request reloads its
     * definitions, so requests are analyzed one at a time.
     */
    @Override
    public synchronized AnalyzerResult analyzeRequest(String request, boolean truncated,
            boolean inTx, RouterURL currentURL)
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

        // Runs before the loop, so an edit to the file applies to the very next request.
        reloadRegexFileIfNeeded();

        for (RegexDefinition rd : regexDefinitions)
        {
            
            // A truncated request is tested only against definitions with truncated=true, and a
            // request inside a transaction only against those with inTx=true.
            if ((truncated && ! rd.applyToTruncated) || (inTx && ! rd.applyToInTx) )
                continue;
            
            Matcher m = rd.pattern.matcher(request);
            boolean match = false;
            if (rd.getType() == RegexType.EXACT_MATCH)
            {
                if (m.matches())
                {
                    match = true;
                    if (logger.isDebugEnabled())
                        logger.debug("Request matched exact match pattern '"
                                + rd.getName() + "'. Using " + rd.getQoS()
                                + " connection type");
                    resultURL.setQoS(rd.getQoS());
                }
            }
            else
            // Other type is EMBEDDED
            {
                if (m.find())
                {
                    match = true;
                    // An empty or non-participating group still counts as a match: the
                    // definition's flags are returned and the QoS stays unchanged.
                    String desiredConnType = m.group(rd.getGroup());
                    // Group text that names no QualityOfService makes valueOf throw
                    // IllegalArgumentException out of analyzeRequest.
                    if (desiredConnType != null && !desiredConnType.isEmpty())
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("Request matched embedded pattern + '"
                                    + rd.getName() + "'. Using "
                                    + desiredConnType + " connection type");
                        // Upper-cased, as the pattern itself ignores case.
                        resultURL.setQoS(QualityOfService.valueOf(desiredConnType
                                .trim().toUpperCase()));
                    }
                }
            }
            // Only the first matching definition in name order decides; later ones are not tried.
            if (match)
                return new AnalyzerResult(resultURL, rd.isRead(), rd
                        .isPersistent());

        }

        if (logger.isDebugEnabled())
            logger.debug("No regex match for request " + request
                    + ", returning default connection type");

        // The clone still carries the current URL's QoS, so unmatched requests keep the connection
        // type they already had.
        return new AnalyzerResult(resultURL, false, false);
    }
}
