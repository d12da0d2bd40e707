/*
 * Loads user.map text into three tables: user entries in file order, direct connection URLs keyed
 * by user name, and host options keyed by the IP address their host name resolves to.
 * readConfigFrom parses every line into fresh collections and installs them under the object's
 * lock only at the end, so a bad line throws and the previous tables stay in use. getConfigItem,
 * getDirectConnectionURLForUser and getUrlOptionsForAddress first call reloadUserMapIfNeeded,
 * which reparses the file when its modification time changes, then read under the same lock. An
 * @script line takes the entries from a command's output instead of the file.
 */
package org.soltavex.myosotis.configuration;

import com.soltavex.tungsten.common.config.cluster.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class holds the entries of the user.map file: users, direct connections and host options.
 */
public class UserMap
{
    private static final Logger       logger = Logger.getLogger(UserMap.class);
    private final String              userMapFileName;
    /**
     * These three tables are replaced as a whole by readConfigFrom; lookups read them while
     * holding the lock on this object.
     */
    private List<UserMapItem>         items;
    private HashMap<String,String>    directConnections;
    /**
     * Keyed by textual IP address, so two host names for one machine share an entry.
     */
    private HashMap<String,HostOption> hostOptionMap;
    private final File                userMapFile;
    private       long                lastModified;
    private static final  String      directConnectionTag = "@direct";
    private static final  String      hostOptionTag = "@hostoption";
    private static final  String      scriptTag = "@script";
    private static final String       REPLACABLE_DBNAME_TOKEN = "${DBNAME}";
    private final String              WILDCARD     = "%";
    
    
    private Configuration            config = null;

    public UserMap(String userMapFileName, Configuration configParam)
    {
        items = new ArrayList<UserMapItem>();
        directConnections = new HashMap<String, String>();
        hostOptionMap = new HashMap<String, HostOption>();
        this.userMapFileName = userMapFileName;
        this.userMapFile = new File(userMapFileName);
        // Taken at construction, so a lookup does not load the file until it changes; readConfig
        // must be called for the initial contents.
        this.lastModified = userMapFile.lastModified();
        config = configParam;
    }

    public void readConfig() throws IOException, ConfigurationException 
    {
    	// try-with-resources closes the file even when parsing throws.
    	try (Reader reader = new FileReader(userMapFileName))
    	{
    	    readConfigFrom(reader);
    	}
    }
    
