/*
 * Shows an undecorated 400x150 window with the owner's title in bold 18-point type, centered on
 * the screen. A one-shot Swing timer then disposes of it.
 */
package com.ralnoro.contentserver.jcrtree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The start-up window showing the owner's title; it closes itself after the given time unless the
 * owner disposes of it first.
 */
public class Splash extends JWindow
{
	private static final long serialVersionUID = 1L;

	public Splash(Frame owner, int ms)
	{
		super(owner);
		JLabel label = new JLabel(owner.getTitle(), SwingConstants.CENTER);
		label.setFont(new Font("Dialog", Font.BOLD, 18));
		label.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		getContentPane().add(label, BorderLayout.CENTER);
		setSize(new Dimension(400, 150));
		// A null argument centers the window on the screen rather than on the owner.
		setLocationRelativeTo(null);
		setVisible(true);
		// ms is in milliseconds. A Swing timer fires on the event dispatch thread, so dispose runs
		// there.
		Timer timer = new Timer(ms, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		// Without this the timer would go on firing every ms milliseconds.
		timer.setRepeats(false);
		timer.start();
	}
}
