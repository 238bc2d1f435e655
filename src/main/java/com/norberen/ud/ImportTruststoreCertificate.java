/*
 * Swing modal dialog that reads one X.509 certificate from a user-chosen file and adds it as a
 * trusted entry to the program's BCFKS truststore under Consts.programDataPath, optionally
 * creating that store first. The constructor builds the form, wires the listeners and then blocks
 * in setVisible until the dialog closes. importCertificate does the work in one pass: it validates
 * input and may call generateTruststore, parses the certificate, loads the store with the entered
 * password, adds the entry and writes the store back. The truststorePath field is set at the start
 * of each import and read by generateTruststore, so that order must be kept.
 */
package com.norberen.ud;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.io.IOUtils;

public class ImportTruststoreCertificate extends JDialog {
    private JTextField certificateField;
    private JButton browseButton;
    private JPanel contentPane;
    private JCheckBox isGenerate;
    private JPasswordField storeFilePasswordField;
    private JButton importButton;
    private JButton cancleButton;
    private JPasswordField confirmPasswordField;
    private Frame frame;

    /**
     * Shared by every Browse click, so the chooser reopens in the directory last used.
     */
    JFileChooser fileChooser = null;
    /**
     * Rebuilt at the start of each importCertificate call, before generateTruststore reads it.
     */
    private String truststorePath;

    /**
     * Builds and shows the dialog; it is modal and setVisible(true) comes last, so the constructor
     * returns only once the dialog has been closed.
     */
    public ImportTruststoreCertificate(Frame frame) {
        $$$setupUI$$$();
        fileChooser = new JFileChooser();
        this.frame = frame;
        Image image = null;
        // If reading the icon resource throws an IOException, the image stays null and is still
        // passed to setIconImage.
        InputStream smallPngStream = this.getClass().getResourceAsStream("/cms_icon.png");
        try {
            image = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(smallPngStream));
        } catch (IOException e) {
            e.printStackTrace();
        }

        setLocationRelativeTo(frame);
        setIconImage(image);
        setTitle("Manage Truststore Certificates");
        setContentPane(contentPane);
        setModal(true);
        pack();
        initListener();

        // Both the close button and quit() dispose the dialog, which ends the modal wait.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The checkbox starts unticked, so the confirm field starts disabled to match.
        confirmPasswordField.setEnabled(false);

