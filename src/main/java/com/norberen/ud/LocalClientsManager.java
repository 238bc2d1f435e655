/*
 * Keeps a table of saved server connection entries in a Swing window, saves them as pretty-printed
 * JSON in the configuration directory, and starts a login for the selected entry. main applies
 * custom system properties, resolves the configuration directory, builds the frame and calls init,
 * which loads the saved entries into the table model. The add, edit and remove actions change the
 * model and then rewrite the whole file through save. A single left click in the first view
 * column, or Enter, sends the selected entry either to a JavaFX web view through the shared
 * WebEngineStateInstance or to an HTTP probe of the server's login page, which fills in the entry
 * before a LocalClient opens. The shared web-view flag allows only one web view at a time.
 */
package com.norberen.ud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.intellij.uiDesigner.core.Spacer;
import com.norberen.ud.javafx.JavaFXWebEngine;
import com.norberen.ud.security.SecurityUtil;
import com.norberen.ud.security.TaskBeforeConnect;
import com.norberen.ud.util.RequestUrlUtil;
import com.norberen.ud.util.WebEngineStateInstance;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The frame is the application's main window; init sets EXIT_ON_CLOSE, so closing it ends the JVM.
 */
public class LocalClientsManager extends JFrame {
	/**
	 * Prefix shared by the log entry and the dialog text whenever the login probe in
	 * simulateAuthProcess fails.
	 */
	public static final String FAILED_TO_CONNECT_TO = "Failed to connect to ";

     /**
      * checkNewLicense looks for this phrase in the server's root page; it also ends the regex
      * used to pull out the license type.
      */
     public static final String NEWLICENSE = "license key migrated from your previous";
     /**
      * checkNewLicense also looks for this phrase, and for it followed by " exchanged from your
      * previous licenses", which yields the fixed result "license key(V2)".
      */
     public static final String V2NEWLICENSE = "UCMDB requires a unit-based license key (V2)";
     private static final String WARNING = "Warning";

	static {
		String LOG_PATH;
		try {
			// The property is set before LogManager.getLogger runs on the next statement. A
			// logging configuration that reads log.file.path therefore sees the value when the
			// logger is first obtained.
			LOG_PATH = new File(".").getCanonicalPath() + "/runtime/log";
			System.setProperty("log.file.path", LOG_PATH);
		} catch (IOException e) {
			// If the canonical path can't be resolved, the property is left unset and start-up
			// carries on.
			e.printStackTrace();
		}

		logger = LogManager.getLogger(LocalClientsManager.class);

		// Runs once at class load, before any connection in this class is opened.
		HttpUtil.trustHTTP();
	}

	private JPanel mainPanel;
	private JButton addButton;
	private JButton removeButton;
	private JButton editButton;
	private JTable clientTable;
	private JButton aboutButton;

	/**
	 * Assigned in the static block above. The declaration has no initializer, so that assignment
	 * is kept.
	 */
	private static Logger logger;

	/**
	 * Column 0 of every row holds the ClientInfo object itself; getSelectedClient and getFromTable
	 * cast that cell back. The row layout comes from ClientInfo.getRow and the headers from
	 * ClientInfo.getColumns.
	 */
	private DefaultTableModel clientTableModel;

	private static final String APM_LOGIN_URL = "%s://%s:%d%s/topaz/login.jsp";

	public LocalClientsManager() {
		$$$setupUI$$$();
		// No cell can be edited in place; every change goes through the add and edit dialogs.
		clientTableModel = new DefaultTableModel(ClientInfo.getColumns(), 0) {
			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				// Columns from index 4 report Comparable, so TableRowSorter orders them by their
				// natural ordering. Columns 0 to 3 keep the default Object class and are compared
				// by their string form.
				if (columnIndex >= 4)
					return Comparable.class;

				return super.getColumnClass(columnIndex);
			}
		};

