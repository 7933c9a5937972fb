/*
 * Builds a Swing panel that loads a stimulus description from a URL, lists its parameters in an
 * editable table and animates its frames in a drawing panel. A stimulus name is looked up in a
 * name-to-address table read at construction, or is resolved against the document base when there
 * is no table. read_new_stim builds a stimd from that URL, resizes the drawing panel, fills the
 * table and resets both spinners. Spinner changes, table edits and a background Runner thread then
 * redraw through the stim_panel, using the shared stm, fram_i, stim_i and tn. While err_string is
 * set, playback, spinner handling and table edits are blocked until a later load succeeds.
 */
package jy.stim;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import jy.sellist.sellist_dialog;

public class stim_util_panel extends JPanel
implements ActionListener, ChangeListener, TableModelListener {
    /**
     * Null means the last load succeeded. Otherwise it holds the message for the current failure,
     * and the play button, stateChanged and tableChanged all check it before acting.
     */
    private   String err_string;
    boolean              colorflag = false;  // colorflag -> distinct debug colors for each panel
    Color                mycolor_bg = new Color(235,235,230);  //some sort of grayish
    Color wt_color            =  new Color(120, 0, 160);
    URL doc_base;
    DecimalFormat df1,df2,df3;
    sellist_dialog sel_dialog;
    JFrame frame;
    String stim_name;
    String stim_table;      // URL of the stimulus table
    /**
     * This list and the address list below are parallel: entry i here names the stimulus whose
     * address is entry i there. read_new_stim uses indexOf, so if a name appears twice the first
     * entry wins.
     */
    ArrayList <String> stim_name_list = new ArrayList <String> ();
    ArrayList <String> stim_addr_list = new ArrayList <String> ();
    Font font1 = new Font("Dialog", Font.PLAIN, 10);
    Font font2 = new Font("Dialog", Font.BOLD, 10);
    Font font3 = new Font("Dialog", Font.BOLD, 30);
    Font font4 = new Font("SansSerif", Font.BOLD, 24);
    Font font_wt1 = new Font("SansSerif", Font.ITALIC, 10);
    Font font_wt = new Font("SansSerif", Font.BOLD, 16);
    /**
     * Current stimulus, null until the first load. It is replaced as soon as a stimd is built,
     * even when that stimd then reports a read error.
     */
    stimd stm;
    /**
     * Frame count. It is overwritten from the stimulus's stim_frame_tn value and bounds both the
     * frame spinner and the wrap in the animation loop.
     */
    int tn;
    float sscale,tscale;
    /**
     * stim_i is the 0-based stimulus selected in the stimulus spinner; fram_i is the 0-based frame
     * last shown.
     */
    int stim_i,fram_i;
    /**
     * Set to 1 while code writes into the table, so that tableChanged ignores those writes instead
     * of treating them as user edits and sending them back to stm.
     */
    int uptabflag;
    private JPanel pan_stim_title;
    private JPanel pan_1d_show;
    private JPanel pan_stim_draw_top;
    private JPanel pan_stim_show;
    private JPanel pan_anim;
    private JPanel pan_framepar;
    private JPanel pan_new;
    private JPanel pan_p1;
    private JPanel pan_stim_index;
    private JPanel pan_top;
    private JPanel pan_center;
    private JPanel pan_stimname;
    private JPanel pan_stimtype;
    private JPanel ppp_north;
    private JPanel ppp_south;
    private JPanel ppp_east;
    private JPanel ppp_west;
    private JPanel pan_bot;
    private JPanel par_pane;
    private stim_panel stm_pan;
    private JLabel lab_stim_title;
    private JLabel lab_stimtype;
    private Border bord_compound;
    private Border raisedbevel;
    private Border loweredbevel;
    private JTable par_table;
    private DefaultTableModel par_model;
    private JLabel framepar_t1;
    private JLabel framepar_d1;
    private JLabel framepar_t2;
    private JLabel framepar_d2;
    private JLabel framepar_d3;
    private JLabel lab_title;
    private JLabel lab_stimset;
    private JLabel lab_stimsel;
    private JLabel lab_stimsel2;
    private int stim_pan_w;
    private int stim_pan_h;
    private JPanel pan_frame_num;
    private JLabel ppp_fnum_label;
    private SpinnerNumberModel ppp_fnum_spin_mod;
    private JSpinner ppp_fnum_spin;
    private JLabel ppp_snum_label;
    private JLabel ppp_snum_lab2;
    private SpinnerNumberModel ppp_snum_spin_mod;
    private JSpinner ppp_snum_spin;
    private JTextField stim_fname;
    private JLabel stim_type;
    private JButton but_select;
    private JButton but_play;
    private JTextArea txta;
    private JTextArea txta_1d_show;
    private JTextArea par_txta;
    String[] columnHeads = {"Parameter","Value","Comment"};
    /**
     * Three dummy rows that let the table be built before any stimulus is read.
     * update_table_from_stm_file resizes and overwrites them on the first successful load.
     */
    private static String[][] placeholder_rows = {{"name1","value1","comment1"},
                                             {"name2","value2","comment2"},
                                             {"name3","value3","comment3"}};

    /**
     * Reads the stimulus table first; whether err_string is set afterwards decides between the
     * error-only view and the full interface.
     */
    public stim_util_panel(URL udoc_base, String ust_table, String ust_name) {
	err_string = null;
	frame = new JFrame("testing");
	uptabflag = 0;
	tn = 64;
	sscale = 0.05F;
	tscale = 0.002F;
	stim_i = 0;
	fram_i = 0;
	stm = null;
	df1 = new DecimalFormat("0.0");
	df2 = new DecimalFormat("0.00");
	df3 = new DecimalFormat("0.000");
	doc_base = udoc_base;
	stim_table = ust_table;

	stim_name = ust_name;
	if (stim_table != null) {
	    read_stim_table(stim_table);
	    if (stim_name_list.size() <= 0) {
	    	// Table came back empty; try reading it one more time.
	    	// Its error, if any, is the one shown.
		    err_string = null;
		    stim_name_list = new ArrayList <String> ();
		    stim_addr_list = new ArrayList <String> ();
		    read_stim_table(stim_table);
		    if (stim_name_list.size() <= 0) {
			    // Both reads gave no entries, so the panel falls back to the error view with the
			    // table and base URL shown.
			    err_string = "Table is empty on second try.\n";
			    err_string += "  Table:  " + stim_table + "\n";
			    err_string += "  DocBase:  " + doc_base.toString();
		    }
	    }
	}
	else {
	    err_string = "Stim table name is null";
	}
	// The drawing size must be set before initComponents, which uses it for the preferred size and
	// for sp_init.
	stim_pan_w = 220;
	stim_pan_h = 128;
	if (err_string != null) {
	    init_error();
	}
	else {
	    initComponents(); // fill the space allotted
	    // Creates the animation thread in the suspended state; frames advance only after Play sets
	    // status to GO.
	    start();
	    // Give the Play button focus once the panel is shown
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {but_play.requestFocusInWindow();}});
	}
    }

    // Constructor without a stimulus table; the stimulus is read relative to doc_base
    public stim_util_panel(URL udoc_base, String ust_name) {
	err_string = null;
	frame = new JFrame("testing");
	uptabflag = 0;
	tn = 64;
	sscale = 0.05F;
	tscale = 0.002F;
	stim_i = 0;
	fram_i = 0;
	stm = null;
	df1 = new DecimalFormat("0.0");
	df2 = new DecimalFormat("0.00");
	df3 = new DecimalFormat("0.000");
	doc_base = udoc_base;
	stim_table = null;
	// With stim_table null, the select button is disabled and read_new_stim resolves this name
	// against doc_base.
	stim_name = ust_name;
	stim_pan_w = 220;
	stim_pan_h = 128;
	if (err_string != null) {
	    init_error();
	}
	else {
	    initComponents(); // fill the space allotted
	    start();
	    // Give the Play button focus once the panel is shown
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {but_play.requestFocusInWindow();}});
	}
    }

    /**
     * Assembles the widget tree: the title, the drawing/text card and the stimulus spinner at the
     * top, the parameter card and stimulus type in the centre, and the name field below, inside
     * 20-pixel margins. It ends by loading the first stimulus, so every label, spinner and card
     * must exist before that call.
     */
    private void initComponents() {
	pan_stim_title = new JPanel();
	if (colorflag) { pan_stim_title.setBackground(Color.green); }
	else           { pan_stim_title.setBackground(mycolor_bg); }
	if (err_string == null) {
	    lab_stim_title = new JLabel("StimulusTitle");
 		lab_stim_title.setFont(font4);
	}
	else {
	    lab_stim_title = new JLabel(err_string);
		lab_stim_title.setFont(font2);
	}
	pan_stim_title.add(lab_stim_title);
	pan_frame_num = new JPanel();
	if (colorflag) { pan_frame_num.setBackground(Color.cyan); }
	else           { pan_frame_num.setBackground(mycolor_bg); }
	ppp_fnum_label = new JLabel("Frame");
	// Placeholder range; read_new_stim replaces it with 0..tn+1 once the frame count is known.
	ppp_fnum_spin_mod = new SpinnerNumberModel(1, 1, 128, 1);
	ppp_fnum_spin = new JSpinner(ppp_fnum_spin_mod);
	ppp_fnum_spin.addChangeListener(this);
	pan_frame_num.add(ppp_fnum_label);
	pan_frame_num.add(ppp_fnum_spin);
	pan_anim = new JPanel();
	if (colorflag) { pan_anim.setBackground(Color.yellow); }
	else           { pan_anim.setBackground(mycolor_bg); }
	pan_anim.setPreferredSize(new Dimension(128,80));
	JPanel pan_anim_top = new JPanel();
	if (colorflag) { pan_anim_top.setBackground(Color.red); }
	else           { pan_anim_top.setBackground(mycolor_bg); }
	pan_anim_top.setPreferredSize(new Dimension(128,20));
	JPanel pan_anim_side = new JPanel();
	if (colorflag) { pan_anim_side.setBackground(Color.darkGray); }
	else           { pan_anim_side.setBackground(mycolor_bg); }
	pan_anim_side.setPreferredSize(new Dimension(25,20));
	but_play = new JButton();
	but_play.setText("Play");
	but_play.addActionListener(this);
	pan_anim.add(pan_anim_top);
	pan_anim.add(pan_anim_side);
	pan_anim.add(but_play);
	pan_anim.add(pan_frame_num);
	// Created at 64 by 64 and resized for each stimulus through update_image_size.
	stm_pan = new stim_panel(64, 64);
	stm_pan.setPreferredSize(new Dimension(stim_pan_w,stim_pan_h));
	raisedbevel = BorderFactory.createRaisedBevelBorder();
	loweredbevel = BorderFactory.createLoweredBevelBorder();
	bord_compound = BorderFactory.createCompoundBorder(raisedbevel, loweredbevel);
	stm_pan.setBorder(bord_compound);
	pan_framepar = new JPanel();
	if (colorflag) { pan_framepar.setBackground(Color.pink); }
	else           { pan_framepar.setBackground(mycolor_bg); }
	// Six rows for the six components added below: two headings, three value labels and a gap
	// panel between the two groups.
	pan_framepar.setLayout(new GridLayout(6,0));
	framepar_t1 = new JLabel();
	framepar_t1.setFont(font2);
	framepar_t1.setText("Spatial resolution");
	framepar_d1 = new JLabel();
	framepar_d1.setFont(font1);
	framepar_d1.setText("-");
	framepar_t2 = new JLabel();
	framepar_t2.setFont(font2);
	framepar_t2.setText("Temporal resolution");
	framepar_d2 = new JLabel();
	framepar_d2.setFont(font1);
	framepar_d2.setText("-");
	framepar_d3 = new JLabel();
	framepar_d3.setFont(font1);
	framepar_d3.setText("-");
	JPanel pan_framepar_gap = new JPanel();
	if (colorflag) { pan_framepar_gap.setBackground(Color.yellow); }
	else           { pan_framepar_gap.setBackground(mycolor_bg); }
	pan_framepar.add(framepar_t1);
	pan_framepar.add(framepar_d1);
	pan_framepar.add(pan_framepar_gap);
	pan_framepar.add(framepar_t2);
	pan_framepar.add(framepar_d2);
	pan_framepar.add(framepar_d3);
	JPanel pan_east_top = new JPanel();
	if (colorflag) { pan_east_top.setBackground(Color.orange); }
	else           { pan_east_top.setBackground(mycolor_bg); }
	pan_east_top.setPreferredSize(new Dimension(128,20));
	JPanel pan_east = new JPanel();
	pan_east.setPreferredSize(new Dimension(128,80));
	if (colorflag) { pan_east.setBackground(Color.white); }
	else           { pan_east.setBackground(mycolor_bg); }
	pan_east.add(pan_east_top);
	pan_east.add(pan_framepar);
	pan_stim_show = new JPanel();
	pan_stim_show.setLayout(new BorderLayout());
	if (colorflag) { pan_stim_show.setBackground(Color.blue); }
	else           { pan_stim_show.setBackground(mycolor_bg); }
	pan_stim_show.add(pan_anim, BorderLayout.WEST);
	pan_stim_show.add(stm_pan, BorderLayout.CENTER);
	pan_stim_show.add(pan_east, BorderLayout.EAST);

	pan_1d_show = new JPanel();
	if (colorflag) { pan_1d_show.setBackground(Color.pink); }
	else           { pan_1d_show.setBackground(mycolor_bg); }
	txta_1d_show = new JTextArea();
	if (colorflag) { txta_1d_show.setBackground(Color.orange); }
	else           { txta_1d_show.setBackground(mycolor_bg); }
	txta_1d_show.setEditable(false);
	pan_1d_show.add(txta_1d_show);

	txta_1d_show.append("This is a non-visual stimulus.\n");
	txta_1d_show.append("Please refer to the parameters below.\n");
	txta_1d_show.append("No graphical display is available.\n");

	// The "3d" card holds the player and drawing; the "1d" card holds the explanatory text.
	// read_new_stim picks "1d" when the stimulus has no generator (get_sgen returns null).
	pan_stim_draw_top = new JPanel(new CardLayout());
	pan_stim_draw_top.add(pan_stim_show, "3d");
	pan_stim_draw_top.add(pan_1d_show, "1d");
	config_pan_stim_draw_top("3d");

	ppp_snum_label = new JLabel("Stimulus");
	// Placeholder range, replaced after each load with 0..nstim+1 so that the spinner can wrap.
	ppp_snum_spin_mod = new SpinnerNumberModel(1, 1, 8, 1);
	ppp_snum_spin = new JSpinner(ppp_snum_spin_mod);
	ppp_snum_spin.addChangeListener(this);
	ppp_snum_spin.setPreferredSize(new Dimension(50, 25));
	ppp_snum_lab2 = new JLabel("of 1");
	pan_stim_index = new JPanel();
	pan_stim_index.setPreferredSize(new Dimension(250,40));
	if (colorflag) { pan_stim_index.setBackground(Color.blue); }
	else           { pan_stim_index.setBackground(mycolor_bg); }
	pan_stim_index.add(ppp_snum_label);
	pan_stim_index.add(ppp_snum_spin);
	pan_stim_index.add(ppp_snum_lab2);

	pan_stimname = new JPanel();
	if (colorflag) { pan_stimname.setBackground(Color.blue); }
	else           { pan_stimname.setBackground(mycolor_bg); }
	stim_fname = new JTextField(stim_name, 15);
	stim_fname.addActionListener(this);
	// With a table, the name field is followed by a select button for picking from the list;
	// without one, only a file label and the field are shown.
	if (stim_table != null) {
	    lab_stimset = new JLabel("Enter another name");
		lab_stimset.setFont(font1);
	    lab_stimsel = new JLabel("or");
		lab_stimsel.setFont(font1);
	    lab_stimsel2 = new JLabel("from list.");
		lab_stimsel2.setFont(font1);
	}
	else {
	    lab_stimset = new JLabel("Stimulus file:");
	}
	but_select = new JButton();
	but_select.setText("select");
	but_select.addActionListener(this);
	if (stim_table == null) {
	    but_select.setEnabled(false);
	}
	pan_stimname.add(lab_stimset);
	pan_stimname.add(stim_fname);
	if (stim_table != null) {
	    pan_stimname.add(lab_stimsel);
	    pan_stimname.add(but_select);
	    pan_stimname.add(lab_stimsel2);
	}

	pan_stimtype = new JPanel();
	pan_stimtype.setLayout(new FlowLayout(FlowLayout.LEFT));
	pan_stimtype.setPreferredSize(new Dimension(400, 25));
	if (colorflag) { pan_stimtype.setBackground(Color.blue); }
	else           { pan_stimtype.setBackground(mycolor_bg); }
	lab_stimtype = new JLabel("Stimulus type: ");
	lab_stimtype.setFont(font1);
	stim_type = new JLabel("none");
	stim_type.setFont(font2);
	pan_stimtype.add(lab_stimtype);
	pan_stimtype.add(stim_type);

	pan_bot = new JPanel();
	pan_bot.setPreferredSize(new Dimension(450,50));
	if (colorflag) { pan_bot.setBackground(Color.magenta); }
	else           { pan_bot.setBackground(mycolor_bg); }
	pan_bot.add(pan_stimname);
	JPanel pan_south = new JPanel();
	if (colorflag) { pan_south.setBackground(Color.blue); }
	else           { pan_south.setBackground(mycolor_bg); }
	pan_south.add(pan_bot);

	par_model = new DefaultTableModel(placeholder_rows, columnHeads);
	par_table = new JTable(par_model);
	TableColumnModel columnModel = par_table.getColumnModel();

	// Columns 0 and 1 get the colouring renderer; the comment column keeps the default one.
	columnModel.getColumn(1).setCellRenderer(new param_table_renderer());
	columnModel.getColumn(0).setCellRenderer(new param_table_renderer());
	TableColumn column = columnModel.getColumn(0);
	column.setPreferredWidth(110);
	column.setMaxWidth(140);
	column = columnModel.getColumn(1);
	column.setMaxWidth(140);
	// The listener is on the model, so it also fires for setValueAt calls made by code; that is
	// why uptabflag exists.
	par_table.getModel().addTableModelListener(this);

	pan_new = new JPanel();
	pan_new.setLayout(new BorderLayout());
	init_border_panels();

	par_txta = new JTextArea();
	par_txta.setEditable(false);
	par_txta.setMargin(new Insets(5,5,5,5));

	// The parameter table is shown normally; the text area replaces it when a load fails.
	par_pane = new JPanel(new CardLayout());
	par_pane.add(new JScrollPane(par_table), "ParamTable");
	par_pane.add(new JScrollPane(par_txta), "TextArea");
	config_par_pane("ParamTable");
	pan_center = new JPanel();
	pan_center.setLayout(new BorderLayout());
	pan_center.setPreferredSize(new Dimension(100,100));
	if (colorflag) { pan_center.setBackground(Color.black); }
	else           { pan_center.setBackground(mycolor_bg); }
	pan_center.add(par_pane, BorderLayout.CENTER);
	pan_center.add(pan_stimtype, BorderLayout.SOUTH);

	pan_top = new JPanel();
	if (colorflag) { pan_top.setBackground(Color.blue); }
	else           { pan_top.setBackground(mycolor_bg); }
	pan_top.setPreferredSize(new Dimension(300,140));
	pan_top.add(pan_stim_draw_top);
	
	pan_p1 = new JPanel();

	pan_p1.setLayout(new BorderLayout());
	pan_p1.add(pan_stim_title, BorderLayout.NORTH);
	pan_p1.add(pan_top, BorderLayout.CENTER);
	pan_p1.add(pan_stim_index, BorderLayout.SOUTH);

	pan_new.add(pan_p1, BorderLayout.NORTH);
	pan_new.add(pan_center, BorderLayout.CENTER);
	pan_new.add(pan_south, BorderLayout.SOUTH);

	setLayout(new BorderLayout()); 
	add(ppp_north, 	BorderLayout.NORTH	);
	add(ppp_south, 	BorderLayout.SOUTH	);
	add(ppp_east, 	BorderLayout.EAST	);
	add(ppp_west, 	BorderLayout.WEST	);
	add(pan_new, BorderLayout.CENTER);
	//
	// Do STIM stuff
	//
	read_new_stim(stim_name);
	stm_pan.sp_init(stim_pan_w, stim_pan_h);
    }
    /**
     * Shows the named card of par_pane; the name must match one used in the add calls
     * ("ParamTable" or "TextArea").
     */
    private void config_par_pane(String card) {
	CardLayout a_manager = (CardLayout)par_pane.getLayout();
	a_manager.show(par_pane, card);
    }
    private void config_pan_stim_draw_top(String card) {
	CardLayout a_manager = (CardLayout)pan_stim_draw_top.getLayout();
	a_manager.show(pan_stim_draw_top, card);
    }
    /**
     * Builds the four margin panels. The zero dimension in each is stretched by the outer
     * BorderLayout, leaving a fixed 20-pixel band.
     */
    private void init_border_panels() {
	ppp_east = new JPanel();
	ppp_east.setPreferredSize(new Dimension(20,0));
	if (colorflag) { ppp_east.setBackground(Color.red); }
	else           { ppp_east.setBackground(mycolor_bg); }
	ppp_west = new JPanel();
	ppp_west.setPreferredSize(new Dimension(20,0));
	if (colorflag) { ppp_west.setBackground(Color.orange); }
	else           { ppp_west.setBackground(mycolor_bg); }
	ppp_south = new JPanel();
	ppp_south.setPreferredSize(new Dimension(0,20));
	if (colorflag) { ppp_south.setBackground(Color.blue); }
	else           { ppp_south.setBackground(mycolor_bg); }
	ppp_north = new JPanel();
	ppp_north.setLayout(new FlowLayout(FlowLayout.RIGHT));
	ppp_north.setPreferredSize(new Dimension(0,20));
	if (colorflag) { ppp_north.setBackground(Color.yellow); }
	else           { ppp_north.setBackground(mycolor_bg); }
    }

    /**
     * Replaces the whole interface with a scrolling message. No spinners, buttons or animation
     * thread are created, because start() is not called on this path.
     */
    private void init_error() {
	txta = new JTextArea();
	txta.setEditable(false);
	txta.setMargin(new Insets(5,5,5,5));
	txta.append("Sorry, there has been an error.\n");
	txta.append("\n");
	txta.append(err_string + "\n");
	txta.append("\n");
	txta.append("Please kill this window and try again.\n");
	txta.append("\n");
	txta.append("If the error persists, please send email to\n");
	txta.append("  stim-help@support.example\n");


	JScrollPane pane = new JScrollPane(txta);
	init_border_panels();

	setLayout(new BorderLayout()); 
	add(ppp_north, 	BorderLayout.NORTH	);
	add(ppp_south, 	BorderLayout.SOUTH	);
	add(ppp_east, 	BorderLayout.EAST	);
	add(ppp_west, 	BorderLayout.WEST	);
	add(pane, BorderLayout.CENTER);
    }

    /**
     * Reuses existing rows, appends rows when the stimulus has more parameters and trims surplus
     * rows from the bottom. With 3 rows and npar 5, rows 3 and 4 are appended; with npar 1, rows 2
     * and then 1 are removed. A negative count is treated as 0, which empties the table.
     */
    private void update_table_from_stm_file() {
	// Copy the stimulus parameters into the table, adding or removing rows as needed
	uptabflag = 1;
	int npar = stm.get_npar();
	if (npar < 0) {
	    npar = 0;
	}
	int nrow = par_table.getRowCount();
	for (int i = 0; i < npar; i++) {
	    if (i >= nrow) {
		// A one-cell row is enough, since the model pads it to three columns and the three calls
		// below overwrite every cell.
		Object[] new_row = {"r"+i};
		par_model.addRow(new_row);
	    }
	    par_table.setValueAt(stm.get_name_i(i),i,0);
	    par_table.setValueAt(stm.get_val_i(i),i,1);
	    par_table.setValueAt(stm.get_com_i(i),i,2);
	}
	// Removes from the last row downwards so the indices still to be removed stay valid.
	for (int i = nrow-1; i >= npar; i--) {
	    par_model.removeRow(i);
	}
	// The fixed values have been written; the variable parameters now get the values for the
	// currently selected stimulus.
	update_var_params_for_stim(stim_i);
	uptabflag = 0;
    }

    /**
     * Selects stimulus stim_i in stm, then rewrites only the value column of rows whose parameter
     * varies between stimuli. Row i is taken as parameter i, so the table rows must stay in stm's
     * parameter order.
     */
    private void update_var_params_for_stim(int stim_i) {
	uptabflag = 1;
	stm.set_curr_stim(stim_i);
	int nrow = par_table.getRowCount();
	for (int i = 0; i < nrow; i++) {
	    if (stm.is_par_var(i)) {
		par_table.setValueAt(stm.get_val_i(i),i,1);
	    }
	}
	uptabflag = 0;
    }

    /**
     * Appends to both lists and does not clear them. On a malformed URL or a read failure,
     * err_string is set, and any lines already read stay in the lists.
     */
    private void read_stim_table(String fname) {
	/* Read the stimulus table, one stimulus per line:
	 * the first word is the name, the last word is the address.
	 */

	URL url;
	try {
	    url = new URL(fname);
	}
	catch (MalformedURLException e) {
	    err_string = "Malformed URL for stimulus table:  " + fname;
	    return;
	}


	// The try-with-resources closes the stream even when readLine throws.
	try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
	    String line;
	    while ((line = reader.readLine()) != null) {
		// A blank line, or one without a space, names no stimulus and is skipped.
		if (line.indexOf(' ') < 0) continue;
		String sname = line.substring(0,line.indexOf(' '));
		String saddr = line.substring(line.lastIndexOf(' ')+1);
		stim_name_list.add(sname);
		stim_addr_list.add(saddr);
	    }
	}
	catch (IOException e) {
	    err_string = "Could not read stimulus table:\n" + fname;
	}
    }

    /**
     * Draws name and value cells in red when that row's parameter is variable. Other selected
     * cells are drawn white on the table's selection colour, and unselected cells on white.
     */
    public class param_table_renderer extends JLabel implements TableCellRenderer
    {
	Border selectedBorder = null;
	Border unselectedBorder = null;
	public param_table_renderer() {
	    super();
	    selectedBorder = BorderFactory.createLineBorder(Color.gray, 1);
	    unselectedBorder = BorderFactory.createEmptyBorder();
	    setOpaque(true);
	}	
	public Component getTableCellRendererComponent
	    (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
	    // The cast assumes every cell holds a String, as the placeholder rows and stm's getters
	    // supply.
	    String fs = (String)value;
	    // Set red foreground if we have a variable parameter
	    boolean is_var_par = false;
	    setForeground(Color.black);
	    if (stm != null) {
		if (stm.is_par_var(row)) {
		    is_var_par = true;
		}
	    }
	    if (is_var_par) {
		setForeground(Color.red);
	    }
	    setText(fs);
	    if (hasFocus) {
		setBorder(selectedBorder);
	    } else {
		setBorder(unselectedBorder);
	    }
	    if (isSelected) {
		if (!is_var_par) {
		    setForeground(Color.white);
		}
		// Uses the outer par_table's selection colour rather than the table passed in; both refer
		// to the same table here.
		setBackground(par_table.getSelectionBackground());
	    } else {
		setBackground(Color.white);
	    }
	    return this;
	}
    }

    /**
     * Pauses playback if it is running, turns the name into a URL, loads it and refreshes the
     * display. On any failure it shows a message and returns with playback still paused; on
     * success it resumes playback only if it was running before.
     */
    private void read_new_stim(String s_name) {
	boolean rflag = false; // do we need to wake up at the end?
	if (runner != null) {
	    if (status == GO) {
		stop();
		rflag = true;
	    }
	}
	String lname;
	if (stim_table != null) {
	    // The message includes the list size and its first and last names, which shows whether the
	    // table was read at all.
	    int indx = stim_name_list.indexOf(s_name);
	    if (indx < 0) {
		lname = "NOT FOUND";
		config_par_pane("TextArea");
		
		par_txta.setText("");
		par_txta.setForeground(Color.red);
		par_txta.append("Error:  Stimulus not found in table\n");
		par_txta.append("  stimulus:  " + s_name + "\n");
		par_txta.append("  table:  " + stim_table + "\n");	      
		par_txta.append("\n");
		par_txta.append("\n");
		par_txta.append("Please\n");
		par_txta.append("  -  Quit the window and relaunch, or\n");
		par_txta.append("  -  Select another stimulus below\n");
		par_txta.append("\n");
		par_txta.append("Contact:  stim-help@support.example\n");
		par_txta.append("\n");
		par_txta.append("\n");
		int nmax = stim_name_list.size();
		par_txta.append("List size:  " + nmax + "\n");
		if (nmax > 0) {
		    par_txta.append("List[0]:  " + stim_name_list.get(0) + "\n");
		    par_txta.append("List[n-1]:  " + stim_name_list.get(nmax-1) + "\n");
		}
		lab_stim_title.setText("Stimulus not found.");
		err_string = "Stimulus not found:  " + s_name;
		return;
	    }
	    lname = stim_addr_list.get(indx);
	    err_string = null;
	    config_par_pane("ParamTable");
	}
	else {
	    lname = s_name;
	    err_string = null;
	    config_par_pane("ParamTable");
	}
	URL url;
	try {
	    if (stim_table == null) {
		// Without a table the name is relative to doc_base; with a table the stored address must
		// be a complete URL.
		url = new URL(doc_base, lname);
	    } else {
		url = new URL(lname);
	    }
	    // stm is replaced before the error check, so after a failed read it holds the failed
	    // object and err_string keeps the handlers away from it.
	    stm = new stimd(url);
	    stm_pan.update_image_size(stm);
	    if (stm.get_err_string() != null) {  // Failed to read the stimulus file properly
		config_par_pane("TextArea");
		
		par_txta.setText("");
		par_txta.setForeground(Color.red);
		par_txta.append("Error:\n");
		par_txta.append("  " + stm.get_err_string() + "\n");
		par_txta.append("  stimulus:  " + s_name + "\n");
		par_txta.append("  table:  " + stim_table + "\n");
		par_txta.append("  URL:  " + url.toString() + "\n");
		par_txta.append("\n");
		par_txta.append("\n");
		par_txta.append("Please\n");
		par_txta.append("  -  Quit the window and relaunch, or\n");
		par_txta.append("  -  Select another stimulus below\n");
		par_txta.append("\n");
		par_txta.append("Contact:  stim-help@support.example\n");
		lab_stim_title.setText("Failed to read.");
		err_string = "Failed to read URL:  " + url.toString();
		return;
	    }
	    stm_pan.set_meanzero(stm.get_special_int("stim_mean_zero"));
	    if (stm.get_sgen() == null) {
		config_pan_stim_draw_top("1d");
	    } else {
		config_pan_stim_draw_top("3d");
	    }

	    // tn has to be set before the spinner ranges below and the animation wrap use it.
	    tn = stm.get_special_int("stim_frame_tn");
	    stim_i = 0;
	    update_table_from_stm_file();
	    // The range runs one beyond each end for wrapping. With nstim 4 it is 0..5: stepping down
	    // from 1 reaches 0 and stateChanged turns it into 4, and stepping up from 4 reaches 5 and
	    // becomes 1.
	    ppp_snum_spin_mod.setMaximum(stm.get_nstim() + 1);
	    ppp_snum_spin_mod.setMinimum(0);
	    ppp_snum_spin_mod.setValue(1);
	    // The frame spinner shows 1..tn, one above the 0-based frame index; its range is one wider
	    // at each end so that stateChanged can wrap the index.
	    ppp_fnum_spin_mod.setMaximum(tn + 1);
	    ppp_fnum_spin_mod.setMinimum(0);
	    ppp_fnum_spin_mod.setValue(1);
	    int   stim_frame_xn = stm.get_special_int("stim_frame_xn");
	    int   stim_frame_yn = stm.get_special_int("stim_frame_yn");
	    double stim_frame_sscale = stm.get_special_dbl("stim_frame_sscale");
	    String ftemp = stim_frame_xn + " x " + stim_frame_yn + " pix,  ";
	    ftemp += df2.format(stim_frame_sscale) + " deg/pix";
	    framepar_d1.setText(ftemp);
	    double stim_frame_tscale = stm.get_special_dbl("stim_frame_tscale");
	    ftemp = "" + tn + " frames,  " + df3.format(stim_frame_tscale) + " s/frame";
	    framepar_d2.setText(ftemp);
	    // A tsamp other than 1 is shown as frames per pattern; otherwise the third line is blank.
	    if (stm.get_tsamp() != 1) {
		ftemp = "" + stm.get_tsamp() + " frames/pattern";
	    }
	    else {
		ftemp = "";
	    }
	    framepar_d3.setText(ftemp);
	    ftemp = "of " + Integer.toString(stm.get_nstim());
	    ppp_snum_lab2.setText(ftemp);
	    stim_type.setText(stm.get_special_str("stim_type"));
	    lab_stim_title.setText(s_name);

	    // Resumes playback under runner's monitor, the same object the Runner waits on.
	    if (rflag) {
		but_play.setText("Stop");
		synchronized (runner) {
		    status = GO;
		    runner.notify();
		}

	    }
	}
	catch (MalformedURLException e) {
	    System.out.println("Bad URL");
	    lab_stim_title.setText("Bad URL.");
	    err_string = "Bad URL:  " + lname;
	}
    }
    /**
     * Ignores indices outside 0..tn-1 and the index already shown. Otherwise it moves the spinner
     * to the 1-based value, redraws that frame and records it in fram_i, so the Runner continues
     * from here.
     */
    private void set_show_frame_index(int i) {
	if ((i >= 0) && (i < tn)) {
	    if (stm_pan.frame_index_get() != i) {
		ppp_fnum_spin_mod.setValue(i+1);
		stm_pan.frame_index_set(i);
		stm_pan.image_create(stm);
		fram_i = i;
	    }
	}
    }
    /**
     * Dispatches by source: select opens the list dialog, Play toggles the animation and Enter in
     * the name field loads the typed name.
     */
    public void actionPerformed(ActionEvent e) {
	if (e.getSource().equals(but_select)) {
	    sel_dialog = new sellist_dialog(frame, stim_name_list, "Selection List");
	    sel_dialog.pack();
	    sel_dialog.setLocationRelativeTo(frame);
	    sel_dialog.setVisible(true);
	    // The result is read as soon as setVisible returns. A null result leaves the current
	    // stimulus loaded and the field unchanged.
	    String sel_name = sel_dialog.getValidatedText();
	    if (sel_name != null) {
		read_new_stim(sel_name);
		stim_fname.setText(sel_name);
	    }
	}
	else if (e.getSource().equals(but_play)) {
	    if (status == GO) {
		stop();
	    }
	    else {
		// Play starts only when the last load succeeded; Stop is always honoured.
		if (err_string == null) {
		    but_play.setText("Stop");
		    synchronized (runner) {
			status = GO;
			runner.notify();
		    }
		}
	    }
	}
	else if (e.getSource().equals(stim_fname)) {
	    read_new_stim(stim_fname.getText());
	}
    }
    /**
     * Wraps both spinners at their ends. With tn 64, stepping the frame spinner down to 0 shows
     * frame 64 (index 63), and stepping it up to 65 shows frame 1 (index 0).
     */
    public void stateChanged(ChangeEvent e) {
	if (err_string != null) {
	    return;
	}
	if (stm == null) {
	    return;
	}
	if (e.getSource().equals(ppp_fnum_spin)) {
	    int ti = ppp_fnum_spin_mod.getNumber().intValue();
	    if      (ti <= 0) { ti = tn; }
	    else if (ti >= tn+1) { ti = 1; }
	    set_show_frame_index(ti-1);
        }
	else if (e.getSource().equals(ppp_snum_spin)) {
	    int tss = ppp_snum_spin_mod.getNumber().intValue();
	    if      (tss <= 0) { tss = stm.get_nstim(); }
	    else if (tss >= stm.get_nstim()+1) { tss = 1; }
	    // Writes the wrapped value back. That fires another change event, which arrives with an
	    // in-range value and is handled normally.
	    ppp_snum_spin_mod.setValue(tss);
	    stim_i = tss - 1;
	    update_var_params_for_stim(stim_i);
	    stm_pan.image_create(stm);
	}
    }
    /**
     * Sends user edits of the Value column to stm and redraws. Variable parameters are skipped
     * because their values come from the selected stimulus. Only the event's first row is applied.
     */
    public void tableChanged(TableModelEvent tme) {
	if (err_string != null) {
	    return;
	}
	int ri = tme.getFirstRow();
	int ci = tme.getColumn();
	if ((uptabflag == 0) && (ci == 1)) {
	    if ((stm != null) && !stm.is_par_var(ri)) {
		String s0 = par_table.getValueAt(ri,ci).toString();
		stm.param_update_i(ri,s0);
		if (stm != null) {
		    stm_pan.image_create(stm);
		}
	    }
	}

    }
    /**
     * Sleeps for msec milliseconds; an interrupt ends the sleep early without any report.
     */
    void delay(int msec) {
	try {
	    Thread.sleep(msec);
	}
	catch(InterruptedException e) {};
    }
    /**
     * Shared between the event thread and the Runner. status is volatile so each thread sees the
     * other's changes, and every notify is made inside synchronized(runner) because the Runner
     * waits on itself.
     */
    Thread runner;
    volatile int status;
    final static int GO        = 0;
    final static int SUSPEND   = 1;
    final static int TERMINATE = 2;
    /**
     * Loop: block while suspended, otherwise advance one frame on the event thread, then wait
     * about 20 ms. This caps playback near 50 frames a second, less the drawing time, until status
     * becomes TERMINATE.
     */
    class Runner extends Thread {
	public void run() {
	    while (status != TERMINATE) {
		// Wait here while suspended
		synchronized (this) {
		    while (status == SUSPEND) {
			try {
			    wait();
			}
			catch (InterruptedException e) {
			}
		    }
		}
		// fram_i, the spinners and stm_pan belong to the event thread, so the step runs there. A
		// step still queued when Stop is pressed does nothing.
		try {
		    SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			    if (status == SUSPEND) return;
			    // Wraps at the end: with tn 64 and fram_i 63, the next frame is 0.
			    if      (fram_i+1 >= tn) fram_i = 0;
			    else                     fram_i++;

			    set_show_frame_index(fram_i);
			}
		    });
		}
		catch (Exception e) {
		    // A failure in the event-thread step ends the animation thread.
		    throw new RuntimeException(e);
		}
		synchronized (this) {
		    try {
			// A timed wait rather than a sleep, so a notify from stop or destroy ends the pause at
			// once.
			wait(20);
		    }
		    catch (InterruptedException e) {
		    }
		}
	    }
	}
    }
    /**
     * Always leaves the thread suspended. A new thread is created only when none is running, so
     * Play (which sets GO) is what starts frames moving.
     */
    public void start() {
	status = SUSPEND;
	if (runner == null ||!runner.isAlive()) {
	    runner = new Runner();
	    runner.start();
	}
	else {
	    runner.notify();
	}
    }
    /**
     * Resets the button label and suspends the thread; a step already queued on the event thread
     * then returns without advancing.
     */
    public void stop() {
	but_play.setText("Play");
	synchronized(runner) {
	    status = SUSPEND;
	    runner.notify();
	}
    }
    /**
     * Sets TERMINATE and wakes the thread so its loop can see the new status and end.
     */
    public void destroy() {
	synchronized(runner) {
	    status = TERMINATE;
	    runner.notify();
	}
    }
}
