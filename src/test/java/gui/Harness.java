package gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;

/**
 * Virtuelle Lesegeräte und Karten des Stand-ins sowie das Fenster, wie Main es startet.
 */
public final class Harness {

    /**
     * Die Zertifikate des Stand-ins
     */
    static final Path CERTS = Path.of("stubs/certs").toAbsolutePath();

    /**
     * Lässt die virtuelle TerminalFactory die Lesegeräte in diesem Ordner lesen.
     *
     * @param folder Der Ordner
     */
    public static void use(final Path folder) {

        System.setProperty("virtual.readers", folder.toString());
    }

    /**
     * Legt ein Lesegerät an.
     *
     * @param folder Der Ordner der Lesegeräte
     * @param name Der Name
     * @param pinPad Ob es ein PIN-Pad hat
     * @param typedPin Die am PIN-Pad eingegebene PIN
     * @return Der Ordner des Lesegeräts
     * @throws IOException falls er nicht anlegbar ist
     */
    public static Path reader(final Path folder, final String name, final boolean pinPad, final String typedPin) throws IOException {

        final Path reader = Files.createDirectories(folder.resolve(name));
        Files.writeString(reader.resolve("reader.properties"), "pinpad=" + pinPad + "\ntyped.pin=" + typedPin + "\n");
        return reader;
    }

    /**
     * Steckt eine Karte mit der PIN 123456 ein, oder tauscht sie aus.
     *
     * @param reader Der Ordner des Lesegeräts
     * @param aids Die Anwendungen der Karte
     * @param certificate Die Datei des QES-Zertifikats in stubs/certs
     * @param data Eine Zeile data.TAG=HEX für GET DATA
     * @throws IOException falls die Datei nicht schreibbar ist
     */
    public static void card(final Path reader, final String aids, final String certificate, final String data) throws IOException {

        final Path file = Files.writeString(reader.resolve("card.tmp"), String.join("\n", "atr=3B00", "aids=" + aids,
            "ef.D27600006601.02=5A0A80276001011234567890", "ef.D27600014601.01=@" + CERTS.resolve(certificate), data, "pin=123456"));
        Files.move(file, reader.resolve("card.properties"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Baut das Fenster wie Main auf und startet seine Hauptschleife.
     *
     * @param frame Das Fenster
     * @return Der Thread der Hauptschleife
     */
    static Thread start(final LoginFrame frame) {

        frame.buildLayout();
        final Thread thread = new Thread(frame);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Beendet die Hauptschleife ohne Lesegeräte und schließt das Fenster.
     *
     * @param thread Der Thread der Hauptschleife
     * @param frame Das Fenster
     * @throws InterruptedException falls das Warten unterbrochen wird
     */
    static void stop(final Thread thread, final LoginFrame frame) throws InterruptedException {

        use(Path.of("keine-lesegeraete"));
        thread.interrupt();
        thread.join(10000);
        frame.dispose();
    }

    /**
     * Wartet höchstens zehn Sekunden, bis die Bedingung gilt.
     *
     * @param condition Die Bedingung
     * @throws InterruptedException falls das Warten unterbrochen wird
     */
    static void await(final BooleanSupplier condition) throws InterruptedException {

        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {

            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sucht alle Komponenten eines Typs.
     *
     * @param container Wo gesucht wird
     * @param type Der Typ
     * @param <T> Der Typ
     * @return Die Komponenten
     */
    static <T> List<T> find(final Container container, final Class<T> type) {

        final List<T> found = new ArrayList<>();
        for (final Component component : container.getComponents()) {

            if (type.isInstance(component)) {

                found.add(type.cast(component));
            }
            if (component instanceof Container) {

                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Prüft, ob ein sichtbares Label den Text zeigt.
     *
     * @param frame Das Fenster
     * @param text Der Text
     * @return <b>true</b>, falls ein sichtbares Label ihn enthält
     */
    static boolean shows(final LoginFrame frame, final String text) {

        return find(frame.getContentPane(), JLabel.class).stream().anyMatch(label -> label.isShowing() && String.valueOf(label.getText()).contains(text));
    }
}
