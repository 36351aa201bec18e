package app.smartcard.terminal;

/**
 * Das aktive Kartenlesegerät mit den Steuer-Codes, die es nach PC/SC Teil 10
 * gemeldet hat.
 */
public final class CardReader {

    /**
     * Steuer-Code von FEATURE_VERIFY_PIN_DIRECT, <code>null</code> ohne PIN-Pad
     */
    private final Integer verifyPinDirect;

    /**
     * Konstruktor.
     *
     * @param verifyPinDirect Steuer-Code für die PIN-Eingabe am Lesegerät oder <code>null</code>
     */
    CardReader(final Integer verifyPinDirect) {

        this.verifyPinDirect = verifyPinDirect;
    }

    /**
     * Liefert den Steuer-Code für die PIN-Eingabe am PIN-Pad des Lesegeräts.
     *
     * @return Der Steuer-Code von FEATURE_VERIFY_PIN_DIRECT oder <code>null</code>
     */
    public Integer getVerifyPinDirect() {

        return verifyPinDirect;
    }
}
