/*
 * Starts the clients manager through its main method with the configuration folder set to a
 * temporary directory. The table is read on the event dispatch thread and the saved configuration
 * file is read directly. Each test seeds that file or adds, edits or removes rows through the
 * manager's dialogs. It then checks the table's order and cells, and whether the change was saved
 * to the file and survives a restart. An AfterEach step disposes every window so the next test
 * starts with none.
 */
package com.norberen.ud;

import static com.norberen.ud.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The clients manager as LocalClientsManager.main opens it: the list, add, edit, remove and About. */
class ClientsListTest {
    @TempDir
    Path conf;
    JFrame manager;

    JFrame start() throws Exception {
        // Must be set before main runs, so the manager reads and writes its config file in the
        // temporary folder.
        System.setProperty("configlocation", conf.toString());
        LocalClientsManager.main(new String[0]);
        // The manager is recognised as the JFrame titled with the client name.
        manager = (JFrame) waitWindow(w -> w instanceof JFrame && Consts.CLIENT_NAME.equals(((Frame) w).getTitle()));
        return manager;
    }

    @AfterEach
    void close() throws Exception {
        disposeAll();
    }

    JTable table() {
        return find(manager, JTable.class).get(0);
    }

    String cell(int row, int col) throws Exception {
        return onEdt(() -> String.valueOf(table().getValueAt(row, col)));
    }

    String config() throws Exception {
        return Files.readString(conf.resolve(Consts.CONFIG_FILE));
    }

    /** Fills the Add/Edit dialog's host, label and port, then presses the given button. */
    void fill(String title, String host, String label, String port, String press) throws Exception {
        AddOrUpdateClientDialog dialog = (AddOrUpdateClientDialog) waitDialog(title);
        LoginPanel loginPanel = field(dialog, "loginPanel");
        onEdt(() -> {
            if (host != null) {
                ((JTextField) field(loginPanel, "textFieldHost")).setText(host);
            }
            if (label != null) {
                ((JTextField) field(loginPanel, "hostLabel")).setText(label);
            }
            if (port != null) {
                ((JComboBox<?>) field(loginPanel, "protocolComboBox")).setSelectedItem("HTTP");
                ((JTextField) field(loginPanel, "textFieldPort")).setText(port);
            }
            return null;
        });
        click(button(dialog, press));
    }

    @Test
    void opensEmptyAndFromConfigSortedByLabel() throws Exception {
        start();
        assertEquals(0, onEdt(() -> table().getRowCount()));
        assertEquals("Target Env.", onEdt(() -> table().getColumnName(5)));
        manager.dispose();

        // An empty config file gives an empty table instead of an error.
        Files.writeString(conf.resolve(Consts.CONFIG_FILE), ""); // as an interrupted save leaves it
        start();
        assertEquals(0, onEdt(() -> table().getRowCount()));
        manager.dispose();

        Files.writeString(conf.resolve(Consts.CONFIG_FILE),
                "[{\"host\":\"h2\",\"port\":8080,\"hostLabel\":\"alpha\",\"UCMDBType\":\"CMS\"},"
                        + "{\"host\":\"h1\",\"port\":8443,\"useHTTPs\":true,\"hostLabel\":\"beta\"}]");
        start();
        assertEquals(2, onEdt(() -> table().getRowCount()));
        // by Label, not by Host and not in file order
        assertEquals("beta", cell(0, 0));
        assertEquals("h1", cell(0, 1));
        // useHTTPs true shows as HTTPS in column 4, and the missing port in the file does not stop
        // the row from loading.
        assertEquals("HTTPS", cell(0, 4));
        assertEquals("alpha", cell(1, 0));
    }

