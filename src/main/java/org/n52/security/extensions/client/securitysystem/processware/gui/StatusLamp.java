/*
 * Draws a filled circle of a fixed diameter whose color follows status: RED_STATUS, GREEN_STATUS
 * and YELLOW_STATUS give red, green and yellow, any other value gives black, and a black outline
 * is drawn on top. setStatus only stores the value and does not repaint, so the caller has to call
 * repaint to show the change.
 */
package org.n52.security.extensions.client.securitysystem.processware.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * StatusLamp.java
 *
 * Shows a red, green or yellow circle, according to value of status
 */
public class StatusLamp extends JPanel {
	
	private int status, size;
	
	/** shows red status light */
	public static final int RED_STATUS = -1;
	
	/** shows green status light */
	public static final int GREEN_STATUS = 1;
	
	/** shows yellow status light */
	public static final int YELLOW_STATUS = 0;
	

	public StatusLamp(int size, int status){
		this.size = size;
		this.status = status;
		this.setSize(size, size);
	}
	
	public void paint(Graphics g){
		super.paint(g);
		
		switch (this.status){
			case RED_STATUS:
				g.setColor(Color.RED);
				break;
			case GREEN_STATUS:
				g.setColor(Color.GREEN);
				break;
			case YELLOW_STATUS:
				g.setColor(Color.YELLOW);
				break;
			default:
				g.setColor(Color.BLACK);
				break;
		}
		// The circle starts at the panel's top-left corner and uses the diameter given to the
		// constructor, not the panel's current size.
		g.fillOval(0,0, size, size);
		
		g.setColor(Color.BLACK);
		g.drawOval(0, 0, size, size);		

	}
	
	public int getStatus(){
		return this.status;
	}
	
	public void setStatus(int status){
		this.status = status;
	}


	
	public static void main(String[] args){
		JFrame f = new JFrame();
		f.setBounds(100, 100, 100, 100);
		f.getContentPane().add(new StatusLamp(100, YELLOW_STATUS), BorderLayout.CENTER);
		f.setVisible(true);
	}
	
	
}
