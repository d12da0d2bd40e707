package com.soltavex.tungsten.common.utils;

import java.io.File;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Reads the release of the running code from its jar manifest.
 */
public class ManifestParser
{
    /**
     * Logs the Implementation-Title, Implementation-Version and Build-Number of the jar this
     * class was loaded from. Missing values show as "unknown". Never throws: when the code does not
     * run from a jar, or the manifest cannot be read, that is logged instead.
     * 
     * @param logger logger to write to
     */
    public static void logReleaseWithBuildNumber(Logger logger)
    {
        try
        {
            URL location = ManifestParser.class.getProtectionDomain()
                    .getCodeSource().getLocation();
            // toURI() decodes escapes such as %20 in the path, which getPath() would keep.
            File file = new File(location.toURI());
            // When run from a class directory, the location is a directory, not a jar.
            if (!file.isFile())
            {
                logger.info("Release unknown: not running from a jar (" + file + ")");
                return;
            }
            Manifest manifest;
            // try-with-resources closes the jar even if reading the manifest fails.
            try (JarFile jar = new JarFile(file))
            {
                manifest = jar.getManifest();
            }
            // A jar without a manifest yields empty attributes, so every value shows as unknown.
            Attributes attributes = manifest == null ? new Attributes() : manifest
                    .getMainAttributes();
            logger.info("Release: " + value(attributes, "Implementation-Title")
                    + " " + value(attributes, "Implementation-Version")
                    + ", build number "
                    + value(attributes, "Build-Number"));
        }
        catch (Exception e)
        {
            logger.info("Release unknown: unable to read the jar manifest: " + e);
        }
    }

    private static String value(Attributes attributes, String name)
    {
        String value = attributes.getValue(name);
        return value == null ? "unknown" : value;
    }
}
