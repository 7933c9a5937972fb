package jy.stim.stimgen;

import jy.ran2.ran2;
import jy.stim.stimd;

public class stimgen_dots extends stimgen {

  // Base class parameters used
  int t0i, nframes, aptype, tsamp, bipol, dwell;
  int dotn[]=null; // dotn[f] gives number of dots for each frame
  int dotn_l[]=null; // |
  int dotn_r[]=null; // |

  float ampl, bgval, minlum, dsize, size;
  float ap_x0, ap_y0;  // aperture center in pixels
  float dotx[][], doty[][], dota[][]=null;  // dota[f][k] gives k'th dot amplitude
  float dotx_l[][], doty_l[][], dota_l[][]=null;
  float dotx_r[][], doty_r[][], dota_r[][]=null;
  
  // Derived/computed values
  int xn, yn, meanzero;
  double sscale, tscale;
  float t0, tn; // start time (s), duration (s)
  
  float contrast;
  float maxlum;

  public stimgen_dots(stimd stim) {
    this.err_string = null;
    pardef = new String[][] {
      {"R", "st0",          "0",    "Start time (s)"},
      {"R", "stn",          "1",    "Duration (s)"},
      {"R", "cx",           "0",    "Center x-coord (deg)"},
      {"R", "cy",           "0",    "Center y-coord (deg)"},
      {"R", "nbar",         "8",    "Number of bars"},
      {"R", "bar_width_pix","2",    "Bar width (pix)"},
      {"R", "bar_width",    "0.2",  "Bar width (deg)"},
      {"R", "bar_length",   "2.0",  "Bar length (deg)"},
      {"R", "border",       "0",    "Distance (pix) from bar for anti-aliasing"},
      {"R", "direction",    "0",    "Orientation of bars (0..360 deg)"},
      {"R", "distrib",      "3",    "2-binary 3-ternary, bar luminance distrib"},
      {"R", "dwell",        "5",    "Duration of each bar value (pattern frames)"},
      {"R", "seed",         "1616", "Random seed for bar luminance sequence"},
      {"R", "contrast",     "1.0",  "Contrast (0..1)"},
      {"R", "bgval",        "0.5",  "background luminance (0-1)"},
    };
    prep(stim);
  }

