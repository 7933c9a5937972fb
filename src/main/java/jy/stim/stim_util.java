package jy.stim;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the viewer in a window: "stim_util NAME" reads the stimulus file NAME, "stim_util NAME
 * TABLE" the stimulus NAME of the stimulus table TABLE; both are relative to the current folder.
 */
public class stim_util {
    public static void main(final String[] args) throws MalformedURLException {
	if (args.length < 1) {
	    System.err.println("usage: java jy.stim.stim_util NAME [TABLE]");
	    System.exit(1);
	}
	// The current folder as a directory URL, ending in '/', so relative names resolve inside it.
	final URL doc_base = new File("").getAbsoluteFile().toURI().toURL();
	// The table becomes an absolute URL before it reaches the panel.
	final String table = (args.length > 1) ? new URL(doc_base, args[1]).toString() : null;
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		// Built on the event thread, as Swing requires.
		final stim_util_panel pan = (table == null) ? new stim_util_panel(doc_base, args[0])
		    : new stim_util_panel(doc_base, table, args[0]);
		JFrame frame = new JFrame("stim_util  " + args[0]);
		frame.add(pan);
		frame.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
			// The error view starts no animation thread, so it has none to end.
			if (pan.runner != null) {
			    pan.destroy();
			}
			System.exit(0);
		    }
		});
		frame.pack();
		frame.setVisible(true);
	    }
	});
    }
}
