/*
 * Stand-in for a card reader with PIN pad and the health professional card in it (devices).
 * reader.properties in the reader's folder: pinpad=true|false, typed.pin=<PIN typed on the pad>.
 * card.properties beside it is the card: atr, aids (applications, hex, blank-separated),
 * ef.<AID>.<SFI>=<hex> or =@<file> (transparent files), data.<tag>=<hex> (GET DATA), pin, pin.tries.
 * The card answers the ISO 7816-4 commands SELECT, READ BINARY, GET DATA, VERIFY and the reset
 * command from that content and its own state; the reader answers the PC/SC part 10 control
 * commands GET_FEATURE_REQUEST and VERIFY_PIN_DIRECT.
 */
package smartcardio;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Eine Karte in einem virtuellen Lesegerät.
 */
final class VirtualCard extends Card {

    /**
     * GET_FEATURE_REQUEST, SCARD_CTL_CODE(3400) von pcsc-lite
     */
    static final int GET_FEATURE_REQUEST = 0x42000000 + 3400;

    /**
     * Steuer-Code, den dieses Lesegerät für FEATURE_VERIFY_PIN_DIRECT meldet
     */
    static final int VERIFY_PIN_DIRECT = 0x42330006;

    /**
     * Fehlbedienungszähler einer ungesperrten PIN nach richtiger Eingabe
     */
    private static final int MAX_TRIES = 3;

    /**
     * Hex-Kodierung in Großbuchstaben
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /**
     * Der Ordner des Lesegeräts
     */
    private final Path folder;

    /**
     * reader.properties
     */
    private final Properties reader;

    /**
     * card.properties
     */
    private final Properties content;

    /**
     * Die Anwendungen der Karte
     */
    private final List<String> aids;

    /**
     * Die gewählte Anwendung
     */
    private String selected = "";

    /**
     * Die zuletzt gelesene Datei
     */
    private byte[] currentFile = null;

    /**
     * Fehlbedienungszähler der PIN
     */
    private int tries;

    /**
     * Ob die PIN in dieser Sitzung richtig eingegeben wurde
     */
    private boolean verified = false;

    /**
     * Der Basis-Kanal
     */
    private final CardChannel channel = new CardChannel() {

        /**
         * Die Karte des Kanals.
         */
        @Override
        public Card getCard() {

            return VirtualCard.this;
        }

        /**
         * Der Basis-Kanal hat die Nummer 0.
         */
        @Override
        public int getChannelNumber() {

            return 0;
        }

        /**
         * Lässt die Karte das Kommando bearbeiten.
         */
        @Override
        public ResponseAPDU transmit(final CommandAPDU command) throws CardException {

            return process(command);
        }

        /**
         * Nicht unterstützt.
         */
        @Override
        public int transmit(final ByteBuffer command, final ByteBuffer response) {

            throw new UnsupportedOperationException();
        }

        /**
         * Der Basis-Kanal ist nicht schließbar.
         */
        @Override
        public void close() {

            throw new IllegalStateException("Basis-Kanal");
        }
    };

    /**
     * Liest Lesegerät und Karte aus ihrem Ordner.
     *
     * @param folder Der Ordner des Lesegeräts
     * @throws CardException falls die Dateien nicht lesbar sind
     */
    VirtualCard(final Path folder) throws CardException {

        this.folder = folder;
        reader = load(folder.resolve("reader.properties"));
        content = load(folder.resolve("card.properties"));
        aids = List.of(content.getProperty("aids", "").split(" "));
        tries = Integer.parseInt(content.getProperty("pin.tries", String.valueOf(MAX_TRIES)));
    }

    /**
     * Liest eine Properties-Datei.
     *
     * @param file Die Datei
     * @return Ihr Inhalt
     * @throws CardException falls sie nicht lesbar ist
     */
    private static Properties load(final Path file) throws CardException {

        final Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {

            properties.load(in);
        }
        catch (IOException ex) {

            throw new CardException("Nicht lesbar: " + file, ex);
        }
        return properties;
    }