  // PREPARE ---------------------------------------------------------
  public void prep(stimd stim) {
    this.err_string = null;
    xn = stim.get_xn();
    yn = stim.get_yn();
    sscale = stim.get_special_dbl("stim_frame_sscale");
    tscale = stim.get_special_dbl("stim_frame_tscale");
    meanzero = stim.get_special_int("stim_mean_zero");
    
    // Params (general)
    String form = stim.get_special_str("stim_form");
    float st0 = (float)stim.param_get_dbl("st0");
    float stn = (float)stim.param_get_dbl("stn");
    float cx = (float)stim.param_def_dbl("cx", 0);
    float cy = (float)stim.param_def_dbl("cy", 0);
    float direction = (float)stim.param_def_dbl("direction", 0);
    float coherence = (float)stim.param_def_dbl("coherence", 0);
    float speed = (float)stim.param_def_dbl("speed", 0);
      // Direction, coherence, speed in deg, % coh, deg/sec
    ampl = (float)stim.param_get_dbl("ampl");
    bgval = (float)stim.param_get_dbl("bgval");
    maxlum = (float)stim.param_get_dbl("maxlum");
    dsize = (float)stim.param_get_dbl("dotsize");
    float dotdens = (float)stim.param_get_dbl("dotdens");
    size = (float)stim.param_get_dbl("size");
    float exp_factor = (float)stim.param_def_dbl("exp_factor", 1.0);
    int bipolar = stim.param_def_int("bipolar", 0);
    int dotcorr = stim.param_def_int("dotcorr", 1);
    dwell = stim.param_def_int("dwell", 1);
    int dt_frames = stim.param_def_int("dt_frames", 1);
    aptype = stim.param_get_int("aptype");
    int seed = stim.param_get_int("seed");
    
    
    // Params unique to stereogram
    float patch_cx=-1, patch_cy=-1, patch_w=-1, patch_h=-1, patch_dx=-1, patch_dy=-1;
    if (form.compareTo("3d_b")==0) {
      patch_cx = (float)stim.param_get_dbl("patch_cx");
      patch_cy = (float)stim.param_get_dbl("patch_cy");
      patch_w = (float)stim.param_get_dbl("patch_w");
      patch_h = (float)stim.param_get_dbl("patch_h");
      patch_dx = (float)stim.param_get_dbl("patch_dx");
      patch_dy = (float)stim.param_get_dbl("patch_dy");
      // Convert to pixels
      patch_w = (float)(patch_w / sscale);
      patch_h = (float)(patch_h / sscale);
      // Converts the centre offset to the patch's left edge in pixels. E.g. xn 64, patch_cx 0.5,
      // patch_w 1, sscale 0.05 gives width 20 and start 32+10-10 = 32.
      patch_cx = (float)(xn/2.0 + patch_cx/sscale - patch_w/2.0); // xstart pix
      patch_cy = (float)(yn/2.0 + patch_cy/sscale - patch_h/2.0);
      patch_dx = (float)(patch_dx/sscale); // dx pix
      patch_dy = (float)(patch_dy/sscale);
    }
    
    // Prepare parameters
    if (meanzero==1)
      minlum = -maxlum;
    else
      minlum = 0;

    // The dot field is never smaller than the image.
    if (exp_factor < 1) exp_factor = 1;
    // Must be set before get_dot_stereogram runs, because that method reads the bipol field, not
    // the local bipolar, to decide whether amplitudes are made.
    this.bipol = bipolar;
    this.tsamp = stim.get_tsamp();

    // Pattern frames per second, e.g. dwell 5, tsamp 1, tscale 0.01 gives 20.
    float sdelta = 1/(dwell*tsamp * (float)tscale);
    // Aperture area in deg^2 times dots per deg^2, truncated. E.g. 64x64 pix, exp_factor 1, sscale
    // 0.05, dotdens 10 gives 102 dots.
    int ndots = (int)(xn*yn*exp_factor*exp_factor*(float)(sscale*sscale)*dotdens);
    float apw = xn * exp_factor;   // enlarged aperture
    float aph = yn * exp_factor;
    // Truncated count, e.g. stn 1, tscale 0.01, tsamp 1, dwell 5 gives 20 frames.
    nframes = (int)(stn / ((float)tscale * tsamp * dwell)); // number of pattern frames
  
    // Prepare frames
    if (form.compareTo("3d_b")==0) {
      // dotcorr is passed as binoc_code. 0 gives an independent right-eye movie. 1 and -1 build
      // the right eye from the left dots with the patch shifted.
      get_dot_stereogram((float)sscale,sdelta,coherence,speed,direction,
        apw,aph,
        patch_cx,patch_cy,patch_w,patch_h,patch_dx,patch_dy,
        nframes,ndots,dt_frames,seed,dotcorr);
      // If dots are binary, scale dotamp's
      if (bipolar==1) {
        // This is an else-if, so when bgval is reset to 0 no amplitude scaling is done. Scaling
        // happens only when bgval is exactly 0.5, turning +-1 into +-ampl/2.
        if (meanzero==1 && bgval!=0) {
          bgval = 0;
        } else if (bgval==0.5) {
          for (int f=0; f<nframes; f++) {
            for (int i=0; i<dotn_l[f]; i++) dota_l[f][i] *= ampl/2.0f;
            for (int i=0; i<dotn_r[f]; i++) dota_r[f][i] *= ampl/2.0f;
          }
        }
      }
      // Anticorrelated stereogram: each right-eye dot gets the opposite sign of amplitude. Only
      // bipolar dots have amplitudes of their own; the others all draw with ampl.
      if (dotcorr==-1 && dota_r!=null) {
        for (int f=0; f<nframes; f++) {
          for (int i=0; i<dotn_r[f]; i++) dota_r[f][i] *= -1.0;
        }
      }

    } else {  // monocular (no _l,_r)
      get_coh_dot_movie(sscale,sdelta,coherence,speed,direction,
        apw,aph,nframes,ndots,dt_frames,seed,bipolar);
      // The left fields alias the monocular arrays, so masking below also changes dotx and dotn.
      dotx_l = dotx;
      doty_l = doty;
      dota_l = dota;
      dotn_l = dotn;
    }

    // Mask out dots outside the aperture
    float image_x0=(xn-1)/2f;  // image center in pixels
    float image_y0=(yn-1)/2f;
    ap_x0 = image_x0 + cx/(float)sscale;  // for the gaussian aperture in get_frame
    ap_y0 = image_y0 + cy/(float)sscale;
    // Type 3 (gaussian) is not masked per dot. get_frame applies it to the whole frame instead.
    if (aptype > 0 && aptype != 3) {
      mask_dot_movie(dotx_l,doty_l,dota_l,dotn_l,nframes,image_x0,image_y0,cx,cy,size,size,(float)sscale,aptype);
      if (dotx_r != null)
        mask_dot_movie(dotx_r,doty_r,dota_r,dotn_r,nframes,image_x0,image_y0,cx,cy,size,size,(float)sscale,aptype);
    }
       
    t0i = Math.round(st0/(float)tscale);  // set up for get_frame
    
    // Cleared so get_frame does not run prep again on every call.
    stim.set_param_changed(false);
  }
  // ****************************************************************
  
