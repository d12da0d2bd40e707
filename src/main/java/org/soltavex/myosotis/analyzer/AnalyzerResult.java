/*
 * Carries an analyzer's verdict for one request: the RouterURL to connect with, whether the
 * request is a read, and whether the choice is persistent. Equality compares all three values, and
 * the persistent flag is the only one that can change after construction.
 */
package org.soltavex.myosotis.analyzer;

import com.soltavex.tungsten.common.cluster.resource.RouterURL;

public class AnalyzerResult 
{
    private RouterURL url              = null;
    private boolean   isRead           = false;
    private boolean   persistent       = false;
      
    public AnalyzerResult(RouterURL urlParam , boolean isReadParam, boolean persistentParam)
    {
        url = urlParam;
        isRead = isReadParam;
        persistent = persistentParam;
    }
    
    public RouterURL getURL()
    {
        return url;
    }
    
    public boolean isRead()
    {
        return isRead;
    }

    public boolean isPersistent()
    {
        return persistent;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof AnalyzerResult)
        {
            AnalyzerResult compareTo = (AnalyzerResult) obj;
            if (isRead != compareTo.isRead)
                return false;
            if (persistent != compareTo.persistent)
                return false;
            
            // A null URL equals only another result whose URL is also null.
            if (url == null)
                return compareTo.url == null;
            
            return url.equals(compareTo.url);
        }
        else
                return false;
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Result URL: ");
        builder.append(url.toString());
        builder.append(", persistent=");
        builder.append(persistent);
        builder.append(", isRead=");
        builder.append(isRead);
        return builder.toString();
    }

   
    /**
     * DefaultRequestAnalyzer calls this to mark one-line comment hints persistent after
     * qosStringToURL has built the result.
     */
    public void setPersistent(boolean persistenPrm)
    {
        persistent = persistenPrm;
    }
}
