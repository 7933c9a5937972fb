/*
 * Reads a stimulus text file into three lists kept in step by index: names, value arrays and
 * comments. It then checks that every special parameter is present and that all variable
 * parameters give the same number of values, and builds a dots or frameset generator from
 * stim_type. The generator's own error becomes the read error. Reads by name go through
 * param_get_chr, which records the first missing name as the error; the param_def methods check
 * presence first, so their defaults never set an error. set_curr_stim picks which value of each
 * variable parameter every read returns.
 */
package jy.stim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import jy.stim.stimgen.stimgen;
import jy.stim.stimgen.stimgen_dots;
import jy.stim.stimgen.stimgen_frameset;

/**
 * A stimulus description read from a text file. Each line that is not blank and does not start
 * with '#' is one parameter, "NAME VALUE COMMENT...". A value with commas is a variable parameter,
 * one value per stimulus of the set. The special parameters are the lines named stim_...
 */
public class stimd {
    /**
     * Checked in this order after the file is read; the first one absent is the one reported.
     */
    static final String[] specials = {"stim_type", "stim_form", "stim_monocular",
	"stim_frame_xn", "stim_frame_yn", "stim_frame_tn", "stim_frame_sscale",
	"stim_frame_tscale", "stim_mean_zero", "stim_tsamp"};
    /**
     * Null while reading has gone well; once set, no generator is built.
     */
    private String err_string;
    private URL doc_base;
    private ArrayList <String> names = new ArrayList <String> ();
    /**
     * Index i here, in names and in coms is the same parameter, in file order.
     */
    private ArrayList <String[]> vals = new ArrayList <String[]> ();   // one value, or one per stimulus
    private ArrayList <String> coms = new ArrayList <String> ();
    /**
     * Stays 1 until a value with commas sets it to that value count.
     */
    private int nstim = 1;
    private int curr_stim = 0;
    /**
     * Starts true, so the first reader sees the parameters as new.
     */
    private boolean param_changed = true;
    private stimgen sgen;

    public stimd(URL url) {
	doc_base = url;
	try {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
	    String line;
	    while ((line = reader.readLine()) != null) {
		line = line.trim();
		if (line.length() == 0 || line.startsWith("#")) {
		    continue;
		}
		// At most three words, with the third keeping the rest of the line: "speed 4 Dot speed"
		// gives name speed, value 4 and comment "Dot speed". A line with only a name gets the
		// value "".
		String[] w = line.split("\\s+", 3);
		// "0,90,180,270" becomes four values, so a variable parameter with one value per stimulus.
		String[] v = (w.length > 1) ? w[1].split(",") : new String[] {""};
		if (v.length > 1) {
		    // Compared only with the previous variable parameter; nstim then takes the new count
		    // anyway and reading goes on, so the error stays but later lines are still stored.
		    if ((nstim > 1) && (v.length != nstim)) {
			err_string = "Variable parameter " + w[0] + " has " + v.length
			    + " values, others have " + nstim;
		    }
		    nstim = v.length;
		}
		// Duplicate names are both kept, but lookups by name find the first.
		names.add(w[0]);
		vals.add(v);
		coms.add((w.length > 2) ? w[2] : "");
	    }
	    reader.close();
	}
	catch (IOException e) {
	    // The lists keep whatever was read before the failure.
	    err_string = "Cannot read " + url + ":  " + e;
	}
	for (String s : specials) {
	    // Only while no error is set, so a read or count error is not replaced.
	    if ((err_string == null) && !names.contains(s)) {
		err_string = "Missing special parameter " + s;
	    }
	}
	if (err_string != null) {
	    return;
	}
	try {
	    // A stim_type other than dots or frameset leaves sgen null with no error.
	    String type = get_special_str("stim_type");
	    if (type.equals("dots")) {
		sgen = new stimgen_dots(this);
	    }
	    else if (type.equals("frameset")) {
		sgen = new stimgen_frameset(this);
	    }
	}
	catch (NumberFormatException e) {
	    // A value that fails to parse as a number while the generator is built becomes the read
	    // error.
	    err_string = "Not a number:  " + e.getMessage();
	}
	if ((err_string == null) && (sgen != null)) {
	    // Only if building recorded nothing, so a missing parameter named through param_get_chr
	    // comes before the generator's own error.
	    err_string = sgen.err_string;
	}
    }

    public String get_err_string() { return err_string; }
    public int get_npar() { return names.size(); }
    public String get_name_i(int i) { return names.get(i); }
    public String get_com_i(int i) { return coms.get(i); }
    public int get_nstim() { return nstim; }
    public stimgen get_sgen() { return sgen; }
    public URL get_doc_base() { return doc_base; }
    public boolean get_param_changed() { return param_changed; }
    public void set_param_changed(boolean b) { param_changed = b; }

    /** Parameter i's value for the current stimulus. */
    public String get_val_i(int i) {
	String[] v = vals.get(i);
	// A single value serves every stimulus; a variable one is indexed by curr_stim, which is not
	// range-checked here.
	return (v.length > 1) ? v[curr_stim] : v[0];
    }

    public boolean is_par_var(int i) {
	// An index out of range gives false rather than throwing.
	return (i >= 0) && (i < vals.size()) && (vals.get(i).length > 1);
    }

    /** Selects stimulus i (0-based) for get_val_i and the param_get, param_def and get_special calls. */
    public void set_curr_stim(int i) {
	// Selecting the stimulus already current leaves the flag as it is.
	if (i != curr_stim) {
	    param_changed = true;
	}
	curr_stim = i;
    }

    /** Stores text as parameter i's value. */
    public void param_update_i(int i, String text) {
	// The edit replaces the whole value array with one value, so an edited variable parameter
	// becomes fixed for all stimuli; nstim is unchanged.
	vals.set(i, new String[] {text});
	param_changed = true;
    }

    public String param_get_chr(String name) {
	int i = names.indexOf(name);
	if (i < 0) {
	    if (err_string == null) {   // the first error is the one reported
		err_string = "Missing parameter " + name;
	    }
	    return null;
	}
	return get_val_i(i);
    }
    public double param_get_dbl(String name) {
	String s = param_get_chr(name);
	// A missing name gives 0, with the error recorded by param_get_chr.
	return (s == null) ? 0 : Double.parseDouble(s);
    }
    public int param_get_int(String name) {
	String s = param_get_chr(name);
	return (s == null) ? 0 : Integer.parseInt(s);
    }

    public String param_def_chr(String name, String def) {
	// Presence is checked first, so a missing name returns def without touching err_string.
	return names.contains(name) ? param_get_chr(name) : def;
    }
    public double param_def_dbl(String name, double def) {
	return names.contains(name) ? param_get_dbl(name) : def;
    }
    public int param_def_int(String name, int def) {
	return names.contains(name) ? param_get_int(name) : def;
    }

    public String get_special_str(String name) { return param_get_chr(name); }
    public double get_special_dbl(String name) { return param_get_dbl(name); }
    public int get_special_int(String name) { return param_get_int(name); }
    public int get_tsamp() { return get_special_int("stim_tsamp"); }
    public int get_xn() { return get_special_int("stim_frame_xn"); }
    public int get_yn() { return get_special_int("stim_frame_yn"); }

    public void set_special_str(String name, String value) {
	// Stores one fixed value for every stimulus; the name must already be present.
	vals.set(names.indexOf(name), new String[] {value});
    }
    public void set_xn_yn_tn(int xn, int yn, int tn) {
	set_special_str("stim_frame_xn", "" + xn);
	set_special_str("stim_frame_yn", "" + yn);
	set_special_str("stim_frame_tn", "" + tn);
    }
}
