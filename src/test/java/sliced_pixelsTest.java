import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

// Runs the sketch as main() does, and uses it through keys, the file chooser and drops.
public class sliced_pixelsTest {

	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;
	/**
	 * One sketch is shared by every test, so each test waits for its own state rather than relying
	 * on what an earlier test left.
	 */
	static sliced_pixels sketch = new sliced_pixels();
	static File dir;

	// start: the start image, fitted to two thirds of the screen
	@BeforeClass
	public static void start() throws Exception {
		// The temporary folder is the sketch path, so saved PDFs land under it in outputs/pdf.
		dir = Files.createTempDirectory("sliced_pixels").toFile();
		PApplet.runSketch(new String[] { "--sketch-path=" + dir, "sliced_pixels" }, sketch);
		waitFor(() -> sketch.frameCount > 2);
		assertEquals("pc.jpg", sketch.sImg);
		// Integer division comes first: a 1920 pixel display allows 1920 / 3 * 2 = 1280.
		assertTrue(sketch.width <= sketch.displayWidth / 3 * 2 && sketch.height <= sketch.displayHeight / 3 * 2);
		assertEquals(sketch.img.get(5, 5), sketch.get(5, 5));
	}

	@Test
	public void nOpensAnImageFittedToWidthOrHeight() throws Exception {
		File wide = image("wide.png", GREEN, 900, 100), tall = image("tall.png", BLUE, 100, 900);
		choose(wide);
		waitFor(() -> sketch.sImg.equals(wide.getPath()) && slice() == GREEN);
		assertEquals(sketch.displayWidth / 3 * 2, sketch.width);
		choose(tall);
		waitFor(() -> sketch.sImg.equals(tall.getPath()) && slice() == BLUE);
		assertEquals(sketch.displayHeight / 3 * 2, sketch.height);
		choose(null);
		assertEquals(tall.getPath(), sketch.sImg);
	}

	@Test
	public void dropOpensAnImageFileAndNothingElse() throws Exception {
		File red = open("drop.png");
		waitFor(() -> slice() == RED);
		drop(new StringSelection("no file"));
		assertEquals(red.getPath(), sketch.sImg);
		File text = new File(dir, "drop.txt"), jpg = new File(dir, "drop.jpg");
		Files.write(text.toPath(), "no image".getBytes());
		// A file named .jpg that holds text must be refused just like the .txt file.
		Files.copy(text.toPath(), jpg.toPath());
		drop(files(text, jpg));
		assertEquals(red.getPath(), sketch.sImg);
		int frame = sketch.frameCount;
		// After the refused drops the sketch still draws the red image.
		waitFor(() -> sketch.frameCount > frame + 1 && slice() == RED);
	}

	@Test
	public void keysOneToFourChooseThePattern() throws Exception {
		open("pattern.png");
		press('4');
		waitFor(() -> sketch.treat == 3);
		press('3');
		waitFor(() -> sketch.treat == 2 && gap() == WHITE);
		press('1');
		waitFor(() -> sketch.treat == 0 && gap() == RED);
	}

	@Test
	public void plusAndMinusChangeTheCellSizeNotBelowTwo() throws Exception {
		// Nine presses reach the floor of 2 from any start of up to 11.
		for (int i = 0; i < 9; i++) {
			press('-');
		}
		waitFor(() -> sketch.cellsize == 2);
		press('+');
		waitFor(() -> sketch.cellsize == 3 && sketch.cols == sketch.w / 3 && sketch.rows == sketch.h / 3);
		for (int i = 0; i < 5; i++) {
			press('+');
		}
		waitFor(() -> sketch.cellsize == 8);
	}

	@Test
	public void bShowsTheOriginalBehindTheSlices() throws Exception {
		open("bg.png");
		press('3');
		waitFor(() -> sketch.treat == 2 && gap() == WHITE);
		press('b');
		waitFor(() -> sketch.showBg && gap() == RED);
		File tall = image("bg-tall.png", GREEN, 100, 900);
		// The 300 ms delay keeps the event thread busy after the drop; the background must still
		// follow the new image.
		drop(files(tall), 300);
		waitFor(() -> sketch.height == sketch.displayHeight / 3 * 2 && gap() == GREEN);
		press('b');
		waitFor(() -> !sketch.showBg && gap() == WHITE);
	}

