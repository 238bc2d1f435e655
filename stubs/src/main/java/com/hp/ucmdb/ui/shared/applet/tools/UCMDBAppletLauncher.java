package com.hp.ucmdb.ui.shared.applet.tools;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * STAND-IN for the server's UI applet launcher, served by the stand-in CMDB server inside
 * ui-shared-applet-tools.jar. It fetches the jars named in custom.loader.jars from its code base
 * into a local jar cache (a jar already cached, such as a customJars copy, is used as it is) and
 * shows the server URL and the jars it loaded.
 */
@SuppressWarnings("removal")
public class UCMDBAppletLauncher extends JApplet {
    private URL codeBase;
    private final DefaultListModel<String> loadedJars = new DefaultListModel<>();

    public UCMDBAppletLauncher() {
    }

    /** "/a.jar" with version "1" is cached as "a_1.jar". */
    private String jarWithVersion(String jarName, String version) {
        String name = jarName.startsWith("/") ? jarName.substring(1) : jarName;
        if (name.endsWith(".jar")) {
            name = name.substring(0, name.length() - 4);
        }
        return name + "_" + version.trim() + ".jar";
    }

    private File generateLocalFileByJarNAme(JApplet applet, String jarName) {
        URL base = applet.getCodeBase();
        File dir = new File(System.getProperty("java.io.tmpdir"), "ucmdb-applet-cache" + File.separator + base.getHost() + "_" + base.getPort());
        dir.mkdirs();
        return new File(dir, jarName);
    }

    private void setCodeBase() {
        codeBase = getCodeBase();
    }

    @Override
    public void init() {
        if (codeBase == null) {
            setCodeBase();
        }
        String[] jars = getParameter("custom.loader.jars").split(",");
        String[] versions = getParameter("custom.loader.versions").split(",");
        for (int i = 0; i < jars.length; i++) {
            String jar = jars[i].trim();
            String version = i < versions.length ? versions[i].trim() : "0";
            File local = generateLocalFileByJarNAme(this, jarWithVersion(jar, version));
            try {
                String how = "cached";
                if (!local.exists()) {
                    try (InputStream in = new URL(codeBase, jar.startsWith("/") ? jar.substring(1) : jar).openStream()) {
                        Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    how = "downloaded";
                }
                try (JarFile jarFile = new JarFile(local)) {
                    loadedJars.addElement(jar + " (" + how + ", " + jarFile.size() + " entries)");
                }
            } catch (IOException e) {
                loadedJars.addElement(jar + " (failed: " + e.getMessage() + ")");
            }
        }
    }

    @Override
    public void start() {
        getContentPane().removeAll();
        getContentPane().add(new JLabel("Server: " + getParameter("-serverAppUrl")), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(new JList<>(loadedJars)), BorderLayout.CENTER);
        validate();
    }
}
