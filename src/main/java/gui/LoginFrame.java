package gui;

import app.smartcard.CertificateInfo;
import app.smartcard.terminal.TerminalList;
import app.smartcard.SmartCardSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultEditorKit;

/**
 * Das Anmelde-Fenster. Zeigt an, ob ein passendes Kartenlesegerät und ein
 * Ausweis gefunden wurden, und ermöglicht im Anschluss die Anmeldung.
 */
public final class LoginFrame extends JFrame implements ActionListener, Runnable {

    /**
     * Schreibt alle Debug-Ausgaben zusätzlich in das Debug-Fenster.
     * Wird durch das Aufruf-Argument <code>1</code> aktiviert.
     */
    boolean debugMode = false;

    /**
     * Hintergrundfarbe
     */
    private final Color backgroundColor = new Color(246, 246, 246);

    /**
     * Vordergrundfarbe
     */
    private final Color accentColor = new Color(193, 0, 55);

    /**
     * Beschriftung des Lesegeraets
     */
    private final JLabel readerLabel;

    /**
     * Auswahlbox fuer die Lesegeraete
     */
    private final JComboBox readerCombo;

    /**
     * Anzeige des Ausweises
     */
    private final JLabel cardLabel;

    /**
     * Anmelden-Button
     */
    private final JButton loginButton;

    /**
     * Liste mit den gefundenen Terminals
     */
    final TerminalList readerManager;

    /**
     * Speicher des letzten Zustands
     */
    private Integer lastTerminalCount = 0;

    /**
     * Hauptpanel zur Text- und Eingabeanzeige
     */
    private final JPanel centerPanel;

    /**
     * Untere Panel mit dem Copyright-Hinweis
     */
    final JPanel footerPanel;

    /**
     * Standard-Font: Helvetica 15px
     */
    final Font font = new Font("Helvetica", Font.PLAIN, 15);

    /**
     * SmartcardSession-Objekt zur Verwaltung des aktuellen Zustands der Karte
     */
    SmartCardSession cardSession = null;

    /**
     * Hilfsobjekt für Zertifikatsinformationen
     */
    CertificateInfo certificateInfo;

    /**
     * Titel des Fensters
     */
    private String title = "";

    /**
     * Anmelde-URL
     */
    String registrationUrl = "";

    /**
     * Domainname
     */
    String domain = "";

    /**
     * Version des Programms
     */
    private String version = "";

    /**
     * Text, welcher in die Zwischenablage kopiert wird
     */
    String copyText = "";

    /**
     * Debug-Fenster
     */
    private DebugFrame debugFrame = new DebugFrame();

    /**
     * Zeitstempel zehn Minuten nach dem Auslesen, Teil von Sicherheits-Code und Anmelde-URL
     */
    String timestamp;

    /**
     * Gibt an, ob eine neuere Version verfügbar ist
     */
    private boolean updateAvailable = false;

    /**
     * Panel für die Pin-Eingabe.
     */
    JPanel pinPanel = new JPanel();