	@Test
	public void spaceReloadsTheImage() throws Exception {
		File f = open("reload.png");
		// Overwrites the open file on disk, so only a reload from disk shows blue.
		image("reload.png", BLUE, 300, 200);
		press(' ');
		waitFor(() -> sketch.img.get(5, 5) == BLUE && slice() == BLUE);
		assertEquals(f.getPath(), sketch.sImg);
	}

	@Test
	public void pSavesOneFrameAsPdfNamedByDate() throws Exception {
		open("pdf.png");
		File pdfs = new File(dir, "outputs/pdf");
		press('p');
		waitFor(() -> pdfs.list() != null && pdfs.list().length == 1 && !sketch.record_PDF);
		int frame = sketch.frameCount;
		// Five more frames prove that p saves a single PDF rather than one per frame.
		waitFor(() -> sketch.frameCount > frame + 5);
		String[] saved = pdfs.list();
		assertEquals(1, saved.length);
		assertTrue(saved[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d--output\\.pdf"));
		// ISO-8859-1 maps each byte to one character, so length() is the file size in bytes.
		String pdf = new String(Files.readAllBytes(new File(pdfs, saved[0]).toPath()), "ISO-8859-1");
		assertTrue(pdf.startsWith("%PDF") && pdf.trim().endsWith("%%EOF") && pdf.length() > 10000);
	}

	// upper-left half of cell (2, 1): a gap with key 3, covered with key 1
	static int gap() {
		return sketch.get(2 * sketch.cellsize + 1, sketch.cellsize + 1);
	}

	// lower-right half of cell (1, 1): covered with keys 1 to 3
	static int slice() {
		// With cellsize 8 this reads pixel (14, 14); gap() reads (17, 9).
		return sketch.get(2 * sketch.cellsize - 2, 2 * sketch.cellsize - 2);
	}

	static File image(String name, int rgb, int w, int h) throws Exception {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, rgb);
		b.setRGB(0, 0, w, h, pixels, 0, w);
		File f = new File(dir, name);
		ImageIO.write(b, "png", f);
		return f;
	}

	static void press(char key) {
		// Posted with invokeLater, so the key is handled after this returns; callers wait for its
		// effect.
		EventQueue.invokeLater(() -> sketch.dispatchEvent(
				new KeyEvent(sketch, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, key)));
	}

	// answers the file chooser that n shows: opens f, or cancels for null
	static void choose(File f) throws Exception {
		press('n');
		JFileChooser[] dialog = new JFileChooser[1];
		// Keeps the chooser in dialog[0] as a side effect of the match, taking the dialog's first
		// content component as the chooser.
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog
				&& (dialog[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0)) != null));
		// answered only once the dialog waits, or the answer can be lost
		waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(
				s -> Arrays.stream(s).anyMatch(e -> e.getClassName().endsWith("WaitDispatchSupport"))));
		EventQueue.invokeAndWait(() -> {
			if (f == null) {
				dialog[0].cancelSelection();
			} else {
				dialog[0].setSelectedFile(f);
				dialog[0].approveSelection();
			}
		});
		int frame = sketch.frameCount;
		// Two more frames ensure draw has run with the chosen image.
		waitFor(() -> sketch.frameCount > frame + 1);
	}

	// drops a red image file on the window
	static File open(String name) throws Exception {
		File f = image(name, RED, 300, 200);
		drop(files(f));
		assertEquals(f.getPath(), sketch.sImg);
		return f;
	}

	static Transferable files(File... f) {
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				// Claims every flavor, but getTransferData always returns the file list.
				return true;
			}

			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(f);
			}
		};
	}

	// through the sketch's own DropTarget
	static void drop(Transferable t) throws Exception {
		drop(t, 0);
	}

	// and keeps the window busy for ms, as on a slow desktop
	static void drop(Transferable t, int ms) throws Exception {
		EventQueue.invokeAndWait(() -> {
			// Drop action and source actions 1 mean copy.
			sketch.dt.drop(new DropTargetDropEvent(sketch.dt.getDropTargetContext(), new Point(), 1, 1) {
				public Transferable getTransferable() {
					return t;
				}
			});
			sketch.delay(ms);
		});
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// Gives up after 400 polls of 50 ms, about 20 seconds, so a condition that never holds
			// fails the test instead of hanging it.
			assertTrue("timed out", i < 400);
			Thread.sleep(50);
		}
	}
}
