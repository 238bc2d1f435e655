/*
 * Finds the jar files in the lib/bcFips folder under the working directory and adds each one to a
 * class loader's search path by calling its addURL method through reflection. The target loader is
 * the system class loader unless setBcfipsClassLoader has been called first, so the setter must
 * run before addBCFipsJarsToClassPath for the jars to reach that loader. A jar that cannot be
 * added is logged and skipped, and the remaining jars are still tried.
 */
package com.norberen.ud.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FIPSClasspathFixer {

    private final String dirNameBCFips="bcFips";
    private String fileSeparator = System.getProperty("file.separator");

    private static Logger logger = LogManager.getLogger(LoginUtil.class);
    
    /**
     * Null until the setter runs; while null, jars go to the system class loader.
     */
    private ClassLoader bcfipsClassLoader = null;
    
    public void addJarToClasspath(String jarPath) throws NoSuchMethodException, SecurityException, 
      IllegalAccessException, IllegalArgumentException, InvocationTargetException, MalformedURLException {
      File jar = new File(jarPath);
      ClassLoader cl = ClassLoader.getSystemClassLoader();
      if (bcfipsClassLoader != null) {
          cl = bcfipsClassLoader;
      }
      // The addURL lookup runs on the direct superclass of the loader's runtime class, so it works
      // when that superclass declares addURL, as URLClassLoader does for a BCFipsClassLoader.
      Class<?> clazz = cl.getClass();
      // find URL as param type. should be URLClassLoader
      Method method = clazz.getSuperclass().getDeclaredMethod("addURL", new Class<?>[]{URL.class});
      method.setAccessible(true);
      // The URL array becomes the invoke arguments, so addURL receives a single URL made from the
      // jar's path.
      method.invoke(cl, new URL[]{jar.toURI().toURL()});
    }
    
    public void addBCFipsJarsToClassPath(Logger logger) {
        String userDirPath = System.getProperty("user.dir");
        String strPath = userDirPath + fileSeparator + "lib" + fileSeparator + dirNameBCFips;
        logger.info("Adding Bouncy Castle FIPS jars from " + strPath);
        File folder = new File(strPath);
        // A missing folder, or a path that is a plain file, ends the method after one error log
        // and adds nothing.
        if (!folder.isDirectory()) {
            logger.error("Failed to add Bouncy Castle FIPS jars from " + strPath);
            return;
        }

        List<String> jars = listFilesForFolder(folder);
        for (String strFileName : jars) {
            try {
                this.addJarToClasspath(strFileName);
                logger.info("Added " + strFileName + " to class path.");
            } catch (Exception e) {
                logger.error("Failed to add FIPS jar " + strFileName + " to class path.", e);
            }
        }
    }

    /**
     * Returns canonical paths of the ".jar" files directly inside the folder, matched without
     * regard to case; subfolders are not searched, and an unreadable folder gives an empty list.
     */
    public List<String> listFilesForFolder(final File folder) {
        List<String> result = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }

        for (final File fileEntry : files) {
            if (fileEntry.isDirectory()) {
                // skip
            } else if (fileEntry.getName().toLowerCase().endsWith(".jar")) {
                try {
                    result.add(fileEntry.getCanonicalPath());
                } catch (IOException e) {
                    logger.warn(e);
                }
            }
        }
        return result;
    }
    
    /**
     * set bcfipsClassLoader
     * 
     * @param bcfipsClassLoader
     */
    public void setBcfipsClassLoader (ClassLoader bcfipsClassLoader) {
        this.bcfipsClassLoader = bcfipsClassLoader;
    }
}
