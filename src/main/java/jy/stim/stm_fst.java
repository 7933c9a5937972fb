package jy.stim;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * A frame-set file: a header of five big-endian ints (xn, yn, tn, fcode, binoc_code), then the
 * frames, each xn*yn unsigned big-endian values of fcode bytes, row by row. With binoc_code 2 the
 * frames alternate left eye, right eye.
 */
public class stm_fst {
    public int xn, yn, tn, fcode, binoc_code;
    private byte[] data;    // the frames, as read after the header

    /** Reads the file named fname, resolved against doc_base. */
    public stm_fst(URL doc_base, String fname) {
	try {
	    DataInputStream din = new DataInputStream(new URL(doc_base, fname).openStream());
	    xn = din.readInt();
	    yn = din.readInt();
	    tn = din.readInt();
	    fcode = din.readInt();
	    binoc_code = din.readInt();
	    data = new byte[xn * yn * fcode * tn * (binoc_code == 2 ? 2 : 1)];
	    din.readFully(data);
	    din.close();
	}
	catch (IOException e) {
	    System.err.println("Cannot read frame set " + fname + ":  " + e);
	    // With zero sizes read_frame gives an empty array and never touches data.
	    xn = yn = tn = 0;
	}
    }

    /** Frame index's values, one int a pixel, row by row. */
    public int[] read_frame(int index) {
	int[] v = new int[xn*yn];
	// index counts stored frames, so with binoc_code 2 frame k's right eye is index 2k+1.
	int p = index * v.length * fcode;
	for (int k = 0; k < v.length; k++) {
	    for (int i = 0; i < fcode; i++) {
		// With fcode 2, the bytes 0x08, 0x00 give 2048.
		v[k] = (v[k] << 8) | (data[p++] & 0xff);
	    }
	}
	return v;
    }

    public void fst_file_close() {
	data = null;
    }
}
