/*
 * Runs one card login attempt as a Runnable: it checks the PIN, reads the QES certificate, checks
 * that it is currently valid, derives credentials from it, and then builds the security code and
 * the registration UI. Each stage that fails writes a message to statusLabel and returns, so later
 * stages run only after every earlier one has succeeded. State is shared through fields of the
 * frame: certificateInfo is set here and read by the later steps, and timestamp, copyText,
 * registrationUrl and pinPanel are written for the frame to use afterwards.
 */
package gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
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

    /**
     * Gives access to the card session, the reader manager, the logger, the hash helper and the
     * fields this task fills in.
     */
    private LoginFrame frame;
    private JLabel statusLabel;
    private JTextPane codePane;

    CardLoginTask(LoginFrame frame, JLabel statusLabel, JTextPane codePane) {
        this.frame = frame;
        this.statusLabel = statusLabel;
        this.codePane = codePane;
    }

    @Override
    public final void run() {

        // Überprüft, ob die PIN korrekt war

        try {
            // Any status other than 0x9000, the ISO 7816 success word, is turned into an
            // exception. That way a rejected PIN and a failing call both reach the same catch
            // block.
            if (frame.cardSession.verifyPin(frame.readerManager.getActiveReader()) != 0x9000) {
                throw new Exception("");
            }
        } catch (Exception e) {
            try {
                // The session is reset before the remaining tries are queried. If either call
                // throws, the user sees a generic message instead of a try count.
                frame.cardSession.reset();
                int remainingTries = frame.cardSession.remainingPinTries();
                statusLabel.setText("<html>Ihre PIN-Eingabe ist fehlgeschlagen.<br />Sie haben noch " + remainingTries + " Versuche.</html>");
                return;
            } catch (Exception e1) {
                statusLabel.setText("<html>Sorry, irgendwas lief bei der PIN-Abfrage schief!</html>");
                return;
            }
        }

        // Jetzt werden die Daten von der Karte ausgelesen

        try {
            // The QES application is selected first, so the certificate is read from that
            // application.
            frame.cardSession.selectQesApplication();
            byte[] certBytes = frame.cardSession.readCertificate(); // liest das Zertifikat von der Karte
            String certData = CertificateInfo.toHex(certBytes);
            frame.log("\tcertDATA: " + certData);
            String certString = Base64.getEncoder().encodeToString(certBytes);
            frame.log("\tcertString: " + certString);
            frame.log("\ticcsn after QesX509 cert readed: " + frame.cardSession.getIccsn());
            // Later steps use this object for the validity check, the Telematik-ID, the common
            // name and the serial number.
            frame.certificateInfo = new CertificateInfo(certBytes);
        } catch (Exception e) {
            statusLabel.setText("Daten von Karte nicht lesbar.");
            frame.log(e.getMessage());
            StringWriter stackTrace = new StringWriter();
            PrintWriter stackTraceWriter = new PrintWriter(stackTrace);
            e.printStackTrace(stackTraceWriter);
            stackTraceWriter.flush();
            frame.log(stackTrace.toString());
            return;
        }

        // Überprüft die Gültigkeit des Zertifikats, sollte dieses nicht gültig sein, so brechen wir ab.

        try {
            // Validity is checked against the current time. An expired or not-yet-valid
            // certificate ends the task here.
            frame.certificateInfo.certificate.checkValidity(new Date());
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            statusLabel.setText("Ihr Zahnarztausweis ist nicht mehr gültig!");
            return;
        }

        // Name des Anwenders wird ermittelt

        String commonName = frame.certificateInfo.getCommonName();

        // These are assigned only inside the try block below, and any failure there returns. That
        // is why they are definitely assigned when the last block uses them.
        String telematikId;
        String username;
        String password;

        try {

            // TELEMATIK-ID wird ausgelesen

            telematikId = frame.certificateInfo.getTelematikId();

            frame.log("serial (ICCSN): " + frame.cardSession.getIccsn());

            frame.log("telematikId: " + telematikId);

            // Anhand der Telematik-ID wird nun der Benutzername gehasht.

            username = frame.hash(telematikId, "SHA-512").substring(0, 64);
            // The username is the first 64 characters of the SHA-512 result. A shorter result
            // would make substring throw, and that exception is handled by the catch below.
            frame.log("username: " + username);

            // Aus der ICCSN wird das Passwort gehasht.

            password = frame.hash(frame.cardSession.getIccsn(), "SHA-512");
            frame.log("password: [hidden]");

        } catch (Exception e) {
            statusLabel.setText("<html>Sorry, irgendwas lief beim Auslesen schief! </html>");
            return;
        }

        // Any exception in this block only sets the status text and logs. Components that were
        // already added to pinPanel remain in place.
        try {

            // Berechnet einen Timestamp, der exakt 10 Minuten (600000 Millisekunden) in der Zukunft liegt

            frame.timestamp = String.valueOf(System.currentTimeMillis() + 600000);

            // Plant den PanelClearTask nach 8 Minuten ein

            final Timer timer = new Timer(true);
            // The timer is a daemon, so it does not keep the JVM running. It fires once after
            // 480000 ms, which is two minutes before the 600000 ms timestamp is reached.
            timer.schedule(new PanelClearTask(timer, frame.footerPanel), 8 * 60 * 1000);

            // Aus dieser Information wird nun der Sicherheits-Code errechnet

            final String serial = frame.certificateInfo.getSerialNumber();
            // The code is the uppercased MD5 of serial, common name and timestamp joined with no
            // separator. Because the same timestamp also goes into the payload, the code and the
            // URL refer to the same moment.
            frame.copyText = frame.hash(serial + commonName + frame.timestamp, "MD5").toUpperCase();

            frame.log("serial:" + serial);
            frame.log("card owner: " + commonName);
            frame.log("hash: " + frame.copyText);

            statusLabel.setFont(frame.font.deriveFont(17f));

            frame.log("Timestamp: " + frame.timestamp);
            
            // The fields are joined with "#####". For example, the username "u", the password "p"
            // and the timestamp "1600000" give "u#####p#####1600000". getBytes() uses the platform
            // default charset before Base64 encoding.
            String payload = username + "#####" + password + "#####" + frame.timestamp;
            String encodedPayload = Base64.getEncoder().encodeToString(payload.getBytes());
            // The encoded payload is appended to whatever registrationUrl already holds.
            frame.registrationUrl += encodedPayload; // URL wird zusammengebaut

            frame.log("url: [hidden]");

            // setzt den Statustext

            statusLabel.setText("<html>Hallo " + frame.certificateInfo.getCommonName() + ",<br /><br />zum Fortfahren der Anmeldung bitte auf die<br/>nachfolgende Schaltfläche drücken und<br/>dann den unten stehenden Sicherheits-Code einfügen.");

            // befüllt das Sicherheits-Code Feld

            codePane.setText(String.format("<html><center>%s</center></html>", frame.copyText));

            // A vertical BoxLayout stacks the button, the code pane and the hint label in the
            // order they are added below.
            frame.pinPanel.setLayout(new BoxLayout(frame.pinPanel, BoxLayout.Y_AXIS));

            // Titel des Feldes

            TitledBorder tBorder = BorderFactory.createTitledBorder("Sicherheits-Code");
            codePane.setBorder(tBorder);

            // öffnet die Webseite

            final JButton copyAndOpenUri = new JButton("Webseite öffnen");
            copyAndOpenUri.setAlignmentX(Component.CENTER_ALIGNMENT);
            codePane.setAlignmentX(Component.CENTER_ALIGNMENT);
            // Preferred, minimum and maximum size are all set to 190x40, so BoxLayout does not
            // stretch or shrink the button.
            copyAndOpenUri.setPreferredSize(new Dimension(190, 40));
            copyAndOpenUri.setSize(copyAndOpenUri.getPreferredSize());
            copyAndOpenUri.setCursor(new Cursor(Cursor.HAND_CURSOR));
            // A click is passed on to the frame, which opens the page using the URL and code built
            // above.
            copyAndOpenUri.addActionListener(arg -> frame.copyAndOpenRegistration());
            copyAndOpenUri.setMaximumSize(copyAndOpenUri.getPreferredSize());
            copyAndOpenUri.setMinimumSize(copyAndOpenUri.getPreferredSize());
            frame.pinPanel.add(copyAndOpenUri);

            // Sicherheitscode

            frame.pinPanel.add(codePane);

            JLabel clipboardLabel = new JLabel("Der Code befindet sich bereits in der Zwischenablage und muss nur noch auf der Seite eingefügt werden.");
            clipboardLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            frame.pinPanel.add(clipboardLabel);
            // The filled panel becomes visible only once it is added to the footer. PanelClearTask
            // was given this footer panel.
            frame.footerPanel.add(frame.pinPanel);

        } catch (Exception e) {
            statusLabel.setText("<html>Anmeldung auf der Webseite ist fehlgeschlagen.</html>");
            frame.log("Exc IV: " + e.getMessage());
        }

    }

}
