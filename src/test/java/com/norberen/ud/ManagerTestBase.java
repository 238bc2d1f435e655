package com.norberen.ud;

import static com.norberen.ud.SwingDriver.*;

import com.norberen.ud.util.LoginUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts stand-ins and the manager with a client for each, and drives the login dialog. */
abstract class ManagerTestBase {
    @TempDir
    Path conf;
    JFrame manager;
    final List<StandIn> standIns = new ArrayList<>();

    @AfterEach
    void close() throws Exception {
        // the applet shells this test started, and the stand-ins
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        LoginUtil.PROCESSES.clear();
        disposeAll();
    }

    StandIn standIn(String... switches) throws Exception {
        StandIn standIn = new StandIn(switches);
        standIns.add(standIn);
        return standIn;
    }

    /**
     * Starts the manager with a client labelled "s0", "s1", ... for each stand-in: CMS over HTTP
     * unless the matching entry of fields gives other ClientInfo fields as JSON.
     */
    void startManager(String... fields) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < standIns.size(); i++) {
            json.append(i == 0 ? "" : ",").append("{\"host\":\"localhost\",\"port\":").append(standIns.get(i).port)
                    .append(",\"hostLabel\":\"s").append(i).append("\",\"language\":\"en_US\",\"context\":\"\",")
                    .append(i < fields.length ? fields[i] : "\"UCMDBType\":\"CMS\"").append("}");
        }
        openManager(json.append("]").toString());
    }

    /** Starts the manager on a config.json holding the given clients list. */
    void openManager(String config) throws Exception {
        Files.writeString(conf.resolve(Consts.CONFIG_FILE), config);
        System.setProperty("configlocation", conf.toString());
        LocalClientsManager.main(new String[0]);
        manager = (JFrame) waitWindow(w -> w instanceof JFrame && Consts.CLIENT_NAME.equals(((JFrame) w).getTitle()));
    }

    /** Clicks the Label cell of a client, as a user starts a login. */
    void clickLabel(String label) throws Exception {
        JTable table = find(manager, JTable.class).get(0);
        int row = onEdt(() -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                if (label.equals(String.valueOf(table.getValueAt(r, 0)))) {
                    return r;
                }
            }
            return -1;
        });
        clickCell(table, row, 0);
    }

    LocalClient loginDialog() throws Exception {
        return (LocalClient) waitWindow(w -> w instanceof LocalClient);
    }

    void login(LocalClient dialog, String user, String password) throws Exception {
        onEdt(() -> {
            ((JTextField) field(dialog, "textFieldUsername")).setText(user);
            ((JPasswordField) field(dialog, "passwordFieldPassword")).setText(password);
            return null;
        });
        javax.swing.JButton loginButton = field(dialog, "loginButton");
        long end = System.currentTimeMillis() + 10000;
        while (!loginButton.isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        click(loginButton);
    }

    Process shell() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (LoginUtil.PROCESSES.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return LoginUtil.PROCESSES.values().iterator().next();
    }

}
