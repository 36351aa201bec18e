package app.smartcard2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javax.smartcardio.Card;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import app.smartcard.terminal.TerminalList;
import gui.DebugFrame;
import gui.Harness;

/**
 * Kartenname und Signaturtyp aus dem Image-Header der Karte.
 */
class CardTypeDetectorTest {

    /**
     * Ordner der Lesegeräte
     */
    @TempDir
    Path readers;

    /**
     * Kartenname und Signaturtyp je Image-Header, auch über DF20 älterer Karten, und ohne DF20.
     *
     * @param tag Das Datenobjekt mit dem Header
     * @param header Der Image-Header
     * @param cardName Der erwartete Kartenname
     * @param signatureType Der erwartete Signaturtyp
     * @throws Exception bei einem Fehler des Tests
     */
    @ParameterizedTest
    @CsvSource({
        "9F67, 00C09B0B, Testkarte Einzelsignatur, Einzelsignaturkarte",
        "9F67, 00C09B0C, Testkarte Stapelsignatur, Multisignaturkarte",
        "9F67, 0200000B, Release V Einzelsignatur, Einzelsignaturkarte",
        "9F67, 0200000C, Release V Stapelsignatur, Multisignaturkarte",
        "9F67, 0200000E, Release V Massensignatur, Massensignaturkarte",
        "9F67, 01000039, medisign HBA G2, Einzelsignaturkarte",
        "9F67, 01000041, medisign HBA G2 (Testkarte), Einzelsignaturkarte",
        "9F67, 03000000, unbekanntes Image neu, Einzelsignaturkarte",
        "DF20, 01032308, alte Karte Einzelsignatur, Einzelsignaturkarte",
        "DF20, 01032309, alte Karte Multisignatur, Multisignaturkarte",
        "DF20, 01032310, unbekanntes Image alt, Einzelsignaturkarte",
        "'', '', unbekanntes Image alt, Einzelsignaturkarte",
    })
    void detectsCardFromImageHeader(final String tag, final String header, final String cardName, final String signatureType) throws Exception {

        // Ältere Karten haben kein 9F67 und tragen den Header ab Byte 48 von DF20; ohne Tag fehlen beide.
        final String data = tag.isEmpty() ? "" : "DF20".equals(tag) ? "data.DF20=" + "00".repeat(48) + header : "data.9F67=" + header;
        Harness.card(Harness.reader(readers, "Lesegerät", true, "123456"), "D27600006601", "valid.der", data);
        Harness.use(readers);
        final TerminalList terminals = new TerminalList();
        terminals.refreshTerminals();
        final Card card = terminals.connectCard(0);
        final CardTypeDetector detector = new CardTypeDetector(card.getBasicChannel());
        detector.setDebugWindow(new DebugFrame());
        detector.detectCard(false);
        assertEquals(cardName, detector.getCardName());
        assertEquals(signatureType, detector.getSignatureType());
    }
}
