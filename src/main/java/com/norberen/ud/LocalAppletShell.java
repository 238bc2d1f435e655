package com.norberen.ud;

import com.norberen.plugin.PluginManager;
import com.norberen.ud.security.EncryptUtil;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalAppletShell extends JFrame {

    /**
     * Assigned in the static block below, after log.file.path is set, so the log4j configuration
     * can resolve that property when the first logger is created.
     */
    private static Logger logger = null;

    static {
        try {
            // Resolved against the working directory, so the log folder depends on where the
            // process is started.
            String LOG_PATH = new File(".").getCanonicalPath() + "/runtime/log";
            System.setProperty("log.file.path", LOG_PATH);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        logger = LogManager.getLogger(LocalAppletShell.class);
    }

    /**
     * background color of masthead
     */
    private static final Color COLOR_MASTHEAD_BG = new Color(0, 115, 231);
    /**
     * Becomes true after the first icon is accepted and is never reset.
     */
    boolean iconSet;

    /**
     * Keeps only the first icon set on this frame. Later calls, including any from the hosted
     * applet, are ignored, so the frame keeps the icon from setIcon().
     */
    @Override
    public void setIconImage(Image image) {
        if (!iconSet) {
            super.setIconImage(image);
            iconSet = true;
        }
    }

    /**
     * UCMDB applet instance
     */
    private Applet myApplet;


    /**
     * Constructor, create local applet shell.
     */
    public LocalAppletShell() throws HeadlessException {
        super();
        // Monitors are keyed by the exact runtime class name of an ancestor panel. findMonitor
        // runs the first match when the middle mouse button or Ctrl+Alt+D is pressed inside that
        // panel.
        monitors.put("com.hp.ucmdb.ui.discovery.runtime.progress.DiscoveryProgressMngPanel", new Monitor() {
            public void monitor(Component component) {
                showCommunicationLog(component);
            }
        });
        monitors.put("com.hp.ucmdb.ui.discovery.domain.CopyMoveProtocolPanel", new Monitor() {
            public void monitor(Component target) {
                try {
                    // A failure in either reflective call is printed and returns null, so the
                    // dialog may show nothing or the next call may throw into the catch below.
                    Object credential = invokeMethodWithoutArg(target, "getSelectedCredential");
                    Object result = invokeMethodWithArgs(credential, "getAttribute", "cm_credential_id");
                    // An input dialog is used so the id can be selected and copied.
                    JOptionPane.showInputDialog("Credential Id", result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Default size is 1024 * 600
        setSize(1024, 600);
        setLocation(this);
        setIcon();
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    private void setLocation(Frame frame) {
        Point location = frame.getLocation();
        Dimension frameSize = frame.getSize();
        Dimension appletSize = this.getSize();
        this.setLocation((int) (location.getX() - (appletSize.getWidth() - frameSize.getWidth())/2), 100);
    }

    private void setIcon() {
        InputStream smallPngStream = this.getClass().getResourceAsStream("/cms_icon.png");
        Image image = null;
        try {
            image = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(smallPngStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (image != null) {
            setIconImage(image);
        }
    }

    /**
     * Main method of local applet shell to launch UCMDB applet.
     * @param host host name of server
     * @param protocol http or https
     * @param port port of server, http port or https port
     */
    public void startApp(String host, String protocol, int port, String context, String cookies, Map<String,String> parameters) throws Exception {
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                String urlString = "";
                if ((context != null) && !context.equals("")) {
                    urlString = String.format("%s://%s:%d/%s/ucmdb-ui/%s", protocol, host, port, context, "logout.jsp");
                } else {
                    urlString = String.format("%s://%s:%d/ucmdb-ui/%s", protocol, host, port, "logout.jsp");
                }
                logger.info("Sending request: " + urlString);
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    // This keeps a slow or unreachable server from holding up window closing for
                    // long. No read timeout is set.
                    connection.setConnectTimeout(2000);
                    connection.setRequestMethod("GET");
                    connection.setInstanceFollowRedirects(true);
                    // Sends the session cookies so the server ends that same session.
                    connection.setRequestProperty("Cookie", cookies);
                    connection.connect();
                    // Reading the headers makes the request actually go out and waits for the
                    // response before the connection is closed.
                    connection.getHeaderFields();
                } catch (MalformedURLException ex) {
                    logger.error(ex);
                } catch (IOException ex) {
                    logger.error(ex);
                } finally {
                    if (null != connection) {
                        connection.disconnect();
                    }
                }
            }
        });
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(new HotKeyDispatcher());

        // Registered with MOUSE_EVENT_MASK only, so every event here is a MouseEvent and the cast
        // holds.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
                MouseEvent me = (MouseEvent) event;
                if (me.getID() == MouseEvent.MOUSE_PRESSED) {
                    // Only the middle button triggers monitors, so normal left and right clicks in
                    // the applet are unaffected.
                    if (me.getButton() == MouseEvent.BUTTON2) {
                        findMonitor(me);
                        showLog(me);
                    }
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK);
        // get the title from system property
        this.setTitle(System.getProperty("norberen.title") != null ? System.getProperty("norberen.title") : host);
        renderMasthead();
        myApplet = getUCMDBApplet(host, protocol, port, context, cookies, parameters);
        this.getContentPane().add(myApplet);
        logger.info("Init ucmdb applet");
        myApplet.init();
        logger.info("Start ucmdb applet");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                myApplet.start();
                logger.info("Set it visible");
                setVisible(true);
                logger.info("Start OK.");
            }
        });
        this.setVisible(true);
    }

    /**
     * build masthead
     * @throws IOException if there is any IO exception
     */
    private void renderMasthead() throws IOException {
        // masthead related CSS rules
        StyleSheet styleSheet = new StyleSheet();
        styleSheet.addRule("table.masthead { background-color: #0073e7; width: 100%; height: 25px; padding: 1px;}");
        styleSheet.addRule("table.masthead td { color: #fff; font-size: 11px; " +
                "font-family: Arial, Helvetica, sans-serif, Verdana; margin: 0; padding: 0;" +
                "vertical-align: middle; }");
        styleSheet.addRule("table.masthead td.logo { padding-top: 0px; padding-right: 0px; padding-left: 3px;" +
                "text-align: top; }");
        styleSheet.addRule("table.masthead td.logo span{display:inline-block;vertical-align: top;  " +
                "margin-right: 1px; margin-top: 1px; margin-left: 1px; padding-top: 1px; " +
                "height:15px; font: 14px Verdana, Arial; color: white; font-weight: 400;}");
        styleSheet.addRule("table.masthead td.user_customer { text-align: right; vertical-align: middle;" +
                " padding-right: 1px; padding-left: 10px; white-space: nowrap; color: white;}");

        // initialize html editor kit and assign style sheet to it
        HTMLEditorKit htmlEditorKit = new HTMLEditorKit();
        htmlEditorKit.setStyleSheet(styleSheet);

        HTMLDocument htmlDocument = (HTMLDocument) htmlEditorKit.createDefaultDocument();
        JTextPane jTextPane = new JTextPane();
        jTextPane.setContentType("text/html");
        jTextPane.setEditorKit(htmlEditorKit);
        jTextPane.setDocument(htmlDocument);
        jTextPane.setBackground(COLOR_MASTHEAD_BG);

        // This URL is only a key for the document's "imageCache" entry. Swing's HTML image view
        // looks up the img src there, so the scaled logo is drawn from memory and nothing is
        // fetched.
        URL url = new URL("https:\\ot logo in header.png");
        Dictionary<URL, Image> cache = (Dictionary<URL, Image>) jTextPane.getDocument().getProperty("imageCache");
        if (cache == null) {
            cache = new Hashtable<URL, Image>();
            jTextPane.getDocument().putProperty("imageCache", cache);
        }
        List<String> miscInfo = buildMiscInfo();
        URL resource = null;
        // Index 0 is the product text. Indexes 1 and 2 are the user and customer texts, in the
        // order built by buildMiscInfo.
        if (miscInfo.get(0).contains("Core")) {
            resource = getClass().getClassLoader().getResource("core_masthead.png");
        } else {
            resource = getClass().getClassLoader().getResource("masthead.png");
        }
        if (null == resource) {
            logger.error("core_masthead.png is not found");
        }
        BufferedImage originalImage = ImageIO.read(resource);
        // 400x24 fits the image inside the 25px masthead row declared in the style sheet.
        BufferedImage scaledImage = new BufferedImage(400, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = scaledImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(originalImage, 0, 0, 400, 24, null);
        g2d.dispose();
        cache.put(url, scaledImage);

        String content = "<html><head></head><body><table class=\"masthead\" border=\"0\" cellspacing=\"0\" " +
                "cellpadding=\"0\"><td class=\"logo\" valign=\"bottom\" nowrap style=\"width:60%;\"><img src=\"" + url + "\">" +
                "</span></td><td class=\"user_customer\" align=\"right\" style=\"width:40%;\">" +
                miscInfo.get(1) + "&nbsp;&nbsp;" + miscInfo.get(2) + "&nbsp;&nbsp;" +
                "</td></table></body></html>";

        jTextPane.setText(content);
        jTextPane.setFocusable(false);
        getContentPane().add(jTextPane, BorderLayout.NORTH);
    }

    /**
     * Returns exactly four entries: product, user, customer and license. Each one is decoded from
     * a Base64 UTF-8 system property, or "" if that property is absent. The list order differs
     * from the order the properties are read.
     */
    private List<String> buildMiscInfo(){
        List<String> result = new ArrayList<String>();
        String productInfo = System.getProperty("norberen.product.info");
        if (null != productInfo) {
            productInfo = new String(Base64.getDecoder().decode(productInfo), StandardCharsets.UTF_8);
        } else {
            productInfo = "";
        }
        String customerInfo = System.getProperty("norberen.customer.info");
        if (null != customerInfo) {
            customerInfo = new String(Base64.getDecoder().decode(customerInfo), StandardCharsets.UTF_8);
        } else {
            customerInfo = "";
        }
        String userInfo = System.getProperty("norberen.user.info");
        if (null != userInfo) {
            userInfo = new String(Base64.getDecoder().decode(userInfo), StandardCharsets.UTF_8);
        } else {
            userInfo = "";
        }
        String licenseInfo = System.getProperty("norberen.license.info");
        if (null != licenseInfo) {
            licenseInfo = new String(Base64.getDecoder().decode(licenseInfo), StandardCharsets.UTF_8);
        } else {
            licenseInfo = "";
        }

        result.add(productInfo);
        result.add(userInfo);
        result.add(customerInfo);
        result.add(licenseInfo);

        return result;
    }

    /**
     * Loads the launcher applet from the server and gives it a stub with server URLs, the cookie
     * and token, and the custom loader jar list. Locally supplied jars are prepended to that list.
     */
    private Applet getUCMDBApplet(String host, String protocol, int port, String context, String cookies, Map<String,String> parameters)
            throws Exception {
        Applet myApplet;
        if ((context != null) && !context.equals("")) {
            myApplet = loadMainApplet(String.format("%s://%s:%d/%s/ucmdb-ui/static/appletJars/%s", protocol, host, port, context, "ui-shared-applet-tools.jar"));
        } else {
            myApplet = loadMainApplet(String.format("%s://%s:%d/ucmdb-ui/static/appletJars/%s", protocol, host, port, "ui-shared-applet-tools.jar"));
        }
        // 用 jarWithVersion 来获取 jar 的版本路径
        Method jarWithVersion = myApplet.getClass().getDeclaredMethod("jarWithVersion", String.class, String.class);
        jarWithVersion.setAccessible(true);
        Method generateLocalFileByJarNAme = myApplet.getClass().getDeclaredMethod("generateLocalFileByJarNAme", JApplet.class, String.class);
        generateLocalFileByJarNAme.setAccessible(true);
        Method setCodeBase = myApplet.getClass().getDeclaredMethod("setCodeBase");
        setCodeBase.setAccessible(true);

        // Copied so the caller's map is never changed. parameters must not be null.
        Map<String, String> params = new HashMap<String, String>(parameters);
        String jars = parameters.get("custom.loader.jars");
        String jarVersions = parameters.get("custom.loader.versions");
        if ((context != null) && !context.equals("")) {
            params.put("codebase", String.format("%s://%s:%d/%s/ucmdb-ui/static/appletJars/", protocol, host, port, context));
            params.put("-serverAppUrl", String.format("%s://%s:%d/%s/ucmdb-ui/", protocol, host, port, context));
        } else {
            params.put("codebase", String.format("%s://%s:%d/ucmdb-ui/static/appletJars/", protocol, host, port));
            params.put("-serverAppUrl", String.format("%s://%s:%d/ucmdb-ui/", protocol, host, port));
        }
        params.put("-locale", System.getProperty("norberen.locale"));
        params.put("custom.loader.jars", jars);
        params.put("custom.loader.versions", jarVersions);
        params.put("custom.loader.enabled", "true");
        params.put("custom.loader.load.message", "Loading ucmdb...");
        // Cookies are HTML-unescaped here. The other parameters are passed through as given.
        params.put("-initialCookies", StringEscapeUtils.unescapeHtml4(parameters.get("-initialCookies")));
        params.put("-csrfToken", parameters.get("-csrfToken"));

        // The first stub already carries "codebase", and it is installed before setCodeBase is
        // invoked. The stub is replaced at the end once the jar list is final.
        myApplet.setStub(new LocalAppletStub(myApplet, params));
        //set up the code base of the applet
        setCodeBase.invoke(myApplet);

        String customJars = System.getProperty("customJars");
        if (customJars != null) {
            // Paths are separated by ';'. Paths that do not exist are reported on stderr and
            // skipped.
            String[] split = customJars.split(";");
            ArrayList<File> customerJarList = new ArrayList<File>();
            for (String s : split) {
                File f = new File(s);
                if (!f.exists()) {
                    System.err.println("Not found file:" + s);
                } else {
                    customerJarList.add(f);
                }
            }
            //Add version in parameter
            String dummyVersion = "000";
            for (File f : customerJarList) {
                //generate the local file
                String jarName = jarWithVersion.invoke(myApplet, f.getName(), dummyVersion).toString();
                File fNew = (File) generateLocalFileByJarNAme.invoke(myApplet, myApplet, jarName);
                logger.info(fNew);
                copyFile(f, fNew);
                //sign the jar
                EncryptUtil.signJar(fNew);
                // Each custom jar is prepended with version "000". Example: jars "/a.jar" and
                // versions "1.2" with customJars "lib/b.jar" become "/b.jar,/a.jar" and "000,
                // 1.2".
                jars = "/" + f.getName() + "," + jars;
                jarVersions = dummyVersion + ", " + jarVersions;
            }
        }
        params.put("custom.loader.jars", jars);
        params.put("custom.loader.versions", jarVersions);
        logger.info("params:" + params.toString());
        myApplet.setStub(new LocalAppletStub(myApplet, params));
        return myApplet;
    }


    private String unescape(String s) {
        s = s.replace("&#x3d;", "=");
        s = s.replace("&#x3b;", ";");
        s = s.replace("&#x2b;", "+");
        s = s.replace("&#x2c;", "-");
        s = s.replace("&#x7e;", "~");
        s = s.replace("&#x20;", " ");
        return s;
    }

    /**
     * Buffers the whole source file in memory. IO errors are printed, not thrown, so callers
     * continue even if the copy failed.
     */
    public static void copyFile(File src, File dst) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            byte[] buff = new byte[(int) src.length()];
            is.read(buff);
            os.write(buff);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    private static Applet loadMainApplet(String url) throws Exception {
        //TrustHTTP first
        String wantedCertAlias = System.getProperty("norberen.wantedCertAlias");
        // Must run before the class loader opens the server URL, so the HTTPS connection uses the
        // configured trust.
        HttpUtil.trustHTTP(wantedCertAlias);
        logger.info("start loading main applet " + url);
        URL[] urls = new URL[]{new URL(url)};
        URLClassLoader loader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
        // Set as the context loader so later lookups through the thread context loader can see the
        // applet classes.
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> aClass = loader.loadClass("com.hp.ucmdb.ui.shared.applet.tools.UCMDBAppletLauncher");
        // Requires a public no-argument constructor on the launcher class.
        return (Applet) aClass.newInstance();
    }


    private class HotKeyDispatcher implements KeyEventDispatcher {
        /**
         * These hold the last size chosen through Ctrl+Alt+S. They are 0 until then, which makes
         * the dialog propose 1024x768.
         */
        private int width;
        private int height;

        /**
         * Always returns false, so every key also reaches normal dispatch, including the hotkeys
         * handled here.
         */
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() != KeyEvent.KEY_PRESSED) {
                return false;
            }
            int keyCode = e.getKeyCode();
            // Ctrl + Alt
            if (e.getModifiersEx() != (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) {
                return false;
            }
            switch (keyCode) {
                case KeyEvent.VK_ESCAPE:
                    System.exit(0);
                    break;
                case KeyEvent.VK_S:
                    setWindowSize();
                    break;
                case KeyEvent.VK_P:
                    PluginManager.getInstance().restart();
                    break;
                case KeyEvent.VK_W:
                    showLog(e);
                    break;
                case KeyEvent.VK_D:
                    try {
                        findMonitor(e);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
            return false;
        }

        private void setWindowSize() {
            String initialSelectionValue = width + "x" + height;
            if (width == 0 || height == 0) {
                initialSelectionValue = "1024x768";
            }

            Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
            String input = JOptionPane.showInputDialog(LocalAppletShell.this,
                    "Current screen size is:" + ss.getWidth() + "x" + ss.getHeight() + ".\nInput size, like 1024x768",
                    initialSelectionValue);
            // dialog cancelled
            if (input == null) {
                return;
            }
            // Input is "WIDTHxHEIGHT". An empty side keeps the current frame value, so "1280x"
            // changes only the width and "x900" changes only the height.
            String[] xs = input.split("x");
            Dimension size = LocalAppletShell.this.getSize();
            width = (int) size.getWidth();
            height = (int) size.getHeight();
            if (!xs[0].isEmpty()) {
                width = Integer.parseInt(xs[0]);
            }
            if (xs.length > 1 && !xs[1].isEmpty()) {
                height = Integer.parseInt(xs[1]);
            }
            LocalAppletShell.this.setSize(width, height);
            changeScreenSize(width, height);
        }

        private void changeScreenSize(final int width, final int height) {
            try {
                Field toolkit = Toolkit.class.getDeclaredField("toolkit");
                toolkit.setAccessible(true);
                toolkit.set(null, new Object() {
                    public Dimension getScreenSize() {
                        return new Dimension(width, height);
                    }
                });
            } catch (NoSuchFieldException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException | RuntimeException ex) {
                // the field is closed to this code or refuses a plain Object; the frame size is set already
                ex.printStackTrace();
            }
        }

        /**
         * Depth-first search in child order for the first component whose class name equals
         * className exactly. For a JRootPane only its content pane is searched. Returns null if
         * nothing matches.
         */
        public Component findComponentByName(Container container, String className) {
            Component[] components = container.getComponents();
            for (Component component : components) {
                if (className.equals(component.getClass().getName())) {
                    return component;
                }
                if (component instanceof JRootPane) {
                    JRootPane nestedJRootPane = (JRootPane) component;
                    Component result = findComponentByName(nestedJRootPane.getContentPane(), className);
                    if (result != null) {
                        return result;
                    }
                }
                if (component instanceof Panel) {
                    Panel nestedJPanel = (Panel) component;
                    Component result = findComponentByName(nestedJPanel, className);
                    if (result != null) {
                        return result;
                    }
                }
                if (component instanceof JPanel) {
                    JPanel nestedJPanel = (JPanel) component;
                    Component result = findComponentByName(nestedJPanel, className);
                    if (result != null) {
                        return result;
                    }
                }
                if (component instanceof Container) {
                    Container nestedJPanel = (Container) component;
                    Component result = findComponentByName(nestedJPanel, className);
                    if (result != null) {
                        return result;
                    }
                }

            }
            return null;
        }
    }

    private void showLog(InputEvent e) {
    }

    private void showCommunicationLogOfProgressPanel(InputEvent e) {
        String s = "com.hp.ucmdb.ui.discovery.runtime.progress.DiscoveryProgressMngPanel";
        Component target = null;
        Container source = (Container) e.getComponent();
        Container parent = source.getParent();
        while (parent != null) {
            String name = parent.getClass().getName();
            if (name.equals(s)) {
                logger.info(parent);
                target = parent;
                break;
            }
            parent = parent.getParent();
        }
        if (target == null) {
            return;
        }
        showCommunicationLog(target);

    }

    /**
     * Uses the panel's own declared methods, not inherited ones. It opens the debug popup for the
     * current job and clicks its first item. Any reflective failure is printed and nothing is
     * shown.
     */
    private void showCommunicationLog(Component target) {
        try {
            Class aClass = target.getClass();
            Method getDiscoveryJobByContext = aClass.getDeclaredMethod("getDiscoveryJobByContext");
            Method[] declaredMethods = aClass.getDeclaredMethods();
            Method createDebugPopupMenu = null;
            // Matched by name only, so the first method called createDebugPopupMenu is taken
            // whatever its parameters.
            for (Method m : declaredMethods) {
                if ("createDebugPopupMenu".equals(m.getName())) {
                    createDebugPopupMenu = m;
                    break;
                }
            }
            getDiscoveryJobByContext.setAccessible(true);
            createDebugPopupMenu.setAccessible(true);
            Object jobContext = getDiscoveryJobByContext.invoke(target);
            JMenu debugItem;
            // The one-argument form is tried first. If that call fails, the two-argument form is
            // tried with null as the second argument.
            try {
                debugItem = (JMenu) createDebugPopupMenu.invoke(target, jobContext);
            } catch (Exception e2) {
                debugItem = (JMenu) createDebugPopupMenu.invoke(target, jobContext, null);
            }

            JMenuItem mi = (JMenuItem) debugItem.getPopupMenu().getSubElements()[0];
            mi.doClick();
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    Map<String, Monitor> monitors = new HashMap<String, Monitor>();

    /**
     * Parameter types are taken from the runtime classes of args, so the declared signature must
     * match them exactly, and no arg may be null. Only methods declared on the target's own class
     * are found. Returns null on any failure.
     */
    private Object invokeMethodWithArgs(Object target, String method, Object... args) {
        Class[] parameterTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            parameterTypes [i] = args[i].getClass();
        }

        Class aClass = target.getClass();
        try {
            Method declaredMethod = aClass.getDeclaredMethod(method, parameterTypes);
            return declaredMethod.invoke(target, args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses getMethod, so only public methods are found, including inherited ones. Returns null on
     * failure.
     */
    private Object invokeMethodWithoutArg(Object target, String method) {
        Class aClass = target.getClass();
        try {
            Method publicMethod = aClass.getMethod(method);
            return publicMethod.invoke(target);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The search starts at the event source's parent, so the source itself is never matched. The
     * nearest ancestor with a registered monitor wins, and nothing happens if none is found.
     */
    private void findMonitor(InputEvent e) {
        Component target = null;
        Container source = (Container) e.getComponent();
        Container parent = source.getParent();
        Monitor monitor = null;
        while (parent != null) {
            String name = parent.getClass().getName();
            monitor = monitors.get(name);
            if (monitor != null) {
                logger.info(parent);
                target = parent;
                break;
            }
            parent = parent.getParent();
        }
        if (target != null) {
            monitor.monitor(target);
        }
    }

}
