/*
 * Swing modal dialog that takes a key pair from a user-chosen keystore file and adds it to the
 * program's BCFKS keystore under Consts.programDataPath, optionally creating that keystore first.
 * The constructor builds the form with $$$setupUI$$$, wires the listeners in initListener and then
 * blocks in setVisible until the dialog closes. importCertificate drives the work: it validates
 * input and may call generateKeystore, then loadKeypair reads the source file, the first alias's
 * key and chain are taken out, and storeKeystore appends them as a new entry. The keystorePath
 * field is shared state, and importCertificate must set it before generateKeystore or
 * storeKeystore reads it.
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
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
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

public class ImportKeystoreCertificate extends JDialog {
    private JTextField certificateField;
    private JButton browseButton;
    /**
     * Password of the source file named in certificateField; it is used both to open that file and
     * to unlock its private key.
     */
    private JPasswordField certifacatePasswordField;
    private JCheckBox isGenerate;
    private JPasswordField storeFilePasswordField;
    private JPasswordField confirmPasswordField;
    private JButton cancleButton;
    private JButton importButton;
    private JPanel contentPane;
    private JLabel confirmPasswordLabel;
    private Frame frame;
    /**
     * Target keystore location, rebuilt at the start of every importCertificate call and then read
     * by generateKeystore and storeKeystore.
     */
    private String keystorePath;
    private boolean isFips;


    /**
     * One chooser serves every Browse click, so it reopens in the directory last browsed.
     */
    JFileChooser fileChooser = null;

    /**
     * Error text raised when checkPasswordPolicy rejects a new store password; the rules it lists
     * describe the regex there, so the two must be changed together.
     */
    private static String PASSWORD_POLICY_MESSAGE="Password does not meet the default password policy, which requires the password to include each of the following types of characters:\n" +
            "1. Uppercase alphabetic characters\n" +
            "2. Lowercase alphabetic characters\n" +
            "3. Numeric characters\n" +
            "4. At least one special character from the following: :/._+-[]\n" +
            "5. Password must contain 8-16 characters.\n";



    /**
     * Builds the dialog and shows it modally; because setVisible(true) is the last step and the
     * dialog is modal, the constructor returns only after the dialog has been closed.
     */
    public ImportKeystoreCertificate(Frame frame) {
        $$$setupUI$$$();

        fileChooser = new JFileChooser();
        this.frame = frame;

        // The icon is read from a classpath resource; on an IOException the image stays null and
        // is still passed to setIconImage.
        Image image = null;
        InputStream smallPngStream = this.getClass().getResourceAsStream("/cms_icon.png");
        try {
            image = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(smallPngStream));
        } catch (IOException e) {
            e.printStackTrace();
        }


        setIconImage(image);
        setTitle("Manage Keystore Certificates");
        setContentPane(contentPane);
        setModal(true);
        pack();
        // centred once the dialog has its size
        setLocationRelativeTo(frame);
        // Listeners can be attached only here, after $$$setupUI$$$ has created every component
        // they reference.
        initListener();

        // Closing through the window button or through quit() disposes the dialog, which ends the
        // modal wait in the constructor.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Matches the checkbox, which starts unticked; the confirm field is needed only when a new
        // store is generated.
        confirmPasswordField.setEnabled(false);

        setVisible(true);

    }

    private void initListener() {
        // Pressing Enter in any field triggers Import.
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
                // Only an approved selection replaces the path; cancelling the chooser leaves the
                // field as it was.
                fileChooser.setDialogTitle("Please Choose a File:");
                int retval = fileChooser.showOpenDialog(contentPane);
                if (retval == fileChooser.APPROVE_OPTION) {
                    File file = fileChooser.getSelectedFile();
                    certificateField.setText(file.getAbsolutePath());
                }

            }
        });


        isGenerate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Keeps the confirm field enabled exactly while generation is requested.
                if (isGenerate.isSelected()){
                    confirmPasswordField.setEnabled(true);
                }else {
                    confirmPasswordField.setEnabled(false);
                }
            }
        });

        importButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                importCertificate();
            }
        });
    }

    /**
     * Sends WINDOW_CLOSING instead of disposing directly, so closing follows the same
     * DISPOSE_ON_CLOSE handling as the window's close button.
     */
    public void quit() throws Exception {
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Validates input, optionally creates the target store, copies one key entry and asks whether
     * to continue. Every failure, including the messages thrown here, lands in the catch block and
     * is shown to the user, so the dialog stays open for another try.
     */
    public void importCertificate(){
        try {
            keystorePath=Consts.programDataPath + File.separator+Consts.KEYSTORE_FILE;
            File file = new File(keystorePath);
            if (isGenerate.isSelected()){
                // The char arrays from both password fields are compared as strings; generation is
                // refused unless they match and the password passes the policy.
                if (!(new String(storeFilePasswordField.getPassword())).equals(new String(confirmPasswordField.getPassword()))){
                    throw new Exception("Passwords don't match");
                }
                if (!checkPasswordPolicy(new String(storeFilePasswordField.getPassword()))){
                    throw new Exception(PASSWORD_POLICY_MESSAGE);
                }

                // Declining the overwrite ends the whole import without touching the existing
                // file.
                if (file.exists()){
                    int choice  = JOptionPane.showConfirmDialog(
                            this, "The keystore already exists. Do you want to overwrite it?",
                            "Confirm", JOptionPane.YES_NO_OPTION);
                    if (choice == JOptionPane.YES_OPTION) {
                        generateKeystore();
                    }else {
                        return;
                    }
                }else {
                    generateKeystore();
                }

            }

            // Checked again after the generate branch: generateKeystore shows its own errors and
            // returns normally, so the file may still be missing here. Without the checkbox this
            // is the only check that the target store exists.
            if (file.exists()){
                KeyStore keyPairStore = loadKeypair();

                // Only the first alias the source store enumerates is imported; a file with no
                // aliases is rejected.
                Enumeration keyPairEnum = keyPairStore.aliases();
                String keyPairAlias = null;
                if (keyPairEnum.hasMoreElements()) {
                    keyPairAlias = (String) keyPairEnum.nextElement();
                }else {
                    throw new Exception("File doesn't have alias");
                }

                // The key is unlocked with the source file's password, and the full chain for the
                // same alias is taken along so the new entry keeps its certificates.
                PrivateKey privateKey = (PrivateKey) keyPairStore.getKey(keyPairAlias, certifacatePasswordField.getPassword());

                Certificate[] certificate = keyPairStore.getCertificateChain(keyPairAlias);

                storeKeystore(privateKey, certificate);

                // On Yes the path and both passwords are cleared for the next import while the
                // checkbox keeps its state; on No the dialog closes.
                int choice  = JOptionPane.showConfirmDialog(
                        this, "Import success. Do you want to import another certificate?",
                        "Import success", JOptionPane.YES_NO_OPTION);
                if (choice == JOptionPane.YES_OPTION) {
                    certificateField.setText("");
                    certifacatePasswordField.setText("");
                    storeFilePasswordField.setText("");
                }else {
                    quit();
                }
            }else{
                throw new Exception("Store file does not exist. You can select \"Generate New File\"");
            }

        }catch (Exception e){
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Counts the elements by draining them, so the enumeration is used up afterwards and callers
     * pass a fresh one from aliases(). For a store holding Client_0 and Client_1 it returns 2.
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
     * Writes an empty BCFKS store from the BCFIPS provider to keystorePath, protected by the store
     * password; load(null, null) is what initialises the empty store. Errors are shown here and
     * not rethrown, which is why importCertificate checks for the file again afterwards.
     */
    private void generateKeystore(){
        try {
            KeyStore keystore = KeyStore.getInstance("BCFKS","BCFIPS");
            keystore.load(null, null);
            try (FileOutputStream fileOutputStream = new FileOutputStream(keystorePath)) {
                keystore.store(fileOutputStream, storeFilePasswordField.getPassword());
            }
        }catch (Exception e){
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns true only for a non-empty password of 8 to 16 characters drawn from letters, digits
     * and :/._+-[] with at least one digit, one uppercase letter, one lowercase letter and one of
     * those special characters. The character class also admits a space, so the separate contains
     * check is what rejects spaces. For example Abcdef1. passes, while abcdef1. fails for lack of
     * an uppercase letter.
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
     * Opens the file named in certificateField with the certificate password. DetectType works out
     * the keystore type from the file contents, and a provider is named only when DetectType
     * returns one; otherwise KeyStore.getInstance picks an installed provider that supports the
     * type.
     */
    private KeyStore loadKeypair() throws IOException, NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        FileInputStream keyPairInputStream = new FileInputStream(certificateField.getText());

        String keystoreType = DetectType.detectKeyStoreType(new FileInputStream(certificateField.getText()));
        String keystoreProvider = DetectType.detectKeyStoreProvider(keystoreType);


        KeyStore keyPairStore;
        if (null != keystoreProvider){
            keyPairStore = KeyStore.getInstance(keystoreType, keystoreProvider);
        }else{
            keyPairStore = KeyStore.getInstance(keystoreType);
        }
        try {
            // The stream is closed whether or not loading succeeds; a wrong password makes load
            // throw, which importCertificate turns into an error dialog.
            keyPairStore.load(keyPairInputStream, certifacatePasswordField.getPassword());
        } finally {
            IOUtils.closeQuietly(keyPairInputStream);
        }
        return keyPairStore;
    }


    /**
     * Reloads the target store from disk with the store password, adds the key under a new alias
     * and writes the whole store back to the same path. The new key entry is protected with the
     * store password, not with the source file's password.
     */
    private void storeKeystore(PrivateKey privateKey, Certificate[] certificate) throws IOException, NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException {

        FileInputStream keystoreInputStream = new FileInputStream(keystorePath);
        KeyStore keystore = KeyStore.getInstance("BCFKS","BCFIPS");
        try {
            keystore.load(keystoreInputStream, storeFilePasswordField.getPassword());
        } finally {
            IOUtils.closeQuietly(keystoreInputStream);
        }

        // The alias number is the current entry count, so an empty store gets Client_0 and a store
        // with three entries gets Client_3.
        String keyAlias = "Client_"+getEnumSize(keystore.aliases());

        keystore.setKeyEntry(keyAlias,privateKey, storeFilePasswordField.getPassword(), certificate);
        // The output stream is opened only after the store has been loaded and modified, because
        // opening it truncates the file.
        FileOutputStream fileOutputStream = new FileOutputStream(keystorePath);
        try {
            keystore.store(fileOutputStream, storeFilePasswordField.getPassword());
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
    }


    /**
     * Builds the dialog's components and layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Six rows by four columns with a 10-pixel margin: row 0 holds the path and Browse button,
        // rows 1 to 4 the password and checkbox inputs, and row 5 two spacers ahead of Import and
        // Cancel so the buttons sit at the right.
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(6, 4, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("Select Certificate:");
        contentPane.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        browseButton = new JButton();
        browseButton.setText("Browse...");
        contentPane.add(browseButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("Certificate Password:");
        contentPane.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        certifacatePasswordField = new JPasswordField();
        // The Dimension argument is the preferred size, giving the field a 150-pixel preferred
        // width and leaving its height to the layout.
        contentPane.add(certifacatePasswordField, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label3 = new JLabel();
        label3.setText("Generate New File:");
        contentPane.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        isGenerate = new JCheckBox();
        isGenerate.setText("Generate a new store file with the above file name");
        isGenerate.setSelected(false);
        contentPane.add(isGenerate, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setText("Store File Password:");
        contentPane.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        storeFilePasswordField = new JPasswordField();
        contentPane.add(storeFilePasswordField, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final Spacer spacer1 = new Spacer();
        contentPane.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer2 = new Spacer();
        contentPane.add(spacer2, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        cancleButton = new JButton();
        cancleButton.setText("Cancel");
        // Minimum, preferred and maximum widths are all 78, which fixes Cancel and Import to the
        // same width.
        contentPane.add(cancleButton, new GridConstraints(5, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(78, -1), new Dimension(78, -1), new Dimension(78, -1)));
        importButton = new JButton();
        importButton.setText("Import");
        contentPane.add(importButton, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(78, -1), new Dimension(78, -1), new Dimension(78, -1)));
        certificateField = new JTextField();
        contentPane.add(certificateField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label5 = new JLabel();
        label5.setText("Confirm Password:");
        contentPane.add(label5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        confirmPasswordField = new JPasswordField();
        contentPane.add(confirmPasswordField, new GridConstraints(4, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
