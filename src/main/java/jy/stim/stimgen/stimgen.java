package jy.stim.stimgen;

import jy.stim.stimd;

/** Base of the frame generators: stimd makes one for each stimulus that it reads. */
public abstract class stimgen {

  public String err_string;  // set by prep or get_frame when something went wrong
  String[][] pardef;         // parameter defaults: {kind, name, value, comment}
  /**
   * Callers set this before get_frame for each eye of a 3d_b stimulus.
   */
  int binoc = 0;             // eye being drawn: 0 left, 1 right

  public int get_binoc() { return binoc; }
  public void set_binoc(int b) { binoc = b; }

  public abstract void prep(stimd stim);
  public abstract String get_stim_type();
  public abstract float[][] get_icon(stimd stim);
  /**
   * May give null with err_string set, as a frame set with a misfit mask does.
   */
  public abstract float[][] get_frame(stimd stim, double t, int popup, int keepframe,
      int clear, int fd_thr);
  public abstract float[][][] get_frame_c(stimd stim, double t, int popup, int keepframe,
      int clear, int fd_thr);
}
