package gui;

import static gui.Harness.find;
import static gui.Harness.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Timer;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.smartcard.PanelClearTask;

/**
 * Kartenprüfung, PIN-Eingabe am Lesegerät, Sicherheits-Code und sein Ablauf.
 */
class CardLoginTest {

    /**
     * Beide Anwendungen der Karte
     */
    private static final String AIDS = "D27600006601 D27600014601";

    /**
     * Image-Header einer Release-V-Karte
     */
    private static final String HEADER = "data.9F67=0200000B";

    /**
     * Ordner der Lesegeräte
     */
    @TempDir
    Path readers;

    /**
     * Das Fenster des Tests
     */
    private LoginFrame frame;

    /**
     * Die Hauptschleife des Fensters
     */
    private Thread thread;

    /**
     * Beendet die Hauptschleife und schließt alle Fenster.
     *
     * @throws InterruptedException falls das Warten unterbrochen wird
     */
    @AfterEach
    void close() throws InterruptedException {

        Harness.stop(thread, frame);
        Arrays.stream(Frame.getFrames()).forEach(Frame::dispose);
    }

    /**
     * Startet das Fenster wie Main auf den Lesegeräten des Tests.
     */
    private void start() {

        Harness.use(readers);
        frame = new LoginFrame();
        thread = Harness.start(frame);
    }

    /**
     * Liefert eine Schaltfläche des Fensters.
     *
     * @param text Ihre Beschriftung
     * @return Die sichtbare Schaltfläche oder <code>null</code>
     */
    private JButton button(final String text) {

        return find(frame.getContentPane(), JButton.class).stream().filter(b -> b.isShowing() && text.equals(b.getText())).findFirst().orElse(null);
    }

    /**
     * Meldet sich mit der Karte an, sobald "Anmelden" erscheint.
     *
     * @param typedPin Die am PIN-Pad eingegebene PIN
     * @param certificate Das Zertifikat der Karte
     * @param result Ein Text, den das Ergebnis zeigt
     * @throws Exception falls die Anmeldung nicht zum Ergebnis führt
     */
    private void login(final String typedPin, final String certificate, final String result) throws Exception {

        Harness.card(Harness.reader(readers, "Lesegerät", true, typedPin), AIDS, certificate, HEADER);
        start();
        Harness.await(() -> button("Anmelden") != null);
        SwingUtilities.invokeAndWait(() -> button("Anmelden").doClick());
        Harness.await(() -> shows(frame, result));
        // Der Statustext steht vor dem Ende der Aufgabe; warten, bis sie durchgelaufen ist.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Hashwert in Hex.
     *
     * @param text Der Text
     * @param algorithm Der Algorithmus
     * @return Der Hashwert
     * @throws Exception falls der Algorithmus fehlt
     */
    private static String hash(final String text, final String algorithm) throws Exception {

        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Keine Karte, eine Karte ohne Karten-Anwendung, dann die unterstützte Karte.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void cardCheckFollowsInsertedCard() throws Exception {

        final Path reader = Harness.reader(readers, "Lesegerät", true, "123456");
        start();
        Harness.await(() -> shows(frame, "Kein Karte gefunden."));
        Harness.card(reader, "D27600014601", "valid.der", HEADER);
        Harness.await(() -> shows(frame, "Nicht unterstützte Karte gefunden."));
        Harness.card(reader, AIDS, "valid.der", HEADER);
        Harness.await(() -> shows(frame, "Release V Einzelsignatur, Erika Mustermann (2-2.58.00000001)"));
        Harness.await(() -> button("Anmelden") != null);
    }

    /**
     * Ein Lesegerät ohne PIN-Pad wird abgelehnt.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void readerWithoutPinPadIsRejected() throws Exception {

        Harness.card(Harness.reader(readers, "Lesegerät", false, ""), AIDS, "valid.der", HEADER);
        start();
        Harness.await(() -> shows(frame, "Kein passendes Kartenlesegerät gefunden."));
        assertNull(button("Anmelden"));
    }

    /**
     * Richtige PIN: Sicherheits-Code und login-Parameter der Anmelde-URL.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void rightPinGivesSecurityCodeAndLoginUrl() throws Exception {

        login("123456", "valid.der", "Hallo Erika Mustermann");
        final X509Certificate certificate;
        try (InputStream in = Files.newInputStream(Harness.CERTS.resolve("valid.der"))) {

            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        final String code = hash(certificate.getSerialNumber() + "Erika Mustermann" + frame.timestamp, "MD5").toUpperCase();
        assertEquals(code, frame.copyText);
        assertTrue(find(frame.footerPanel, JTextPane.class).get(0).getText().contains(code));
        final String login = frame.registrationUrl.substring(frame.registrationUrl.indexOf("?login=") + 7);
        final String[] payload = new String(Base64.getDecoder().decode(login)).split("#####");
        assertEquals(hash("2-2.58.00000001", "SHA-512").substring(0, 64), payload[0]);
        assertEquals(hash("80276001011234567890", "SHA-512"), payload[1]);
        assertEquals(frame.timestamp, payload[2]);
    }

    /**
     * "Webseite öffnen" und "Kopieren" legen den Code in die Zwischenablage.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void webpageButtonAndPopupMenuCopyTheCode() throws Exception {

        login("123456", "valid.der", "Hallo Erika Mustermann");
        SwingUtilities.invokeAndWait(() -> button("Webseite öffnen").doClick());
        assertEquals(frame.copyText, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
        final JTextPane codePane = find(frame.footerPanel, JTextPane.class).get(0);
        SwingUtilities.invokeAndWait(codePane::requestFocusInWindow);
        Harness.await(codePane::hasFocus);
        SwingUtilities.invokeAndWait(() -> {

            codePane.selectAll();
            ((JMenuItem) codePane.getComponentPopupMenu().getComponent(0)).doClick();
        });
        assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor).toString().contains(frame.copyText));
    }

    /**
     * Nach Ablauf leert PanelClearTask Code und Schaltfläche.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void codeExpiresWithPanelClearTask() throws Exception {

        login("123456", "valid.der", "Hallo Erika Mustermann");
        SwingUtilities.invokeAndWait(new PanelClearTask(new Timer(true), frame.footerPanel));
        assertEquals(0, frame.footerPanel.getComponentCount());
    }

    /**
     * Falsche PIN: die verbleibenden Versuche.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void wrongPinShowsRemainingTries() throws Exception {

        login("654321", "valid.der", "Sie haben noch 2 Versuche.");
    }

    /**
     * Abgelaufenes Zertifikat: der Ausweis ist nicht mehr gültig.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void expiredCertificateIsRejected() throws Exception {

        login("123456", "expired.der", "Ihr Zahnarztausweis ist nicht mehr gültig!");
    }
}
