package com.norberen.plugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the maker's plugin framework, which cannot be had here. It is compiled into the
 * client (see pom.xml) so that LocalAppletShell's Ctrl+Alt+P reaches it; restart only counts and
 * logs, as there are no plugins to restart.
 */
public class PluginManager {
    private static final Logger logger = LogManager.getLogger(PluginManager.class);
    private static final PluginManager INSTANCE = new PluginManager();
    private int restarts;

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void restart() {
        restarts++;
        logger.info("PluginManager stand-in: plugins restarted (" + restarts + ")");
    }
}