    /**
     * Konstruktor. Lädt die Konfigurationsparameter aus dem MANIFEST.MF und
     * baut das Fenster auf.
     */
    public LoginFrame() {

        try {

            // Reads the MANIFEST.MF beside Main's own classes, in its jar or classes folder, whatever
            // else is on the class path. On an IOException, title, domain and version stay empty.
            final URL url = new URL(Main.class.getResource("Main.class"), "../META-INF/MANIFEST.MF");
            final InputStream stream = url.openStream();
            final Manifest manifest = new Manifest(stream);
            stream.close();
            final Attributes attr = manifest.getMainAttributes();

            // load the window title, domain and version
            title = attr.getValue("Title");
            domain = attr.getValue("Domain");
            // The login parameter is left empty. copyText reaches the page only through the
            // clipboard in copyAndOpenRegistration.
            registrationUrl = domain + "/für-die-praxis/anmelden-registrierung/anmeldung-mit-ehba.html?login=";
            version = attr.getValue("Version");
        }
        catch (IOException ex) {

            ex.printStackTrace();
        }

        // The version must appear in the title because buildLayout compares the server's version
        // line against it. Example: title "App" and version "2.1" give "App (Version 2.1)".
        title += " (Version " + version + ")";

        // build window
        final URL iconUrl = getClass().getResource("icon_32x32.png");
        final ImageIcon icon = new ImageIcon(iconUrl);
        setIconImage(icon.getImage());
        setTitle(title);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setPreferredSize(new Dimension(640, 480));
        setMaximumSize(getPreferredSize());
        setMinimumSize(getPreferredSize());
        setLayout(new BorderLayout());
        getContentPane().setBackground(new Color(236, 239, 239));
        setLocationRelativeTo(null);
        setResizable(false);
        setAlwaysOnTop(false);

        readerManager = new TerminalList();

        centerPanel = new JPanel(new FlowLayout());

        footerPanel = new JPanel(new BorderLayout());

        readerLabel = new JLabel();
        readerLabel.setFont(font);

        readerCombo = new JComboBox();
        readerCombo.setPreferredSize(new Dimension(490, 40));
        readerCombo.setFont(font);
        // When run adds the first item, the combo selects it. That fires this listener and so
        // calls handleCardPresent.
        readerCombo.addActionListener(this);
        readerCombo.setBackground(Color.white);

        cardLabel = new JLabel("-");
        cardLabel.setFont(font);

        loginButton = new JButton("Anmelden");
        loginButton.setFont(font);
        loginButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

        // The button stays hidden until run accepts a card in a reader with direct PIN
        // verification.
        loginButton.setVisible(false);
        loginButton.addActionListener(this);
        // The window is shown before buildLayout adds its content; buildLayout packs it
        // afterwards.
        setVisible(true);
    }


