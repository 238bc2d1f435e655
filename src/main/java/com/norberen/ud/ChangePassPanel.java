package com.norberen.ud;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.norberen.ud.security.SecurityUtil;
import com.norberen.ud.security.TaskBeforeConnect;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChangePassPanel extends JFrame {
    private ClientInfo clientInfo;
    private Frame ManagerFrame;
    private LocalClient LocalClientFrame;
    private String cookie;
    private static final String UCMDB_CHANGE_PASSWORD_URL_TPL = "%s://%s:%d/%s/ucmdb-ui/cms/submitChangePassword;";
    private static final String UCMDB_CHANGE_PASSWORD_URL_TPL_WITHOUT_CONTEXT = "%s://%s:%d/ucmdb-ui/cms/submitChangePassword;";
    // posted as a form body, so no server, proxy or access log records the passwords with the URL
    private static final String UCMDB_CHANGE_PASSWORD_BODY_TPL = "newPassword=%s&newPasswordConfirmed=%s";
    private static final String CHANGE_SUCCESS = "Password changed successfully.";
    private static final String NEW_PASSWORD_MUST_BE_DIFFERENT = "New Password must be different than the previous ones.";
    private static final String PASSWORD_NOT_MEET_POLICY = "The password does not meet the password policy requirements.";
    private static final String CHANGE_FAIL = "Password change failed. Please change password on UCMDB Server UI directly.";

    private static Logger logger = LogManager.getLogger(ChangePassPanel.class);


    private JPasswordField passwordField;
    private JPasswordField confirmPasswordField;
    private JButton cancelButton;
    private JButton OKButton;
    private JPanel panel;
    private JTextArea textArea1;


    public static void main(String[] args) {
    }
    public ChangePassPanel(Frame ManagerFrame, ClientInfo clientInfo, String cookie, LocalClient LocalClientFrame) {
        this.clientInfo = clientInfo;
        this.ManagerFrame = ManagerFrame;
        this.LocalClientFrame = LocalClientFrame;
        this.cookie = cookie;

        $$$setupUI$$$();
        textArea1.setText("Default or expired password detected. Please change your password.");
        setTitle("Change Default Password");
        setPreferredSize(new Dimension(getTitle().length() * 15,200));
        setLocationRelativeTo(ManagerFrame);
        setIcon();
        setContentPane(panel);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getRootPane().setDefaultButton(OKButton);
        pack();
        setVisible(true);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        OKButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                char[] passChr =  passwordField.getPassword();
                String password = new String(passChr);
                char[] ConfirmChr =  confirmPasswordField.getPassword();
                String confirmPassword = new String(ConfirmChr);
                if ((password == null||confirmPassword == null)||(password.isEmpty()||confirmPassword.isEmpty())){
                    String errorMsg = "Passwords can not be empty.";
                    JOptionPane.showMessageDialog(panel, errorMsg, "Warning", JOptionPane.WARNING_MESSAGE);
                }
                else if (password.equals(confirmPassword)) {
                    try {
                        logger.info("Start change password");
                        String status = changePassword(password, confirmPassword);
                        if (status.equals(CHANGE_SUCCESS)) {
                            logger.info("Password changed successfully");
                            JOptionPane.showMessageDialog(panel, status);
                        }
                        else{
                            logger.error(status);
                            JOptionPane.showMessageDialog(panel, status, "Warning", JOptionPane.WARNING_MESSAGE);
                        }
                        if (status.equals(CHANGE_SUCCESS)) {
                            quit();
                            LocalClientFrame.setVisible(true);
                        }
                    } catch (Exception e1) {
                        logger.error(e1.getMessage());
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(panel, "Change password failed, Please change in browser.", "Warning", JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    String errorMsg ="Passwords do not match.";
                    JOptionPane.showMessageDialog(panel, errorMsg, "Warning", JOptionPane.WARNING_MESSAGE);
                }
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    quit();
                    LocalClientFrame.setVisible(true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public String changePassword(String password,String confirmPassword) throws IOException, CertificateException {
        String host = clientInfo.getHost();
        String protocol = clientInfo.getProtocol();
        String context = clientInfo.getContext();
        int port = clientInfo.getPort();
        URL url;
        if(context !=null && !context.equals("")) {
            url = new URL(String.format(UCMDB_CHANGE_PASSWORD_URL_TPL, protocol, host, port, context));
        }
        else{
            url = new URL(String.format(UCMDB_CHANGE_PASSWORD_URL_TPL_WITHOUT_CONTEXT, protocol, host, port));
        }
        HttpURLConnection con = (HttpURLConnection)SecurityUtil.openURLConnection(url, new TaskBeforeConnect() {
            public void connectionSet(URLConnection conn) {
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setConnectTimeout(5000);
                // a GET connection with output becomes a POST
                conn.setDoOutput(true);
            }
        },clientInfo.getTrustStorePassword());
        try (OutputStream out = con.getOutputStream()) {
            out.write(String.format(UCMDB_CHANGE_PASSWORD_BODY_TPL, encode(password), encode(confirmPassword)).getBytes(StandardCharsets.UTF_8));
        }
        InputStream inputStream = con.getInputStream();
        logger.info("Status code: " + con.getResponseCode());
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        while ((line = br.readLine()) != null) {
            Pattern ChangePass = Pattern.compile(CHANGE_SUCCESS);
            Matcher m = ChangePass.matcher(line);
            if (m.find()) {
                return CHANGE_SUCCESS;
            }
            ChangePass = Pattern.compile("New Password must be different than the previous ones");
            m = ChangePass.matcher(line);
            if (m.find()) {
                return NEW_PASSWORD_MUST_BE_DIFFERENT;
            }
            ChangePass = Pattern.compile("Password does not meet policy requirements.");
            m = ChangePass.matcher(line);
            if (m.find()) {
                return PASSWORD_NOT_MEET_POLICY;
            }
        }
        return CHANGE_FAIL;
    }

    private void setIcon(){
        InputStream smallPngStream = getClass().getResourceAsStream("/cms_icon.png");
        Image image = null;
        try {
            image = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(smallPngStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        IOUtils.closeQuietly(smallPngStream);
        if(image!=null) {
            setIconImage(image);
        }
    }

    public void quit() throws Exception{
        dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
    }

    public String encode(String value){
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        panel = new JPanel();
        panel.setLayout(new GridLayoutManager(5, 3, new Insets(10, 25, 10, 25), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("New Password : ");
        panel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPasswordField passwordField1 = new JPasswordField();
        passwordField = passwordField1;
        panel.add(passwordField1, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label2 = new JLabel();
        label2.setText("Confirm Password : ");
        panel.add(label2, new GridConstraints(1, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPasswordField passwordField2 = new JPasswordField();
        confirmPasswordField = passwordField2;
        panel.add(passwordField2, new GridConstraints(1, 1, 2, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final Spacer spacer1 = new Spacer();
        panel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JButton button1 = new JButton();
        cancelButton = button1;
        button1.setText("Cancel");
        panel.add(button1, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JButton button2 = new JButton();
        OKButton = button2;
        button2.setText("OK");
        panel.add(button2, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextArea textArea1 = new JTextArea();
        this.textArea1 = textArea1;
        textArea1.setWrapStyleWord(true);
        textArea1.setOpaque(false);
        textArea1.setEditable(false);
        textArea1.setLineWrap(true);
        panel.add(textArea1, new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return panel;
    }

}
