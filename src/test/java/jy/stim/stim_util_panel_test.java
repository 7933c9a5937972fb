/*
 * Builds a stim_util_panel in a visible frame for each test and drives it through its own Swing
 * parts: the frame and stimulus spinners, the name field, the parameter table, the buttons and the
 * select dialog. These parts are found by walking the component tree by type and text. Every step
 * runs through on_edt with invokeAndWait, so each assertion sees the panel after the step has
 * finished. close destroys the animation thread when the panel has one and disposes the frame. The
 * tests cover playing and stepping frames, reading typed files, picking stimuli from a table, a
 * table that arrives late over HTTP, and an unreadable table.
 */
package jy.stim;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jy.sellist.sellist_dialog;

/** The viewer window's panel, driven through its own controls as a user would. */
public class stim_util_panel_test {
    /**
     * Holds the edited stimulus file for the failed-read test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static URL doc_base;
    stim_util_panel pan;
    JFrame frame;

    /**
     * Lets a step throw checked exceptions, such as from building a URL.
     */
    interface step { void run() throws Exception; }

    static void on_edt(final step s) throws Exception {
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		// Wrapped so invokeAndWait passes the failure back to the test thread, which then fails
		// the test.
		try { s.run(); } catch (Exception e) { throw new RuntimeException(e); }
	    }
	});
    }

    void open(final String table, final String name) throws Exception {
	// The current folder, so names like examples/dots.stm resolve against it.
	doc_base = new File("").getAbsoluteFile().toURI().toURL();
	on_edt(new step() { public void run() throws Exception {
	    // With a table, the table's URL is resolved against doc_base and name is looked up inside
	    // that table.
	    pan = (table == null) ? new stim_util_panel(doc_base, name)
		: new stim_util_panel(doc_base, new URL(doc_base, table).toString(), name);
	    frame = new JFrame();
	    frame.add(pan);
	    frame.pack();
	    frame.setVisible(true);
	}});
    }

    @After
    public void close() throws Exception {
	on_edt(new step() { public void run() {
	    // Only a panel that started an animation thread is destroyed.
	    if (pan.runner != null) {
		pan.destroy();
	    }
	    frame.dispose();
	}});
    }

    /**
     * Walks the tree depth first in component order, so index 0 is the first such part in layout
     * order; spinner(i) and title() rely on this.
     */
    static <T> List <T> all(Container c, Class <T> type) {
	List <T> found = new ArrayList <T> ();
	for (Component k : c.getComponents()) {
	    if (type.isInstance(k)) {
		found.add(type.cast(k));
	    }
	    if (k instanceof Container) {
		found.addAll(all((Container)k, type));
	    }
	}
	return found;
    }

    <T extends Component> T find(Class <T> type, String text) {
	for (T k : all(pan, type)) {
	    String s = (k instanceof JLabel) ? ((JLabel)k).getText()
		: (k instanceof AbstractButton) ? ((AbstractButton)k).getText() : null;
	    // With no text, the class must match exactly, so looking for JTextField skips the
	    // JFormattedTextField inside each JSpinner. With text, the label or button text must equal
	    // it.
	    if ((text == null) ? (k.getClass() == type) : text.equals(s)) {
		return k;
	    }
	}
	// Fails the test, naming the part that was not found.
	throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    JSpinner spinner(int i) { return all(pan, JSpinner.class).get(i); }   // 0 Frame, 1 Stimulus

    String title() { return all(pan, JLabel.class).get(0).getText(); }

    void set(final JSpinner s, final int v) throws Exception {
	on_edt(new step() { public void run() { s.setValue(v); }});
    }

    /** What a click on a spinner's up or down arrow does. */
    void arrow(final JSpinner s, final boolean up) throws Exception {
	on_edt(new step() { public void run() {
	    // A null value means the model has no value in that direction, and then nothing changes,
	    // as with a real arrow.
	    Object v = up ? s.getNextValue() : s.getPreviousValue();
	    if (v != null) {
		s.setValue(v);
	    }
	}});
    }

    void type_name(final String name) throws Exception {
	on_edt(new step() { public void run() {
	    JTextField f = find(JTextField.class, null);
	    f.setText(name);
	    // Fires the field's action as pressing Enter would.
	    f.postActionEvent();
	}});
    }

    /** The picture as drawn on the screen. */
    int[] picture() throws Exception {
	final int[][] px = new int[1][];
	on_edt(new step() { public void run() {
	    stim_panel p = find(stim_panel.class, null);
	    // Paints the panel into an image of its own size, so pixels can be compared between steps.
	    BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
	    p.paint(img.getGraphics());
	    px[0] = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}});
	return px[0];
    }

    static int distinct(int[] px) {
	// Above 10 means a picture with texture, not a blank or flat area.
	return (int)Arrays.stream(px).distinct().count();
    }

    String text_area() {
	StringBuilder s = new StringBuilder();
	for (JTextArea t : all(pan, JTextArea.class)) {
	    s.append(t.getText());
	}
	return s.toString();
    }

    @Test
    public void plays_stops_and_steps_frames_and_stimuli() throws Exception {
	open(null, "examples/dots.stm");
	assertEquals("examples/dots.stm", title());
	int[] first = picture();
	assertTrue(distinct(first) > 10);       // frame 1 is shown without Play
	final JSpinner frames = spinner(0);
	final boolean[] off_edt = {false};       // the frames step on the event thread
	frames.getModel().addChangeListener(new ChangeListener() {
	    // Records whether any change came from a thread other than the event thread.
	    public void stateChanged(ChangeEvent e) { off_edt[0] |= !SwingUtilities.isEventDispatchThread(); }});
	on_edt(new step() { public void run() { find(AbstractButton.class, "Play").doClick(); }});
	// Lets several frames play before Stop.
	Thread.sleep(300);
	on_edt(new step() { public void run() { find(AbstractButton.class, "Stop").doClick(); }});
	Thread.sleep(100);                       // a frame already begun may still land
	Object stopped = frames.getValue();
	// Frames moved on from 1 while playing.
	assertNotEquals(1, stopped);
	assertFalse(off_edt[0]);
	Thread.sleep(200);
	// Nothing moved in the further 200 ms, so Stop ended the stepping.
	assertEquals(stopped, frames.getValue());
	assertFalse(Arrays.equals(first, picture()));

	set(frames, 1);
	arrow(frames, false);                    // down from the first wraps to the last
	// The last frame of this stimulus is 100.
	assertEquals(100, frames.getValue());
	arrow(frames, true);
	assertEquals(1, frames.getValue());
	// Frame 1 again draws exactly the first picture, so the picture depends on the frame index and
	// not on what played before.
	assertArrayEquals(first, picture());

	set(frames, 50);                         // where the direction shows
	int[] fiftieth = picture();
	JSpinner stims = spinner(1);
	arrow(stims, false);                     // wraps to stimulus 4
	assertEquals(4, stims.getValue());
	JTable table = find(JTable.class, null);
	// Row 12 is direction, whose fourth value is 270.
	assertEquals("270", table.getValueAt(12, 1));
	int[] fourth = picture();
	assertFalse(Arrays.equals(fiftieth, fourth));

	on_edt(new step() { public void run() {
	    // Row 14 is speed; editing it must redraw the picture.
	    find(JTable.class, null).setValueAt("40", 14, 1);     // speed
	}});
	assertFalse(Arrays.equals(fourth, picture()));
    }

    @Test
    public void reads_the_typed_file_with_its_own_stimulus_count() throws Exception {
	open(null, "examples/dots.stm");
	set(spinner(1), 4);
	type_name("examples/pulse.stm");
	assertEquals("examples/pulse.stm", title());
	assertEquals("pulse", find(JTable.class, null).getValueAt(0, 1));
	assertEquals("0.5", find(JTable.class, null).getValueAt(10, 1));
	// The stimulus count label takes the new file's count.
	find(JLabel.class, "of 2");
	assertTrue(text_area().contains("non-visual"));

	// A copy of dots.stm without its stim_frame_sscale line, which fails to read.
	type_name(stimd_test.dots_with(tmp, "stim_frame_sscale", "").toString());
	assertEquals("Failed to read.", title());
	assertTrue(text_area().contains("stim_frame_sscale"));

	type_name("examples/stereo.stm");       // a good read after a failed one steps frames again
	int[] px = picture();
	set(spinner(0), 6);
	assertFalse(Arrays.equals(px, picture()));
	int w = find(stim_panel.class, null).getWidth();
	int h = px.length / w;
	// Each screen row is split at half width, because a 3d_b stimulus draws the left eye beside
	// the right.
	int[] left = new int[w * h / 2], right = new int[w * h / 2];
	for (int y = 0; y < h; y++) {
	    System.arraycopy(px, y * w, left, y * w / 2, w / 2);
	    System.arraycopy(px, y * w + w / 2, right, y * w / 2, w / 2);
	}
	assertTrue(distinct(left) > 10);        // both eyes are drawn
	assertTrue(distinct(right) > 10);
    }

    @Test
    public void picks_from_the_table_by_name_and_from_the_list() throws Exception {
	open("examples/table.txt", "dots");
	assertEquals("dots", title());
	type_name("frames");
	assertEquals("frames", title());
	assertEquals("16", find(JTable.class, null).getValueAt(3, 1));
	type_name("nosuch");
	assertEquals("Stimulus not found.", title());
	// The error text gives the table's size of four entries.
	assertTrue(text_area().contains("List size:  4"));

	// Cancel chooses nothing, so the failed state stays.
	choose_in_dialog("Cancel", null);
	assertEquals("Stimulus not found.", title());
	choose_in_dialog("OK", "stereo");
	assertEquals("stereo", title());
	// The chosen name is also put into the name field.
	assertEquals("stereo", find(JTextField.class, null).getText());
    }

    /** Clicks select, picks name in the dialog's list (if given), then clicks button. */
    void choose_in_dialog(final String button, final String name) throws Exception {
	// invokeLater, because the modal dialog blocks the click until it closes; waiting for the
	// click here would stop this thread from ever closing the dialog.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() { find(AbstractButton.class, "select").doClick(); }});
	sellist_dialog d = null;
	// Polls every 50 ms until the dialog is showing.
	while (d == null) {
	    Thread.sleep(50);
	    for (Window w : Window.getWindows()) {
		if ((w instanceof sellist_dialog) && w.isShowing()) {
		    d = (sellist_dialog)w;
		}
	    }
	}
	final sellist_dialog dialog = d;
	on_edt(new step() { public void run() {
	    if (name != null) {
		all(dialog.getContentPane(), JList.class).get(0).setSelectedValue(name, false);
	    }
	    for (AbstractButton b : all(dialog.getContentPane(), AbstractButton.class)) {
		// OK takes the selected name; Cancel takes none.
		if (b.getText().equals(button)) {
		    b.doClick();
		}
	    }
	}});
	on_edt(new step() { public void run() {}});   // let the panel read the choice
    }

    @Test
    public void reads_a_table_that_comes_empty_at_first_then_late_with_a_blank_line() throws Exception {
	// A blank line, then one entry for stereo that points at examples/stereo.stm.
	final byte[] table = ("\nstereo Dot stereogram " + stimd_test.example("stereo.stm") + "\n").getBytes();
	final int[] hits = {0};
	// Port 0 lets the system pick a free port.
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
	server.createContext("/", new HttpHandler() { public void handle(HttpExchange x) {
	    try {
		// A length of 0 sends the body chunked, and the flush sends the headers at once.
		x.sendResponseHeaders(200, 0);
		OutputStream out = x.getResponseBody();
		out.flush();
		// The first request gets an empty table; each later one waits 300 ms and then gets the
		// table.
		if (hits[0]++ > 0) {
		    Thread.sleep(300);
		    out.write(table);
		}
		out.close();
	    } catch (Exception e) { throw new RuntimeException(e); }
	}});
	server.start();
	try {
	    open("http://localhost:" + server.getAddress().getPort() + "/table.txt", "stereo");
	} finally {
	    // Safe to stop once open returns, since open waits for the panel to be built on the event
	    // thread.
	    server.stop(0);
	}
	// The panel must have asked twice: once getting the empty table, then again getting the late
	// one.
	assertEquals(2, hits[0]);
	assertEquals("stereo", title());
	// Row 1 is stim_form.
	assertEquals("3d_b", find(JTable.class, null).getValueAt(1, 1));
    }

    @Test
    public void an_unreadable_table_shows_the_error_view() throws Exception {
	open("examples/nothere.txt", "dots");
	assertTrue(text_area().contains("Table is empty"));
	// The error view has no parameter table.
	assertTrue(all(pan, JTable.class).isEmpty());
    }
}
