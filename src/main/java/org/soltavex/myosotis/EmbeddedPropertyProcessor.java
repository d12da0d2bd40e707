package org.soltavex.myosotis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Strips SQL comments from statements and extracts properties embedded in C-style comments.
 */
public class EmbeddedPropertyProcessor
{
    private static Logger logger                   = Logger
                                                           .getLogger(EmbeddedPropertyProcessor.class);

    public static final String START_OF_COMMENT    = "/*";
    public static final String END_OF_COMMENT      = "*/";

    public static final String SINGLE_LINE_SLASH_COMMENT      = "//";
    public static final String SINGLE_LINE_DASH_COMMENT      = "--";

    public static final String NEWLINE             = System.getProperty("line.separator");
    public static final String BLANK               = "";

    /**
     * Scans a String for comments. Comments are either C-Style (enclosed in
     * slash-star and star-slash) or single line comments starting with two
     * dashes '--' or two slashes '//'.
     * C-Style comments containing the propertyToken are treated as embedded
     * properties: the text following the token up to the end of the comment
     * is added to the returned properties list. Other C-Style comments are
     * added to the returned comments list. C-Style comments are removed from
     * the statement, as are lines which contain nothing but a single line
     * comment; the text of single line comments is added to the returned
     * comments list.
     * If a C-Style comment is not terminated, the statement is returned
     * unchanged.
     * 
     * @param statement the statement to scan
     * @param propertyToken the token identifying embedded properties, or null
     * @param returnComments list receiving the found comments, or null
     * @param returnProperties list receiving the found properties, or null
     * @return the trimmed statement without the removed comments
     */

    public static String processComments(String statement,
            final String propertyToken, final List<String> returnComments,
            final List<String> returnProperties)
    {
        // The first pass removes C-style comments and collects their text. The second pass handles
        // single line comments.
        StringBuffer result = new StringBuffer();

        int index = statement.indexOf(START_OF_COMMENT);
        int lastIndex = 0;

        while (index >= 0)
        {
            if (lastIndex > index)
            {
                index = lastIndex;
            }
            else
            {
                // Keeps the text between the end of the previous comment and the start of this
                // one.
                result.append(statement.substring(lastIndex, index));
            }

            int nextIndex = statement.indexOf(END_OF_COMMENT, index + 2);
            if (nextIndex == -1)
            {
                // The statement comes back untrimmed and with its single line comments intact.
                // Lists may already hold entries from earlier comments.
                return statement; // This is not a well embedded comment
            }

            String foundComment = statement.substring(index, nextIndex + 2);

            // Check for the presence of the propertyToken
            if (propertyToken != null && foundComment.contains(propertyToken)
                    && returnProperties != null)
            {
                int startOfArgs = foundComment.indexOf(propertyToken)
                        + propertyToken.length() + 1;
                int endOfArgs = foundComment.indexOf(END_OF_COMMENT);
                // The token may end the comment, leaving an empty property.
                String args = foundComment.substring(Math.min(startOfArgs, endOfArgs), endOfArgs);
                returnProperties.add(args.trim());
            }
            else if (returnComments != null)
            {
                returnComments.add(statement.substring(index
                        + START_OF_COMMENT.length(), nextIndex).trim());
            }

            lastIndex = nextIndex + START_OF_COMMENT.length();
            index = statement.indexOf(START_OF_COMMENT, lastIndex);
        }

        result.append(statement.substring(lastIndex));

        // Second pass, line by line. Every line is trimmed.
        BufferedReader reader = new BufferedReader(new StringReader(result
                .toString().trim()));
        result = new StringBuffer();
        String line = null;

        try
        {
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();

                // Find whether single line comments exist
                
                int firstCommentIdx = line.indexOf(SINGLE_LINE_DASH_COMMENT);
                int doubleSlashCommentIdx = line.indexOf(SINGLE_LINE_SLASH_COMMENT);

                // Use whichever of "--" and "//" appears first on the line.
                if(firstCommentIdx == -1 || (doubleSlashCommentIdx != -1 && doubleSlashCommentIdx < firstCommentIdx))
                { 
                    
                    // use the double slash index
                    firstCommentIdx = doubleSlashCommentIdx;
                }
                
                String toAppend = null;
                if (firstCommentIdx == -1)
                {
                    toAppend = line;
                }
                else
                {
                    // Detected a comment.
                    toAppend = line.substring(0, firstCommentIdx);
                    if (returnComments != null)
                    {
                        // The dash length is used for both markers because both are two
                        // characters.
                        returnComments.add(line
                                .substring(firstCommentIdx + SINGLE_LINE_DASH_COMMENT.length()).trim());
                    }
                }

                toAppend = toAppend.trim();
                if (!BLANK.equals(toAppend))
                {
                    // Appends the whole line, not toAppend. A comment after code stays in the
                    // statement; only lines holding nothing but a comment are dropped.
                    result.append(line);
                    result.append(NEWLINE);
                }
            }
        }
        catch (IOException neverHappens)
        {

        }