    public void readConfigFrom(Reader input) throws IOException, ConfigurationException
    {
        List<UserMapItem> newItems = new ArrayList<UserMapItem>();
        HashMap<String, String> newDirectConnections = new HashMap<String,String>();
        HashMap<String, HostOption> newHostOptionMap = new HashMap<String,HostOption>();
        BufferedReader bufferedReader = new BufferedReader(input);
        String line;
        int lineNumber = 0;
        
        while ((line = bufferedReader.readLine()) != null)
        {
        	lineNumber++;
        	
            line = line.trim();
            // Trimming first means indented comments and whitespace-only lines are skipped as
            // well.
            if (line.startsWith("#") || line.length() == 0)
            {
                continue;
            }
            
            // Runs of spaces or tabs separate words, so no field can contain whitespace.
            String[] words = line.split("[ \t]+");
            
            if (line.startsWith(directConnectionTag))
            {
                // "@direct <user> <url>" stores the URL as written; "@direct <user>" builds one
                // from that user's entry.
                if (words.length > 3 || words.length < 2)
                {
                    throw new ConfigurationException(String.format("\nBad entry at line %d of file '%s', text='%s'\nThe format of the line should be '%s <user> <full jdbc url>'", 
                    											lineNumber, userMapFileName, line, directConnectionTag)); 
                }
                else if (words.length == 3)
                {
	                String directUser           = words[1];
	                String directConnectionURL  = words[2];
	
	                // A later @direct line for the same user replaces the earlier URL.
	                newDirectConnections.put(directUser, directConnectionURL);
	                
                    if (logger.isDebugEnabled())
                        logger.debug("Found @direct entry at line " + lineNumber + ", added direct connection for user " + directUser);
                }
                else
                {
                    String directUser           = words[1];
                    // Only entries parsed earlier in this input are searched, so the user line
                    // must come first; the first entry with that name is used, whatever its host.
                    UserMapItem item = getConfigItemFrom(newItems, directUser);
                    if(item == null)
                        throw new ConfigurationException("@direct entry needs to be defined AFTER user/pass/service tuple");
                    String directConnectionURL  = "jdbc:t-router://"+
                            item.getDataServiceName()+  "/"+ REPLACABLE_DBNAME_TOKEN + "?qos=RO_RELAXED&user="+
                            item.getUserName()+ "&password="+ item.getPassword(); 
                    if(item.getPreferredSite() != null && !"".equals(item.getPreferredSite()))
                        directConnectionURL += ("&affinity=" + item.getPreferredSite());
                    newDirectConnections.put(directUser, directConnectionURL);
                }
            }
            else if (line.startsWith(hostOptionTag))
            {
            	// A malformed @hostoption line raises IOException rather than
            	// ConfigurationException; either one aborts the whole parse.
            	if (words.length != 3)
            	{
					throw new IOException(String.format("\nBad entry at line %d of file '%s', text='%s'\nThe format of the line should be '%s <hostname> <url-options>'",	
						lineNumber, userMapFileName, line, hostOptionTag));
            	}
            	else
            	{
            		String hostName = words[1].trim();
            		String urlOption = words[2].trim();
            		// Names are resolved at load time, so a name that does not resolve aborts
            		// loading the file.
            		String hostIPAddress = getHostIPAddress(hostName);
            		
                    if (hostIPAddress == null)
                    {
                    	throw new ConfigurationException(String.format("\nBad entry at line %d of file '%s', text='%s'\nCould not get an IP address for this host.",
                    			lineNumber, userMapFileName, line, hostOptionTag));
                    }
                    
                    // If two entries resolve to the same IP address but have
                    // different host options, the user map is wrong, and an
                    // error must be signaled.
                    HostOption hostOption = newHostOptionMap.get(hostIPAddress);
                    
                    if (hostOption != null)
                    {
                    	if (!urlOption.equals(hostOption.getOption()))
                    	{
                   			throw new ConfigurationException(String.format("The entry '%s' at line %d of file '%s' translates to the same IP address, '%s' as another entry, '%s'\n" +
                    					"but the host options, '%s'/'%s' are different for these entries.  Please correct this problem.",
                    			line, lineNumber, userMapFileName, hostIPAddress, hostOption, urlOption, hostOption.getOption()));
                    	}
                    	else
                    	{
                    		logger.warn(String.format("The entry '%s' at line %d of file '%s' translates to the same IP address/options, '%s/%s', as another entry, '%s'.",
                    			line, lineNumber, userMapFileName, hostIPAddress, urlOption, hostOption));
                    	}
                    }
            		
                    // With a duplicate address and equal options, put replaces the earlier entry,
                    // so the later host name is the one reported.
                    HostOption newHostOption = new HostOption(hostName, hostIPAddress, urlOption);
                    newHostOptionMap.put(hostIPAddress, newHostOption);
                    
                     if (logger.isInfoEnabled())
                         logger.info (String.format("Added '%s'", newHostOption));
            	}
            }
            else if (line.startsWith(scriptTag))
            {
                if (words.length < 2)
                    throw new ConfigurationException(String.format("\nBad entry at line %d of file '%s', text='%s'\nThe format of the line should be '%s <command> [args]'",
                            lineNumber, userMapFileName, line, scriptTag));
                // The command is the text after the tag and one separator character. The recursive
                // call installs the tables from the command's output; returning here discards
                // every entry read before this line and ignores all lines after it.
                readConfigFrom(new StringReader(runCommand(line.substring(scriptTag.length() + 1))));
                return;
            }
            else if (words.length == 3 || words.length == 4)
            {	
	            // Three or four words form a user entry; file order is kept because lookups return
	            // the first match.
	            UserMapItem item = stringToUserMapItem(words);
	            newItems.add(item);
            }
            else
            {
            	throw new ConfigurationException("\nBad entry at line " + lineNumber + " of file '"+ userMapFileName + "', text='" + line + "'. "+
            										"Found " + words.length + " items while expecting 3 or 4. "+
            										"The format of the line should be "+
                    								"'<user> <password> <data service> [<preferred site>]'");
            }   
        }
        
        // Any exception above skips everything from here on, so a failed parse leaves the
        // installed tables unchanged.
        List<UserMapItem> oldItems = items;
        HashMap<String, String> oldDirectConnections = directConnections;
        HashMap<String, HostOption> oldHostOptionMap = hostOptionMap;
        
        // All three tables are switched inside one lock region that the lookups also take, so a
        // lookup sees either the whole old set or the whole new one.
        synchronized (this)
        {
            items = newItems;
            directConnections = newDirectConnections;
            hostOptionMap = newHostOptionMap;
        }
        
        oldItems.clear();
        oldDirectConnections.clear();
        oldHostOptionMap.clear();
    }

