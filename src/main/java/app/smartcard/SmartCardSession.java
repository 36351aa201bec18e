package app.smartcard;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import app.smartcard.terminal.CardReader;
import app.smartcard2.ApduConstants;
import app.smartcard2.CardTypeDetector;
import gui.DebugFrame;

/**
 * Eine Sitzung mit der gesteckten Karte.
 */
public class SmartCardSession {

    /**
     * Kurzer Dateibezeichner von EF.GDO in der Karten-Anwendung
     */
    private static final int SFI_GDO = 0x02;

    /**
     * Kurzer Dateibezeichner der QES-Zertifikatsdatei in der Signatur-Anwendung
     */
    private static final int SFI_QES_CERTIFICATE = 0x01;

    /**
     * Referenz der PIN des Karteninhabers
     */
    private static final int PIN_REFERENCE = 0x01;

    /**
     * Die Karte
     */
    private final Card card;

    /**
     * Der Basis-Kanal der Karte
     */
    private final CardChannel channel;

    /**
     * Debug-Fenster
     */
    private DebugFrame listener = null;

    /**
     * Name des Kartentyps
     */
    private String cardName = "";

    /**
     * Inhalt von EF.GDO
     */
    private byte[] cardData = new byte[0];

    /**
     * Das QES-Zertifikat der Karte
     */
    private CertificateInfo certificateInfo = null;

    /**
     * Konstruktor.
     *
     * @param card Die verbundene Karte
     */
    public SmartCardSession(final Card card) {

        this.card = card;
        channel = card.getBasicChannel();
    }

    /**
     * Setzt das Debug-Fenster für alle Ausgaben.
     *
     * @param listener Debug-Fenster
     */
    public final void setListener(final DebugFrame listener) {

        this.listener = listener;
    }

    /**
     * Prüft, ob die Karte die Karten-Anwendung enthält, und liest Kartentyp,
     * EF.GDO und QES-Zertifikat.
     *
     * @return <b>false</b>, falls die Karten-Anwendung fehlt, sonst <b>true</b>
     * @throws CardException falls die Karte einen Befehl ablehnt
     * @throws CertificateException falls das Zertifikat nicht lesbar ist
     */
    public final boolean isKnownCard() throws CardException, CertificateException {

        if (channel.transmit(select(ApduConstants.cardAid)).getSW() != 0x9000) {

            return false;
        }
        final CardTypeDetector detector = new CardTypeDetector(channel);
        detector.setDebugWindow(listener);
        detector.detectCard(false);
        cardName = detector.getCardName();
        cardData = send(new CommandAPDU(0x00, 0xB0, 0x80 | SFI_GDO, 0x00, 256));
        selectQesApplication();
        certificateInfo = new CertificateInfo(readCertificate());
        return true;
    }

    /**
     * Liefert den Namen des Kartentyps.
     *
     * @return Der Name laut CardTypeDetector
     */
    public final String getCardName() {

        return cardName;
    }

    /**
     * Liefert den Namen des Karteninhabers.
     *
     * @return Der CN des Zertifikats
     */
    public final String getCommonName() {

        return certificateInfo.getCommonName();
    }

    /**
     * Liefert die Telematik-ID des Karteninhabers.
     *
     * @return Die Telematik-ID aus dem Zertifikat
     */
    public final String getTelematikId() {

        return certificateInfo.getTelematikId();
    }

    /**
     * Liefert den Inhalt von EF.GDO.
     *
     * @return EF.GDO in Hex
     */
    public final String getCardData() {

        return CertificateInfo.toHex(cardData);
    }

    /**
     * Liefert die Kartenseriennummer (ICCSN), die 20 Ziffern hinter Tag 5A in EF.GDO.
     *
     * @return Die ICCSN
     */
    public final String getIccsn() {

        return CertificateInfo.toHex(Arrays.copyOfRange(cardData, 2, 2 + cardData[1]));
    }

    /**
     * Liefert die Kartenseriennummer (ICCSN).
     *
     * @return Die ICCSN
     */
    public final String getCardCode() {

        return getIccsn();
    }

