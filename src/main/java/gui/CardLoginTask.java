package gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.Timer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;

import app.smartcard.CertificateInfo;
import app.smartcard.PanelClearTask;

// ################################################
// KARTENDATEN AUSLESEN
// ################################################
final class CardLoginTask implements Runnable {

    private LoginFrame dialog;
    private JLabel statusLabel;
    private JTextPane codePane;

    CardLoginTask(LoginFrame dialog, JLabel statusLabel, JTextPane codePane) {
        this.dialog = dialog;
        this.statusLabel = statusLabel;
        this.codePane = codePane;
    }

    @Override
    public final void run() {

        // Überprüft, ob die PIN korrekt war

        try {
            if (dialog.cardSession.transmit(dialog.readerManager.getActiveReader()) != 0x9000) {
                throw new Exception("");
            }
        } catch (Exception e) {
            try {
                dialog.cardSession.reset();
                int remainingTries = dialog.cardSession.remainingPinTries();
                statusLabel.setText("<html>Ihre PIN-Eingabe ist fehlgeschlagen.<br />Sie haben noch " + remainingTries + " Versuche.</html>");
                return;
            } catch (Exception e1) {
                statusLabel.setText("<html>Sorry, irgendwas lief bei der PIN-Abfrage schief!</html>");
                return;
            }
        }

        // Jetzt werden die Daten von der Karte ausgelesen

        try {
            byte[] certBytes;
            dialog.cardSession.selectQesApplication();
            certBytes = dialog.cardSession.readCertificate(); // liest das Zertifikat von der Karte
            String certData = CertificateInfo.toHex(certBytes);
            dialog.log("\tcertDATA: " + certData);
            String certString = Base64.getEncoder().encodeToString(certBytes);
            dialog.log("\tcertString: " + certString);
            dialog.log("\ticcsn after QesX509 cert readed: " + dialog.cardSession.getIccsn());
            dialog.helper = new CertificateInfo(certBytes);
        } catch (Exception e) {
            statusLabel.setText("Daten von Karte nicht lesbar.");
            dialog.log(e.getMessage());
            StringWriter stackTrace = new StringWriter();
            PrintWriter stackTraceWriter = new PrintWriter(stackTrace);
            e.printStackTrace(stackTraceWriter);
            stackTraceWriter.flush();
            dialog.log(stackTrace.toString());
            return;
        }

        // Überprüft die Gültigkeit des Zertifikats, sollte dieses nicht gültig sein, so brechen wir ab.

        try {
            Date compareDate = new Date();
            dialog.helper.certificate.checkValidity(compareDate);
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            statusLabel.setText("Ihr Zahnarztausweis ist nicht mehr gültig!");
            return;
        }

        // Name des Anwenders wird ermittelt

        String commonName = dialog.helper.getCommonName();

        String telematikId;
        String username;
        String password;

        try {

            // TELEMATIK-ID wird ausgelesen

            telematikId = dialog.helper.getTelematikId();

            dialog.log("serial (ICCSN): " + dialog.cardSession.getIccsn());

            dialog.log("telematikId: " + telematikId);

            // Anhand der Telematik-ID wird nun der Benutzername gehasht.

            username = dialog.hash(telematikId, "SHA-512").substring(0, 64);
            dialog.log("username: " + username);

            // Aus der ICCSN wird das Passwort gehasht.

            password = dialog.hash(dialog.cardSession.getIccsn(), "SHA-512");
            dialog.log("password: [hidden]");

        } catch (Exception e) {
            statusLabel.setText("<html>Sorry, irgendwas lief beim Auslesen schief! </html>");
            return;
        }

        try {

            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());

            // Berechnet einen Timestamp, der exakt 10 Minuten (600000 Millisekunden) in der Zukunft liegt

            dialog.note = String.valueOf((currentTimestamp.getTime() + 600000));

            // Plant den PanelClearTask nach 8 Minuten ein

            final Timer timer = new Timer(true);
            timer.schedule(new PanelClearTask(timer, dialog.footerPanel), 8 * 60 * 1000);

            // Aus dieser Information wird nun der Sicherheits-Code errechnet

            final String serial = dialog.helper.getSerialNumber();
            dialog.copyText = dialog.hash(serial + commonName + dialog.note, "MD5").toUpperCase();

            dialog.log("serial:" + serial);
            dialog.log("card owner: " + commonName);
            dialog.log("hash: " + dialog.copyText);

            statusLabel.setFont(dialog.font.deriveFont(17f));

            dialog.log("Timestamp: " + dialog.note);
            
            String payload = username + "#####" + password + "#####" + dialog.note;
            String encodedPayload = Base64.getEncoder().encodeToString(payload.getBytes());
            dialog.registrationUrl += encodedPayload; // URL wird zusammengebaut

            dialog.log("url: [hidden]");

            // setzt den Statustext

            statusLabel.setText("<html>Hallo " + dialog.helper.getCommonName() + ",<br /><br />zum Fortfahren der Anmeldung bitte auf die<br/>nachfolgende Schaltfläche drücken und<br/>dann den unten stehenden Sicherheits-Code einfügen.");

            // befüllt das Sicherheits-Code Feld

            codePane.setText(String.format("<html><center>%s</center></html>", dialog.copyText));

            dialog.pinPanel.setLayout(new BoxLayout(dialog.pinPanel, BoxLayout.Y_AXIS));

            // Titel des Feldes

            TitledBorder tBorder = BorderFactory.createTitledBorder("Sicherheits-Code");
            codePane.setBorder(tBorder);

            // öffnet die Webseite

            final JButton copyAndOpenUri = new JButton("Webseite öffnen");
            copyAndOpenUri.setAlignmentX(Component.CENTER_ALIGNMENT);
            codePane.setAlignmentX(Component.CENTER_ALIGNMENT);
            copyAndOpenUri.setPreferredSize(new Dimension(190, 40));
            copyAndOpenUri.setSize(copyAndOpenUri.getPreferredSize());
            copyAndOpenUri.setCursor(new Cursor(Cursor.HAND_CURSOR));
            copyAndOpenUri.addActionListener(arg -> dialog.copyAndOpenRegistration());
            copyAndOpenUri.setMaximumSize(copyAndOpenUri.getPreferredSize());
            copyAndOpenUri.setMinimumSize(copyAndOpenUri.getPreferredSize());
            dialog.pinPanel.add(copyAndOpenUri);

            // Sicherheitscode

            dialog.pinPanel.add(codePane);

            JLabel clipboardLabel = new JLabel("Der Code befindet sich bereits in der Zwischenablage und muss nur noch auf der Seite eingefügt werden.");
            clipboardLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            dialog.pinPanel.add(clipboardLabel);
            dialog.footerPanel.add(dialog.pinPanel);

        } catch (Exception e) {
            statusLabel.setText("<html>Anmeldung auf der Webseite ist fehlgeschlagen.</html>");
            dialog.log("Exc IV: " + e.getMessage());
        }

    }

}
