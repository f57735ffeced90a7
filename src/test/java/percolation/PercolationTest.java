/*
 * Tests the Percolation panel headless by reaching its controls through the Swing component tree
 * and its private image by reflection. Each test gets a fresh board from setUp, which also picks
 * out the fill-ratio field, the scroll pane's view and a message label. Tests paint pixels
 * straight into the image, then fire mouse presses or button clicks and check the label text and
 * pixel colours. Most start with newData("0"), which the tests expect to turn every pixel black,
 * so a few white pixels form blobs of known size.
 */
package percolation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the panel that main() puts in the window through its own controls, headless.
 */
class PercolationTest {

   private static final int BLACK = Color.BLACK.getRGB();
   private static final int WHITE = Color.WHITE.getRGB();
   private static final int RED = Color.RED.getRGB();
   private static final String BAD_RATIO = "The Fill Ratio must be a number in the range 0.0 to 1.0.";

   private Percolation board;
   private BufferedImage image;
   private JTextField fillRatio;
   private JLabel message;
   private JComponent display;

   @BeforeEach
   void setUp() throws Exception {
      board = new Percolation();
      // The reflected field holds the board's own image object, so pixels the tests set are the
      // ones the board reads.
      Field field = Percolation.class.getDeclaredField("image");
      field.setAccessible(true);
      image = (BufferedImage) field.get(board);
      fillRatio = find(JTextField.class).get(0);
      // Mouse events go to the scroll pane's viewed component, not to the scroll pane itself.
      display = (JComponent) find(JScrollPane.class).get(0).getViewport().getView();
      // Only direct children are checked, and a later JLabel overwrites an earlier one, so the
      // last label wins.
      for (Component c : board.getComponents())
         if (c instanceof JLabel)
            message = (JLabel) c;
   }

   @Test
   void startsWithRatioAndGreeting() {
      assertEquals("0.590", fillRatio.getText());
      assertEquals("Click the image, or use the controls!", message.getText());
      assertFalse(button("Remove Marks").isEnabled());
   }

   @Test
   void clickReportsBlackNewBlobAndRedSquares() {
      newData("0");
      // (10,10)-(11,10) are side by side and (11,10)-(11,11) are one above the other, giving one
      // blob of 3.
      white(10, 10, 11, 10, 11, 11);
      click(5, 5);
      assertEquals("Clicked a BLACK square -- No blob there!", message.getText());
      click(10, 10);
      assertEquals("New blob of size 3 has been marked at (10,10)", message.getText());
      assertTrue(button("Remove Marks").isEnabled());
      // The click was at (10,10), so a red (11,11) shows the mark spread through the connected
      // squares.
      assertEquals(RED, image.getRGB(11, 11));
      click(11, 10);
      assertEquals("Clicked a RED square -- Blob already marked!", message.getText());
   }

   @Test
   void fillRatioRefillsOnlyForNumbersFromZeroToOne() {
      newData("0");
      assertEquals("Image has been filled with new data.", message.getText());
      assertAll(BLACK);
      fillRatio.setText("1");
      fillRatio.postActionEvent();
      assertEquals("Image has been filled with new data.", message.getText());
      assertAll(WHITE);
      // "abc" is not a number and 1.5 is above 1.0; the image staying white shows a rejected ratio
      // leaves the last fill in place.
      for (String bad : new String[] { "abc", "1.5" }) {
         newData(bad);
         assertEquals(BAD_RATIO, message.getText());
         assertAll(WHITE);
      }
   }

   @Test
   void removeMarksTurnsRedBackToWhite() {
      newData("0");
      white(10, 10, 11, 10, 11, 11);
      click(10, 10);
      button("Remove Marks").doClick();
      assertEquals("Any marked blobs have been unmarked.", message.getText());
      assertFalse(button("Remove Marks").isEnabled());
      assertEquals(WHITE, image.getRGB(11, 11));
      click(10, 10);
      assertEquals("New blob of size 3 has been marked at (10,10)", message.getText());
   }

   @Test
   void percolateNeedsABlobFromTopToBottom() {
      newData("1");
      button("Percolate!").doClick();
      assertEquals("We have percolation from top to bottom!", message.getText());
      newData("0");
      // A white column at x=5 from y=1000 down to 2047 touches the bottom row but not the top, so
      // even after marking it there is no percolation.
      for (int y = 1000; y < 2048; y++)
         white(5, y);
      click(5, 2047);
      button("Percolate!").doClick();
      assertEquals("No percolation!  No connection from top to bottom.", message.getText());
   }

   @Test
   void blobStatsCountsSizesAndNeighborhoods() {
      newData("0");
      // (0,0) is a lone blob of 1 and the three squares on row 10 form a blob of 3, so the count
      // is 2 and the average size is (1+3)/2 = 2.00.
      white(0, 0, 10, 10, 11, 10, 12, 10);
      button("Blob Stats").doClick();
      assertEquals("Count = 2; Avg size = 2.00; Avg neighborhood = 2.50", message.getText());
      newData("0");
      button("Blob Stats").doClick();
      assertEquals("Can't fool me!  There are no blobs!", message.getText());
   }

   private void newData(String ratio) {
      fillRatio.setText(ratio);
      button("New Data").doClick();
   }

   /** Paints the squares at the given x,y pairs white. */
   private void white(int... xy) {
      // Arguments are read as x,y pairs; an odd count throws ArrayIndexOutOfBoundsException on the
      // last x.
      for (int i = 0; i < xy.length; i += 2)
         image.setRGB(xy[i], xy[i + 1], WHITE);
   }

   private void click(int x, int y) {
      // Listeners are called directly, without the event queue, so the board reacts before click
      // returns; x and y are the same numbers used as image pixel coordinates.
      MouseEvent e = new MouseEvent(display, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
            0, x, y, 1, false, MouseEvent.BUTTON1);
      for (MouseListener l : display.getMouseListeners())
         l.mousePressed(e);
   }

   private void assertAll(int color) {
      for (int rgb : image.getRGB(0, 0, 2048, 2048, null, 0, 2048))
         assertEquals(color, rgb);
   }

   private JButton button(String text) {
      for (JButton b : find(JButton.class))
         if (b.getText().equals(text))
            return b;
      // Throwing AssertionError makes a renamed or missing button fail the test rather than return
      // null.
      throw new AssertionError("No button " + text);
   }

   private <T> List<T> find(Class<T> type) {
      List<T> found = new ArrayList<>();
      collect(board, type, found);
      return found;
   }

   /**
    * The walk is depth-first with each parent before its children, so get(0) in setUp is the first
    * match in that order.
    */
   private static <T> void collect(Container parent, Class<T> type, List<T> found) {
      for (Component c : parent.getComponents()) {
         if (type.isInstance(c))
            found.add(type.cast(c));
         if (c instanceof Container)
            collect((Container) c, type, found);
      }
   }
}
