/*
 * Exercises the dots and frameset generators that stimd builds, drawing single frames with frame()
 * at time frame index times stim_frame_tscale, as stim_panel does. set edits parameters as the
 * panel's table does, through param_update_i. frameset builds a frame-set description whose size
 * comes from its file, and range gives a frame's minimum and maximum. The tests check that frames
 * repeat for the same seed, apertures, start time, dot polarity, differences between the eyes, and
 * frame-set reading, including interleaved eyes, one-byte values, masks and unreadable files.
 */
package jy.stim;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jy.stim.stimgen.stimgen;

/** The dot and frame-set generators, through the stimd that makes them. */
public class stimgen_test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static float[][] frame(stimd stm, int eye, int frame_i) {
	stimgen sgen = stm.get_sgen();
	// The eye stays set after the call; each test sets it again for every frame.
	sgen.set_binoc(eye);
	return sgen.get_frame(stm, frame_i * stm.get_special_dbl("stim_frame_tscale"), 0, 0, 0, 0);
    }

    /** Sets a parameter as an edit in the panel's table does. */
    static stimd set(stimd stm, String name, String value) {
	// Updates every row with that name; a name that is absent changes nothing.
	for (int i = 0; i < stm.get_npar(); i++) {
	    if (stm.get_name_i(i).equals(name)) {
		stm.param_update_i(i, value);
	    }
	}
	return stm;
    }

    /** A frame-set stimulus that takes its size from its file, ending with lines. */
    static String frameset(String lines) {
	// The size parameters are 0 because the generator takes the frame size from the file.
	return "stim_type frameset\nstim_form 3d\nstim_monocular both\nstim_frame_xn 0\n"
	    + "stim_frame_yn 0\nstim_frame_tn 0\nstim_frame_sscale 0.1\nstim_frame_tscale 0.05\n"
	    + "stim_mean_zero 0\nstim_tsamp 1\n" + lines;
    }

    static float[] range(float[][] f) {
	// Starts from f[0][0], so the frame must have at least one pixel.
	float[] r = {f[0][0], f[0][0]};
	for (float[] col : f) {
	    for (float v : col) {
		r[0] = Math.min(r[0], v);
		r[1] = Math.max(r[1], v);
	    }
	}
	return r;
    }

    @Test
    public void dot_frames_follow_the_seed() throws IOException {
	stimd stm = new stimd(stimd_test.example("dots.stm"));
	float[][] a = frame(stm, 0, 5);
	// A fresh read of the same file gives the same frame.
	assertTrue(Arrays.deepEquals(a, frame(new stimd(stimd_test.example("dots.stm")), 0, 5)));
	// Row 22 is the seed.
	stm.param_update_i(22, "1617");
	assertFalse(Arrays.deepEquals(a, frame(stm, 0, 5)));
    }

    @Test
    public void a_circular_aperture_leaves_nothing_beyond_its_radius() throws IOException {
	// 3 deg across at 0.05 deg/pix: radius 30 pix about pixel 31.5, plus a dot's 7x7 window
	float[][] f = frame(new stimd(stimd_test.example("dots.stm")), 0, 0);
	int drawn = 0;
	for (int x = 0; x < 64; x++) {
	    for (int y = 0; y < 64; y++) {
		double r = Math.hypot(x - 31.5, y - 31.5);
		if (r > 35) {
		    // Beyond 35 pixels from the centre every pixel keeps the background 0.5.
		    assertEquals(0.5f, f[x][y], 0);
		}
		else if (f[x][y] != 0.5f) {
		    drawn++;
		}
	    }
	}
	assertTrue(drawn > 100);
    }

    @Test
    public void a_gaussian_aperture_is_centred_on_the_image() throws IOException {
	// With dot density 0 only the gaussian aperture shows, so its corners must match in pairs.
	stimd stm = set(set(new stimd(stimd_test.example("dots.stm")), "aptype", "3"), "dotdens", "0");
	float[][] f = frame(stm, 0, 0);
	assertEquals(f[0][0], f[63][63], 1e-6);
	assertEquals(f[0][63], f[63][0], 1e-6);
	assertTrue(f[31][31] > f[0][0]);
    }

    @Test
    public void no_dots_show_before_the_start_time() throws IOException {
	// 5 frames a pattern from frame 10 on
	stimd stm = set(set(new stimd(stimd_test.example("dots.stm")), "st0", "0.1"), "stim_tsamp", "5");
	// At frame 6 the frame is all background.
	assertArrayEquals(new float[] {0.5f, 0.5f}, range(frame(stm, 0, 6)), 0);
	// By frame 10 white dots have appeared.
	assertEquals(1f, range(frame(stm, 0, 10))[1], 0);
    }

    @Test
    public void dots_of_one_or_both_polarities_draw_in_either_form() throws IOException {
	// The aptype line becomes two lines, aptype 0 and a new bipolar 1.
	stimd stm = new stimd(stimd_test.dots_with(tmp, "aptype", "aptype 0\nbipolar 1"));
	float[] r = range(frame(stm, 0, 0));     // black and white dots in one picture
	assertTrue(r[0] < 0.5 && r[1] > 0.5);
	stm = set(set(new stimd(stimd_test.example("stereo.stm")), "bipolar", "0"), "dotcorr", "-1");
	assertEquals(1f, range(frame(stm, 1, 0))[1], 0);    // anticorrelated white dots
    }

    @Test
    public void the_right_eye_differs_from_the_left_only_about_the_patch() throws IOException {
	// The patch spans pixels 16..47 each way, its dots shifted 4 pix, each dot 3 pix wide
	stimd stm = new stimd(stimd_test.example("stereo.stm"));
	float[][] left = frame(stm, 0, 0);
	float[][] right = frame(stm, 1, 0);
	int differ = 0;
	for (int x = 0; x < 64; x++) {
	    for (int y = 0; y < 64; y++) {
		// Outside this box both eyes must match pixel for pixel.
		if (x < 12 || x > 55 || y < 12 || y > 51) {
		    assertEquals(left[x][y], right[x][y], 0);
		}
		else if (x >= 20 && x < 44 && y >= 20 && y < 44 && left[x][y] != right[x][y]) {
		    differ++;
		}
	    }
	}
	assertTrue(differ > 50);
    }

    @Test
    public void a_frame_set_reads_its_file_through_the_mask() throws IOException {
	float[][] f = frame(new stimd(stimd_test.example("frames.stm")), 0, 3);
	// 16 columns, the frame-set file's width.
	assertEquals(16, f.length);
	assertEquals(65535 / 65535f, f[3][8], 0);          // the bar, x == frame
	assertEquals(2048 * 8 / 65535f, f[8][8], 1e-7);     // the ramp
	assertEquals(0.25f, f[0][0], 0);                    // masked: fst_bgval
    }

    @Test
    public void an_interleaved_frame_set_gives_the_right_eye_its_odd_frames() throws IOException {
	int[] v = new int[4 * 2 * 3];
	for (int i = 0; i < v.length; i++) {
	    v[i] = 1000 * (i / 6) + i % 6;     // frame k, pixel p: 1000 k + p
	}
	// A 3 by 2 file with two frame pairs and binoc code 2, so four stored frames alternate left,
	// right. Eye e at frame t reads stored frame 2t+e, and pixel [x][y] is value y*3+x: right eye
	// at frame 1, pixel [2][1], is stored frame 3, value 5, which is 3005.
	stimd_test.write(tmp, "lr.fst", stimd_test.fst(3, 2, 2, 2, v));
	String text = frameset("fst_file_1 lr.fst\n");
	stimd stm = new stimd(stimd_test.write(tmp, "lr.stm", text.getBytes()));
	// The file's binoc code turns the "3d" of the text into 3d_b.
	assertEquals("3d_b", stm.get_special_str("stim_form"));
	assertEquals(3, stm.get_xn());
	// Two frame pairs, not the four stored frames.
	assertEquals(2, stm.get_special_int("stim_frame_tn"));
	assertEquals(3005 / 65535f, frame(stm, 1, 1)[2][1], 0);
	assertEquals(2005 / 65535f, frame(stm, 0, 1)[2][1], 0);
	assertEquals(1001 / 65535f, frame(stm, 1, 0)[1][0], 0);
    }

    @Test
    public void frame_sets_of_bytes_or_with_a_missing_or_misfit_mask() throws IOException {
	java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24);
	// One-byte values (fcode 1), no binoc code, then a 2x2 frame row by row: 0 and 255, then 51
	// and 1.
	b.putInt(2).putInt(2).putInt(1).putInt(1).putInt(0).put(new byte[] {0, (byte)255, 51, 1});
	stimd_test.write(tmp, "b.fst", b.array());
	String text = frameset("fst_file_1 b.fst\nfst_op mask\n");
	float[][] f = frame(new stimd(stimd_test.write(tmp, "b.stm", text.getBytes())), 0, 0);
	assertEquals(1f, f[1][0], 0);
	// One-byte values are scaled by 255, so 255 gives 1 and 51 gives 0.2.
	assertEquals(0.2f, f[0][1], 0);

	stimd_test.write(tmp, "small.fst", stimd_test.fst(4, 4, 1, 0, new int[16]));
	stimd stm = new stimd(stimd_test.example("frames.stm"));
	set(stm, "fst_file_2", tmp.getRoot().toURI() + "small.fst");
	// A 4x4 mask against the 16-wide frames gives no frame and sets the generator's error.
	assertNull(frame(stm, 0, 0));
	assertEquals("Mismatch in 'xn' or 'yn' in file1 and 2", stm.get_sgen().err_string);
    }

    @Test
    public void an_unreadable_frame_set_gives_empty_frames() throws IOException {
	String text = "stim_type frameset\nstim_form 3d\nstim_monocular both\nstim_frame_xn 8\n"
	    + "stim_frame_yn 8\nstim_frame_tn 8\nstim_frame_sscale 0.1\nstim_frame_tscale 0.05\n"
	    + "stim_mean_zero 0\nstim_tsamp 1\nfst_file_1 nothere.fst\n";
	stimd stm = new stimd(stimd_test.write(tmp, "n.stm", text.getBytes()));
	// A missing frame-set file is not a read error; stm_fst prints the failure and sets the sizes
	// to 0.
	assertNull(stm.get_err_string());
	// The stated size 8 is replaced by the 0 taken from the unread file.
	assertEquals(0, stm.get_xn());
	assertEquals(0, frame(stm, 0, 0).length);
    }
}
