package app.smartcard.terminal;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import gui.DebugFrame;

/**
 * Die Liste der angeschlossenen Kartenlesegeräte.
 */
public class TerminalList {

    /**
     * Feature-Tag FEATURE_VERIFY_PIN_DIRECT nach PC/SC Teil 10
     */
    private static final int FEATURE_VERIFY_PIN_DIRECT = 0x06;

    /**
     * Die Lesegeräte der Standard-TerminalFactory
     */
    private final CardTerminals cardTerminals;

    /**
     * Die zuletzt gelesenen Lesegeräte
     */
    private List<CardTerminal> terminals = new ArrayList<>();

    /**
     * Das zuletzt mit readFeatures geprüfte Lesegerät
     */
    private CardReader activeReader = null;

    /**
     * Konstruktor. Die Lesegeräte der Standard-TerminalFactory liest erst refreshTerminals.
     */
    public TerminalList() {

        cardTerminals = TerminalFactory.getDefault().terminals();
    }

    /**
     * Liest die aktuell angeschlossenen Lesegeräte. Ohne Lesegerät oder bei
     * einem Fehler des PC/SC-Dienstes ist die Liste leer.
     */
    public final void refreshTerminals() {

        try {

            terminals = cardTerminals.list();
        }
        catch (CardException ex) {

            terminals = new ArrayList<>();
        }
    }

    /**
     * Liefert die Anzahl der Lesegeräte.
     *
     * @return Die Anzahl
     */
    public final int getTerminalCount() {

        return terminals.size();
    }

    /**
     * Liefert die Lesegeräte in der Reihenfolge der Auswahlbox.
     *
     * @return Die Lesegeräte
     */
    public final List<CardTerminal> getTerminals() {

        return terminals;
    }

    /**
     * Prüft, ob im Lesegerät eine Karte steckt.
     *
     * @param index Der Index in der Auswahlbox
     * @return <b>true</b>, falls eine Karte steckt; <b>false</b> auch für einen ungültigen Index
     * @throws CardException falls das Lesegerät nicht abgefragt werden kann
     */
    public final boolean isCardPresent(final Integer index) throws CardException {

        return index >= 0 && index < terminals.size() && terminals.get(index).isCardPresent();
    }

    /**
     * Verbindet mit der Karte im Lesegerät.
     *
     * @param index Der Index in der Auswahlbox
     * @return Die verbundene Karte
     * @throws CardException falls keine Verbindung möglich ist
     */
    public final Card connectCard(final Integer index) throws CardException {

        return terminals.get(index).connect("*");
    }

    /**
     * Liest die Features des Lesegeräts nach PC/SC Teil 10 (GET_FEATURE_REQUEST)
     * und macht es zum aktiven Lesegerät.
     *
     * @param index Der Index in der Auswahlbox
     * @param debugFrame Das Debug-Fenster für die gelesenen Steuer-Codes
     * @throws CardException falls das Lesegerät die Anfrage ablehnt
     */
    public final void readFeatures(final Integer index, final DebugFrame debugFrame) throws CardException {

        final byte[] reply = connectCard(index).transmitControlCommand(controlCode(3400), new byte[0]);
        Integer verifyPinDirect = null;
        // Jeder Eintrag: Tag, Länge 4, Steuer-Code (big-endian)
        for (int i = 0; i + 6 <= reply.length; i += 2 + reply[i + 1]) {

            final int code = ByteBuffer.wrap(reply, i + 2, 4).getInt();
            debugFrame.appendText(String.format("Feature %02X: %08X", reply[i], code));
            if (reply[i] == FEATURE_VERIFY_PIN_DIRECT) {

                verifyPinDirect = code;
            }
        }
        activeReader = new CardReader(verifyPinDirect);
    }

    /**
     * Prüft, ob das aktive Lesegerät die PIN-Eingabe am PIN-Pad unterstützt.
     *
     * @return <b>true</b>, falls es FEATURE_VERIFY_PIN_DIRECT gemeldet hat
     */
    public final boolean hasVerifyPinDirect() {

        return activeReader != null && activeReader.getVerifyPinDirect() != null;
    }

    /**
     * Liefert das aktive Lesegerät.
     *
     * @return Das zuletzt mit readFeatures geprüfte Lesegerät
     */
    public final CardReader getActiveReader() {

        return activeReader;
    }

    /**
     * Berechnet SCARD_CTL_CODE: pcsc-lite unter Linux und Mac OS X, sonst Windows.
     *
     * @param code Die Funktionsnummer
     * @return Der Steuer-Code
     */
    private static int controlCode(final int code) {

        if (System.getProperty("os.name").startsWith("Windows")) {

            return (0x31 << 16) | (code << 2);
        }
        return 0x42000000 + code;
    }
}
