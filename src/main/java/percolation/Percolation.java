package percolation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * This program shows an image that is made up of black and white squares.
 * The image can be clicked to search for connected blobs of white squares.
 * See the description of the buttons for more information.
 */
public class Percolation extends JPanel implements ActionListener {

   public static void main(String[] args) {
      JFrame window = new JFrame("Percolation");
      Percolation board = new Percolation();
      window.setContentPane(board);
      window.pack();
      window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers the window on the screen.
      window.setLocation( (screenSize.width - window.getWidth())/2,
              (screenSize.height - window.getHeight())/2 );
      window.setVisible(true);
   }

   private final static int COLOR_EMPTY = Color.BLACK.getRGB();
   private final static int COLOR_BLOB = Color.WHITE.getRGB();
   private final static int COLOR_MARKED = Color.RED.getRGB();

   private class Display extends JPanel {
      @Override
      protected void paintComponent(Graphics g) {
         // The image is scaled to the component's size, which gives the 128-pixel mini view one
         // pixel for every 16 image pixels across.
         g.drawImage(image,0,0,getWidth(),getHeight(),null);
      }
   }

   private double fillRatio = 0.59;  // Fraction of image that is filled by White initially.
   private Display display;
   private Display miniDisplay;
   private BufferedImage image;

   private JLabel message;

   private JButton refillButton;
   private JButton removeMarksButton;
   private JButton percolateButton;
   private JButton blobStatsButton;
   private JTextField fillRatioInput;

   private boolean dirty = false;  // True when the image contains marked (red) squares.

