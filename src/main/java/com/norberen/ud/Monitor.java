/*
 * Single callback that takes an AWT component to monitor.
 */
package com.norberen.ud;

import java.awt.Component;

interface Monitor {
    void monitor(Component component);
}
