package com.norberen.ud.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * BCFipsClassLoader class is used for load jar file which is bouncy castle fips related jar file
 */
public class BCFipsClassLoader extends URLClassLoader {

    public static final String BC_FIPS_CLASS = "org.bouncycastle.";

    public BCFipsClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

        final Class<?> c = findLoadedClass(name);

        try {
            if (c == null && isClassOfThisClassLoader(name)) {
                return _loadClass(name, resolve);
            }
        } catch (final Throwable e) { }
        return super.loadClass(name, resolve);
    }

    private boolean isClassOfThisClassLoader(final String name) {
        //Indicate it should be loaded by BCFips Jar
        final boolean clientClass = name.startsWith(BC_FIPS_CLASS);

        //Indicate it should be loaded by BootstrapClassLoader class loader
        final String thisClassName = this.getClass().getName();
        final String thisPackageName = thisClassName.substring(0,
                                                               thisClassName.lastIndexOf('.'));
        final boolean bootstrapClass = name.startsWith(thisPackageName);

        return clientClass && !bootstrapClass;
    }

    private Class<?> _loadClass(final String name, boolean resolve) throws ClassNotFoundException {

        try {
            final Class<?> c = findClass(name);
            if (resolve) {
                resolveClass(c);
            }
            return c;
        } catch (final Exception e) {
            throw new ClassNotFoundException("Failed to load class " + name, e);
        }
    }
}
