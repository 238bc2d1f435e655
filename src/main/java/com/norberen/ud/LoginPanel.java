package com.norberen.ud;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LoginPanel extends JFrame {
    private JPanel contentPane;
    private JTextField textFieldHost;
    private JTextField textFieldPort;
    private JTextField hostLabel;
    private JComboBox protocolComboBox;
    private JLabel selectCertificateLabel;
    private JLabel selectWantedCertificateLink;
    private JCheckBox isHTTPSCheckBox;
    private String selectedCertAlias;
    private boolean isHTTPS = false;
    private static boolean enableCertificateSelection;
    private static String customizedConfiguration = System.getProperty("customConfiguration");
    private static final String TWO_WAY_AUTHENTICATION = "HTTPS - Requires client authentication";
    public final static String SELECT_CERTIFICATE = "Select Certificate";
    public final static String ENABLE_CERTIFICATE_SELECTION = "enableCertificateSelection";

    public void setData(ClientInfo data) {
        textFieldHost.setText(data.getHost());
        isHTTPS = data.isUseHTTPs();
        hostLabel.setText(data.getHostLabel());
        if (data.getProtocolType() != null) {
            protocolComboBox.setSelectedItem(data.getProtocolType());
            switchDisplayOfCertificateSelection(data.getProtocolType(), data.getSelectedCertAlias());
        } else if (data.isUseHTTPs()) {
            protocolComboBox.setSelectedItem("HTTPS");
        } else {
            protocolComboBox.setSelectedItem("HTTP");
        }
        textFieldPort.setText(String.valueOf(data.getPort()));
    }

    private void switchDisplayOfCertificateSelection(String protocolType, String selectedCertAlias) {
        if (enableCertificateSelection && HttpUtil.IS_WIN) {
            if (!TWO_WAY_AUTHENTICATION.equals(protocolType)) {
                selectCertificateLabel.setVisible(false);
                selectWantedCertificateLink.setText(SELECT_CERTIFICATE);
                setSelectedCertAlias(null);
                selectWantedCertificateLink.setVisible(false);
            } else {
                selectCertificateLabel.setVisible(true);
                selectWantedCertificateLink.setVisible(true);
                if (selectedCertAlias == null || selectedCertAlias.trim().length() == 0) {
                    selectedCertAlias = SELECT_CERTIFICATE;
                }
                selectWantedCertificateLink.setText(selectedCertAlias);
                setSelectedCertAlias(selectedCertAlias);
            }
        }
    }

    public void getData(ClientInfo data) {
        data.setHost(textFieldHost.getText().trim());
        data.setHostLabel(hostLabel.getText().trim());
        data.setProtocolType(protocolComboBox.getSelectedItem().toString());

        if (protocolComboBox.getSelectedItem().toString().equals("HTTP")) {
            isHTTPS = false;
            data.setIsCACMode(false);
            setCertAliasAndIssuerTo(data, null, null);
        } else if (protocolComboBox.getSelectedItem().toString().equals("HTTPS")) {
            isHTTPS = true;
            data.setIsCACMode(false);
            setCertAliasAndIssuerTo(data, null, null);
        } else {
            isHTTPS = true;
            data.setIsCACMode(true);
            setCertAliasAndIssuerTo(data, selectWantedCertificateLink.getText(), this.selectedCertAlias);
        }

        data.setUseHTTPs(isHTTPS);
        data.setPort(textFieldPort.getText().trim());
    }

    private void setCertAliasAndIssuerTo(ClientInfo data, String issuerTo, String alias) {
        data.setSelectedCertIssuerTo(issuerTo);
        data.setSelectedCertAlias(alias);
    }

    public LoginPanel() {
        $$$setupUI$$$();
        hostLabel.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                splitURL();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                splitURL();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                splitURL();
            }

            private void splitURL() {
                String text = hostLabel.getText();
                text = text.trim();
                try {
                    URL url = new URL(text);
                    textFieldHost.setText(url.getHost());
                    textFieldPort.setText(String.valueOf(url.getPort() == -1 ? url.getDefaultPort() : url.getPort()));
                } catch (MalformedURLException e) {
                    //Do nothing if invalid URL
                }
            }
        });
        protocolComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String protocolType = protocolComboBox.getSelectedItem().toString();
                if (protocolComboBox.getSelectedItem().toString().equals("HTTP")) {
                    textFieldPort.setText("8080");
                    isHTTPS = false;
                } else if (protocolComboBox.getSelectedItem().toString().equals("HTTPS")) {
                    textFieldPort.setText("8443");
                    isHTTPS = true;
                } else {
                    textFieldPort.setText("8444");
                    isHTTPS = true;
                }

                switchDisplayOfCertificateSelection(protocolType, null);
            }
        });
        selectWantedCertificateLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        selectWantedCertificateLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                SelectWantedCertificateDialog certificateDialog = new SelectWantedCertificateDialog(LoginPanel.this);
                certificateDialog.initCertificatesTable();
            }
        });
        selectCertificateLabel.setVisible(false);
        selectWantedCertificateLink.setVisible(false);
    }

    JLabel getSelectWantedCertificateLink() {
        return selectWantedCertificateLink;
    }

    static {
        if (customizedConfiguration != null && !customizedConfiguration.trim().isEmpty()) {
            Pattern enableCertificateSelectionPattern = Pattern.compile("enableCertificateSelection=(\\w*)");
            Matcher enableCertificateSelectionMatcher = enableCertificateSelectionPattern.matcher(customizedConfiguration);
            if (enableCertificateSelectionMatcher.find()) {
                enableCertificateSelection = Boolean.parseBoolean(enableCertificateSelectionMatcher.group(1));
            }
        }
    }

    void setSelectedCertAlias(String selectedCertAlias) {
        this.selectedCertAlias = selectedCertAlias;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("Host/IP:");
        contentPane.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        textFieldHost = new JTextField();
        textFieldHost.setText("");
        contentPane.add(textFieldHost, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label2 = new JLabel();
        label2.setText("Port:");
        contentPane.add(label2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        textFieldPort = new JTextField();
        textFieldPort.setText("8443");
        contentPane.add(textFieldPort, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        hostLabel = new JTextField();
        hostLabel.setText("");
        contentPane.add(hostLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label3 = new JLabel();
        label3.setText("Label:");
        contentPane.add(label3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setText("Protocol:");
        contentPane.add(label4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        protocolComboBox = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        defaultComboBoxModel1.addElement("HTTPS");
        defaultComboBoxModel1.addElement("HTTP");
        defaultComboBoxModel1.addElement("HTTPS - Requires client authentication");
        protocolComboBox.setModel(defaultComboBoxModel1);
        contentPane.add(protocolComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 2, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        selectCertificateLabel = new JLabel();
        selectCertificateLabel.setText("<html><body>Certificate:<body></html>");
        contentPane.add(selectCertificateLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 30), new Dimension(-1, 30), null));
        selectWantedCertificateLink = new JLabel();
        selectWantedCertificateLink.setForeground(new Color(-16747545));
        selectWantedCertificateLink.setHorizontalTextPosition(2);
        selectWantedCertificateLink.setText("<html><body>Select Certificate<body></html>");
        contentPane.add(selectWantedCertificateLink, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 30), new Dimension(-1, 30), null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
