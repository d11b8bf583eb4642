import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import processing.core.PApplet;
import processing.core.PImage;

public class sliced_pixels extends PApplet {

	// img Variables
	PImage img;
	PImage bg;

	int cellsize = 8;
	int cols, rows;

	String sImg = "pc.jpg";
	String sShown = sImg;

	int w, h;

	boolean showBg = false;
	int treat;

	int ani = 1;

	// Setup
	public void setup() {

		// get path
		println(sImg);

		// Dividing first keeps integers: 1920 / 3 * 2 = 1280.
		int wmax = displayWidth / 3 * 2;
		int hmax = displayHeight / 3 * 2;

		// load image, or keep the last one if the file is no readable image
		PImage last = img;
		img = loadImage(sImg);
		if (img == null || img.width < 1) {
			img = last;
			// Keeps sImg naming the image actually shown.
			sImg = sShown;
		}
		sShown = sImg;

		// resize image to fit screen
		float iRatio = (float) img.width / (float) img.height;
		float dRatio = (float) wmax / (float) hmax;
		// For a 1280x720 box (ratio 1.78), a 2000x1000 image (ratio 2) fits by width and becomes
		// 1280x640.
		if (iRatio / dRatio > 1) {
			// image ratio bigger then display image ratio
			// --> resize image from width
			img.resize(wmax, 0);
			w = wmax;
			h = img.height;

		} else {
			// image ratio not bigger then display image ratio
			// --> resize image from height
			img.resize(0, hmax);
			w = img.width;
			h = hmax;

		}

		// size (the sketch's own at once, or the next frame may take the old one)
		setSize(w, h);
		size(w, h);
		frame.setSize(w, h);

		// Truncates, so a partial cell at the right or bottom edge is not drawn.
		cols = w / cellsize;
		rows = h / cellsize;

		frameRate(25);
		loop();

	}

	// Draw
	public synchronized void draw() {

		// != compares references, so only the initial literal matches; the start image stays plain
		// until another file is loaded.
		if (showBg == false && sImg != "pc.jpg") {
			background(255);
		} else {
			// draw Background
			background(img);
		}

		if (sImg != "pc.jpg") {

			// begin save pdf
			record_PDF_start();

			// pixel array
			int pixelId = 0;

			for (int j = 0; j < rows; j++) {
				for (int i = 0; i < cols; i++) {

					int x = i * cellsize;
					int y = j * cellsize;

					// Samples the top-left pixel of each cell, indexed by the sketch width, which
					// setup sets to the image width.
					pixelId = x + y * width;
					// Skips any cell whose index would run past the pixel array.
					if (pixelId < img.pixels.length) {
						int matchingPixel = img.pixels[pixelId];

						// color map
						float r = red(matchingPixel);
						float g = green(matchingPixel);
						float b = blue(matchingPixel);

						// With steps at 1 colours pass unchanged; at 32, r = 100 would become
						// round(3.125) * 32 = 96.
						float steps = 1;
						fill(color(round(r / steps) * steps, round(g / steps) * steps,
								round(b / steps) * steps));

						// fill
						noStroke();

						if (treat == 0) {
							// The second triangle reaches into the next cell, up to x + 2 *
							// cellsize.
							triangle(x + cellsize, y, x + cellsize, y
									+ cellsize, x, y + cellsize);
							triangle(x + cellsize, y, x + cellsize, y
									+ cellsize, x + cellsize * 2, y);
						}
						if (treat == 1) {
							triangle(x + cellsize, y, x + cellsize, y
									+ cellsize, x, y + cellsize);
							// Treats 1 and 3 draw above their cell, so the first row partly falls
							// off the canvas.
							triangle(x, y, x, y - cellsize, x + cellsize, y
									- cellsize);
						}
						if (treat == 2) {
							triangle(x + cellsize, y, x + cellsize, y
									+ cellsize, x, y + cellsize);
						}
						if (treat == 3) {
							triangle(x + cellsize, y - cellsize, x, y, x, y
									- cellsize);
							triangle(x + cellsize, y - cellsize, x, y, x, y
									+ cellsize);
						}

					}
				}
			}

			// end pdf
			record_PDF_end();

		}
	}