  public String get_stim_type() { return "dots"; }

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
  
  /* get_frame
  Makes the dot frame for time t (s); returns null if not prepared.
  */
  public float[][] get_frame(stimd stim, double t, int popup, int keepframe,
      int clear, int fd_thr) {

    String form = stim.get_special_str("stim_form");
    String monoc = stim.get_special_str("stim_monocular");
    if (dotx==null) {  // not prepared to make movie
      err_string = "Not prepared to generate stim";
      return null;
    }
    if (stim.get_param_changed()) prep(stim); // changed?
    
    int ti = (int)Math.round(t/tscale);  // movie index
    // Each pattern frame spans dwell*tsamp movie samples, e.g. dwell 5, tsamp 2 and ti-t0i 23 give
    // fi 2.
    int fi = Math.floorDiv(ti-t0i, dwell*tsamp); // pattern frame index, negative before t0i

    float[][]frame=new float[xn][yn];
    for(int i=0;i<xn;i++)
      for(int j=0;j<yn;j++)
        frame[i][j] = bgval;

    float[] dotampl_l = null;
    float[] dotampl_r = null;
    // Times outside the movie return the plain background frame.
    if (fi>=0 && fi<nframes) {
      // Per-dot amplitudes are used only when bipolar. Otherwise null makes every dot use ampl.
      if (bipol==1) {
        dotampl_l = dota_l[fi];
        if (dota_r!=null) dotampl_r = dota_r[fi];  // null in the monocular form
      }

      // With monoc "left" the right eye view stays background, and with "right" the left view
      // does. Either way only one eye's dots are drawn.
      if (form.compareTo("3d_b")==0 && get_binoc()==1) {
        if (monoc.compareTo("left")!=0)
          make_frame_add_dots_0(frame,xn,yn,dotx_r[fi],doty_r[fi],dotn_r[fi],
            ampl,minlum,maxlum,dsize,dotampl_r);
      } else {
        if (monoc.compareTo("right")!=0)
          make_frame_add_dots_0(frame,xn,yn,dotx_l[fi],doty_l[fi],dotn_l[fi],
            ampl,minlum,maxlum,dsize,dotampl_l);
      }

      // Gaussian aperture, centred like the others at cx, cy from the image center
      if (aptype==3)
        multiply_frame_gaussian_0(frame,xn,yn,ap_x0,ap_y0,size,(float)sscale);
    }

    return frame;
  }



  // Get color frame (not supported)
  public float[][][] get_frame_c(stimd stim, double t, int popup, int keepframe,
      int clear, int fd_thr) { 
    return null;
  }
  
