package jy.stim;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import jy.stim.stimgen.stimgen;

/**
 * The picture of a stimulus: one frame from its generator in gray, both eyes side by side for a
 * 3d_b stimulus, scaled to fit the display area.
 */
public class stim_panel extends JPanel {
    private float[][][] frames;   // the frame of each eye drawn, [eye][x][y]
    private int frame_i;
    private int meanzero;
    private int area_w, area_h;

    /** xn, yn: the frame size in stimulus pixels before any stimulus is read. */
    public stim_panel(int xn, int yn) {
	frames = new float[1][xn][yn];
    }

    /** The display area in screen pixels. */
    public void sp_init(int w, int h) {
	area_w = w;
	area_h = h;
	repaint();
    }

    public int frame_index_get() { return frame_i; }
    public void frame_index_set(int i) { frame_i = i; }

    /** 1: values -1..1 show black..white; 0: values 0..1 do. */
    public void set_meanzero(int m) {
	meanzero = m;
	repaint();
    }

    /** Takes the frame size from stm and shows its frame 0. */
    public void update_image_size(stimd stm) {
	frames = new float[1][stm.get_xn()][stm.get_yn()];
	frame_i = 0;
	repaint();
	if ((stm.get_err_string() == null) && (stm.get_sgen() != null)) {
	    image_create(stm);
	}
    }

    /** Draws the current frame of stm's generator. */
    public void image_create(stimd stm) {
	stimgen sgen = stm.get_sgen();
	if (sgen == null) {
	    return;
	}
	double t = frame_i * stm.get_special_dbl("stim_frame_tscale");
	float[][][] f = new float[stm.get_special_str("stim_form").equals("3d_b") ? 2 : 1][][];
	for (int eye = 0; eye < f.length; eye++) {
	    sgen.set_binoc(eye);
	    f[eye] = sgen.get_frame(stm, t, 0, 0, 0, 0);
	}
	// Back to the left eye, so later get_frame callers that never set binoc draw eye 0.
	sgen.set_binoc(0);
	// If either eye has no frame, the earlier picture stays; frames is only ever replaced as a
	// whole.
	for (float[][] eye_frame : f) {
	    if (eye_frame == null) {
		return;
	    }
	}
	frames = f;
	repaint();
    }

    protected void paintComponent(Graphics g) {
	super.paintComponent(g);
	// One read of the field, so every loop below works on the same array.
	float[][][] f = frames;
	int xn = f[0].length;
	// With no columns there is no f[0][0] to measure.
	int yn = (xn > 0) ? f[0][0].length : 0;
	if ((yn == 0) || (area_w <= 0) || (area_h <= 0)) {
	    return;
	}
	BufferedImage img = new BufferedImage(f.length * xn, yn, BufferedImage.TYPE_BYTE_GRAY);
	for (int eye = 0; eye < f.length; eye++) {
	    for (int x = 0; x < xn; x++) {
		for (int y = 0; y < yn; y++) {
		    // With meanzero 1, -1, 0 and 1 map to 0, 0.5 and 1; anything outside 0..1 is clipped,
		    // and 0.5 gives gray 128.
		    float v = (meanzero == 1) ? (f[eye][x][y] + 1) / 2 : f[eye][x][y];
		    int gray = Math.round(255 * Math.max(0, Math.min(1, v)));
		    // The right eye lands xn pixels to the right of the left.
		    img.getRaster().setSample(eye * xn + x, y, 0, gray);
		}
	    }
	}
	Insets in = getInsets();   // the area less the border
	// One scale for both axes keeps the aspect: a 128x64 image in a 400x200 area, less its insets,
	// is scaled by about 3.
	double scale = Math.min((double)(area_w - in.left - in.right) / img.getWidth(),
				(double)(area_h - in.top - in.bottom) / img.getHeight());
	int w = (int)(scale * img.getWidth());
	int h = (int)(scale * img.getHeight());
	// Centred in the component itself, which may be larger than the area.
	g.drawImage(img, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
    }
}
