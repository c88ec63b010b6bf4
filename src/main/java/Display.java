import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The face of the bar: one turn of a round face, from the top and clockwise, with one mark for
 * each task of Metronome.taskList, placed by its time in the bar. The task being played is
 * highlighted.
 */
public class Display extends JPanel {
    /**
     * Both arrays are only ever replaced whole by UpdateFace, never changed in place.
     */
    private double[] position = new double[0];	// Part of the turn, 0 <= position < 1
    private int[] flag = new int[0];
    private volatile int playing = -1;	// Index of the task being played, -1 for none

    public Display() {
        setPreferredSize(new Dimension(160, 160));
    }

    // Takes the newly built bar from Metronome and repaints.
    public void UpdateFace() {
        int number = Metronome.taskNumber;
        double[] newPosition = new double[number];
        int[] newFlag = new int[number];
        for (int i = 0; i < number; i++) {
            // For example, timeInBar 500 in a 1500 ms bar gives 1/3 of the turn.
            newPosition[i] = Metronome.taskList[i].timeInBar / Metronome.barDuration;
            newFlag[i] = Metronome.taskList[i].mainFlag;
        }
        position = newPosition;
        flag = newFlag;
        // The old index could name a different task in the new bar, so no mark is highlighted
        // until the player reports again.
        playing = -1;
        repaint();
    }

    // Called from the player thread; repaint only queues the painting on the event thread.
    public void UpdateDisplay() {
        playing = Metronome.indexTask;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Each array is read once, so the loop keeps to one array even if UpdateFace swaps them
        // during painting.
        double[] position = this.position;
        int[] flag = this.flag;
        int centreX = getWidth() / 2;
        int centreY = getHeight() / 2;
        // At the preferred 160 px size the centre is 80 and the radius 68.
        int radius = Math.min(centreX, centreY) - 12;
        g.setColor(Color.LIGHT_GRAY);
        g.drawOval(centreX - radius, centreY - radius, 2 * radius, 2 * radius);
        for (int i = 0; i < position.length; i++) {
            // Zero is at the top and angles grow clockwise: position 0.25 gives x = centre +
            // radius, y = centre, the right side.
            double angle = 2 * Math.PI * position[i];
            int x = centreX + (int)Math.round(radius * Math.sin(angle));
            int y = centreY - (int)Math.round(radius * Math.cos(angle));
            int size;
            Color color;
            // 4 must be tested before > 4, which marks a 2nd click merged with a Main one.
            if (flag[i] == 4) {			// 2nd
                size = 12;
                color = Color.BLUE;
            } else if (flag[i] > 4) {	// Main and 2nd together
                size = 16;
                color = new Color(128, 0, 128);
            } else if (flag[i] == 1) {	// Main beat
                size = 14;
                color = Color.BLACK;
            } else {					// Main subdivision
                size = 8;
                color = Color.GRAY;
            }
            if (i == 0) {				// The first beat of the bar
                size += 6;
            }
            // Drawn before the mark, so a 4 px orange ring stays visible around it.
            if (i == playing) {
                g.setColor(Color.ORANGE);
                g.fillOval(x - size / 2 - 4, y - size / 2 - 4, size + 8, size + 8);
            }
            g.setColor(color);
            g.fillOval(x - size / 2, y - size / 2, size, size);
            if (i == 0) {
                g.setColor(Color.RED);
                g.drawOval(x - size / 2 - 1, y - size / 2 - 1, size + 1, size + 1);
            }
        }
    }
}
