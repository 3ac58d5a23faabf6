/*
 * A GridBagLayout that also adds components to the container it was created for. addComponent
 * builds the constraints, registers them for the component and inserts it, going through the
 * content pane for a JFrame or JDialog target. The caller must still install the layout on that
 * container or its content pane with setLayout.
 */
package org.n52.security.extensions.client.securitysystem.processware.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * LayoutManager used by GUI.
 *
 */
public class MyGridBagLayout extends GridBagLayout{

	/** the target where all the layout is facing */
	private Container target;

	
	public MyGridBagLayout(Container target){
		super();
		
		this.target = target;
	}
	
	
	public void addComponent(Component c, int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty){
		// Defaults: anchor PAGE_START, horizontal fill, one-pixel insets on every side, and no
		// internal padding.
		this.addComponent(c, gridx, gridy, gridwidth, gridheight, weightx, weighty, GridBagConstraints.PAGE_START, 
				GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0);
	}
	
	public void addComponent(Component c, int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, 
							int anchor, int fill, Insets insets, int padx, int pady){
		GridBagConstraints componentGBC = new GridBagConstraints(gridx, gridy, 
				gridwidth, gridheight, weightx, weighty, anchor, fill, insets, padx, pady);
		
		setConstraints(c, componentGBC);
		// Frame and dialog targets get the component in their content pane, which is where
		// PreferencesDialog installs this layout.
		if(target instanceof JFrame){
			((JFrame)target).getContentPane().add(c);
		}
		else if(target instanceof JDialog){
			((JDialog)target).getContentPane().add(c);
		}
		else{
			target.add(c);
		}
		
	}
	
}