        // Lines are joined with the platform line separator, so the output can differ from the
        // input's line endings.
        return result.toString().trim();

    }

    /**
     * Removes embedded comments from a statement
     * 
     * @param statement the statement to clean
     * @return the statement without the removed comments
     */
    public static String removeComments(String statement)
    {
        return processComments(statement, null, null, null);
    }

    /**
     * Finds comments embedded in a statement. Both C-Style comments and single
     * line comments are searched and, if found, returned. If the statement does
     * not have comments, an empty list is returned. The returned comments have
     * the leading and trailing delimiters stripped out.
     * @param statement the statement to scan
     * @return the list of found comments
     */
    public static List<String> getComments(String statement)
    {
        List<String> comments = new ArrayList<String>();
        processComments(statement, null, comments, null);
        return comments;
    }

    /**
     * Locates embedded property statements in a SQL statement and returns them
     * as properly trimmed strings within a list. If the statement does not 
     * have embedded properties, an empty List is returned. Property statements
     * consist of the propertyToken followed by the property value and must be
     * contained within a C-Style comment.
     * @param statement the statement to scan
     * @param propertyToken the token identifying embedded properties
     * @return the list of found property values
     */
    public static List<String> getEmbeddedProperties(String statement,
            String propertyToken)
    {
        List<String> properties = new ArrayList<String>();
        // Comments without the token are still stripped, but they are not recorded.
        processComments(statement, propertyToken, null, properties);
        return properties;
    }
    
    /**
     * Is a companion method to <code>getEmbeddedProperties</code> by returning
     * the first property statement found, or null if no property statements are
     * present. 
     * @param statement The statement to look for property statements
     * @param propertyToken The token of interest
     * @return The trimmed value from the nested command string for the supplied 
     * <code>propertyToken</code>, or null if no command is found
     */
    public static String getEmbeddedProperty(String statement, String propertyToken)
    {
        List<String> propList = getEmbeddedProperties(statement, propertyToken);
        if (propList.size() > 0)
        {
            // Only the first property is used; any others just produce a warning.
            if (propList.size() > 1)
                logger.warn(String.format("Found more than one embedded property in statement %s", statement));
            // return the 1st element, trimmed
            return propList.get(0).trim();
        }
        else
            return null;
    }
    /**
     * Parses a command string and builds a properties object with key / value
     * pairs. 
     * @param args the command string, pairs separated by '?' or '&amp;'
     * @return the parsed key / value pairs
     */
    public static Properties parseArgs(String args)
    {
        // For example, "?a=1&b=2" gives {a=1, b=2}. "&x" gives {x=""}. A repeated key keeps its
        // last value. A pair with an empty key, such as "=v", is dropped. In "a=b=c" the second
        // '=' is skipped, giving a=bc.
        Properties argProps = new Properties();

        int pos = 0;
        StringBuffer currentToken = null;

        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();

        currentToken = key;

        while (pos < args.length())
        {
            char ch = args.charAt(pos++);

            if (ch == '?' || ch == '&')
            {
                if (key.length() > 0)
                {
                    argProps.put(key.toString(), value.toString());
                    key = new StringBuffer();
                    value = new StringBuffer();
                }

                currentToken = key;
            }
            else if (ch == '=')
            {
                currentToken = value;
            }
            else
            {
                currentToken.append(ch);
            }
        }
        if (key.length() > 0)
        {
            argProps.put(key.toString(), value.toString());
        }
        return argProps;
    }

}