	// string 10 to 09
	public String ten(int n) {
		// Pads single digits, so ten(3) gives "03".
		if (n < 10) {
			return "0" + Integer.toString(n);
		} else {
			return Integer.toString(n);
		}

	}

	// file drop AND key onPress
	// -----------------------------

	DropTarget dt = new DropTarget(this, new DropTargetListener() {

		public void dragEnter(DropTargetDragEvent event) {
			event.acceptDrag(DnDConstants.ACTION_COPY);
		}

		public void dragExit(DropTargetEvent event) {
		}

		public void dragOver(DropTargetDragEvent event) {
			event.acceptDrag(DnDConstants.ACTION_COPY);
		}

		public void dropActionChanged(DropTargetDragEvent event) {
		}

		public void drop(DropTargetDropEvent event) {
			event.acceptDrop(DnDConstants.ACTION_COPY);

			Transferable transferable = event.getTransferable();

			DataFlavor[] flavors = transferable.getTransferDataFlavors();

			for (int i = 0; i < flavors.length; i++) {
				try {

					Object data = transferable.getTransferData(flavors[i]);

					if (data instanceof List) {

						List listOfFiles = (List) data;
						for (int j = 0; j < listOfFiles.size(); j++) {

							Object file = listOfFiles.get(j);
							if (file instanceof File) {
								String path = ((File) file).getPath();
								// not in the middle of a frame
								synchronized (sliced_pixels.this) {
									// noLoop stops draw until setup's own loop() restarts it; each
									// dropped file reloads in turn, so the last one stays shown.
									noLoop();
									sImg = path;
									setup();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	});

	String image_path;

	public String chooseFile() {
		// On cancel the current path is returned, so setup reloads the same image.
		image_path = sImg;
		JFileChooser dialog = null;
		File file;
		// Get a file to open, so let's try
		try {
			// get the system look and feel (try to make dialog nicer)
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// create dialog
		dialog = new JFileChooser();
		int retval;
		retval = dialog.showOpenDialog(this);
		if (retval == JFileChooser.APPROVE_OPTION) {
			file = dialog.getSelectedFile();
			image_path = file.getPath();

		} else {
			println("Open command cancelled by user.");

		}

		return image_path;

	}

	boolean record_PDF;

	// Key pressed
	public void keyPressed() {
		// save variable
		println(key + ":" + PApplet.parseInt(key));
		int keyCode = PApplet.parseInt(key);

		// save pdf
		if (key == 'p') {
			record_PDF = true;
		}

		// refresh
		if (key == ' ') {
			noLoop();
			setup();
		}

		// new image

		if (key == 'n') {
			noLoop();
			sImg = chooseFile();
			setup();
		}

		// size up
		if (key == '+') {
			cellsize += 1;
			cols = w / cellsize;
			rows = h / cellsize;
		}
		// size down
		if (key == '-') {
			cellsize = cellsize - 1;
			// '+' has no upper bound; once cellsize exceeds w, cols is 0 and nothing is drawn.
			if (cellsize < 2) {
				cellsize = 2;
			}
			cols = w / cellsize;
			rows = h / cellsize;
		}
		// show background
		if (key == 'b') {
			if (showBg == true) {
				showBg = false;
			} else {
				showBg = true;
			}
		}

		if (keyCode > 48 && keyCode < 53) {
			treat = keyCode - 49;
			// keys 1 - 4 select treat 0 - 3
			println(treat);
		}

	}

	// begin record PDF
	public void record_PDF_start() {
		if (record_PDF) {
			frame.setTitle("Save PDF ...");
			int y, m, d, h, min, s;
			y = year();
			m = month();
			d = day();
			h = hour();
			min = minute();
			s = second();
			String d_output = y + "-" + ten(m) + "-" + ten(d) + "_" + ten(h)
					+ "." + ten(min) + "." + ten(s) + "--";
			noLoop();
			// Recording starts after background(), so the PDF holds only the cell shapes.
			beginRecord(PDF, "outputs/pdf/" + d_output + "output.pdf");
			frame.setTitle("FILE SAVED");
			delay(500);
			loop();
		}
	}

	// end record PDF
	public void record_PDF_end() {
		if (record_PDF) {
			endRecord();
			// Cleared so only this one frame is written to the PDF.
			record_PDF = false;
		}
	}

	static public void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "sliced_pixels" });
	}

}
