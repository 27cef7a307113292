package com.mirara.util.jtwain.web;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Panel que muestra la última página escaneada a su tamaño.
 */
public class ImageDisplayPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private Image image;

    /**
     * Muestra la imagen; el panel toma su tamaño para que el scroll pane se desplace sobre ella.
     * @param image la página escaneada
     */
    public void setImage(Image image) {
        this.image = image;
        setPreferredSize(new Dimension(image.getWidth(this), image.getHeight(this)));
        revalidate();
        repaint();
    }

    /**
     * Dibuja la imagen en la esquina superior izquierda.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null)
            g.drawImage(image, 0, 0, this);
    }
}
