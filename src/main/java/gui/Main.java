package gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Hauptmethode. Legt unter Linux und Mac OS X die PC/SC-Bibliothek für den
 * Kartenleser fest.
 * Unter Linux wird in /usr und /lib nach libpcsclite.so.1 gesucht und der
 * erste gefundene Pfad verwendet.
 */
public class Main extends Thread {

    /**
     * Start der Anwendung. 
     *
     * @param args die Kommandozeilenargumente
     */
    public static void main(String args[]) {

        try {

            // If the system look and feel cannot be set, the failures below are ignored and the
            // default Swing look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (UnsupportedLookAndFeelException ex) {

        }
        catch (ClassNotFoundException ex) {

        }
        catch (InstantiationException ex) {

        }
        catch (IllegalAccessException ex) {

        }

        // Lege unter Linux und Mac OS X die PC/SC-Bibliothek fest
        try {

            // os.name must match exactly. On any other system the property stays unset and
            // smartcardio uses its default library.
            if("Linux".equals(System.getProperty("os.name"))) {

                String[] command = {"find", "/usr", "/lib", "-name", "libpcsclite.so.1"};
                Process p = Runtime.getRuntime().exec(command);

                BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while(true) {

                    // The first output line naming the file wins. An empty line or the end of
                    // output stops the search and leaves the property unset.
                    String line = output.readLine();
                    if(line == null || line.equals(""))
                        break;
                    if(line.contains("libpcsclite.so.1")) {

                        System.setProperty("sun.security.smartcardio.library", line);
                        break;
                    }
                }
                // Waiting only after the output is read keeps find from blocking on a full output
                // pipe.
                p.waitFor();
            }
            else if ("Mac OS X".equals(System.getProperty("os.name"))) {

                System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
            }
        }
        catch (IOException ex) {

        }
        catch (InterruptedException ex) {

        }

        // The library property is set above before LoginFrame is built, because its constructor
        // creates the TerminalList.
        LoginFrame loginFrame = new LoginFrame();
        if(args.length > 0 && "1".equals(args[0])) {

            loginFrame.debugMode = true;
        }
        // debugMode must be set before buildLayout, which decides there whether the debug window
        // is shown.
        loginFrame.buildLayout();

        Thread t = new Thread(loginFrame);
        t.start();
    }
}