        setVisible(true);

    }

    private void initListener() {
        // Pressing Enter runs the import.
        getRootPane().setDefaultButton(importButton);

        cancleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    quit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fileChooser.setDialogTitle("Please Choose a File:");
                int retval = fileChooser.showOpenDialog(contentPane);
                // Only an approved choice replaces the path; cancelling keeps the previous text.
                if (retval == fileChooser.APPROVE_OPTION) {
                    File file = fileChooser.getSelectedFile();
                    certificateField.setText(file.getAbsolutePath());
                }
            }
        });

        importButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                importCertificate();
            }
        });

        isGenerate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The confirm field is usable only while a new store is to be generated.
                if (isGenerate.isSelected()){
                    confirmPasswordField.setEnabled(true);
                }else {
                    confirmPasswordField.setEnabled(false);
                }
            }
        });
    }

    /**
     * Runs the whole import; any exception, including the validation messages thrown here and a
     * missing certificate or truststore file, is caught at the end and shown in an error dialog,
     * which leaves the dialog open.
     */
    private void importCertificate() {
        try {
            truststorePath=Consts.programDataPath + File.separator+Consts.TRUSTSTORE_FILE;
            if (isGenerate.isSelected()){
                // Generation needs matching entries in both password fields and a password that
                // passes checkPasswordPolicy.
                if (!(new String(storeFilePasswordField.getPassword())).equals(new String(confirmPasswordField.getPassword()))){
                    throw new Exception("Passwords don't match");
                }
                if (!checkPasswordPolicy(new String(storeFilePasswordField.getPassword()))){
                    throw new Exception("Password does not meet the default password policy, which requires the password to include each of the following types of characters:\n" +
                            "1. Uppercase alphabetic characters\n" +
                            "2. Lowercase alphabetic characters\n" +
                            "3. Numeric characters\n" +
                            "4. At least one special character from the following: :/._+-[]\n" +
                            "5. Password must contain 8-16 characters.\n");
                }

                File file = new File(truststorePath);
                // Answering No to the overwrite aborts the import and leaves the existing store
                // untouched.
                if (file.exists()){
                    int choice  = JOptionPane.showConfirmDialog(
                            this, "The truststore already exists. Do you want to overwrite it?",
                            "Confirm", JOptionPane.YES_NO_OPTION);
                    if (choice == JOptionPane.YES_OPTION) {
                        generateTruststore();
                    }else {
                        return;
                    }
                }else {
                    generateTruststore();
                }
            }



            // Only the first certificate in the file is parsed; the X.509 factory accepts DER or
            // PEM encoding.
            FileInputStream certificateInputStream = new FileInputStream(certificateField.getText());
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert  = (X509Certificate)certificateFactory.generateCertificate(certificateInputStream);
            IOUtils.closeQuietly(certificateInputStream);

            // The store must already exist and open with the entered password; otherwise the
            // stream or load throws and the catch block reports it. Without the checkbox no
            // earlier existence check is made, and generateTruststore shows its own errors without
            // rethrowing, so a failed generation also surfaces here.
            FileInputStream keystoreInputStream = new FileInputStream(truststorePath);
            KeyStore trustStore = KeyStore.getInstance("BCFKS","BCFIPS");
            try {
                trustStore.load(keystoreInputStream, storeFilePasswordField.getPassword());
            } finally {
                IOUtils.closeQuietly(keystoreInputStream);
            }

            // The new alias numbers the entries already present: an empty store yields Client_0,
            // one with two entries Client_2.
            String keyAlias = "Client_"+getEnumSize(trustStore.aliases());

            // A certificate entry carries no private key, so no entry password is needed; the
            // whole store is then rewritten under the store password.
            trustStore.setCertificateEntry(keyAlias,cert);
            FileOutputStream fileOutputStream = new FileOutputStream(truststorePath);
            trustStore.store(fileOutputStream, storeFilePasswordField.getPassword());
            IOUtils.closeQuietly(fileOutputStream);

            // On Yes the path and store password are cleared for another import and the checkbox
            // keeps its state; on No the dialog closes.
            int choice  = JOptionPane.showConfirmDialog(
                    this, "Import success. Do you want to import another certificate?",
                    "Import success", JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                certificateField.setText("");
                storeFilePasswordField.setText("");
            }else {
                quit();
            }
        }catch (Exception e){
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Goes through WINDOW_CLOSING so closing follows the same DISPOSE_ON_CLOSE path as the
     * window's close button.
     */
    public void quit() throws Exception {
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Counts by draining the enumeration, so it cannot be reused afterwards; the caller passes a
     * fresh one from aliases().
     */
    private int getEnumSize(Enumeration enums){
        int count = 0;
        while (enums.hasMoreElements()){
            enums.nextElement();
            count++;
        }
        return  count;
    }

    /**
     * Writes an empty BCFKS store from the BCFIPS provider to truststorePath under the store
     * password; load(null, null) initialises the empty store. Failures are shown here and not
     * rethrown.
     */
    private void generateTruststore(){
        try {
            KeyStore keystore = KeyStore.getInstance("BCFKS","BCFIPS");
            keystore.load(null, null);
            try (FileOutputStream fileOutputStream = new FileOutputStream(truststorePath)) {
                keystore.store(fileOutputStream, storeFilePasswordField.getPassword());
            }
        }catch (Exception e){
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns true only for a non-empty password of 8 to 16 characters from letters, digits and
     * :/._+-[] with at least one digit, one uppercase letter, one lowercase letter and one of
     * those special characters. Spaces pass the character class but are rejected by the contains
     * check. For example Pass-w0rd passes, while pass-w0rd fails for lack of an uppercase letter.
     */
    private boolean checkPasswordPolicy(String pwd){
        boolean result = false;
        String regEx="^(?=.*?[0-9])(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[:/._\\+\\-\\[\\]])[0-9A-Za-z :/._\\+\\-\\[\\]]{8,16}$";
        Pattern pattern = Pattern.compile(regEx);
        if (pwd != null && !"".equals(pwd)) {
            Matcher matcher = pattern.matcher(pwd);
            if (matcher.matches() && !pwd.contains(" ")) {
                result = true;
            }
        }
        return  result;
    }

    /**
     * Builds the dialog's components and layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        // Five rows by four columns with a 10-pixel margin: row 0 holds the path and Browse, rows
        // 1 to 3 the checkbox and password inputs, and row 4 two spacers ahead of Import and
        // Cancel at the right.
        contentPane.setLayout(new GridLayoutManager(5, 4, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("Select Certificate:");
        contentPane.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        certificateField = new JTextField();
        // The Dimension argument is the preferred size: 150 pixels wide, with the height left to
        // the layout.
        contentPane.add(certificateField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label2 = new JLabel();
        label2.setText("Generate New File:");
        contentPane.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        isGenerate = new JCheckBox();
        isGenerate.setText("Generate a new store file with the above file name");
        contentPane.add(isGenerate, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText("Store File Password:");
        contentPane.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        storeFilePasswordField = new JPasswordField();
        contentPane.add(storeFilePasswordField, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final Spacer spacer1 = new Spacer();
        contentPane.add(spacer1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer2 = new Spacer();
        contentPane.add(spacer2, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        importButton = new JButton();
        importButton.setText("Import");
        contentPane.add(importButton, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        browseButton = new JButton();
        browseButton.setText("Browse...");
        contentPane.add(browseButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        cancleButton = new JButton();
        cancleButton.setText("Cancel");
        contentPane.add(cancleButton, new GridConstraints(4, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setText("Confirm Password:");
        contentPane.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        confirmPasswordField = new JPasswordField();
        contentPane.add(confirmPasswordField, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

}