  // GET_COH_DOT_MOVIE ---------------------------------------------
  // Fill in x,y,(amp) for a dot movie, putting each dot number on a separate row,
  // one row for each frame.  Randomly place dots, update with direction, speed
  // (spd and dt == 0 gives stationary dots), and coherence (=0 for no coherence).
  private void get_coh_dot_movie(double sscale, float sdelta, 
    float coherence, float speed, float direction,
    float apw, float aph, int nframes, int ndots,
    int dt_frames, int seed, int bipol) {

    // Prepare frame images
    ran2 ran=new ran2(seed);

    dotn = new int[nframes];  // number of dots for each frame
    dotx = new float[nframes][ndots];
    doty = new float[nframes][ndots];
    if (bipol==1)
      dota = new float[nframes][ndots];
    else
      dota = null;

    for (int f=0; f<nframes; f++) dotn[f] = ndots;
    
    // Displacement in pixels per dt_frames step, from deg/sec
    float dx = speed*dt_frames/sdelta/(float)sscale*(float)Math.cos(direction/180*(float)Math.PI);
    float dy = speed*dt_frames/sdelta/(float)sscale*(float)Math.sin(direction/180*(float)Math.PI);

    for (int f=0; f<nframes; f++) {  // first dimension index
      // record number of dots added
      int n = 0;
      int f2 = f-dt_frames;  // last frame to use frame data
      // The first dt_frames frames have no earlier frame, so all their dots are random.
      if (f2>=0) {
        for (int i=0;i<ndots; i++) {
          // Each dot draws once from ran, whether or not it is kept. The draw order fixes the
          // whole sequence for a seed, so adding or reordering draws changes every later frame.
          if (ran.get()<coherence) {
            float x=dotx[f2][i] + dx;
            float y=doty[f2][i] + dy;
            // A single add or subtract wraps the aperture as a torus. This only holds while the
            // displacement per step is smaller than apw and aph.
            if (x<0) { x += apw;}
            else if (x>=apw) { x -= apw;}
            if (y<0) { y += aph;}
            else if (y>=aph) { y -= aph;}
            // Surviving dots are packed from index 0, so a dot's index can change from frame to
            // frame.
            dotx[f][n] = x;
            doty[f][n] = y;
            if (bipol==1)
              dota[f][n] = dota[f2][i];
            n++;
          }
        }
      }
      for (int i=n;i<ndots; i++) {  // fill out the frame
        dotx[f][i] = ran.get()*apw;
        doty[f][i] = ran.get()*aph;
        // The amplitude draw happens only for bipolar movies, so positions for the same seed
        // differ between bipolar and unipolar runs.
        if (bipol==1)
          if (ran.get()<0.5f) {
            dota[f][i] = -1.0f;
          } else
            dota[f][i] =  1.0f;

      }
    }
    
  }
  
