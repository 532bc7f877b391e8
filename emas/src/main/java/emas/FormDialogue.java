/*
 * A modal Swing dialog shows a passed-in string beside a text field and waits for the user. The
 * constructor builds the grid and calls setVisible(true), which blocks until actionPerformed hides
 * the dialog. Callers then read getValue: the typed text after Sign ME, or an empty string after
 * Cancel.
 */
package emas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FormDialogue extends JDialog
                             implements ActionListener
{
    /**
     * Only the two button branches overwrite this, so closing the window any other way leaves
     * "TEST".
     */
    private String strValue="TEST";

    JButton signButton=null;
    JButton cancelButton = null;
    JButton clButton = null;
    JTextField txtInput = new JTextField(10);
    JTextField text1 = new JTextField(10);
    JLabel labelV = new JLabel("INPUT");

    public FormDialogue(String strInput) {
		super(new JFrame("Value Selection"));
		setModal(true);

	        //Create a panel and add components to it.
	        JPanel panel = new JPanel(new GridLayout(4,3));
		JLabel labelI = new JLabel("Passed Value Is :");
		JLabel label1 = new JLabel("Selected Value");

		labelV.setText(strInput);

		signButton = new JButton("Sign ME");
		signButton.addActionListener(this);


		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);

		panel.add(labelI);
		panel.add(labelV);
		panel.add(label1);
		panel.add(text1);

		panel.add(signButton);
		panel.add(cancelButton);


      		setTitle("Value Return Dialog");

		setLocationRelativeTo(null);

	    	// Make window fit contents' preferred size
	    	getContentPane().add(panel,BorderLayout.CENTER);
	    	// Runs after setLocationRelativeTo, so the dialog opens at (50,50) rather than
	    	// centred.
	    	setLocation(50,50);
      		setPreferredSize(new Dimension(600,400));
      		pack();
      		// Since the dialog is modal, this blocks until a button hides it, and the constructor
      		// returns only then.
      		setVisible(true);

		}

	public String getValue() {
		return strValue;
		}


    //ACTION LISTENER FORWARDING
    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by reference to the event source.
        if (signButton == e.getSource()) {
	    System.err.println("User chose yes.");
	    strValue=text1.getText();
            setVisible(false);
        } else if (cancelButton == e.getSource()) {
            System.err.println("User chose no.");
	    strValue= "";
            setVisible(false);
        }
    }



      public static void main(String[] argv) {
        System.out.println("CALLING");
	    // Returns only after the dialog is dismissed, so getValue below sees the user's choice.
	    FormDialogue tester = new   FormDialogue("TESThhhhh");
	System.out.println("FINISHED");
	System.out.println("Returned Value Is" + tester.getValue());
      }
}
