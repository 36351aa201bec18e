package app.smartcard2;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import app.smartcard.CertificateInfo;
import gui.DebugFrame;

/**
 * Checks the type of card and the corresponding signature mode.
 */
public class CardTypeDetector {

    /**
     * Hex string equivalent of the response byte array
     */
    private String responseHex = "";

    /**
     * cardType and signatureMode stay null until detectCard completes a branch. A CardException
     * before that leaves both null.
     */
    private Integer cardType = null;
    private String cardName = "";

    private CardChannel channel = null;

    /**
     * Integer representation of the signature mode of the card
     */
    private Integer signatureMode = null;

    /**
     * Debug output window
     */
    private DebugFrame debugWindow = null;

    /**
     * Constructor
     * @param channel Card channel
     */
    public CardTypeDetector(CardChannel channel) {
        this.channel = channel;
    }

    /**
     * Sets the debug window for all output
     * @param window Debug window
     */
    public final void setDebugWindow(DebugFrame window) {
        debugWindow = window;
    }

    /**
     * Determines card name, card type and signature mode from the image header of the card.
     * @param isTestCard skips the detection and assumes a single signature test card
     */
    public final void detectCard(boolean isTestCard) {

        // Any CardException skips all assignments below, so the fields keep their previous values.
        try {

            // This path sends no command. The channel is never used and responseHex keeps its old
            // value.
            if(isTestCard) {

                cardName = "Testkarte Einzelsignatur";
                signatureMode = 0;
                cardType = 77;

                return;
            }

            // Ne 256 asks for up to 256 response bytes, which a short APDU encodes as Le 00.
            CommandAPDU cardApdu = new CommandAPDU(
                0xa0, 0xca, 0x9f, 0x67, 256);
            ResponseAPDU cardResponse = channel.transmit(cardApdu);
            // getBytes returns the data followed by the two status bytes. The prefix checks below
            // therefore see the first four data bytes, and a reply without data is only the status
            // word. toUpperCase makes the checks independent of the letter case toHex produces.
            responseHex = CertificateInfo.toHex(cardResponse.getBytes());

            // test card identification strings
            if (responseHex.toUpperCase().startsWith("00C09B0B")) {

                cardName = "Testkarte Einzelsignatur";
                signatureMode = 0;
                cardType = 1;
            }
            else if (responseHex.toUpperCase().startsWith("00C09B0C")) {

                cardName = "Testkarte Stapelsignatur";
                signatureMode = 1;
                cardType = 1;
            }
            // identification strings for release V
            else if (responseHex.toUpperCase().startsWith("0200000B")) {

                cardName = "Release V Einzelsignatur";
                signatureMode = 0;
                cardType = 1;
            }
            else if (responseHex.toUpperCase().startsWith("0200000C")) {

                cardName = "Release V Stapelsignatur";
                signatureMode = 1;
                cardType = 1;
            }
            else if (responseHex.toUpperCase().startsWith("0200000E")) {

                cardName = "Release V Massensignatur";
                signatureMode = 2;
                cardType = 1;
            }
            // identification strings for the HBA
            else if (responseHex.toUpperCase().startsWith("01000039")) {

                cardName = "medisign HBA G2";
                signatureMode = 0;
                cardType = 2;
            }
            else if (responseHex.toUpperCase().startsWith("01000041")) {

                cardName = "medisign HBA G2 (Testkarte)";
                signatureMode = 0;
                cardType = 2;
            }

            // older cards reject the command with status word 6E00
            else if (responseHex.toUpperCase().equals("6E00")) {

                // Reached only when the whole reply was the status word. The header is then read
                // from a second object.
                cardApdu = new CommandAPDU(0x00, 0xca, 0x00df, 0x0020, 256);
                cardResponse = channel.transmit(cardApdu);
                debugWindow.appendText(String.valueOf(cardResponse.getSW()));

                // Bytes 48 to 51 of that reply form the header. The reply is padded with zeros to 52
                // bytes first, so a shorter one, such as a bare status word, gives an unknown header.
                byte[] imageByte = Arrays.copyOfRange(Arrays.copyOf(cardResponse.getBytes(), 52), 48, 52);
                String imageHeader = CertificateInfo.toHex(imageByte);

                if (imageHeader.toUpperCase().startsWith("01032308")) {

                    cardName = "alte Karte Einzelsignatur";
                    signatureMode = 0;
                    cardType = 0;
                }
                else if (imageHeader.toUpperCase().startsWith("01032309")) {

                    cardName = "alte Karte Multisignatur";
                    signatureMode = 1;
                    cardType = 0;
                }
                else {

                    // An unrecognised old header is mapped to the same type and mode as an
                    // unrecognised new image.
                    cardName = "unbekanntes Image alt";
                    signatureMode = 0;
                    cardType = 2;
                }
            }

            else {

                cardName = "unbekanntes Image neu";
                signatureMode = 0;
                cardType = 2;
            }
        }
        catch (CardException ex) {

            Logger.getLogger(CardTypeDetector.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the card name.
     * @return the detected card name
     */
    public final String getCardName() {

        return cardName;
    }

    /**
     * Returns a string identifier for the signature mode. E.g.
     * "Einzelsignaturkarte"
     * "Multisignaturkarte"
     * "Massensignaturkarte"
     * @return the signature type
     */
    public final String getSignatureType() {

        // signatureMode must already be set by detectCard, since unboxing null throws. Mode 1, and
        // any value other than 0 or 2, maps to the multisignature name.
        if (signatureMode.intValue() == 0) {

            return "Einzelsignaturkarte";
        }
        else if (signatureMode.intValue() == 2) {

            return "Massensignaturkarte";
        }
        else {

            return "Multisignaturkarte";
        }
    }
}