    /**
     * Builds the command, reads its output and waits for it to exit.
     * 
     * @param command Command line to run
     * @return The standard output of the command
     * @throws IOException If the command can't be started or exits with a non-zero value
     */
    public static String runCommand(String command) throws IOException
    {
        // Standard output and error are kept apart so the output can be parsed as user.map. The
        // output is read before the wait, since a command writing more than the pipe holds only
        // exits once it is read. If interrupted, the exit value stays -1 and the call fails with
        // IOException. Either way the process is then destroyed.
        Process p = null;
        // No shell is involved, so pipes, redirections and variables reach the program as literal
        // words; quoting follows buildCommandArray.
        String cmdAndArgs[] = buildCommandArray(command);
        ProcessBuilder pb = new ProcessBuilder(cmdAndArgs);
        pb.redirectErrorStream(false);
        if (logger.isInfoEnabled())
        {
            logger.info("Getting user.map through script: " + pb.command());
        }
        p = pb.start();
        String out = readerToString(new InputStreamReader(p.getInputStream()));
        int exitValue = -1;

        // Wait for process to finish and exit value
        try
        {
            exitValue = p.waitFor();
        }
        catch (InterruptedException e)
        {
            logger.warn("Interrupted while running " + pb.command(), e);
        }

        if (exitValue != 0)
        {
            // Standard error is read only on failure and only for the log; the exception carries
            // just the exit value.
            String err = readerToString(new InputStreamReader(p.getErrorStream()));
            p.destroy();
            logger.warn("user.map script " + pb.command() + " returned an error. Exit value was " + exitValue + " output was: " + out + "\nErrput was: " + err);
            throw new IOException("Error running user.map script " + pb.command() + ". Exit value was " + exitValue);
        }
        p.destroy();
        return out;
    }

    /**
     * Reads all lines from the provided reader, joined with newlines.
     * 
     * @param r Reader to read from
     * @return The text read
     * @throws IOException If reading fails
     */
    public static String readerToString(Reader r) throws IOException
    {
        BufferedReader bf = new BufferedReader(r);
        String outLine = null;
        StringBuffer sb = new StringBuffer();
        while ((outLine = bf.readLine()) != null)
        {
            // The separator goes before each line once something has been appended, so there is no
            // trailing newline and leading empty lines vanish: lines "", "a", "b" give "a\nb".
            if (sb.length() > 0)
            {
                sb.append('\n');
            }
            sb.append(outLine);
        }
        return sb.toString();
    }