    /**
     * Baut das Basis-Layout dieses Fensters.
     */
    public final void buildLayout() {

        // Open the debug window in case of debug mode.
        if (debugMode) {

            // This depends on debugMode already being set from the arguments. The frame exists
            // either way and collects all output.
            debugFrame.setVisible(true);
        }

        // Written directly rather than through log, so the version is recorded even while the
        // window stays hidden.
        debugFrame.appendText("Version: " + version);

        try {

            log("Domain: " + domain);

            final URL url = new URL(domain + "/system/modules/HBA/applet/version");
            final Scanner s = new Scanner(url.openStream());
            // Only the first line of the server file counts. Example: title "App (Version 2.1)"
            // and line "2.1" mean no update. On an IOException, updateAvailable stays false and
            // the reader view is built.
            updateAvailable = !title.contains(s.nextLine());
            s.close();
        }
        catch (IOException ex) {

            debugFrame.appendText(ex.getMessage());

            final StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            debugFrame.appendText(errors.toString());
        }

        // Top Panel mit dem Logo
        final JPanel logoPanel = new JPanel();

        logoPanel.setLayout(new BoxLayout(logoPanel, BoxLayout.X_AXIS));
        final JLabel logoLabel = new JLabel(new ImageIcon(getClass().getResource("/Resources/Logo_KZV_online_179x54.png")));
        logoLabel.setText("");
        logoLabel.setPreferredSize(new Dimension(200, 54));
        logoLabel.setMaximumSize(logoLabel.getPreferredSize());
        logoLabel.setMinimumSize(logoLabel.getPreferredSize());

        final JLabel infoLabel = new JLabel("Anmeldung via elektronischem Zahnarztausweis", SwingConstants.CENTER);
        infoLabel.setPreferredSize(new Dimension(440, 54));
        infoLabel.setMaximumSize(infoLabel.getPreferredSize());
        infoLabel.setMinimumSize(infoLabel.getPreferredSize());
        infoLabel.setFont(font.deriveFont(16.0f));
        infoLabel.setForeground(accentColor);
        infoLabel.setBackground(backgroundColor);
        infoLabel.setOpaque(true);
        logoPanel.add(logoLabel);

        logoPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(209, 214, 214)));

        logoPanel.add(infoLabel);
        logoPanel.setPreferredSize(new Dimension(getWidth(), 65));
        logoPanel.setBackground(backgroundColor);
        getContentPane().add(logoPanel, BorderLayout.NORTH);

        getContentPane().add(centerPanel, BorderLayout.CENTER);

        // Hauptinhalt
        final JLabel mainLabel = new JLabel();

        mainLabel.setFont(font);
        // With an update, only the notice and a button are shown. run then returns at once, so
        // readers are never polled.
        if (updateAvailable) {
            mainLabel.setText("<html><center>Eine neuere Programm-Version ist verfügbar. <br />Bitte laden Sie sich Diese von unserer Webseite herunter.</center</html>");

            final JButton updateButton = new JButton("Aktualisieren");
            updateButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            centerPanel.add(mainLabel);
            centerPanel.add(updateButton);

            // The button opens the registration page and then exits the application.
            updateButton.addActionListener(new RegistrationLinkListener(this));
        }
        else {

            centerPanel.add(mainLabel);
            mainLabel.setText("Lesegerät:");
            mainLabel.setPreferredSize(new Dimension(80, 40));

            readerLabel.setText("<html>Kein Kartenlesegerät gefunden.<br />Bitte überprüfen Sie die Anschlüsse Ihres Gerätes.</html>");
            readerLabel.setPreferredSize(new Dimension(490, 40));
            centerPanel.add(readerLabel);

            // Hidden until run finds at least one terminal.
            readerCombo.setVisible(false);
            readerCombo.setCursor(new Cursor(Cursor.HAND_CURSOR));
            centerPanel.add(readerCombo);

            final JLabel cardCaptionLabel = new JLabel("Ausweis:");
            cardCaptionLabel.setPreferredSize(new Dimension(80, 40));
            cardCaptionLabel.setFont(font);
            centerPanel.add(cardCaptionLabel);

            cardLabel.setPreferredSize(new Dimension(490, 40));
            centerPanel.add(cardLabel);
            centerPanel.add(loginButton);
        }

        // Footer Panel mit Copyright
        footerPanel.setPreferredSize(new Dimension(640, 250));
        footerPanel.setMaximumSize(footerPanel.getPreferredSize());
        footerPanel.setMinimumSize(footerPanel.getPreferredSize());

        // The year is taken from the system clock when the layout is built.
        final Integer year = Calendar.getInstance().get(Calendar.YEAR);
        final JLabel copyLabel = new JLabel("© " + year + " Musterorganisation Beispielland", SwingConstants.CENTER);
        copyLabel.setFont(font.deriveFont(12.0f));
        copyLabel.setPreferredSize(new Dimension(640, 16));
        copyLabel.setMaximumSize(copyLabel.getPreferredSize());
        copyLabel.setMinimumSize(copyLabel.getPreferredSize());
        copyLabel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(209, 214, 214)));
        copyLabel.setBackground(backgroundColor);
        copyLabel.setForeground(accentColor);
        copyLabel.setOpaque(true);
        footerPanel.add(copyLabel, BorderLayout.SOUTH);

        getContentPane().add(footerPanel, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Versucht die angegebene URI im Standard-Browser des Systems zu öffnen.
     * 
     * @param u Eine gültige URI
     * @return <b>true</b>, falls die URI im Browser geöffnet wurde. <b>false</b>, sofern
     * dies nicht unterstützt wird oder fehlgeschlagen ist.
     */
    static boolean openBrowser(URI u) {

        // Returns false when the desktop API or the BROWSE action is unavailable, or when browse
        // throws.
        Desktop desktop = null;
        if(Desktop.isDesktopSupported())
             desktop = Desktop.getDesktop();
        if(desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {

            try {

                desktop.browse(u);
                return true;
            }
            catch (Exception ex) {

                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Schreibt eine Debug-Ausgabe für den Debug-Modus.
     * Nur mit dem Aufruf-Argument <code>1</code> wird ein eigenes Debug-Fenster gestartet.
     * @param line Debug-Text
     */
    protected final void log(String line) {

        if (debugMode) {

            debugFrame.appendText(line);
        }
    }

    /**
     * Prüft, ob im gewählten Kartenlesegerät eine unterstützte Karte steckt,
     * und zeigt deren Daten an.
     * 
     * @param comboIndex Der Index auf das Kartenlesegerät.
     * @return <b>true</b>, sobald die Karte erkannt wurde, sonst <b>false</b>.
     */
    private boolean handleCardPresent(final Integer comboIndex) {

        try {

            log("_handleSmartCardPresentation");

            // Prüfe, ob eine Karte anliegt.
            if (!readerManager.isCardPresent(comboIndex)) {

                log("no smartcard found");
                cardLabel.setText("Kein Karte gefunden. Bitte überprüfen Sie Ihren Ausweis.");
                loginButton.setVisible(false);
                return false;
            }

            // Every call opens a new session and replaces the previous one, even for the same
            // reader.
            cardSession = new SmartCardSession(readerManager.connectCard(comboIndex));
            cardSession.setListener(debugFrame);

            // Prüfe, ob die Karte unterstützt wird.
            if (!cardSession.isKnownCard()) {

                cardLabel.setText("Nicht unterstützte Karte gefunden. Verarbeitung abgebrochen.");
                // Thrown to reach the catch below, which returns false while the label keeps this
                // message.
                throw new Exception("Unbekannte Smartcard gefunden.");
            }

            // zeige den aktuellen Kartenstatus an
            cardLabel.setText(cardSession.getCardName() + ", " + cardSession.getCommonName() + " (" + cardSession.getTelematikId() + ")");

            log("Card found with ICCSN plain: " + cardSession.getCardData());
            log("Card found with ICCSN: " + cardSession.getCardCode());

            return true; // signal success

        }
        catch (Exception ex) {

            // Any failure while connecting or reading card data ends in false.
            log("Exc III: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Kopiert den Text copyText in die Zwischenablage und öffnet die
     * Anmelde-URL im Browser.
    */
    final boolean copyAndOpenRegistration() {

        final StringSelection stringSelection = new StringSelection(copyText);
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The clipboard is set first, so it holds copyText even if the URI is invalid or the
        // browser cannot be opened.
        clipboard.setContents(stringSelection, null);

        try {

            final URI uri = new URI(registrationUrl);
            return openBrowser(uri);
        }
        catch (URISyntaxException ex) {

            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Berechnet den Hashwert eines Strings mit dem angegebenen Algorithmus.
     * @param text Der zu hashende String
     * @param algorithm Der zu verwendende Algorithmus-Name
     * @return Ein String mit dem Hex-Äquivalent zum Hashwert. Im Fehlerfall ein String der Länge 0.
     */
    final String hash(final String text, final String algorithm) {

        try {

            // Instanz einer MessageDigest erzeugen
            final MessageDigest md = MessageDigest.getInstance(algorithm);
            md.reset();

            byte[] buffer;
            if ("MD5".equals(algorithm)) {

                // MD5 hashes the UTF-8 bytes. Other algorithms hash bytes in the platform default
                // charset, so for non-ASCII text their result can differ between systems.
                buffer = md.digest(text.getBytes(StandardCharsets.UTF_8));
            }
            else {

                buffer = md.digest(text.getBytes());
            }
            return CertificateInfo.toHex(buffer);
        }
        catch (NoSuchAlgorithmException e) {

            log("encrypt error: " + e.getMessage());
        }
        // An unknown algorithm yields an empty string.
        return "";
    }

    /**
     * Hauptschleife.
     * Prüft auf vorhandene Terminals und Karten, bis eine unterstützte Karte
     * in einem unterstützten Kartenlesegerät gefunden wurde.
     */
    @Override public final void run() {

        // bei verfügbarer Aktualisierung wird nicht nach Lesegeräten gesucht
        if (updateAvailable) {

            // The thread ends without polling, leaving only the update button.
            return;
        }

        try {

            // Wiederhole bis zum Terminieren
            while (true) {

                log("looking for terminals ...");
                readerManager.refreshTerminals();

                // wenn sich die Anzahl der Lesegeräte geändert hat
                if (!Objects.equals(lastTerminalCount, readerManager.getTerminalCount())) {

                    // lastTerminalCount starts at 0. With no readers this block is skipped, and
                    // the text from buildLayout stays.
                    boolean lastState;

                    // kein Terminal gefunden: Hinweistext anzeigen
                    if (readerManager.getTerminalCount() <= 0) {

                        readerLabel.setText("Kein Kartenlesegerät gefunden. Bitte überprüfen Sie die Anschlüsse Ihres Gerätes.");
                        readerLabel.setVisible(true);
                        readerCombo.setVisible(false);
                        lastState = false;
                    }
                    // Kartenlesegereate wurden gefunden
                    else {

                        readerLabel.setVisible(false);
                        readerCombo.setVisible(true);

                        // Elemente in ComboBox einfuegen.
                        readerCombo.removeAllItems();
                        readerManager.getTerminals().forEach(terminal -> readerCombo.addItem(terminal.getName()));
                        readerCombo.revalidate();
                        readerCombo.repaint();
                        centerPanel.revalidate();
                        centerPanel.repaint();
                        lastState = true;
                    }

                    if (lastState) {

                        // The reader count changed and a reader exists, so the selected one is
                        // checked for a card right away.
                        handleCardPresent(readerCombo.getSelectedIndex());
                    }

                    centerPanel.revalidate();
                    centerPanel.repaint();

                    // und speichere als letzten Stand ab
                    lastTerminalCount = readerManager.getTerminalCount();
                }

                // Wenn eine gültige Auswahl vorliegt, so lese die Features des ausgewählten Kartenlesegerätes aus.
                if (readerManager.getTerminalCount() > 0) {

                    try {

                        // continue skips the sleep at the end of the loop, so without a card the
                        // next pass starts at once.
                        if (!handleCardPresent(readerCombo.getSelectedIndex())) {

                            continue;
                        }

                        // Features are read from the selected reader only after a known card was
                        // found there.
                        readerManager.readFeatures(readerCombo.getSelectedIndex(), debugFrame);

                        if (readerManager.hasVerifyPinDirect()) {

                            // The card must still be present and known after reading features
                            // before the button is shown. Returning ends this thread.
                            if (handleCardPresent(readerCombo.getSelectedIndex())) {


                                loginButton.setVisible(true);
                                return;
                            }
                        }
                        else {

                            // Readers without direct PIN verification are rejected here. The catch
                            // shows a notice, and polling continues after the sleep.
                            throw new Exception("card reader not supported");
                        }
                    }
                    catch (Exception ex) {

                        cardLabel.setText("<html>Kein passendes Kartenlesegerät gefunden. Bitte ein anderes Kartenlesegrät anschließen und Login-App erneut ausführen.<html>");
                        log(ex.getMessage());
                        log(Arrays.toString(ex.getStackTrace()));
                    }
                }
                // Pause of 800 ms between passes.
                Thread.sleep(800);
            }
        }
        catch (InterruptedException ex) {

            // An interrupt ends polling for good.
            log("Exc I: " + ex.getMessage());
        }
    }

    /**
     * Auswahl des Kartenlesegeräts und Klick-Aktion des Anmelden-Buttons.
     *
     * @param e Das ausgelöste Ereignis
     */
    @Override public final void actionPerformed(ActionEvent e) {

        // Fires on a user selection and also when run adds the first reader to an empty list.
        if (e.getSource() == readerCombo) {

            handleCardPresent(readerCombo.getSelectedIndex());
        }
        else if (e.getSource() == loginButton) {

            try {

                footerPanel.removeAll();

                footerPanel.remove(pinPanel);
                pinPanel.removeAll();
                pinPanel.revalidate();
                pinPanel.repaint();
                final JLabel pinLabel = new JLabel("Bitte geben Sie ihre Pin am Kartenlesegerät ein.", JLabel.CENTER);
                pinLabel.setFont(font.deriveFont(22.0f));
                pinLabel.setForeground(accentColor);
                pinLabel.setPreferredSize(new Dimension(600, 115));
                pinLabel.setMaximumSize(pinLabel.getPreferredSize());
                pinLabel.setMinimumSize(pinLabel.getPreferredSize());
                // The pane starts empty and is handed to CardLoginTask together with pinLabel.
                final JTextPane codePane = new JTextPane();
                codePane.setContentType("text/html");
                codePane.setText("");
                codePane.setEditable(false);
                codePane.setBackground(null);
                codePane.setBorder(null);
                codePane.setOpaque(false);
                codePane.setFont(font.deriveFont(19.0f));
                codePane.setForeground(accentColor);
                codePane.setDisabledTextColor(accentColor);
                codePane.setPreferredSize(new Dimension(580, 54));
                codePane.setMaximumSize(codePane.getPreferredSize());
                codePane.setMinimumSize(codePane.getPreferredSize());

                footerPanel.add(pinLabel, BorderLayout.NORTH);

                final JPopupMenu menu = new JPopupMenu();
                final Action action = new DefaultEditorKit.CopyAction();

                action.putValue(Action.NAME, "Kopieren");
                action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
                menu.add(action);
                codePane.setComponentPopupMenu(menu);
                footerPanel.revalidate();
                footerPanel.repaint();
                // Runs after the current event, once the footer changes above have been queued for
                // repaint.
                EventQueue.invokeLater(new CardLoginTask(this, pinLabel, codePane));
            }
            catch (Exception ex) {

                // A failure while building the prompt is only logged; the footer stays as far as
                // it got.
                log("Exc II: " + ex.getMessage());
            }
        }
    }
}
