package gui;

import static gui.Harness.find;
import static gui.Harness.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start, Versionsprüfung und Liste der Lesegeräte.
 */
class LoginFrameTest {

    /**
     * Die Programm-Version aus dem Build
     */
    private static final String VERSION = System.getProperty("project.version");

    /**
     * Ordner für Web-Server und Lesegeräte
     */
    @TempDir
    Path folder;

    /**
     * Das Fenster des Tests
     */
    private LoginFrame frame;

    /**
     * Schließt alle Fenster.
     */
    @AfterEach
    void close() {

        Arrays.stream(Frame.getFrames()).forEach(Frame::dispose);
    }

    /**
     * Baut das Fenster wie Main, mit einem Ordner als Web-Server, der die Version meldet.
     *
     * @param serverVersion Die Version auf dem Server, <code>null</code> für einen nicht erreichbaren Server
     * @param debugMode Das Aufruf-Argument 1
     * @throws IOException falls der Ordner nicht schreibbar ist
     */
    private void open(final String serverVersion, final boolean debugMode) throws IOException {

        Harness.use(folder.resolve("readers"));
        frame = new LoginFrame();
        frame.domain = folder.toUri().toString();
        if (serverVersion != null) {

            final Path file = Files.createDirectories(folder.resolve("system/modules/HBA/applet")).resolve("version");
            Files.writeString(file, serverVersion + "\nweitere Zeile\n");
        }
        frame.debugMode = debugMode;
        frame.buildLayout();
    }

    /**
     * Titel aus dem Manifest, Debug-Fenster mit Argument 1, gleiche Version: Ansicht der Lesegeräte.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void startShowsTitleDebugWindowAndReaderView() throws Exception {

        open(VERSION, true);
        assertEquals("Login-App (Version " + VERSION + ")", frame.getTitle());
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && "Debug Fenster".equals(f.getTitle())));
        assertTrue(shows(frame, "Kein Kartenlesegerät gefunden."));
    }

    /**
     * Eine andere Version auf dem Server: nur Hinweis und "Aktualisieren".
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void newerVersionOffersUpdateOnly() throws Exception {

        open("99.0", false);
        assertTrue(shows(frame, "Eine neuere Programm-Version ist verfügbar"));
        assertTrue(find(frame.getContentPane(), JButton.class).stream().anyMatch(b -> "Aktualisieren".equals(b.getText())));
        assertFalse(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && "Debug Fenster".equals(f.getTitle())));
        // run kehrt ohne Suche nach Lesegeräten zurück
        frame.run();
    }

    /**
     * Server nicht erreichbar: Ansicht der Lesegeräte.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void unreachableServerShowsReaderView() throws Exception {

        open(null, false);
        assertTrue(shows(frame, "Kein Kartenlesegerät gefunden."));
        assertFalse(shows(frame, "Eine neuere Programm-Version"));
    }

    /**
     * Die Auswahlbox folgt den angeschlossenen Lesegeräten, ohne Doppelte, bis keins mehr da ist.
     *
     * @throws Exception bei einem Fehler des Tests
     */
    @Test
    void readerListFollowsPluggedReaders() throws Exception {

        final Path readers = folder.resolve("readers");
        Harness.reader(readers, "Lesegerät A", true, "123456");
        Harness.reader(readers, "Lesegerät B", true, "123456");
        open(VERSION, false);
        final Thread thread = Harness.start(frame);
        final JComboBox<?> combo = find(frame.getContentPane(), JComboBox.class).get(0);
        Harness.await(() -> combo.getItemCount() == 2);
        Harness.reader(readers, "Lesegerät C", true, "123456");
        Harness.await(() -> combo.getItemCount() == 3);
        assertEquals("Lesegerät A", combo.getItemAt(0));
        assertEquals("Lesegerät C", combo.getItemAt(2));
        for (final String name : new String[] {"Lesegerät A", "Lesegerät B", "Lesegerät C"}) {

            Files.delete(readers.resolve(name).resolve("reader.properties"));
            Files.delete(readers.resolve(name));
        }
        Harness.await(() -> shows(frame, "Kein Kartenlesegerät gefunden. Bitte überprüfen Sie die Anschlüsse") && !combo.isVisible());
        Harness.stop(thread, frame);
    }
}
