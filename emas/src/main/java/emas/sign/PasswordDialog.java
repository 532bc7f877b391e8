/*
 * Modal Swing dialog that asks for a password and records whether the user confirmed or cancelled.
 * The OK button or Enter in the field sets selectedOption to OK; the Cancel button or Escape sets
 * it to CANCEL; then the dialog hides, which releases the caller blocked in setVisible(true). The
 * caller then reads getSelectedOption and getPassword. Closing through the window frame counts as
 * Cancel.
 */
package emas.sign;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

@SuppressWarnings("serial")
public class PasswordDialog extends JDialog implements ActionListener
{
	/**
	 * Set only when the OK button is clicked; getPassword reads the text field instead of this
	 * field.
	 */
	char[] password;
	public static final String OPTION_OK = "OK";
	public static final String OPTION_CANCEL = "CANCEL";
	private String selectedOption;

	public String getSelectedOption()
	{
		return selectedOption;
	}

	/**
	 * JPasswordField returns a fresh char array on each call, so the caller can clear it after
	 * use.
	 */
	public char[] getPassword()
	{
		return jPasswordField.getPassword();
	}

	// Constructor
	public PasswordDialog(JDialog jdEveDialog, String sMessage)
	{
		// Modal, so showing the dialog blocks the caller until one of the handlers hides it.
		super(jdEveDialog, sMessage, true);
		initComponents();
		this.setSize(328, 140);
		this.setLocationRelativeTo(jdEveDialog);
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				selectedOption = OPTION_CANCEL;
			}
		});
		jButtonOK.setActionCommand(OPTION_OK);
		jButtonOK.addActionListener(this);
		jButtonCancel.setActionCommand(OPTION_CANCEL);
		jButtonCancel.addActionListener(this);

		// actionPerformed matches neither branch for this command, so Enter is acted on through
		// CustomKeyListener.
		jPasswordField.setActionCommand("PASSWORD");
		jPasswordField.addActionListener(this);
		jPasswordField.addKeyListener(new CustomKeyListener());
	}

	private void initComponents()
	{
		// GEN-BEGIN:initComponents
		jLabelPassword = new JLabel();
		jPasswordField = new JPasswordField();
		jButtonOK = new JButton();
		jButtonCancel = new JButton();

		// With a null layout every component needs explicit bounds; the 328x140 size set in the
		// constructor fits them.
		getContentPane().setLayout(null);

		jLabelPassword.setFont(new Font("Tahoma", Font.BOLD, 10));
		jLabelPassword.setText("Enter Password");
		getContentPane().add(jLabelPassword);
		jLabelPassword.setBounds(10, 30, 100, 20);

		getContentPane().add(jPasswordField);
		jPasswordField.setBounds(120, 30, 170, 20);

		jButtonOK.setText("OK");
		// The OK button also has the dialog itself as a listener, added in the constructor, which
		// sets selectedOption and hides the dialog.
		jButtonOK.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonOKActionPerformed(evt);
			}
		});

		getContentPane().add(jButtonOK);
		jButtonOK.setBounds(120, 60, 70, 23);

		jButtonCancel.setText("Cancel");
		getContentPane().add(jButtonCancel);
		jButtonCancel.setBounds(190, 60, 100, 23);
		// GEN-END:initComponents

	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton jButtonCancel;
	private JButton jButtonOK;
	private JLabel jLabelPassword;
	private JPasswordField jPasswordField;
	// End of variables declaration//GEN-END:variables

	private void jButtonOKActionPerformed(ActionEvent evt)
	{
		this.password = jPasswordField.getPassword();
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		// Expects a non-null command; only the two button commands change state.
		if (cmd.equals(OPTION_OK))
		{
			selectedOption = OPTION_OK;
			setVisible(false);
		}
		else if (cmd.equals(OPTION_CANCEL))
		{
			selectedOption = OPTION_CANCEL;
			setVisible(false);
		}
	}

	class CustomKeyListener implements KeyListener
	{
		public void keyTyped(KeyEvent e)
		{
		}

		public void keyPressed(KeyEvent e)
		{

			// Enter counts as OK even when the field is empty.
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				selectedOption = OPTION_OK;
				System.out.println("selectedOption " + selectedOption);
				setVisible(false);
			}
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				selectedOption = OPTION_CANCEL;
				System.out.println("selectedOption " + selectedOption);
				setVisible(false);
			}
		}

		public void keyReleased(KeyEvent e)
		{

		}
	}

}
