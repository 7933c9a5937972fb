/*
 * Checks stimd's parsing and lookups against examples/dots.stm, frames.stm and stereo.stm, and
 * against edited copies written into a temporary folder. The helpers example, write, dots_with and
 * fst are shared with the panel and generator tests, which call them statically. Example files are
 * found through the examples folder under the current folder.
 */
package jy.stim;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of the stimulus file, through stimd as the panel reads it. */
public class stimd_test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static URL example(String name) throws IOException {
	// Relative to the current folder, as the tests are run from the project root.
	return new File("examples", name).toURI().toURL();
    }

    /** Writes bytes to a file in dir and returns its URL. */
    static URL write(TemporaryFolder dir, String name, byte[] bytes) throws IOException {
	File f = new File(dir.getRoot(), name);
	FileOutputStream out = new FileOutputStream(f);
	out.write(bytes);
	out.close();
	return f.toURI().toURL();
    }

    /** examples/dots.stm with the line of one parameter replaced; "" drops it. */
    static URL dots_with(TemporaryFolder tmp, String name, String line) throws IOException {
	String text = new String(Files.readAllBytes(Paths.get("examples", "dots.stm")));
	// (?m) makes ^ and $ match at each line, and the space after name ties the match to that exact
	// parameter, so "speed" does not match a longer name beginning with it. An empty replacement
	// leaves a blank line, which stimd skips.
	text = text.replaceAll("(?m)^" + name + " .*$", line);
	return write(tmp, "t.stm", text.getBytes());
    }

    @Test
    public void rows_keep_file_order_and_variable_values_follow_the_stimulus() throws IOException {
	stimd stm = new stimd(example("dots.stm"));
	assertNull(stm.get_err_string());
	// 23 parameter lines, in file order from stim_type to seed.
	assertEquals(23, stm.get_npar());
	assertEquals("stim_type", stm.get_name_i(0));
	assertEquals("seed", stm.get_name_i(22));
	assertEquals("Random seed", stm.get_com_i(22));
	assertEquals(4, stm.get_nstim());
	int dir = 12;
	assertEquals("direction", stm.get_name_i(dir));
	assertTrue(stm.is_par_var(dir));
	assertFalse(stm.is_par_var(dir + 1));
	// One past the last row gives false, not an exception.
	assertFalse(stm.is_par_var(23));
	// Stimulus 0 is current until set_curr_stim is called.
	assertEquals("0", stm.get_val_i(dir));
	stm.set_curr_stim(2);
	assertEquals("180", stm.get_val_i(dir));
	assertEquals(180.0, stm.param_get_dbl("direction"), 0);
	assertEquals("dots", stm.get_sgen().get_stim_type());
	// No variable parameter, so one stimulus.
	assertEquals(1, new stimd(example("stereo.stm")).get_nstim());
    }

    @Test
    public void variable_parameters_with_different_counts_fail_to_read() throws IOException {
	// Two speed values against four direction values.
	stimd stm = new stimd(dots_with(tmp, "speed", "speed 1,2 Speed"));
	assertTrue(stm.get_err_string().contains("speed"));
	// A read error stops the generator being built.
	assertNull(stm.get_sgen());
    }

    @Test
    public void a_missing_special_or_parameter_fails_to_read_naming_it() throws IOException {
	stimd stm = new stimd(dots_with(tmp, "stim_tsamp", ""));
	assertTrue(stm.get_err_string(), stm.get_err_string().contains("stim_tsamp"));
	assertNull(stm.get_sgen());
	// The generator's prep asks for ampl with param_get_dbl
	stm = new stimd(dots_with(tmp, "ampl", ""));
	assertTrue(stm.get_err_string(), stm.get_err_string().contains("ampl"));
	// nothere.stm resolved beside dots.stm fails to open, which is a read error.
	assertNotNull(new stimd(new URL(example("dots.stm"), "nothere.stm")).get_err_string());
    }

    @Test
    public void defaults_stand_in_for_missing_parameters_only() throws IOException {
	stimd stm = new stimd(example("dots.stm"));
	assertEquals(7, stm.param_def_int("nosuch", 7));
	// speed is present, so its file value 4 wins over the default.
	assertEquals(4.0, stm.param_def_dbl("speed", 7), 0);
	assertNull(stm.get_err_string());
	// A missing name read without a default gives 0 and records the error.
	assertEquals(0, stm.param_get_int("nosuch"));
	assertTrue(stm.get_err_string().contains("nosuch"));
    }

    @Test
    public void a_new_stimulus_index_or_an_edit_marks_the_parameters_changed() throws IOException {
	stimd stm = new stimd(example("dots.stm"));
	assertFalse(stm.get_param_changed());   // the generator's prep cleared it
	stm.set_curr_stim(0);
	// Selecting the stimulus already current does not mark a change.
	assertFalse(stm.get_param_changed());
	stm.set_curr_stim(1);
	assertTrue(stm.get_param_changed());
	stm.set_param_changed(false);
	// Row 14 is speed.
	stm.param_update_i(14, "9");
	assertTrue(stm.get_param_changed());
	assertEquals(9.0, stm.param_get_dbl("speed"), 0);
    }

    @Test
    public void a_first_prep_error_is_the_read_error() throws IOException {
	String text = new String(Files.readAllBytes(Paths.get("examples", "frames.stm")));
	// The stimulus text is rewritten into tmp, so its frame-set names resolve there, and a 4x4
	// mask is placed beside the real frames file.
	Files.copy(Paths.get("examples", "frames.fst"), tmp.getRoot().toPath().resolve("frames.fst"));
	write(tmp, "mask.fst", fst(4, 4, 1, 1, new int[16]));
	stimd stm = new stimd(write(tmp, "f.stm", text.getBytes()));
	// The generator's mismatch error becomes stimd's read error.
	assertEquals("Mismatch in 'xn' or 'yn' in file1 and 2", stm.get_err_string());
    }

    /** A frame-set file of 16-bit values. */
    static byte[] fst(int xn, int yn, int nframes, int binoc_code, int[] values) {
	// 20 header bytes for five ints, then two bytes a value.
	java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(20 + 2 * values.length);
	// fcode 2 means two bytes a value, the layout stm_fst reads.
	b.putInt(xn).putInt(yn).putInt(nframes).putInt(2).putInt(binoc_code);
	for (int v : values) {
	    // Truncated to 16 bits, so values up to 65535 read back unsigned.
	    b.putShort((short)v);
	}
	return b.array();
    }
}