    /**
     * Lässt die PIN des Karteninhabers am PIN-Pad des Lesegeräts eingeben
     * (VERIFY in einer PIN_VERIFY_STRUCTURE nach PC/SC Teil 10).
     *
     * @param activeReader Das Lesegerät mit PIN-Pad
     * @return Das Statuswort der Karte, 0x9000 bei richtiger PIN
     * @throws CardException falls das Lesegerät den Befehl ablehnt
     */
    public final int verifyPin(final CardReader activeReader) throws CardException {

        // VERIFY mit einem Format-2-PIN-Block, den das Lesegerät füllt
        final byte[] apdu = {0x00, 0x20, 0x00, PIN_REFERENCE, 0x08, 0x20, -1, -1, -1, -1, -1, -1, -1};
        final ByteBuffer structure = ByteBuffer.allocate(19 + apdu.length).order(ByteOrder.LITTLE_ENDIAN);
        structure.put((byte) 0x00).put((byte) 0x00);  // bTimerOut, bTimerOut2
        structure.put((byte) 0x89);                   // bmFormatString: Bytes, Position 1, BCD
        structure.put((byte) 0x47);                   // bmPINBlockString: 4 Bit Länge, 7 Byte PIN
        structure.put((byte) 0x04);                   // bmPINLengthFormat: Länge ab Bit 4
        structure.putShort((short) 0x0408);           // wPINMaxExtraDigit: 4 bis 8 Ziffern
        structure.put((byte) 0x02);                   // bEntryValidationCondition: OK-Taste
        structure.put((byte) 0x01);                   // bNumberMessage
        structure.putShort((short) 0x0407);           // wLangId: Deutsch
        structure.put((byte) 0x00);                   // bMsgIndex
        structure.put(new byte[3]);                   // bTeoPrologue
        structure.putInt(apdu.length);                // ulDataLength
        structure.put(apdu);
        final byte[] reply = card.transmitControlCommand(activeReader.getVerifyPinDirect(), structure.array());
        return new ResponseAPDU(reply).getSW();
    }

    /**
     * Sendet das Reset-Kommando an die Karte.
     *
     * @throws CardException falls die Karte es ablehnt
     */
    public final void reset() throws CardException {

        send(new CommandAPDU(ApduConstants.resetApdu));
    }

    /**
     * Liefert den Fehlbedienungszähler der PIN (VERIFY ohne Daten).
     *
     * @return Die Anzahl der verbleibenden Versuche
     * @throws CardException falls die Karte keinen Zähler meldet, etwa bei gesperrter PIN
     */
    public final int remainingPinTries() throws CardException {

        final int sw = channel.transmit(new CommandAPDU(0x00, 0x20, 0x00, PIN_REFERENCE)).getSW();
        if ((sw & 0xFFF0) != 0x63C0) {

            throw new CardException(String.format("VERIFY: %04X", sw));
        }
        return sw & 0x0F;
    }

    /**
     * Wählt die Signatur-Anwendung mit dem QES-Zertifikat.
     *
     * @throws CardException falls die Karte sie nicht hat
     */
    public final void selectQesApplication() throws CardException {

        send(select(ApduConstants.signatureAid));
    }

    /**
     * Liest das QES-Zertifikat stückweise bis zu der Länge, die sein DER-Kopf angibt.
     *
     * @return Das DER-kodierte Zertifikat
     * @throws CardException falls die Karte das Lesen ablehnt
     */
    public final byte[] readCertificate() throws CardException {

        final ByteArrayOutputStream certificate = new ByteArrayOutputStream();
        certificate.writeBytes(send(new CommandAPDU(0x00, 0xB0, 0x80 | SFI_QES_CERTIFICATE, 0x00, 256)));
        // SEQUENCE mit zwei Längen-Bytes: 30 82 LL LL
        final byte[] head = certificate.toByteArray();
        final int length = 4 + (((head[2] & 0xFF) << 8) | (head[3] & 0xFF));
        while (certificate.size() < length) {

            final int offset = certificate.size();
            certificate.writeBytes(send(new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, Math.min(256, length - offset))));
        }
        return Arrays.copyOf(certificate.toByteArray(), length);
    }

    /**
     * Baut SELECT für eine Anwendung.
     *
     * @param aid Länge und AID der Anwendung
     * @return Das Kommando
     */
    private static CommandAPDU select(final byte[] aid) {

        final ByteBuffer apdu = ByteBuffer.allocate(4 + aid.length).put(new byte[] {0x00, (byte) 0xA4, 0x04, 0x0C});
        return new CommandAPDU(apdu.put(aid).array());
    }

    /**
     * Sendet ein Kommando und schreibt es mit der Antwort ins Debug-Fenster.
     *
     * @param command Das Kommando
     * @return Die Antwortdaten
     * @throws CardException falls die Karte mit einem Fehler-Statuswort antwortet
     */
    private byte[] send(final CommandAPDU command) throws CardException {

        final ResponseAPDU response = channel.transmit(command);
        final String exchange = String.format("%s: %04X", CertificateInfo.toHex(command.getBytes()), response.getSW());
        listener.appendText(exchange);
        if (response.getSW() != 0x9000) {

            throw new CardException(exchange);
        }
        return response.getData();
    }
}
