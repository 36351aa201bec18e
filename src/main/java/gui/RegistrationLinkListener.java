/*
 * Opens the registration page under the frame's domain in the default browser when its button is
 * pressed, then ends the whole program.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;

final class RegistrationLinkListener implements ActionListener {

	private LoginFrame frame;
	
	RegistrationLinkListener(LoginFrame frame) {
		this.frame = frame;
	}
	
    @Override    
    public final void actionPerformed(final ActionEvent e) {
        try {
            final URI redirectUrl = new URI(frame.domain + "/für-die-praxis/anmelden-registrierung/anmeldung-mit-ehba.html");
            LoginFrame.openBrowser(redirectUrl);
        }
        catch (URISyntaxException ex) {

            ex.printStackTrace();
        }
        // Reached even after a URI syntax error or a failed browser launch.
        System.exit(0);
    }
}
