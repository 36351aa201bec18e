package app.smartcard;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

/**
 * Leert nach Ablauf des Sicherheits-Codes das Panel mit Code und Schaltfläche.
 */
public class PanelClearTask extends TimerTask {

    /**
     * Der Timer, der diese Aufgabe ausführt
     */
    private final Timer timer;

    /**
     * Das zu leerende Panel
     */
    private final JPanel panel;

    /**
     * Konstruktor.
     *
     * @param timer Der Timer, der nach dem Leeren beendet wird
     * @param panel Das zu leerende Panel
     */
    public PanelClearTask(final Timer timer, final JPanel panel) {

        this.timer = timer;
        this.panel = panel;
    }

    /**
     * Leert das Panel, zeichnet es neu und beendet den Timer.
     */
    @Override
    public final void run() {

        panel.removeAll();
        panel.revalidate();
        panel.repaint();
        timer.cancel();
    }
}