    /**
     * Bearbeitet ein Kommando wie eine Karte nach ISO 7816-4.
     *
     * @param command Das Kommando
     * @return Die Antwort
     * @throws CardException falls eine Datei der Karte nicht lesbar ist
     */
    private ResponseAPDU process(final CommandAPDU command) throws CardException {

        if (command.getCLA() == 0x82 && command.getINS() == 0x00) {

            // Reset: Anwendung und Sicherheitszustand zurücksetzen
            selected = "";
            verified = false;
            return answer(new byte[0], 0x9000);
        }
        if (command.getCLA() == 0xA0 && !content.containsKey("data.9F67")) {

            return answer(new byte[0], 0x6E00);
        }
        switch (command.getINS()) {

            case 0xA4:
                final String aid = HEX.formatHex(command.getData());
                if (command.getP1() != 0x04 || !aids.contains(aid)) {

                    return answer(new byte[0], 0x6A82);
                }
                selected = aid;
                return answer(new byte[0], 0x9000);

            case 0xB0:
                int offset = (command.getP1() << 8) | command.getP2();
                if ((command.getP1() & 0x80) != 0) {

                    currentFile = file(String.format("ef.%s.%02X", selected, command.getP1() & 0x1F));
                    offset = command.getP2();
                }
                if (currentFile == null) {

                    return answer(new byte[0], 0x6A82);
                }
                if (offset > currentFile.length) {

                    return answer(new byte[0], 0x6B00);
                }
                return answer(Arrays.copyOfRange(currentFile, offset, Math.min(currentFile.length, offset + command.getNe())), 0x9000);

            case 0xCA:
                final String data = content.getProperty(String.format("data.%02X%02X", command.getP1(), command.getP2()));
                return data == null ? answer(new byte[0], 0x6A88) : answer(HEX.parseHex(data), 0x9000);

            case 0x20:
                if (tries == 0) {

                    return answer(new byte[0], 0x6983);
                }
                if (command.getNc() == 0) {

                    return answer(new byte[0], verified ? 0x9000 : 0x63C0 | tries);
                }
                // Format-2-PIN-Block: 2, Länge, Ziffern, mit F aufgefüllt
                final String pin = content.getProperty("pin");
                verified = HEX.formatHex(command.getData()).equals((String.format("2%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF").substring(0, 16));
                tries = verified ? MAX_TRIES : tries - 1;
                return answer(new byte[0], verified ? 0x9000 : tries == 0 ? 0x6983 : 0x63C0 | tries);

            default:
                return answer(new byte[0], 0x6D00);
        }
    }

    /**
     * Liest eine Datei der gewählten Anwendung: Hex oder @Dateiname neben card.properties.
     *
     * @param key Der Schlüssel in card.properties
     * @return Der Inhalt oder <code>null</code>, falls die Anwendung die Datei nicht hat
     * @throws CardException falls die Datei nicht lesbar ist
     */
    private byte[] file(final String key) throws CardException {

        final String value = content.getProperty(key);
        if (value == null) {

            return null;
        }
        if (!value.startsWith("@")) {

            return HEX.parseHex(value);
        }
        try {

            return Files.readAllBytes(folder.resolve(value.substring(1)));
        }
        catch (IOException ex) {

            throw new CardException("Nicht lesbar: " + value, ex);
        }
    }

    /**
     * Baut eine Antwort.
     *
     * @param data Die Daten
     * @param sw Das Statuswort
     * @return Die Antwort
     */
    private static ResponseAPDU answer(final byte[] data, final int sw) {

        return new ResponseAPDU(ByteBuffer.allocate(data.length + 2).put(data).putShort((short) sw).array());
    }

    /**
     * Beantwortet die Steuer-Kommandos des Lesegeräts nach PC/SC Teil 10.
     *
     * @param controlCode Der Steuer-Code
     * @param command Die Daten des Kommandos
     * @return Die Antwort des Lesegeräts
     * @throws CardException für einen unbekannten Steuer-Code
     */
    @Override
    public byte[] transmitControlCommand(final int controlCode, final byte[] command) throws CardException {

        final boolean pinPad = Boolean.parseBoolean(reader.getProperty("pinpad"));
        if (controlCode == GET_FEATURE_REQUEST) {

            return pinPad ? ByteBuffer.allocate(6).put((byte) 0x06).put((byte) 4).putInt(VERIFY_PIN_DIRECT).array() : new byte[0];
        }
        if (!pinPad || controlCode != VERIFY_PIN_DIRECT) {

            throw new CardException(String.format("Unbekannter Steuer-Code %08X", controlCode));
        }
        // PIN_VERIFY_STRUCTURE: Formatfelder ab Byte 2, Länge des APDU ab Byte 15, APDU ab Byte 19
        final int length = ByteBuffer.wrap(command, 15, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        final byte[] apdu = Arrays.copyOfRange(command, 19, 19 + length);
        final String pin = reader.getProperty("typed.pin");
        final int format = command[2] & 0x03;
        final int digitBits = format == 1 ? 4 : 8;
        final int position = 40 + ((command[2] >> 3) & 0x0F) * ((command[2] & 0x80) != 0 ? 8 : 1);
        for (int i = 0; i < pin.length(); i++) {

            final int digit = pin.charAt(i) - '0';
            setBits(apdu, position + i * digitBits, digitBits, format == 2 ? '0' + digit : digit);
        }
        final int lengthBits = (command[3] >> 4) & 0x0F;
        setBits(apdu, 40 + (command[4] & 0x0F) * ((command[4] & 0x10) != 0 ? 8 : 1), lengthBits, pin.length());
        return process(new CommandAPDU(apdu)).getBytes();
    }

    /**
     * Schreibt einen Wert an eine Bit-Position, vom höchsten Bit des ersten Bytes an gezählt.
     *
     * @param bytes Die Bytes
     * @param position Die Bit-Position
     * @param count Die Anzahl der Bits
     * @param value Der Wert
     */
    private static void setBits(final byte[] bytes, final int position, final int count, final int value) {

        for (int i = 0; i < count; i++) {

            final int bit = 0x80 >> ((position + i) % 8);
            final int index = (position + i) / 8;
            bytes[index] = (byte) (((value >> (count - 1 - i)) & 1) != 0 ? bytes[index] | bit : bytes[index] & ~bit);
        }
    }

    /**
     * Der ATR aus card.properties.
     */
    @Override
    public ATR getATR() {

        return new ATR(HEX.parseHex(content.getProperty("atr")));
    }

    /**
     * Das Protokoll T=1.
     */
    @Override
    public String getProtocol() {

        return "T=1";
    }

    /**
     * Der Basis-Kanal.
     */
    @Override
    public CardChannel getBasicChannel() {

        return channel;
    }

    /**
     * Nicht unterstützt.
     */
    @Override
    public CardChannel openLogicalChannel() {

        throw new UnsupportedOperationException();
    }

    /**
     * Ohne Wirkung: nur ein Programm nutzt die Karte.
     */
    @Override
    public void beginExclusive() {

    }

    /**
     * Ohne Wirkung.
     */
    @Override
    public void endExclusive() {

    }

    /**
     * Ohne Wirkung: der Zustand endet mit dem Objekt.
     */
    @Override
    public void disconnect(final boolean reset) {

    }
}