  // GET_DOT_STEREOGRAM ---------------------------------------------
  /** Make a whole set of dot stereogram frames (left and right eye).
  * @param patch_x, patch_y: patch start position in pixels.
  * @param patch_w, patch_h: patch size in pixels.
  * @param patch_dx, patch_dy: right eye patch shift in pixels.
  * @param nframes: number of frames to make.
  * @param ndots: number of dots in each frame.
  * @param binoc_code: 0 uses an independent right eye movie, else the right eye
  *   is built from the left eye dots with the patch shifted.
  **/ 
  void get_dot_stereogram(double sscale, float sdelta,
    float coherence, float speed, float direction, float apw, float aph,
    float patch_x, float patch_y, float patch_w, float patch_h,
    float patch_dx, float patch_dy,
    int nframes, int ndots, int dt_frames, int seed, int binoc_code)
  {
    float patch_x0 = patch_x;
    // Patch bounds are inclusive, so the last pixel is start + width - 1.
    float patch_x1 = patch_x + patch_w -1; // inside window, include last pix
    float patch_y0 = patch_y;
    float patch_y1 = patch_y + patch_h -1;
    // Shifted patch
    float patchdx_x0 = patch_x0+patch_dx;
    float patchdx_x1 = patch_x1+patch_dx;
    float patchdx_y0 = patch_y0+patch_dy;
    float patchdx_y1 = patch_y1+patch_dy;

    // Seed for the right eye movie
    // Right-eye seed is derived from the left seed so both movies stay reproducible from one seed,
    // e.g. seed 1616 gives 7*1616+1013 = 12325.
    int seed_r = 7*seed + 1013;

    // Make left half
    get_coh_dot_movie(sscale,sdelta,coherence,speed,direction,
      apw,aph,nframes,ndots,dt_frames,seed,bipol);
    dotx_l = dotx;
    doty_l = doty;
    dota_l = dota;
    dotn_l = dotn;

    // Make right
    get_coh_dot_movie(sscale,sdelta,coherence,speed,direction,
      apw,aph,nframes,ndots,dt_frames,seed_r,bipol);

    if (binoc_code==0) {
      dotx_r = dotx;
      doty_r = doty;
      dota_r = dota;
      dotn_r = dotn;
    } else {
      dotn_r = new int[nframes];
      dotx_r = new float[nframes][];
      doty_r = new float[nframes][];
      if (bipol==1)
        dota_r = new float[nframes][];
      else
        dota_r = null;

      for (int f=0; f<nframes; f++) dotn_r[f] = ndots;
      // MAKE LEFT AND RIGHT IMAGES
      float x, y; // left eye dot position
      int n;  // number of right eye dots for a given frame
      // Twice ndots, since a frame can take up to ndots dots from the left list plus up to ndots
      // from the right list.
      float[] tdotx = new float[ndots*2];
      float[] tdoty = new float[ndots*2];
      float[] tdota=new float[0]; // empty
      if (bipol==1) tdota=new float[ndots*2];
      float v = 0; // temporary dot amplitude
      for (int f=0; f<nframes; f++) {	// first dimension index
        int np = dotn_l[f];
        n = 0;  // count right dots added
        for (int i=0; i<np; i++) {
          x = dotx_l[f][i];
          y = doty_l[f][i];
          if (bipol==1)
            v = dota_l[f][i];
          // Dots outside the patch are copied unchanged. Dots inside it are shifted by patch_dx,
          // patch_dy and dropped if the shift takes them out of the patch.
          if (x>=patch_x0 && x<=patch_x1 &&
              y>=patch_y0 && y<=patch_y1) {
            // Dot inside patch: shift it, keep only if still inside patch
            tdotx[n] = x + patch_dx;
            tdoty[n] = y + patch_dy;
            if (bipol==1)
              tdota[n] = v;
            if (tdotx[n]>=patch_x0 && tdotx[n]<=patch_x1 &&
                tdoty[n]>=patch_y0 && tdoty[n]<=patch_y1)
              n++;
          } else { // usual case: dot outside window, keep
            tdotx[n] = x;
            tdoty[n] = y;
            if (bipol==1)
              tdota[n] = v;
            n++;
          }
        }
        // Fill in the patch with dots from the right hand image
        np = dotn[f];
        for (int i=0; i<np; i++) {  // go through right list
          x = dotx[f][i];
          y = doty[f][i];
          if (bipol==1)
            v = dota[f][i];
          // inside patch but outside shifted patch
          if ((x>=patch_x0 && x<=patch_x1 &&
                y>=patch_y0 && y<=patch_y1)
              &&
              !(x>=patchdx_x0 && x<=patchdx_x1 &&
                y>=patchdx_y0 && y<=patchdx_y1) ) {
            tdotx[n] = x;
            tdoty[n] = y;
            if (bipol==1)
              tdota[n] = v;
            n++;
          }
        }

        // Copy dots to right dot image and reduce array size
        dotx_r[f] = new float[n];
        doty_r[f] = new float[n];
        if (bipol==1)
          dota_r[f] = new float[n];
        for (int i=0; i<n; i++) {
          dotx_r[f][i] = tdotx[i];
          doty_r[f][i] = tdoty[i];
          if (bipol==1)
            dota_r[f][i] = tdota[i];
        }
        dotn_r[f] = n;
      }
    }
  }
  // ***end stereo_dots***
   
