/*
 * Stand-in for the PC/SC card readers (devices): a javax.smartcardio provider of type "Virtual".
 * Registered by stubs/virtual.security (-Djava.security.properties=...) and chosen with
 * -Djavax.smartcardio.TerminalFactory.DefaultType=Virtual. Every sub-folder of the folder named by
 * the system property virtual.readers (default stubs/readers) is one reader, read again on each
 * list(); a card.properties in it is the inserted card (see VirtualCard).
 */
package smartcardio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Der Provider der virtuellen Kartenlesegeräte.
 */
public final class VirtualProvider extends Provider {

    /**
     * Registriert die TerminalFactory vom Typ "Virtual".
     */
    public VirtualProvider() {

        super("Virtual", "1.0", "Virtuelle Kartenlesegeraete");
        put("TerminalFactory.Virtual", Factory.class.getName());
    }

    /**
     * Die TerminalFactory der Lesegeräte-Ordner.
     */
    public static final class Factory extends TerminalFactorySpi {

        /**
         * Konstruktor, wie ihn die TerminalFactory aufruft.
         *
         * @param params ohne Bedeutung
         */
        public Factory(final Object params) {

        }

        /**
         * Liefert die Lesegeräte, bei jedem Aufruf von list() neu gelesen.
         *
         * @return Die Lesegeräte
         */
        @Override
        protected CardTerminals engineTerminals() {

            return new CardTerminals() {

                /**
                 * Liest die Lesegeräte-Ordner.
                 */
                @Override
                public List<CardTerminal> list(final State state) throws CardException {

                    if (state != State.ALL) {

                        throw new UnsupportedOperationException(state.toString());
                    }
                    try (Stream<Path> folders = Files.list(Path.of(System.getProperty("virtual.readers", "stubs/readers")))) {

                        return folders.filter(Files::isDirectory).sorted().map(Terminal::new).collect(Collectors.toList());
                    }
                    catch (IOException ex) {

                        throw new CardException("Keine Lesegeraete", ex);
                    }
                }

                /**
                 * Nicht unterstützt.
                 */
                @Override
                public boolean waitForChange(final long timeout) {

                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    /**
     * Ein Lesegerät: ein Ordner, benannt wie das Lesegerät.
     */
    static final class Terminal extends CardTerminal {

        /**
         * Der Ordner des Lesegeräts
         */
        private final Path folder;

        /**
         * Konstruktor.
         *
         * @param folder Der Ordner des Lesegeräts
         */
        Terminal(final Path folder) {

            this.folder = folder;
        }

        /**
         * Der Name des Lesegeräts: der Name seines Ordners.
         */
        @Override
        public String getName() {

            return folder.getFileName().toString();
        }

        /**
         * Verbindet mit der Karte, falls card.properties im Ordner liegt.
         */
        @Override
        public Card connect(final String protocol) throws CardException {

            if (!isCardPresent()) {

                throw new CardNotPresentException("Keine Karte in " + getName());
            }
            return new VirtualCard(folder);
        }

        /**
         * Ob card.properties im Ordner liegt.
         */
        @Override
        public boolean isCardPresent() {

            return Files.exists(folder.resolve("card.properties"));
        }

        /**
         * Nicht unterstützt.
         */
        @Override
        public boolean waitForCardPresent(final long timeout) {

            throw new UnsupportedOperationException();
        }

        /**
         * Nicht unterstützt.
         */
        @Override
        public boolean waitForCardAbsent(final long timeout) {

            throw new UnsupportedOperationException();
        }
    }
}
