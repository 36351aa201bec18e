/*
 * Shows a scrollable text console window. The constructor builds a fixed 640x480 frame holding one
 * text area inside a scroll pane, and appendText adds one line and scrolls to the newest text.
 * Closing the window only disposes it and does not end the program.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Eine einfache textbasierte Debug-Konsole.
 */
public final class DebugFrame extends JFrame {

    /**
     * Hintergrundfarbe
     */
    private final Color backgroundColor = new Color(246, 246, 246);

    /**
     * Vordergrundfarbe
     */
    private final Color accentColor = new Color(193, 0, 55);

    /**
     * Textbereich der Konsole
     */
    private final JTextArea textArea;

    /**
     * Rollbalken
     */
    private final JScrollPane scrollPane;

    /**
     * Initialisiere Konsole.
     */
    public DebugFrame() {

        // The path has no leading slash, so the icon is looked up in the gui package folder beside
        // this class.
        final URL iconUrl = getClass().getResource("icon_32x32.png");
        final ImageIcon icon = new ImageIcon(iconUrl);
        setIconImage(icon.getImage());
        setTitle("Debug Fenster");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(640, 480));
        setMaximumSize(getPreferredSize());
        setMinimumSize(getPreferredSize());
        // One column with any number of rows, so the single scroll pane fills the whole content
        // pane.
        setLayout(new GridLayout(0, 1));
        getContentPane().setBackground(new Color(236, 239, 239));
        setLocation(0, 0);
        setResizable(true);
        setAlwaysOnTop(false);
        textArea = new JTextArea();
        scrollPane = new JScrollPane(textArea);

        getContentPane().add(scrollPane);
        pack();
    }

    /**
     * Methode um einen String an die Konsole zu senden.
     * @param line String
     */
    public final void appendText(final String line) {

        textArea.append(line);
        // The platform's line separator ends each call, so every call shows as its own line.
        textArea.append(System.getProperty("line.separator"));
        final JScrollBar vertical = scrollPane.getVerticalScrollBar();
        // Moving the scrollbar to its maximum keeps the latest line in view.
        vertical.setValue(vertical.getMaximum());
    }
}