   public Percolation() {
      setLayout(new BorderLayout());
      image = new BufferedImage(2048, 2048, BufferedImage.TYPE_INT_ARGB);
      // Every pixel is set before display. All three colors are fully opaque ARGB values, so the
      // equality tests in this class hold only for pixels written with these constants.
      fill();
      display = new Display();  // The Display class is defined in this file.
      display.setPreferredSize( new Dimension(2048, 2048) );
      display.addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            // The display's preferred size equals the image size, so mouse coordinates are pixel
            // coordinates here.
            int c = image.getRGB(x,y);   // The RGB color of the square that was clicked.
            if (c == COLOR_EMPTY) {
               message.setText("Clicked a BLACK square -- No blob there!");
            }
            else if (c == COLOR_MARKED) {
               message.setText("Clicked a RED square -- Blob already marked!");
            }
            else { // Mark a white blob.
               int size = markBlob(x,y);
               message.setText("New blob of size " + size + " has been marked at ("
                                          + x + "," + y + ")");
               dirty = true; // Blob(s) have been marked.
               removeMarksButton.setEnabled(true);
               display.repaint();
               miniDisplay.repaint();
            }
         }
      });
      JScrollPane scroller = new JScrollPane(display);
      scroller.setPreferredSize( new Dimension(750,750) );
      add(scroller,BorderLayout.CENTER);
      message = new JLabel("Click the image, or use the controls!", SwingConstants.CENTER);
      message.setFont(new Font("Serif", Font.BOLD, 24));
      message.setForeground(new Color(180,0,0));
      message.setBorder(BorderFactory.createEmptyBorder(7,7,7,7));
      add(message, BorderLayout.SOUTH);
      Box controls = Box.createVerticalBox();
      add(controls, BorderLayout.EAST);
      controls.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
      JPanel fr = new JPanel();   // For setting the fill ratio.
      fr.add( new JLabel("Fill ratio:") );
      fillRatioInput = new JTextField( String.format("%1.3f",fillRatio), 7);
      fillRatioInput.addActionListener(this);
      fr.add(fillRatioInput);
      fr.setMaximumSize( fr.getPreferredSize() );
      fr.setAlignmentX(0);
      controls.add(fr);
      controls.add(Box.createVerticalStrut(7));
      refillButton = new JButton("New Data");  // Refills the image area with random black/white data.
      refillButton.addActionListener(this);
      controls.add(refillButton);
      removeMarksButton = new JButton("Remove Marks");  // Removes marks from marked (red) blobs, if any.
      removeMarksButton.addActionListener(this);
      removeMarksButton.setEnabled(false);
      controls.add(Box.createVerticalStrut(40));
      controls.add(removeMarksButton);
      percolateButton = new JButton("Percolate!");  // Tests whether a white blob reaches all the way from top to bottom.
      percolateButton.addActionListener(this);
      controls.add(Box.createVerticalStrut(40));
      controls.add(percolateButton);
      blobStatsButton = new JButton("Blob Stats");  // Finds average size S and neighborhood size N.
      blobStatsButton.addActionListener(this);
      controls.add(Box.createVerticalStrut(40));
      controls.add(blobStatsButton);
      miniDisplay = new Display();  // For displaying a 16-times-smaller view of the image.
      miniDisplay.setMinimumSize( new Dimension(128,128) );
      miniDisplay.setMaximumSize( new Dimension(128,128) );
      miniDisplay.setAlignmentX(0);
      controls.add(Box.createVerticalStrut(40));
      controls.add(miniDisplay);
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      Object src = evt.getSource();
      if (src == percolateButton) {
         // Marks must be gone before percolation() or blobStats() runs, since both treat red
         // squares as results of this run.
         if (dirty)
            clearMarks();
         percolation();
         display.repaint();
         miniDisplay.repaint();
         // The blobs just marked stay red until the next clear, so the remove button is enabled.
         dirty = true;
         removeMarksButton.setEnabled(true);
      }
      else if (src == removeMarksButton) {
         clearMarks();
         display.repaint();
         miniDisplay.repaint();
         message.setText("Any marked blobs have been unmarked.");
      }
      else if (src == blobStatsButton) {
         if (dirty)
            clearMarks();
         blobStats();
         display.repaint();
         miniDisplay.repaint();
         dirty = true;
         removeMarksButton.setEnabled(true);
      }
      else if (src == refillButton || src == fillRatioInput) {
         try {
            double x = Double.parseDouble( fillRatioInput.getText().trim() );
            // An out-of-range value goes to the same handler as bad text, which leaves fillRatio
            // and the image unchanged.
            if (x < 0 || x > 1)
               throw new NumberFormatException();
            fillRatio = x;
         }
         catch (NumberFormatException e) {
            message.setText("The Fill Ratio must be a number in the range 0.0 to 1.0.");
            fillRatioInput.selectAll();
            fillRatioInput.requestFocus();
            return;
         }
         fill();
         message.setText("Image has been filled with new data.");
         display.repaint();
         miniDisplay.repaint();
         dirty = false;
         removeMarksButton.setEnabled(false);
      }
   }

   /**
    * Fills the image with random white or black squares.
    * This will wipe out any marked (red) squares.
    * The probability that a square is white is given by the fillRatio.
    */
   private void fill() {
      for (int i = 0; i < 2048; i++)
         for (int j = 0; j < 2048; j++)
            if (Math.random() < fillRatio)
               image.setRGB(i,j,COLOR_BLOB);
            else
               image.setRGB(i,j,COLOR_EMPTY);
      // Only the flag is reset here; callers disable removeMarksButton themselves.
      dirty = false;
   }

   /**
    * Remove all marks from the image, turning marked (red) squares back to white.
    * Also, the 'dirty' and 'removeMarksButton' variable are reset.
    */
   private void clearMarks() {
      for (int i = 0; i < 2048; i++)
         for (int j = 0; j < 2048; j++)
            if (image.getRGB(i,j) == COLOR_MARKED)
               image.setRGB(i,j,COLOR_BLOB);
      dirty = false;
      removeMarksButton.setEnabled(false);
   }

   /**
    * Set a marked (color==COLOR_MARKED) flag on every point in the blob that contains
    * the point (x,y).  If (x,y) is not white, no blob is marked.
    * Returns the number of points that were marked.
    */
   private LinkedList<Point> queue = new LinkedList<Point>();  // See method, below.
   /**
    * Marks the 4-connected white blob containing (x,y) by a breadth-first walk and returns its
    * size. Each point is turned red before it is queued, so a point is queued at most once and the
    * count equals the blob's size exactly. The queue is a reused field and is cleared at the
    * start, so markBlob must not be called while another call is in progress.
    */
   private int markBlob(int x, int y) {
      int c = image.getRGB(x,y);
      if (c != COLOR_BLOB)
         return 0;  // No marked blob.
      int count = 0;
      // Follow a trail of points in the blob from (x,y) to all the neighbors.
      // New neighbors are added at the end of the list, and collected from the
      // beginning.
      queue.clear();
      queue.add( new Point(x,y) );
      image.setRGB(x,y,COLOR_MARKED);
      while ( ! queue.isEmpty() ) {
         // Counted on removal, so every marked point is counted once, including the starting
         // point.
         count++;
         Point p = queue.removeFirst();
         if (p.x > 0 && image.getRGB(p.x-1,p.y) == COLOR_BLOB) {
            image.setRGB(p.x-1,p.y,COLOR_MARKED);
            queue.addLast( new Point(p.x-1,p.y) );
         }
         // 2047 is the last index of the 2048-pixel image; these bounds must change with the image
         // size.
         if (p.x < 2047 && image.getRGB(p.x+1,p.y) == COLOR_BLOB) {
            image.setRGB(p.x+1,p.y,COLOR_MARKED);
            queue.addLast( new Point(p.x+1,p.y) );
         }
         if (p.y > 0 && image.getRGB(p.x,p.y-1) == COLOR_BLOB) {
            image.setRGB(p.x,p.y-1,COLOR_MARKED);
            queue.addLast( new Point(p.x,p.y-1) );
         }
         if (p.y < 2047 && image.getRGB(p.x,p.y+1) == COLOR_BLOB) {
            image.setRGB(p.x,p.y+1,COLOR_MARKED);
            queue.addLast( new Point(p.x,p.y+1) );
         }
      }
      return count;
   }

   /**
    * Search for a connected path from the top to the bottom of the image, through
    * white squares.  Every blob that touches the top row is marked, and the user
    * is informed via the message label whether a marked square reaches the bottom row.
    */
   private void percolation() {
      // A top-row point that is already red returns 0 right away, so a blob touching the top many
      // times is walked only once.
      for (int x = 0; x < 2048; x++) {
         markBlob(x,0);
      }
      for (int x = 0; x < 2048; x++) {
         // The callers clear earlier marks first; otherwise a clicked blob that reaches the bottom
         // would be reported as percolation.
         if (image.getRGB(x,2047) == COLOR_MARKED) {
            message.setText("We have percolation from top to bottom!");
            return;
         }
      }
      message.setText("No percolation!  No connection from top to bottom.");
   }

   /**
    * This method asks the Monte Carlo question: Given a random input image, what
    * blobs occur in it, and how many points are in the blobs?  A summary of
    * results is reported to the user via the message label.
    */
   private void blobStats() {
      int count = 0;
      double sum = 0;
      double sumSquares = 0;
      for (int y = 0; y < 2048; y++) {
         for (int x = 0; x < 2048; x++) {
            if ( image.getRGB(x,y) == COLOR_BLOB ) {
               // Marking the whole blob turns it red, so later points of the same blob fail the
               // white test and each blob is counted once.
               int size = markBlob(x,y);
               count++;
               sum += size;
               // The cast comes before multiplying because a blob can have up to 2048*2048 =
               // 4194304 points, and its square would overflow an int.
               sumSquares += (double) size * size;
            }
         }
      }
      if (count == 0) {
         message.setText("Can't fool me!  There are no blobs!");
      }
      else {
         double avg = sum / count;          // Average blob size.
         // This is the size-weighted mean, the sum of size squared over total white points. For
         // example, blobs of sizes 1 and 3 give sum = 4 and sumSquares = 1 + 9 = 10, so avg = 2
         // but neighborhood = 2.5.
         double avgNeighborhood = sumSquares / sum;  // Average size of the blob that contains a given white point.
         message.setText( String.format("Count = %d; Avg size = %1.2f; Avg neighborhood = %1.2f",
                  count, avg, avgNeighborhood) );
      }
   }

}
