package jy.sellist;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal list of names: OK, or a double-click on a name, closes it with that name; Cancel or
 * closing the window closes it with none.
 */
public class sellist_dialog extends JDialog implements ActionListener {
    private JList <String> list;
    private JButton ok_button;
    private String chosen = null;

    public sellist_dialog(JFrame owner, List <String> names, String title) {
	// Modal: setVisible(true) returns only after dispose, so callers read getValidatedText after
	// that.
	super(owner, title, true);
	list = new JList <String> (names.toArray(new String[0]));
	list.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
		    choose();
		}
	    }
	});
	ok_button = new JButton("OK");
	ok_button.addActionListener(this);
	JButton cancel_button = new JButton("Cancel");
	cancel_button.addActionListener(this);
	JPanel buttons = new JPanel();
	buttons.add(ok_button);
	buttons.add(cancel_button);
	add(new JScrollPane(list), BorderLayout.CENTER);
	add(buttons, BorderLayout.SOUTH);
	// Closing the window disposes it without setting chosen.
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == ok_button) {
	    choose();
	}
	else {
	    dispose();
	}
    }

    private void choose() {
	// With no name selected, OK gives null, the same as Cancel.
	chosen = list.getSelectedValue();
	dispose();
    }

    /** The name chosen, or null where none was. */
    public String getValidatedText() {
	return chosen;
    }
}