    public static String[] buildCommandArray(String command)
    {
        StringTokenizer st = new StringTokenizer(command);
        ArrayList<String> al = new ArrayList<String>();
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            // A token opening with a quote loses that quote and absorbs following tokens up to the
            // closing one. Example: get_map.sh "my file" -v gives get_map.sh, my file, -v, with
            // inner whitespace runs collapsed to one space.
            if(token.startsWith("'"))
            {
                token = token.substring(1) + getTokensUntilEndsWith("'", st);
            }
            else if(token.startsWith("\""))
            {
                token = token.substring(1) + getTokensUntilEndsWith("\"", st);
            }
            al.add(token);
        }
        return al.toArray(new String[al.size()]);
    }

    public static String getTokensUntilEndsWith(String separator, StringTokenizer st)
    {
        StringBuffer sb = new StringBuffer();
        String token = "";
        // Each following token is appended after one space, one trailing separator is stripped,
        // and the loop stops after the first token ending with it; if none does, the rest of the
        // input is consumed.
        while (st.hasMoreTokens() && !token.endsWith(separator))
        {
            token = st.nextToken();
            sb.append(" ");
            if(token.endsWith(separator))
            {
                sb.append(token.substring(0, token.length() - 1));
            }
            else
            {
                sb.append(token);
            }
        }
        return sb.toString();
    }
    
    private UserMapItem stringToUserMapItem(String[] words)
    {
        String userName = null;
        String host = null;
        String password = null;
        String dataServiceName = null;
        String preferredSite = null; // optional
        
        // We can have: 'user@host passwd data_service preference' or 'user passwd data_service preference'
        // Host will be set to wildcard if we specified the short form
        if (words[0].contains("@"))
        {
            // split drops trailing empty strings, so "bob@" gives one element and a wildcard host,
            // and "a@b@c" gives three and also gets the wildcard.
            String[] elements = words[0].split("@");
            userName = elements[0];
            host = elements.length == 2 ? elements[1] : WILDCARD;
        }
        else
        {
            userName = words[0];
            host = WILDCARD;
        }

        // A lone "-" stands for an empty password, since fields are whitespace-separated and
        // cannot be empty.
        if ("-".equals(words[1]))
        {
            password = "";
        }
        else
        {
            password = words[1];
        }
        
        dataServiceName = words[2];
        
        // With three words preferredSite stays null, which both UserMapItem.toString and the
        // @direct URL builder test.
        if(words.length == 4)
            preferredSite = words[3];

        return new UserMapItem(userName, host, password, dataServiceName, preferredSite);
    }
    
    public UserMapItem getConfigItemFrom(List<UserMapItem> itemsToConsider, String userName)
    {
        // Check if we have an exact match.
        UserMapItem itemToReturn = null;
        
        for (UserMapItem item : itemsToConsider)
        {
            // Case-sensitive match on user name only, host ignored; the first entry in list order
            // wins, and null means none.
            if (userName.equals(item.getUserName()))
            {
                itemToReturn = item;
                break;
            }
        }

        return itemToReturn;
    }

    
    public UserMapItem getConfigItem(String userName)
    {
        // Host is not considered here, so an entry written for one specific host can still be
        // returned.
        reloadUserMapIfNeeded();
        
        UserMapItem itemToReturn = null;
        
        synchronized (this)
        {
            itemToReturn = getConfigItemFrom(items, userName);
        }

        return itemToReturn;
    }

    
    public UserMapItem getConfigItem(String userName, String host)
    {
        reloadUserMapIfNeeded();
        
        UserMapItem itemToReturn = null;
        
        synchronized (this)
        {
            // Get the UserMapItem
            for (UserMapItem item : items)
            {
                if (!userName.equals(item.getUserName()))
                {
                    continue;
                }

                if ((host == null || host.length() == 0) && item.getHost().equals(WILDCARD))
                {
                    // Without a host (for example a UNIX socket), only an entry
                    // with the wildcard host matches.
                    itemToReturn = item;
                    break;
                }

                if (item.getHost().equals(WILDCARD))
                {
                    itemToReturn = item;
                    break;
                }

                if (item.getHost().equals(host))
                {
                    itemToReturn = item;
                    break;
                }

            }
        }

        return itemToReturn;
    }

    /**
     * Returns the directConnectionURLForUser value or null if there is no direct connection for that user.
     * Replaces ${DBNAME} in the directConnectionURLForUser with the dbName
     * @return Returns the directConnectionURLForUser for the given user.
     */
    public String getDirectConnectionURLForUser(String userName, String dbName)
    {
        reloadUserMapIfNeeded();

        synchronized (this)
        {
            String directConn = directConnections.get(userName);
            if(logger.isTraceEnabled())
                logger.trace("Direct connection defined for " + directConnections.keySet().toString());
            if (directConn !=  null)
                return directConn.replace(REPLACABLE_DBNAME_TOKEN, dbName);
            else
                return null;
        }
    }

    /**
     * Lookup a user.map entry in the host option hash table.  The table is indexed with the IP address
     * of each host given in an "@hostoption" entry of the user.map file.
     * 
     * @param address A IP address to look up
     * @return HostOption tuple.
     */
    public HostOption getUrlOptionsForAddress(String address)
    {
        reloadUserMapIfNeeded();

        synchronized (this)
        {
        	return hostOptionMap.get(address);
        }
    }
    
    private void reloadUserMapIfNeeded()
    {
        // Dynamical reloading of user.map file
        long lastModified = userMapFile.lastModified();
        if (lastModified != this.lastModified)
        {
            // The time is stored before reading, so a file that fails to parse is retried only
            // after its next change. A deleted file reports 0 and triggers a read whose exception
            // is only logged, keeping the old tables.
            this.lastModified = lastModified;
            logger.info("The user.map file has been changed. Reloading the file.");
            try
            {
                readConfig();
            }
            catch (Exception e)
            {
                logger.error("Can't read the user.map file, reason:", e);
            }
        }
    } 
    
    /**
     * Return the host's IP address. 
     */
    private String getHostIPAddress(String hostName)
    {
    	try 
	    {
	    	// A literal IP address is not looked up; for a name with several addresses only the
	    	// first is used.
	    	InetAddress address = InetAddress.getByName(hostName);
			return address.getHostAddress();
		} 
	    catch (UnknownHostException e)
		{
        	logger.error(String.format("Unable to get an IP address for host '%s', reason=%s", hostName, e), e);
		}
		
    	return null;
    }
    
    public String getUserMapFileName()
    {
        return  userMapFileName;
    }
    
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Passwords are written as xxx by UserMapItem.toString; entries appear one per line in
        // file order.
        synchronized (this)
        {
            if (items == null)
            {
                return "";
            }
            for (UserMapItem item : items)
            {
                builder.append(item).append("\n");
            }
        }
        return builder.toString();
    }
}