    @Test
    void addRefusesEmptyHostAndDefaultsLabelToHost() throws Exception {
        start();
        click(button(manager, "Add"));
        fill("Add Client", "", "", null, "OK");
        assertEquals("Host can not be empty.", answerOption("Warning", "OK"));
        // Leaving the label empty makes it take the host name, in the table and in the saved file.
        fill("Add Client", "myhost", "", "8080", "OK");
        waitWindow(w -> !(w instanceof AddOrUpdateClientDialog) && w == manager);
        Thread.sleep(300);
        assertEquals(1, onEdt(() -> table().getRowCount()));
        assertEquals("myhost", cell(0, 0));
        assertEquals("8080", cell(0, 2));
        // The saved file is written with a space after each colon, which the contains checks
        // depend on.
        assertTrue(config().contains("\"hostLabel\": \"myhost\""));

        manager.dispose();
        // Restarting reads the saved file back into the same row.
        start();
        assertEquals("myhost", cell(0, 0));
    }

    @Test
    void editReplacesRowAndCancelKeepsIt() throws Exception {
        Files.writeString(conf.resolve(Consts.CONFIG_FILE), "[{\"host\":\"h1\",\"port\":8080,\"hostLabel\":\"alpha\"}]");
        start();
        // The row must be selected before Edit and Remove act on it.
        clickCell(table(), 0, 1);
        click(button(manager, "Edit"));
        fill("Edit Client", null, null, "9090", "Cancel");
        Thread.sleep(500);
        // Cancel leaves the port at 8080 even though 9090 had been typed.
        assertEquals("8080", cell(0, 2));

        click(button(manager, "Edit"));
        fill("Edit Client", null, "renamed", "9090", "OK");
        Thread.sleep(500);
        assertEquals("renamed", cell(0, 0));
        assertEquals("9090", cell(0, 2));
        // After the edit the changed row is still the selected one, and the new port is in the
        // saved file.
        assertEquals(0, onEdt(() -> table().getSelectedRow()));
        assertTrue(config().contains("\"port\": 9090"));
        manager.dispose();

        // a client-certificate client keeps its mode when only the label is edited
        Files.writeString(conf.resolve(Consts.CONFIG_FILE), "[{\"host\":\"h2\",\"port\":8444,\"hostLabel\":\"cac\","
                + "\"useHTTPs\":true,\"protocolType\":\"HTTPS - Requires client authentication\",\"isCACMode\":true}]");
        start();
        clickCell(table(), 0, 1);
        click(button(manager, "Edit"));
        fill("Edit Client", null, "cac2", null, "OK");
        Thread.sleep(500);
        assertEquals("cac2", cell(0, 0));
        assertTrue(config().contains("\"protocolType\": \"HTTPS - Requires client authentication\""), config());
        assertTrue(config().contains("\"isCACMode\": true"), config());
    }

    @Test
    void removeAsksFirst() throws Exception {
        Files.writeString(conf.resolve(Consts.CONFIG_FILE), "[{\"host\":\"h1\",\"port\":8080,\"hostLabel\":\"alpha\"}]");
        start();
        clickCell(table(), 0, 1);
        click(button(manager, "Remove"));
        // Cancel on the confirmation keeps the row; OK removes it and leaves an empty JSON array
        // in the file.
        answerOption("Confirm", "Cancel");
        Thread.sleep(300);
        assertEquals(1, onEdt(() -> table().getRowCount()));
        click(button(manager, "Remove"));
        answerOption("Confirm", "OK");
        Thread.sleep(300);
        assertEquals(0, onEdt(() -> table().getRowCount()));
        assertEquals("[]", config().trim());
    }

    @Test
    void aboutShowsNameAndVersion() throws Exception {
        start();
        click(field(manager, "aboutButton"));
        javax.swing.JDialog about = waitDialog("About");
        String texts = onEdt(() -> {
            StringBuilder sb = new StringBuilder();
            find(about, javax.swing.JLabel.class).forEach(l -> sb.append(l.getText()).append('\n'));
            return sb.toString();
        });
        assertTrue(texts.contains(Consts.CLIENT_NAME));
        // The About dialog's labels show both the client name and the version.
        assertTrue(texts.contains(Consts.VERSION));
        click(button(about, "Close"));
    }
}
