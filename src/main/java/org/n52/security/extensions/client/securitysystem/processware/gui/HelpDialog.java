/*
 * Shows a fixed, read-only help text in a dialog. The constructor first builds the layout through
 * initComponents and then puts the text into the text area. The text area sits alone in a scroll
 * pane that fills a one-cell GridBagLayout, and pack sizes the dialog from that pane's padded
 * size.
 */
package org.n52.security.extensions.client.securitysystem.processware.gui;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a dialog with the Help Text 
 */
public class HelpDialog extends JDialog{	

    private JTextArea helpTextArea;
    private JScrollPane helpTextScrollpane;
    
    public HelpDialog(Frame parent, boolean modal){
    	super(parent, modal);
        // Must run before setText, because it creates helpTextArea, which is null until then.
        initComponents();
        
		// The text is fixed English and is not looked up through Constants.getLangProp like the
		// other dialogs' strings.
		String helpText =  "----------------------------------------------------------------------------\n"+
				"                              WSC Client Help                               \n"+
				"----------------------------------------------------------------------------\n"+
				"Welcome to the WSC Client help.\n\n"+
				"This help will guide you to use this client. First of all on the "+
				"top of this program you have a server selection box, where you "+ 
				"can  select or add new servers. \n"+
				"\nThe next step is to insert an adequate URL for the Security "+
				"Server at the inputfield that is specified for that usage.\n"+
				"\nNow you need to check if the Security Server URL you entered "+
				"was correct. If it appears to be correct, the status will "+ 
				"switch to valid and you may proceed entering you userdata. In "+
				"the connection Status Panel will an URL be displayed that "+ 
				"you'll need as connection for your mapping client. (Usually " +
				"it is http://localhost:1010/name_you_specified). In our case "+
				"there is only username and password left." +
				"Now enter the values, and click on the save button. After that"+ 
				" you are ready to connect your client to the URL the Program "+
				"wrote at check. ";
		
		helpTextArea.setText(helpText);
    }
    
    private void initComponents() {
        helpTextScrollpane = new JScrollPane();
        helpTextArea = new JTextArea();
        getContentPane().setLayout(new GridBagLayout());
        
        // Closing releases the dialog's native resources rather than only hiding it.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("WSC Help");
        
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 12));
        // No vertical scroll bar is ever offered; with word wrapping on, lines are broken at the
        // viewport width, so the padded size below is what makes the text visible.
        helpTextScrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        
        helpTextArea.setEditable(false);
        helpTextArea.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 13));
        helpTextArea.setLineWrap(true);
        helpTextArea.setWrapStyleWord(true);
        helpTextScrollpane.setViewportView(helpTextArea);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // The 352 and 336 pixels of internal padding are added to the scroll pane's size, which
        // decides the packed size of the dialog, since the pane is its only child.
        gridBagConstraints.ipadx = 352;
        gridBagConstraints.ipady = 336;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 1);
        getContentPane().add(helpTextScrollpane, gridBagConstraints);
        
        // pack has to come after the add, because it sizes the dialog from the constraints
        // registered above.
        pack();
    }
    
}