		setIcon();
		setTitle(Consts.CLIENT_NAME);

		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog's result is read straight after construction. A null result counts as
				// cancelled and leaves the table and file untouched.
				AddOrUpdateClientDialog dlg = new AddOrUpdateClientDialog(LocalClientsManager.this);
				ClientInfo clientInfo = dlg.getClientInfo();
				if (null != clientInfo) {
					// An empty label falls back to the host, so a new entry never shows a blank
					// label.
					if (clientInfo.getHostLabel().isEmpty()) {
						clientInfo.setHostLabel(clientInfo.getHost());
					}
					// The row is appended to the model; the row sorter decides where it appears in
					// the view.
					clientTableModel.addRow(clientInfo.getRow());

					// save rewrites the whole configuration file from the model after every add,
					// edit or remove.
					save();
				}
			}
		});

		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This is a model index, so the removed row is the selected entry even while the
				// view is sorted.
				int row = getSelectRowInModel();
				if (row > -1) {
					int ret = JOptionPane.showConfirmDialog(mainPanel, "Are you sure you want to delete this entry?", "Confirm", JOptionPane.OK_CANCEL_OPTION);
					// OK_CANCEL_OPTION returns OK_OPTION for OK, and OK_OPTION has the same value
					// as YES_OPTION.
					if (ret == JOptionPane.YES_OPTION) {
						clientTableModel.removeRow(row);
						// The selection is gone after removal. Both buttons stay disabled until
						// performLogin sees a selected row again.
						editButton.setEnabled(false);
						removeButton.setEnabled(false);

						save();
					}
				}
			}
		});

		editButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ClientInfo ci = getSelectedClient();
				if (ci != null) {
					// The label fallback is written into the selected object before the dialog
					// opens, so the dialog shows the host as the label.
					if (ci.getHostLabel().isEmpty()) {
						ci.setHostLabel(ci.getHost());
					}
					AddOrUpdateClientDialog dlg = new AddOrUpdateClientDialog(LocalClientsManager.this, ci);
					ClientInfo clientInfo = dlg.getClientInfo();
					if (null != clientInfo) {

						// re-add a row
						int row = getSelectRowInModel();
						// Removing and re-inserting at the same model index keeps the entry's
						// place in the model, and so its place in the saved file's order.
						clientTableModel.removeRow(row);
						clientTableModel.insertRow(row, clientInfo.getRow());

						//set selected row after edit
						int rowInView = clientTable.getRowSorter().convertRowIndexToView(row);
						// The model index is converted back to a view index after the sorter has
						// re-sorted. Reselecting the row keeps edit and remove aimed at the edited
						// entry.
						clientTable.setRowSelectionInterval(rowInView, rowInView); // set row selected
						save();
					}
				}
			}
		});

		InputMap im = clientTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap am = clientTable.getActionMap();
		// Replaces the binding for Enter in this ancestor input map. Enter anywhere in the table
		// then calls performLogin with an ActionEvent.
		im.put(KeyStroke.getKeyStroke("ENTER"), "performLoginAction");
		am.put("performLoginAction", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				performLogin(e);
			}
		});

		clientTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Every click goes through performLogin, which also enables edit and remove. Only
				// a single left click in view column 0 starts a login.
				performLogin(e);
			}

			/**
			 * set mouse cursor back to normal, in case mouse leave the first column and re-enter the first column again directly
			 * */
			public void mouseExited(MouseEvent e) {
				// setCursor here and in the motion listener acts on the frame, not the table.
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		clientTable.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// columnAtPoint returns a view index. The hand cursor therefore follows whichever
				// column is leftmost, matching the column check in performLogin.
				int c = clientTable.columnAtPoint(e.getPoint());
				if (c == 0) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
				else {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});

		aboutButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An empty options array stops the pane from adding its own OK button; the Close
				// button added below is the only way out.
				JOptionPane optionPane = new JOptionPane("", JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
				JButton btn = new JButton("Close");
				JDialog dialog = null;

				JPanel newPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
				newPanel.add(btn);
				optionPane.setBorder(new EmptyBorder(0, 0, 0, 0));

				// A null parent leaves the dialog unowned. setVisible on a JOptionPane dialog
				// blocks until the dialog is disposed.
				dialog = optionPane.createDialog(null, "About");
				dialog.add(newPanel, BorderLayout.SOUTH);

				// The anonymous listener needs an effectively final reference to the dialog.
				final JDialog finalD = dialog;
				btn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						finalD.dispose();
					}
				});

				// The message is set after the dialog is created, so pack on the next line sizes
				// the dialog to the about panel.
				optionPane.setMessage(new AboutDialogPanel(LocalClientsManager.this));
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
			}
		});
	}

	private void performLogin(AWTEvent e) {

		WebEngineStateInstance webEngineInstance = WebEngineStateInstance.getInstance();
		// The flag is set in authWithFXWebView and reset there when a launch fails. While it is
		// set, no second login of either kind can start.
		if (webEngineInstance.isWebViewDisplayed()) {
			logger.warn("Please don't try to launch one more webview to perform login while there already have one launched.");
			JOptionPane.showMessageDialog(mainPanel, "Cannot launch one more webview to perform login while there already have one launched.",
					"Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Each attempt installs a new accept-all CookieManager as the JVM-wide default, so cookies
		// from an earlier login are not carried over. simulateAuthProcess later reads cookies back
		// by casting this default handler to CookieManager.
		CookieManager manager = new CookieManager();
		manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(manager);
		// get the current selected column from view
		int col = clientTable.getSelectedColumn();

		ClientInfo ci = getSelectedClient();
		if (ci != null) {
			// Any click or Enter with a row selected enables edit and remove, even when no login
			// follows.
			editButton.setEnabled(true);
			removeButton.setEnabled(true);
		}

		boolean canClick = false;
		if (e instanceof MouseEvent) {
			MouseEvent mouseEvent = (MouseEvent) e;
			// col is the table's selected view column after the click, not the column under the
			// pointer. Double clicks, later clicks of a multi-click and other buttons never log
			// in.
			if (mouseEvent.getClickCount() == 1 && mouseEvent.getButton() == MouseEvent.BUTTON1 &&
					col == 0) {
				canClick = true;
			}
		}else if (e instanceof ActionEvent){
			// action event trigger by pressing enter
			canClick = true;
		}

		if (canClick) {
			logger.info("Start launch login page.");
			ci = getSelectedClient();
			if (ci != null) {
				// The server type is normalised before the auth flow branches on it.
				initUCMDBType(ci);
				doingAuthFlow(ci);
			}
		}
	}

	private void doingAuthFlow(ClientInfo clientInfo) {
		boolean useCAC = clientInfo.getIsCACMode();
		boolean needKeystore = new File(Consts.programDataPath, Consts.KEYSTORE_FILE).exists();
		boolean needTruststore = new File(Consts.programDataPath, Consts.TRUSTSTORE_FILE).exists();
		if (needKeystore || needTruststore) {
			// The dialog is built only when a keystore or truststore file exists in the
			// configuration directory.
			new GetKeystoreTruststorePass(this, clientInfo, needKeystore, needTruststore);
		}

		if(useCAC && null !=  clientInfo.getSelectedCertAlias()){
			// In CAC mode with a chosen certificate alias, trustHTTP is called again with that
			// alias. Otherwise the set-up from class load stays in force.
			HttpUtil.trustHTTP(clientInfo.getSelectedCertAlias());
		}

		try {
			// The IdM result is stored on the entry before branching, because simulateAuthProcess
			// reads it through isWithIdm.
			clientInfo.setWithIdm(ClientUtil.checkWithIdm(clientInfo));
			// Browser mode goes through the JavaFX web view. Anything else uses the HTTP probe in
			// simulateAuthProcess.
			if (RequestUrlUtil.isBrowserModeSupported(clientInfo)) {
				//Detect the authentication type of the classic CMS when required.
				if (RequestUrlUtil.isRequiredToDetectAuthTypeForClassicCMS(clientInfo)) {
					SelectAuthTypeForClassicUCMDBDialog selectAuthTypeForClassicUCMDBDialog = new SelectAuthTypeForClassicUCMDBDialog(this, clientInfo);
					if (selectAuthTypeForClassicUCMDBDialog.isLoginCanceled()) {
						JOptionPane.showMessageDialog(mainPanel, "Login Cancelled!", null, JOptionPane.INFORMATION_MESSAGE);
						return;
					}
				} else {
					// When detection isn't needed, the entry defaults to database-user
					// authentication without SAML.
					clientInfo.setClassicCMSWithSAML(false);
					clientInfo.setDBUserAuthForClassicCMS(true);
				}

				// The compatibility check runs before any web-view state is touched. A false
				// result ends the attempt after its error dialog.
				if (!verifyJavaVersion(clientInfo)) {
					return;
				}

				authWithFXWebView(clientInfo);
			} else {
				simulateAuthProcess(clientInfo);
			}
		} catch (Exception ex) {
			// Any exception from the dialogs or checks above ends up here as a warning dialog and
			// an info-level log entry.
			JOptionPane.showMessageDialog(mainPanel, ex.getMessage(),
					"Warning", JOptionPane.WARNING_MESSAGE);
			logger.info("Error occurred during open UCMDB UI, reason : ", ex);
		}
	}

	private void authWithFXWebView(final ClientInfo clientInfo) {

		try {
			String serverURL = RequestUrlUtil.getLoginUrl(clientInfo);
			// A probe connection to the login URL comes first. Unknown-host, certificate and I/O
			// errors return before the shared state changes, so the web-view flag stays clear and
			// another attempt is allowed.
			SecurityUtil.openURLConnection(new URL(serverURL), null, clientInfo.getTrustStorePassword());
		} catch (UnknownHostException ex) {
			JOptionPane.showMessageDialog(mainPanel,
					"Invalid host address, please check here:" + ex.getMessage(),
					WARNING, JOptionPane.WARNING_MESSAGE);
			logger.error("Error occurred during open connection due to : ", ex);
			return;
		} catch (CertificateException | IOException ex) {
			JOptionPane.showMessageDialog(mainPanel, ex.getMessage(),
					WARNING, JOptionPane.WARNING_MESSAGE);
			logger.error("Error occurred during open connection due to : ", ex);
			return;
		}

		final WebEngineStateInstance webEngineStateInstance = WebEngineStateInstance.getInstance();
		// The JavaFX side reads the selected entry and counter from this shared singleton rather
		// than through parameters.
		webEngineStateInstance.setSelectedClientInfo(clientInfo);
		webEngineStateInstance.setLaunchAppletNumber(0);
		// The flag is set before launching, so a click during start-up is refused by performLogin.
		webEngineStateInstance.setWebViewDisplayed(true);

		try {
			// Application.launch may be called only once per JVM. The first login therefore starts
			// the JavaFX application, and later logins open a new Stage on the FX thread through
			// Platform.runLater.
			if (webEngineStateInstance.isLaunched()) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						try {
							logger.info("start to launch web engine");
							Stage stage = new Stage();
							JavaFXWebEngine engine = new JavaFXWebEngine();
							engine.start(stage);
						} catch (Exception e) {
							JOptionPane.showMessageDialog(mainPanel, "Launch web view failed", WARNING, JOptionPane.WARNING_MESSAGE);
							logger.error("Launch web view failed, reason : ", e);
							// This runs later on the FX thread, so the outer catch never sees this
							// exception. Clearing the flag here is what lets a new login be tried.
							webEngineStateInstance.setWebViewDisplayed(false);
							throw e;
						}
					}
				});
			} else {
				// Application.launch blocks until the JavaFX application exits, so it runs on its
				// own thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						logger.info("start to launch web engine");
						Application.launch(JavaFXWebEngine.class);
					}
				}, "Webkit browser thread").start();

				// Mark this javaFX application has been launched. For next URL will launch by Platform.runLater thread.
				webEngineStateInstance.setLaunched(true);
			}
		} catch (Exception e) {
			// Only exceptions raised on the calling thread while scheduling the launch reach this
			// point.
			logger.error("Error occurred during launch the web view due to : ", e);
			//Allow a web view to be launched again.
			webEngineStateInstance.setWebViewDisplayed(false);
		}

	}

	private void simulateAuthProcess(ClientInfo clientInfo) {
		// Only type "CMS" without IdM takes the HTTP probe below. Every other entry goes straight
		// to the disclaimer and a LocalClient.
		if (clientInfo.getUCMDBType().equals("CMS") && !clientInfo.isWithIdm()) {

			//clear any previously configured default authenticator
			Authenticator.setDefault(null);
			// The URL is declared outside the try block so the catch can name it in the failure
			// message.
			URL url =null;
			String protocol = clientInfo.getProtocol();
			String host = clientInfo.getHost();
			String port = String.valueOf(clientInfo.getPort());
			String context = clientInfo.getContext();
			try {
				if (clientInfo.isContextExist()) {
					url = new URL(String.format("%s://%s:%s/%s/ucmdb-ui/login_page.jsp", protocol, host, port, context));
				} else {
					url = new URL(String.format("%s://%s:%s/ucmdb-ui/login_page.jsp", protocol, host, port));
				}

				logger.info("Sending request for detecting authentication mode. Currently for BA");
				// This first request only checks the response headers for a basic-auth challenge.
				// The body is opened to complete the exchange, and a failure there is ignored.
				HttpURLConnection detectCon = (HttpURLConnection) SecurityUtil.openURLConnection(url, null, clientInfo.getTrustStorePassword());
				Map<String, List<String>> detectConFields = detectCon.getHeaderFields();
				InputStream detectIn = null;
				try {
					detectIn = detectCon.getInputStream();
				}catch (Exception e){
					//Ignore failures here; only the response headers are needed.
				}

				// Both spellings of the header name are checked in the map's keys.
				if (detectConFields.containsKey("www-authenticate")||detectConFields.containsKey("WWW-Authenticate")){
					logger.info("Basic Authentication is enabled");
					clientInfo.setBasicAuthenticationEnabled(true);

					// Username and password are read from the dialog straight after it is built.
					// They are stored on the entry and installed as the JVM default Authenticator,
					// which the JDK asks when a later connection receives a challenge.
					BasicAuthentication basicAuthentication = new BasicAuthentication(this);
					final String baUsername = basicAuthentication.getUsername();
					final char[] baPassword = basicAuthentication.getPassword();
					clientInfo.setBausername(baUsername);
					clientInfo.setBapassword(baPassword);
					//set default authenticator to the credentials the user entered in the dialog
					Authenticator.setDefault(new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(baUsername, baPassword);
						}
					});
				}

				// closeQuietly does nothing when the body could not be opened and detectIn is
				// still null.
				IOUtils.closeQuietly(detectIn);
				detectCon.disconnect();

				logger.info("Sending request: " + url.toString());

				HttpURLConnection con;
				// The second request goes through url.openConnection directly. It uses the default
				// Authenticator and the CookieManager installed in performLogin.
				con = (HttpURLConnection) url.openConnection();

				List<String> loginPageHtmlStrings = new LinkedList<String>();

				InputStream inputStream = con.getInputStream();

				// Cookies gathered from the first responses are joined as name=value pairs, each
				// followed by ';'. For example, cookies A=1 and B=2 give "A=1;B=2;".
				List<HttpCookie> cookieList = ((CookieManager)CookieHandler.getDefault()).getCookieStore().getCookies();
				String cookies = "";
				for(HttpCookie cookie: cookieList){
					cookies += (cookie.getName()+"="+cookie.getValue())+";";
				}
				clientInfo.setCookie(cookies);
				// The page is read line by line into the list, and getLoginPage closes the stream.
				getLoginPage(loginPageHtmlStrings, inputStream);

				//if LWSSO is enable, we consider there is no need for user to provide his name and password.
				if (!checkLWSSO(clientInfo, loginPageHtmlStrings)) {
					// This branch runs when checkLWSSO returns false; a true result falls through
					// to the fully-qualified-name warning at the end.
					int responseCode = con.getResponseCode();
					logger.info("Response code: " + responseCode);
					// After getInputStream, con.getURL reflects the final URL after any redirects
					// were followed.
					String trueUrl = con.getURL().toString();
					logger.info("true url:" + trueUrl);

                    //judge whether the login page contains splash screen tag. If it does, the login flow should be different from the one without splash screen tag
					if(trueUrl.contains("splashScreen")) {
                        logger.info("Custom Splash Screen is enabled");
						con.disconnect();
						clientInfo.setEnableCustomSplashScreen(true);
                        // The login page is requested again with "?null" appended and with
                        // LocalClient.SPLASH_SCREEN_COOKIE added to the cookies. That combined
                        // cookie also replaces the one stored on the entry.
                        url = new URL(url.toString() + "?null");
                        final String cookie = cookies + LocalClient.SPLASH_SCREEN_COOKIE;
                        logger.info("cookie: " + cookie);
                        // The callback sets the Cookie header on the connection before
                        // SecurityUtil connects it.
                        HttpURLConnection connection = (HttpURLConnection) SecurityUtil.openURLConnection(url,new TaskBeforeConnect(){
							@Override
							public void connectionSet(URLConnection conn){
								conn.setRequestProperty("Cookie", cookie);
							}
						}, clientInfo.getTrustStorePassword());
                        clientInfo.setCookie(cookie);
                        loginPageHtmlStrings.clear();
                        getLoginPage(loginPageHtmlStrings, connection.getInputStream());
                        // The response code and final URL of this second request replace the first
                        // ones for every check below.
                        responseCode=connection.getResponseCode();
                        trueUrl = connection.getURL().toString();
                    }

					String clientUrl = clientInfo.getUrl();
					logger.info("client url:" + clientUrl);
					Pattern pattern = Pattern.compile("https?://.+:.+?/.+?/");
					Matcher matcher = pattern.matcher(trueUrl);
					logger.info("trueUrl : " + trueUrl);
					logger.info("clientInfo.isBasicAuthenticationEnabled() : " + clientInfo.isBasicAuthenticationEnabled());
					logger.info("trueUrl.contains(\"login_page.jsp\") : " + trueUrl.contains("login_page.jsp"));
					// This find() moves the matcher forward just for logging. The check below
					// calls find(0), which resets it and searches from the start.
					logger.info("matcher.find() : " + matcher.find());
					logger.info("clientInfo.getIsCACMode() : " + clientInfo.getIsCACMode());
					// if the page don't be redirected to originally url which means the context of client is wrong.
					if (!clientInfo.isBasicAuthenticationEnabled() && !trueUrl.contains("login_page.jsp") && matcher.find(0)&&!clientInfo.getIsCACMode()) {
						logger.error("Please configure the context correctly");
						JOptionPane.showMessageDialog(mainPanel, "Please configure the context correctly.",
								WARNING, JOptionPane.WARNING_MESSAGE);
						return;
					}

					Map<String, String> customerIds = ConditionStrings.getCustomerIds(loginPageHtmlStrings);
					// An empty customer list is allowed only with basic auth or in CAC mode. Then
					// a single entry with key "1" is used instead.
					if (customerIds.isEmpty()) {
						if (!clientInfo.isBasicAuthenticationEnabled()&&!clientInfo.getIsCACMode()) {
							// The outer catch turns this exception into the failed-to-connect
							// warning.
							throw  new Exception("Failed to get CustomerIDs");
						}
						Map<String, String> defaultCustomerId = new HashMap<>();
						defaultCustomerId.put("1","Default Client (Actual)");
						clientInfo.setCustomerIds(defaultCustomerId);
					}else {
						clientInfo.setCustomerIds(customerIds);
					}

					Map<String, String> LDAPServerIds = ConditionStrings.getLDAPServerIds(loginPageHtmlStrings);
					clientInfo.setLDAPServerIds(LDAPServerIds);

					// Success needs HTTP 200 and a final URL that begins with the entry's URL. If
					// the final URL is shorter than the entry's URL, substring throws and the
					// outer catch reports a failed connection.
					if (HttpURLConnection.HTTP_OK == responseCode &&
							clientUrl.equals(trueUrl.substring(0, clientUrl.length()))) {
						// Only http and https go on to parse the login state; any other protocol
						// returns without a message.
						if (clientInfo.getProtocol().equals("https") || clientInfo.getProtocol().equals("http")) {
							LoginStates loginStates = ConditionStrings.parseHtml(loginPageHtmlStrings).getStates();
							if (LoginStates.STATE_SUCCESS != loginStates) {
								// A license warning or an out-of-compliance state still opens the
								// client and passes the state's message along. Any other state
								// that isn't success shows a warning and stops.
								if (LoginStates.STATE_LICENSE_WARNING == loginStates ||
										LoginStates.STATE_OUT_OF_COMPLIANCE == loginStates) {
									
									// checkNewLicense makes one more request, to the server root,
									// before the client opens.
									new LocalClient(this, clientInfo, loginStates.getMessage(), checkNewLicense(clientInfo));
									logger.info("Launch login page success");
									return;
								}
								
								logger.error(loginStates.getMessage());
								JOptionPane.showMessageDialog(mainPanel, loginStates.getMessage(),
										WARNING, JOptionPane.WARNING_MESSAGE);
								return;
							}

							new LocalClient(this, clientInfo, null, checkNewLicense(clientInfo));
							logger.info("Launch login page success");
							return;
						}
						return;
					}
					// Reached when the status isn't 200 or the final URL doesn't begin with the
					// entry's URL.
					logger.error(FAILED_TO_CONNECT_TO + (null == url ? "" : url));
					JOptionPane.showMessageDialog(mainPanel, FAILED_TO_CONNECT_TO + (null == url ? "" : url) + ".",
							WARNING, JOptionPane.WARNING_MESSAGE);
					return;
				}

				// Reached only when checkLWSSO returned true, that is for localhost or an
				// IPv4-literal host.
				JOptionPane.showMessageDialog(mainPanel, "Fully qualified domain name must be specified in the URL in order to log in to the system.",
						WARNING, JOptionPane.WARNING_MESSAGE);
				return;
			} catch (Exception e) {
				logger.error(FAILED_TO_CONNECT_TO + url+ e);
				JOptionPane.showMessageDialog(mainPanel, FAILED_TO_CONNECT_TO + (null == url ? "" : url) + ".",
						WARNING, JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		// Entries that skip the probe show the disclaimer, if any, in a modal dialog before the
		// client opens.
		showDisclaimerText(clientInfo);

		if (clientInfo.getUCMDBType().equals("APM")){
			// For "APM" the LDAP server IDs come from its own login page first. Failures there are
			// only logged and the client still opens.
			checkLDAPOfAPM(clientInfo);
		}

		new LocalClient(this, clientInfo, null, null);
	}

	private void checkLDAPOfAPM(ClientInfo clientInfo) {
		try {
			URL url =new URL(String.format(APM_LOGIN_URL, clientInfo.getProtocol(),
							clientInfo.getHost(), clientInfo.getPort(),
							(clientInfo.isContextExist()? "/"+clientInfo.getContext() : "")));

			logger.info("Sending request: " + url.toString());

			// A plain openConnection is used here, not SecurityUtil.openURLConnection.
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			List<String> loginPageHtmlStrings = new LinkedList<>();

			InputStream inputStream = con.getInputStream();

			getLoginPage(loginPageHtmlStrings, inputStream);
			Map<String, String> LDAPServerIds = ConditionStrings.getLDAPServerIdsOfAPM(loginPageHtmlStrings);
			clientInfo.setLDAPServerIds(LDAPServerIds);

		} catch (Exception e) {
			// The entry keeps whatever LDAP IDs it already had.
			logger.error("Check LDAP of APM failed." ,e);
		}
	}

	/**
	 * Appends the body's lines, without line terminators, to the given list, then closes both the
	 * reader and the stream. The caller must not read the stream again.
	 */
	private void getLoginPage(List<String> loginPageHtmlStrings, InputStream inputStream) throws IOException{
		BufferedReader br;
		// InputStreamReader without a charset decodes with the platform default charset.
		br = new BufferedReader(new InputStreamReader(inputStream));
		String line;

		while ((line = br.readLine()) != null) {
			loginPageHtmlStrings.add(line);
		}
		IOUtils.closeQuietly(br);
		IOUtils.closeQuietly(inputStream);
	}

	private void showDisclaimerText(ClientInfo clientInfo) {
		// Nothing is shown when the disclaimer is null or empty.
		if(null!= clientInfo.getDisclaimerText() && !clientInfo.getDisclaimerText().isEmpty()){
			int maxWidth = getMaxWidthSize(clientInfo.getDisclaimerText());
			WordWrapTextPane jtp = new WordWrapTextPane();
			jtp.setText(clientInfo.getDisclaimerText());
			// The width is fixed at 500 before the preferred size is read on the next line, so the
			// preferred height is taken for that width.
			jtp.setSize(new Dimension(500,10));
			// If the longest line is over 50 characters, the pane is 500 wide; otherwise it keeps
			// its own preferred width. A 30-character disclaimer, for example, keeps its natural
			// width.
			jtp.setPreferredSize(new Dimension((maxWidth>50? 500:jtp.getPreferredSize().width),jtp.getPreferredSize().height));
			jtp.setEditable(false);
			// With a null background the pane uses its parent's background, so it blends into the
			// message dialog.
			jtp.setBackground(null);
			jtp.setFont(new Font("Tahoma",Font.PLAIN,14));
		   JOptionPane.showMessageDialog(this,jtp,Consts.CLIENT_NAME,JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Returns the length in characters of the longest "\n"-separated line. For example, "ab\ncdef"
	 * gives 4, and an empty string gives 0.
	 */
	private int getMaxWidthSize(String str){
		int max_size = 0;
		for(String s:str.split("\n")){
			max_size = (s.length()>max_size?s.length():max_size);
		}
		return max_size;
	}

	/**
	 * Looks only at the line right after the first line containing "function checkLWSSO()". It
	 * returns true when that next line contains "if(true)" and the host is an IPv4 literal or
	 * "localhost". Otherwise the flag resets and the scan goes on.
	 */
	private boolean checkLWSSO(ClientInfo clientInfo, List<String> loginPageHtmlStrings) {

		boolean lwssoJsFlag = false;//judge was the line is in LWSSO function
		for(String line:loginPageHtmlStrings){
			if(lwssoJsFlag){
				if(line.contains("if(true)") && (isIPAddressByRegex(clientInfo.getHost())
                        || clientInfo.getHost().equals("localhost"))) {
					return true;
				}else{
					lwssoJsFlag=false;
				}
			}
			// The flag is set after the check above, so the line that declares the function is
			// never tested itself; only the following line is.
			if(line.contains("function checkLWSSO()")){
				lwssoJsFlag=true;
			}
		}

	    return false;
    }

	public boolean isIPAddressByRegex(String str) {
		String regex = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";

		if(str.matches(regex)) {
			String[] arr = str.split("\\.");
			for (int i = 0; i < 4; i++) {
				int temp = Integer.parseInt(arr[i]);
				if (temp < 0 || temp > 255) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the license type named on the server's root page, "license key(V2)", or "". Every
	 * exception is swallowed and yields "", so this check never stops a login.
	 */
	private String checkNewLicense(ClientInfo clientInfo) throws IOException, CertificateException {

		InputStream inputStream = null;
		BufferedReader br = null;
		try {
			String licenseType= "";
			logger.info("Start check new license");
			URL url = null;
			String protocol = clientInfo.getProtocol();
			String host = clientInfo.getHost();
			String port = String.valueOf(clientInfo.getPort());
			String context = clientInfo.getContext();
			if (clientInfo.isContextExist()) {
				url = new URL(String.format("%s://%s:%s/%s", protocol, host, port, context));
			} else {
				url = new URL(String.format("%s://%s:%s", protocol, host, port));
			}

			logger.info("Sending request to " + url.toString());

			HttpURLConnection con = (HttpURLConnection) SecurityUtil.openURLConnection(url,null, clientInfo.getTrustStorePassword());
			// The page text comes from url.openStream, a separate request from the one opened
			// through SecurityUtil above.
			inputStream = url.openStream();
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line;

			while ((line = br.readLine()) != null) {
				if(line.contains(NEWLICENSE)  ||line.contains(V2NEWLICENSE)){
					// The four non-blank groups are the tokens between the pattern's leading word
					// and NEWLICENSE. For a matching line "<word> A B C D <NEWLICENSE>", the
					// result is "A B C D".
					Pattern pattern = Pattern.compile("UCMDB (\\S*?) (\\S*?) (\\S*?) (\\S*?) "+NEWLICENSE);
					Matcher matcher = pattern.matcher(line);
					if(matcher.find()){
						logger.info(host+" UCMDB need new license");
						licenseType=matcher.group(1)+" "+matcher.group(2)+" "+matcher.group(3)+" "+matcher.group(4);
						return licenseType;
					}else if(line.contains(V2NEWLICENSE+" exchanged from your previous licenses")){
						logger.info(host+" UCMDB need new license");
						licenseType="license key(V2)";
						return licenseType;
					}else{
						// The first line holding either phrase decides the result; if neither form
						// matches it, later lines are not read.
						return "";
					}
				}
			}
		} catch (Exception e) {
			return "";
		} finally {
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(inputStream);
		}
		return "";
	}

	private ClientInfo getSelectedClient() {
		int selected = getSelectRowInModel();
		if (selected > -1) {
			// getSelectRowInModel has already mapped the view row to the model, so column 0 here
			// is the entry's ClientInfo.
			return (ClientInfo) clientTableModel.getValueAt(selected, 0);
		}
		return null;
	}

	private int getSelectRowInModel() {
		int selected = clientTable.getSelectedRow();
		if (selected > -1) {
			// Relies on the row sorter installed in init; the edit action makes the same call.
			return clientTable.getRowSorter().convertRowIndexToModel(selected);
		}
		else {
			return -1;
		}
	}

	private void setIcon() {
		InputStream ins = null;	
        Image im = null;
		try {
			// If reading the resource fails with an IOException, im stays null and the frame keeps
			// its default icon.
			ins = getClass().getResourceAsStream("/cms_icon.png");
			im = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(ins));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(ins);
		}

		if (im != null) {
			setIconImage(im);
		}
	}

	private ClientInfo[] getFromTable() {
		// Walks the model's rows in model order, not the sorted view order, so the file keeps the
		// order in which entries were added.
		Vector v = clientTableModel.getDataVector();
		Enumeration e = v.elements();
		List<ClientInfo> list = new ArrayList<ClientInfo>();
		while (e.hasMoreElements()) {
			Vector v2 = (Vector) e.nextElement();
			ClientInfo ci = (ClientInfo) v2.get(0);
			list.add(ci);
		}
		return list.toArray(new ClientInfo[list.size()]);
	}

	private void save() {
		Writer writer = null;
		try {
			// FileWriter truncates the existing file, and the whole array is written again.
			writer = new FileWriter(Consts.programDataPath + File.separator + Consts.CONFIG_FILE);

			ClientInfo[] clientList = getFromTable();
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			gson.toJson(clientList, writer);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write is reported, but the table keeps its changes.
			JOptionPane.showMessageDialog(mainPanel, "Save config.json failed: " + e.getMessage(), WARNING, JOptionPane.WARNING_MESSAGE);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * A missing file gives an empty list. A file that can't be opened is logged and also gives an
	 * empty list.
	 */
	public static List<ClientInfo> load() {
		List<ClientInfo> list = new ArrayList<ClientInfo>();
		String confPath = Consts.programDataPath + File.separator + Consts.CONFIG_FILE;
		if (new File(confPath).exists()) {
			Reader reader = null;
			try {
				reader = new FileReader(confPath);
				Gson gson = new Gson();
				list = gson.fromJson(reader, new TypeToken<List<ClientInfo>>(){}.getType());
			} catch (FileNotFoundException e) {
				logger.error(e);
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}
		// an empty file parses to null
		return list == null ? new ArrayList<ClientInfo>() : list;
	}

	public void init() {
		// A row sorter must be present: getSelectRowInModel and the edit action call
		// getRowSorter() without a null check.
		clientTable.setAutoCreateRowSorter(true);

		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(){
			public Comparator<?> getComparator(int column) {
				return super.getComparator(column);
			}
		};
		clientTable.setRowSorter(sorter);

		clientTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Entries are added to the model before it is attached to the table.
		List<ClientInfo> load = load();
		for (ClientInfo ci : load) {
			clientTableModel.addRow(ci.getRow());
		}

		clientTable.setModel(clientTableModel);

		setLocation(400, 200);

		setContentPane(mainPanel);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		// setSize after pack replaces the packed size with a fixed 850 by 500.
		setSize(850, 500);
		setVisible(true);

		//change default label displayed status
		clientTable.getRowSorter().toggleSortOrder(0);
		// The first toggle sorts column 0 ascending and the second switches it to descending, so
		// the list opens sorted by that column in descending order.
		clientTable.getRowSorter().toggleSortOrder(0);
		// JTable.getColumn throws IllegalArgumentException unless ClientInfo.getColumns supplies a
		// header named "Label".
		TableColumn labelCol = clientTable.getColumn("Label");
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setForeground(Color.decode("#0073e7"));
		labelCol.setCellRenderer(renderer);
	}

	/**
	 * Every UIManager default whose value is a FontUIResource is replaced by f. Only components
	 * created afterwards pick the font up, which is why main calls this before building the frame.
	 */
	public static void setUIFont (FontUIResource f){
		Enumeration keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, f);
			}
		}
	}

	public static void getConfigLocation(){
		// This property may itself have come from customConfiguration, because main calls
		// setCustomConfiguration first.
		String configLoc = System.getProperty("configlocation");
		if (null!=configLoc&&!configLoc.isEmpty()) {
			Pattern varPattern = Pattern.compile("%.+?%");
			// Lookbehind and lookahead capture the text between the first pair of % signs, without
			// the % signs.
			Pattern nameMatchPattern = Pattern.compile("(?<=%).*?(?=%)");
			Matcher varMatcher = varPattern.matcher(configLoc);
			Matcher nameMatcher=nameMatchPattern.matcher(configLoc);
			if(varMatcher.find() && nameMatcher.find()) {
				String loc = System.getenv(nameMatcher.group(0));
				if(null != loc) {
					// Only the first %NAME% is replaced, and quoteReplacement keeps backslashes in
					// the value literal. With APPDATA=C:\U, "%APPDATA%\x" becomes "C:\U\x". An
					// unknown variable leaves the whole string unchanged.
					Consts.programDataPath = varMatcher.replaceFirst(Matcher.quoteReplacement(loc));
				}else {
					Consts.programDataPath = configLoc;
				}
			}else {
				Consts.programDataPath = configLoc;
			}
		} else {
			Consts.programDataPath = System.getenv("APPDATA") + File.separator	+ "Micro Focus" + File.separator + "CMS" + File.separator + "UCMDB Local Client";
		}
		logger.info("Use "+Consts.programDataPath+ " as conf directory");
		// Failing to create the directory is only logged; later reads and writes in it will fail.
		if (!new File(Consts.programDataPath).exists()) {
			logger.info(Consts.programDataPath+"does not exist. Create it...");
			if (new File(Consts.programDataPath).mkdirs()) {
				logger.info("Create "+Consts.programDataPath+ " successfully");
			}else {
				logger.error("Failed to create " +Consts.programDataPath);
			}
		}
	}

	public static void main(String[] args) {
		logger.info("**********Local Client start running**********");
		// Runs first, so properties set through customConfiguration are visible to
		// getConfigLocation and everything after it.
		setCustomConfiguration();
		getConfigLocation();
		// the certificate stores of the conf dir are BCFKS files of the BC-FIPS provider
		AppletRunner.addBCFipsProvider(logger);

		try {
			String OSName = System.getProperty("os.name");
			// The native look and feel is set only when the OS name starts with "Windows".
			if (OSName.startsWith("Windows")) {
				UIManager.setLookAndFeel(
					 "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			}

			// change the font to 14 point Arial
			setUIFont (new FontUIResource(new Font("Arial",Font.PLAIN,14)));
			// All four option-pane icons are read from classpath resources. An IOException leaves
			// that image and the ones after it null.
			InputStream warninStream = null;
			InputStream infoinStream = null;
			InputStream errorinStream = null;
			InputStream questioninStream = null;
			Image warnIm = null;
			Image infoIm = null;
			Image errorIm = null;
			Image questionIm = null;
			try {
				warninStream = LocalClientsManager.class.getResourceAsStream("/Warning.png");
				infoinStream = LocalClientsManager.class.getResourceAsStream("/Info.png");
				errorinStream = LocalClientsManager.class.getResourceAsStream("/error.png");
				questioninStream = LocalClientsManager.class.getResourceAsStream("/question.png");
				warnIm = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(warninStream));
				infoIm = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(infoinStream));
				errorIm = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(errorinStream));
				questionIm = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(questioninStream));
			} catch (IOException e) {
				logger.error(e);
			}finally {
				IOUtils.closeQuietly(warninStream);
				IOUtils.closeQuietly(infoinStream);
				IOUtils.closeQuietly(errorinStream);
				IOUtils.closeQuietly(questioninStream);
			}
			// These keys change the default JOptionPane icons for every dialog in the application.
			UIManager.put("OptionPane.warningIcon",new ImageIcon(warnIm));
			UIManager.put("OptionPane.informationIcon",new ImageIcon(infoIm));
			UIManager.put("OptionPane.errorIcon",new ImageIcon(errorIm));
			UIManager.put("OptionPane.questionIcon",new ImageIcon(questionIm));

			logger.info("Start initial LocalClientsManager");
			// The constructor builds the components and listeners; init then loads the saved
			// entries and shows the window.
			LocalClientsManager manager = new LocalClientsManager();
			manager.init();
		}
		catch (Exception e) {
			// Any start-up exception is only logged, so the process may keep running without a
			// window.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 *  user can set configuration step by step trough kv option. Format: "key1=value1 key2=value2 ..."
	 */
	public static void setCustomConfiguration(){
		// For example, "a=1 b=x=y" sets a to "1" and b to "x=y", because the split is limited to
		// two parts. Tokens without '=' are skipped, and values can't contain spaces.
		String customConfiguration = System.getProperty("customConfiguration");
		logger.info(System.getProperty("customConfiguration"));
		if(customConfiguration!=null && !customConfiguration.isEmpty()){
			for(String pair:customConfiguration.split(" ")){
				if(!pair.contains("=")){
					continue;
				}
				String key=pair.split("=",2)[0];
				String value=pair.split("=",2)[1];
				System.setProperty(key, value);
				logger.info("set custom configuration:"+key+"="+value);
			}
		}
	}

	private static void initUCMDBType (ClientInfo clientInfo) {
		// A null type or the one other literal checked here is treated as "CMS"; every other value
		// is kept.
		if (null==clientInfo.getUCMDBType()||(clientInfo.getUCMDBType().equals("ITOM Platform"))) {
			clientInfo.setUCMDBType("CMS");
		}
	}

	/*
	*   Verify the java version between client and explicit UCMDB in first launch webview.
	*/
	private boolean verifyJavaVersion(ClientInfo clientInfo) {
		// Only "CMS" entries are checked. Exceptions are logged and the entry is treated as
		// compatible.
		boolean compatible = true;
		try {
			if(clientInfo.getUCMDBType().equals("CMS")) {
				String responseContent = getClassicUCMDBVersion(clientInfo);
				// The server counts as incompatible when its page contains "UCMDB Server" but not
				// "javaVersion". A null or unrelated response passes.
				if (responseContent != null && !responseContent.contains("javaVersion") && responseContent.contains("UCMDB Server")) {
					JOptionPane.showMessageDialog(mainPanel, "Incompatible Java version detected on the UCMDB server. See documentation for supported UCMDB server versions.",
							"Error", JOptionPane.ERROR_MESSAGE);
					compatible = false;
				}
			}
		} catch (Exception e) {
			logger.info("Error occurred during open UCMDB UI since java version are not compatible, reason : ", e);
		}
		return compatible;
	}

	private String getClassicUCMDBVersion(ClientInfo clientInfo) throws IOException{
		// A plain GET through url.openConnection; the lines are joined with no separators.
		URL loginUrl = new URL(RequestUrlUtil.getUCMDBServerUrl(clientInfo));
		HttpURLConnection connection = (HttpURLConnection) loginUrl.openConnection();
		connection.setRequestMethod("GET");

		// Read the response content
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line;
		StringBuilder responseContent = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			responseContent.append(line);
		}
		reader.close();
		connection.disconnect();
		return responseContent.toString();
	}

	/**
	 * Builds the form's components.
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		// Builds the toolbar and table. It must run first in the constructor, because the
		// listeners are attached to the fields it assigns.
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout(0, 0));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new BorderLayout(0, 0));
		mainPanel.add(panel1, BorderLayout.CENTER);
		final JToolBar toolBar1 = new JToolBar();
		toolBar1.setRollover(true);
		toolBar1.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
		panel1.add(toolBar1, BorderLayout.NORTH);
		toolBar1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		addButton = new JButton();
		addButton.setPreferredSize(new Dimension(30, 30));
		addButton.setToolTipText("Add");
		addButton.setLabel("");
		addButton.setIcon(new ImageIcon(getClass().getResource("/add.png")));
		addButton.setFocusable(false);
		addButton.setFocusPainted(false);
		addButton.setText("");
		addButton.setInheritsPopupMenu(false);
		toolBar1.add(addButton);
		editButton = new JButton();
		editButton.setPreferredSize(new Dimension(30, 30));
		editButton.setToolTipText("Edit");
		editButton.setLabel("");
		editButton.setIcon(new ImageIcon(getClass().getResource("/edit.png")));
		editButton.setFocusable(false);
		editButton.setFocusPainted(false);
		editButton.setText("");
		// Edit and remove start disabled; performLogin enables them once a row is selected.
		editButton.setEnabled(false);
		editButton.setInheritsPopupMenu(false);
		toolBar1.add(editButton);
		removeButton = new JButton();
		removeButton.setPreferredSize(new Dimension(30, 30));
		removeButton.setToolTipText("Remove");
		removeButton.setSelected(false);
		removeButton.setLabel("");
		removeButton.setIcon(new ImageIcon(getClass().getResource("/delete.png")));
		removeButton.setFocusable(false);
		removeButton.setOpaque(true);
		removeButton.setFocusPainted(false);
		removeButton.setText("");
		removeButton.setEnabled(false);
		removeButton.setInheritsPopupMenu(false);
		toolBar1.add(removeButton);
		// The spacer sits between the edit and remove buttons and the about button.
		final Spacer spacer1 = new Spacer();
		toolBar1.add(spacer1);
		aboutButton = new JButton();
		aboutButton.setPreferredSize(new Dimension(30, 30));
		aboutButton.setSelected(false);
		aboutButton.setMargin(new Insets(3, 18, 3, 19));
		aboutButton.setLabel("");
		aboutButton.setIcon(new ImageIcon(getClass().getResource("/about.png")));
		aboutButton.setMaximumSize(new Dimension(28, 28));
		aboutButton.setFocusable(false);
		aboutButton.setOpaque(true);
		aboutButton.setFocusPainted(false);
		aboutButton.setText("");
		aboutButton.setMinimumSize(new Dimension(28, 28));
		toolBar1.add(aboutButton);
		final JScrollPane scrollPane1 = new JScrollPane();
		scrollPane1.setVisible(true);
		panel1.add(scrollPane1, BorderLayout.CENTER);
		scrollPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
		clientTable = new JTable();
		clientTable.setShowVerticalLines(false);
		// The 32-pixel row height applies to every row of the client table.
		clientTable.setRowHeight(32);
		clientTable.setShowHorizontalLines(false);
		scrollPane1.setViewportView(clientTable);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the same panel that init sets as the frame's content pane.
		return mainPanel;
	}
}
