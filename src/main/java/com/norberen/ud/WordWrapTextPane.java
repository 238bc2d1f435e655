package com.norberen.ud;

import javax.swing.JTextPane;

/**
 * A text pane that wraps long lines to its width instead of growing sideways.
 */
public class WordWrapTextPane extends JTextPane {
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }
}