  // MASK_DOT_MOVIE -------------------------------------------------------------
  private void mask_dot_movie(float[][] dotx, float[][] doty, float[][] dota, int[] dotn, int nframes,
      float image_x0, float image_y0, float cx, float cy, float dxw, float dyw, float sscale, int aptype) {
    float cx0, cy0;  // aperture center in pixels
    float mw, mh;  // half-width, half-height in pixels
    // dxw is a full width in deg, halved and converted to pixels, e.g. size 2, sscale 0.05 gives
    // 20 pix.
    mw = dxw/(2*sscale);
    mh = dyw/(2*sscale);
    float mw2 = mw*mw; // square for circle eq'n
    float distsq;
    cx0 = image_x0 + cx/sscale;
    cy0 = image_y0 + cy/sscale;
    
    for (int f=0; f<nframes; f++) {  // nframes
      int j=0;
      // Compacts kept dots to the front of each row in place. Row lengths stay the same and only
      // dotn[f] shrinks.
      for (int i=0; i<dotn[f]; i++) {
        float dottx = dotx[f][i];
        float dotty = doty[f][i];
        float rdotx = dottx-cx0; // dot coords relative to aperture center
        float rdoty = dotty-cy0;
        boolean test = false;
        if (aptype==1) {
          distsq = rdotx*rdotx + rdoty*rdoty; // dist^2
          if (distsq <= mw2)
            test = true;
        } else if (aptype==2) {
          if (rdotx>=-mw && rdotx<=mw && rdoty>=-mh && rdoty<=mh)
            test = true;
        } else {
          // Unknown types keep every dot and leave a message in err_string.
          err_string = "Aperture type not impl'd yet " + aptype;
          test = true;
        }
        if (test) {
          dotx[f][j] = dottx;  // take this one
          doty[f][j] = dotty;
          if (dota != null)
            dota[f][j] = dota[f][i];
          j++;
        }
      }
      dotn[f] = j;
    }
  } //***mask_dot_movie***


  private void make_frame_add_dots_0(float[][] frame, int xn, int yn,
    float[] dotx, float[] doty, int dotn, float ampl0, float minlum, float maxlum, float dotsize, float[] dotval) {

    // Somewhat inefficient: put gaussian on each dot.
    float ampl_here;

    // dotsize is the gaussian sigma in pixels, and the window reaches 3 sigma each side. E.g.
    // dotsize 1.5 gives ndsize 5 and an 11x11 window.
    int ndsize = (int)(0.5f + 3.0f*dotsize);   // half-width: 3 sigma in pix
    if (ndsize < 1) ndsize = 1;
    int mxsize = 2*ndsize+1;
    for (int i=0; i<dotn; i++) {
      float xp=dotx[i], yp=doty[i];
      if (dotval==null)
        ampl_here = ampl0;
      else
        ampl_here = dotval[i];

      // Loop over window mxsize x mxsize centered on (xp,yp)
      // nx = Math.round(xp) calls round(float) as desired
      int nx = Math.round(xp) - ndsize;
      int ny = Math.round(yp) - ndsize;
      int mx0 = nx + mxsize;  // dot pixel mapping limits
      int my0 = ny + mxsize;
      float argx, argy;
      float v;
      for (int ix=nx; ix<mx0; ix++) {
        for (int iy=ny; iy<my0; iy++) {
          // Dots can lie beyond the image in the enlarged aperture, so only in-frame pixels are
          // drawn.
          if (ix>=0 && ix < xn && iy>=0 && iy < yn) {
            v = frame[ix][iy];
            argx = (ix-xp)/dotsize; // ix = integer display pos
            argy = (iy-yp)/dotsize;
            v += ampl_here*(float)Math.exp(-.5*(argx*argx + argy*argy));
            // Clamped after each dot is added, so overlapping dots saturate at maxlum or minlum.
            if (v>maxlum) v=maxlum;
            else if (v<minlum) v=minlum;
            frame[ix][iy] = v;
          }
        }
      }
    }
  }

  private void multiply_frame_gaussian_0(float[][] frame, int xn, int yn, 
                float aptx, float apty, float sigma, float sscale) {
    float argx, argy;
    for (int ix=0; ix<xn; ix++) {
      argx = (ix - aptx)*sscale/sigma;
      for (int iy=0; iy<yn; iy++) {
        argy = (iy - apty)*sscale/sigma;
        frame[ix][iy] *= (float)Math.exp(-.5*(argx*argx + argy*argy));
      }
    }
  }
}
