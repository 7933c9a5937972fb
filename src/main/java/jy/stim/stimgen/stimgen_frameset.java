package jy.stim.stimgen;

import jy.stim.stimd;
import jy.stim.stm_fst;

public class stimgen_frameset extends stimgen {

  // Base class parameters used
  int t0i, nframes, tsamp, dwell;
  float ampl, bgval, minlum;

  // Derived/computed values
  int version, xn, yn, tn, fcode, color_code, binoc_code, meanzero;
  double sscale, tscale;
  float t0; // start time (s)
  
  float contrast;
  float maxlum;
 
  // set by prep, applied in get_frame
  String fst_op;
  
  private stm_fst fst1=null;
  private stm_fst fst2=null;
  
  public stimgen_frameset(stimd stim) {
    this.err_string = null;
    pardef = new String[][] {
      {"R", "st0",          "0",    "Start time (s)"},
      {"R", "stn",          "1",    "Duration (s)"},
      {"R", "dwell",        "5",    "Duration of each bar value (pattern frames)"},
    };
    prep(stim);
  }

  // PREPARE ---------------------------------------------------------
  public void prep(stimd stim) {
    this.err_string = null;
    // Params unique to movie
    String file1 = stim.param_get_chr("fst_file_1");
    String file2 = stim.param_def_chr("fst_file_2", null);
    fst_op = stim.param_def_chr("fst_op", null);
    bgval = (float)stim.param_def_dbl("fst_bgval", 0.0); // default black

    // Closes the previous file before reopening on a re-prep.
    if (fst1 != null) fst1.fst_file_close();
    fst1 = new stm_fst(stim.get_doc_base(), file1);
    
    
    xn = fst1.xn;
    yn = fst1.yn;
    tn = fst1.tn;
    fcode = fst1.fcode;
    binoc_code = fst1.binoc_code;
    // Frame size and length come from the file, not from parameters.
    stim.set_xn_yn_tn(xn,yn,tn);
    
    if (file2 != null) {
      if (fst2 != null) fst2.fst_file_close();
      fst2 = new stm_fst(stim.get_doc_base(), file2);
      // Returning here leaves param-changed set, so get_frame calls prep again and returns null.
      if(fst2.xn != xn || fst2.yn != yn) {
        err_string = "Mismatch in 'xn' or 'yn' in file1 and 2";
        return;
      }
    }

    sscale = stim.get_special_dbl("stim_frame_sscale");
    tscale = stim.get_special_dbl("stim_frame_tscale");
    meanzero = stim.get_special_int("stim_mean_zero");
    t0i = 0;
    // Frame sets have one file frame per tsamp samples, so fi = ti/tsamp.
    dwell = 1;
    this.tsamp = stim.get_tsamp();  // dwell skip, in samples
    // binoc codes of 2 and above mark a stereo file, so the rest of the stim treats it as 3d_b.
    if (binoc_code >= 2) {
      stim.set_special_str("stim_form", "3d_b");
    }

    stim.set_param_changed(false);
  }
  // ****************************************************************
  
  public String get_stim_type() { return "frameset"; }

  // GET ICON-----------------------------------------------
  
  public float[][] get_icon(stimd stim) {
    float v=0.5f;
    int w = stim.get_xn();
    int h = stim.get_yn();
    float[][] b=new float[w][h];
    for(int i=0;i<w;i++)
      for(int j=0;j<h;j++)
        b[i][j] = v;
    return b;
  }

  // GET FRAME-----------------------------------------------

  /**  get_frame.
  Reads the frame for time t (s) from the frame set file, optionally masked
  by the second file.
  Return null if not prepared
  **/
  public float[][] get_frame(stimd stim, double t, int popup, int keepframe,
      int clear, int fd_thr) {

    if (fst1 == null) {  // not prepared to make movie
      err_string = "Not prepared to generate stim";
      return null;
    }
    if (stim.get_param_changed()) prep(stim); // changed?
    if (stim.get_param_changed()) return null;  // prep stopped on an error
    
    int ti = (int)Math.round(t/tscale);  // 'time index' from 0 to tn-1
    if (ti >= tn) {
      err_string = "Time index 'ti' is too large.  Using 0.";
      System.out.println("time index 'ti' too big\n");
      ti = 0;
    }
    int fi = (ti-t0i)/(dwell*tsamp); // frame index
    int fi2 = fi;
    // Left and right frames alternate in the file, e.g. fi 3 reads 6 for left and 7 for right.
    if (binoc_code==2) {  // 3db: left and right frames interleaved
      fi2 = 2*fi;
      if (get_binoc()==1) fi2++;
    }
    float[][] frame = fst_get_frame(fi2, fst1);
    if (fst_op != null) {
      if (fst_op.compareTo("mask") == 0) {
        if (fst2 != null) mask_frame(frame, fst_get_frame(fi2, fst2), xn, yn, bgval);
        else err_string = "No 'fst_file_2' to mask with, 'fst_op' ignored.";
      } else {
        err_string = "Unknown 'fst_op' ignored.";
      }
    }
    return frame;
  }

  // Get color frame (not supported)
  public float[][][] get_frame_c(stimd stim, double t, int popup, int keepframe,
      int clear, int fd_thr) { 
    return null;
  }
 
  private float [][]fst_get_frame(int index, stm_fst fst) {
    int k = 0;
    float divisor;
    // 16-bit values map to 0..1, e.g. 65535 gives 1.0, and 8-bit ones too, 255 giving 1.0.
    if (fcode==2) divisor = 65535;
    else divisor = 255;

    int[] image0 = fst.read_frame(index);
    float[][] image=new float[xn][yn];
    // File data is stored row by row
    for (int y=0; y<yn; y++) {
      for (int x=0; x<xn; x++) {
        image[x][y] = image0[k] / divisor;
        k++;
      }
    }
    return image;
  }

  private void mask_frame(float[][]frame, float[][]mask, int w, int h, float bgval) {
    float v;
    for (int x=0; x<w; x++) {
      for (int y=0; y<h; y++) {
        float m=mask[x][y];
        // Mask 1 or more keeps the frame pixel and 0 or less gives background. Values between
        // blend, e.g. m 0.25, pixel 1, bgval 0 gives 0.25.
        if (m<1.0f) {
          if (m <= 0.0f) v = bgval;
          else v = m*frame[x][y] +(1.0f-m)*bgval;
          frame[x][y] = v;
        }
      }
    }
  }
}
