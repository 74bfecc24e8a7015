import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SignPDF's main in its own JVM, as the jar does, on a two-page PDF (A4 portrait and
 * landscape), closes its dialog under the X display with xdotool, and reads the stamped pages back.
 */
class SignPDFTest {

	static final String FONT = "/usr/share/fonts/truetype/nanum/NanumGothic.ttf";

	@TempDir
	Path dir;
	String pdf, png;

	@BeforeEach
	void makeInput() throws IOException {
		pdf = dir.resolve("doc.pdf").toString();
		png = dir.resolve("sign.png").toString();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(PDRectangle.A4));
			doc.addPage(new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth())));
			doc.save(pdf);
		}
		BufferedImage sign = new BufferedImage(45, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 45; x++)
			for (int y = 0; y < 30; y++)
				sign.setRGB(x, y, 0xff0000);
		ImageIO.write(sign, "png", new File(png));
	}

	@Test
	void writerWithImage() throws Exception {
		assertEquals(0, run("서명 완료", "1", pdf, png, "홍길동", FONT));
		assertStamped("작성자 : 홍길동", true, true);
	}

	@Test
	void writerLabelOnly() throws Exception {
		assertEquals(0, run("서명 완료", "1", pdf, "홍길동", FONT));
		assertStamped("작성자 : 홍길동", true, false);
	}

	@Test
	void inspectorWithImage() throws Exception {
		assertEquals(0, run("점검 완료", "2", pdf, png, "김철수", FONT));
		assertStamped("점검자 : 김철수", false, true);
	}

	@Test
	void inspectorLabelOnly() throws Exception {
		assertEquals(0, run("점검 완료", "2", pdf, "김철수", FONT));
		assertStamped("점검자 : 김철수", false, false);
	}

	@Test
	void blankImagePathStampsLabelOnly() throws Exception {
		assertEquals(0, run("서명 완료", "1", pdf, " ", "홍길동", FONT));
		assertStamped("작성자 : 홍길동", true, false);
	}

	@Test
	void blankModeOrPdfTouchesNothing() throws Exception {
		byte[] before = Files.readAllBytes(Paths.get(pdf));
		assertEquals(0, run(null, " ", pdf, png, "홍길동", FONT));
		assertEquals(0, run(null, "1", " ", png, "홍길동", FONT));
		assertArrayEquals(before, Files.readAllBytes(Paths.get(pdf)));
	}

	/** Runs main with args and presses Return on the dialog titled title (none when null); gives the exit code. */
	static int run(String title, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "SignPDF"));
		command.addAll(List.of(args));
		Process program = new ProcessBuilder(command).inheritIO().start();
		Process search = null;
		try {
			if (title != null) {
				search = new ProcessBuilder("xdotool", "search", "--sync", "--name", "^" + title + "$").start();
				assertTrue(search.waitFor(30, SECONDS), "no dialog titled " + title);
				// The dialog may be mapped before it takes the keyboard focus, so Return is pressed until it closes.
				for (int i = 0; i < 60 && !program.waitFor(500, MILLISECONDS); i++)
					new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
			}
			assertTrue(program.waitFor(30, SECONDS), "SignPDF did not exit");
			return program.exitValue();
		} finally {
			program.destroyForcibly();
			if (search != null)
				search.destroyForcibly();
		}
	}

	/**
	 * Checks every page: the label alone as its text with its baseline at y 20, starting at x 20
	 * (writer) or ending at width - 75 (inspector); the red signature 45 points wide, 10 points after
	 * the writer label or at width - 65, or no image drawn and no red at all without one.
	 */
	void assertStamped(String label, boolean writer, boolean image) throws IOException {
		try (PDDocument doc = PDDocument.load(new File(pdf))) {
			assertEquals(2, doc.getNumberOfPages());
			for (int i = 0; i < 2; i++) {
				PDRectangle box = doc.getPage(i).getMediaBox();
				List<TextPosition> glyphs = glyphs(doc, i);
				StringBuilder text = new StringBuilder();
				glyphs.forEach(g -> text.append(g.getUnicode()));
				assertEquals(label, text.toString());
				TextPosition first = glyphs.get(0), last = glyphs.get(glyphs.size() - 1);
				float start = first.getXDirAdj(), end = last.getXDirAdj() + last.getWidthDirAdj();
				assertEquals(box.getHeight() - 20, first.getYDirAdj(), 0.5);
				if (writer)
					assertEquals(20, start, 0.5);
				else
					assertEquals(box.getWidth() - 75, end, 0.5);
				assertEquals(image ? 1 : 0, drawnXObjects(doc.getPage(i)));
				int[] red = redSpan(doc, i);
				if (!image) {
					assertNull(red);
					continue;
				}
				assertEquals(writer ? end + 10 : box.getWidth() - 65, red[0], 1.5);
				assertEquals(44, red[1] - red[0], 1.5);
			}
		}
	}

	static List<TextPosition> glyphs(PDDocument doc, int page) throws IOException {
		List<TextPosition> glyphs = new ArrayList<>();
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void processTextPosition(TextPosition glyph) {
				glyphs.add(glyph);
			}
		};
		stripper.setStartPage(page + 1);
		stripper.setEndPage(page + 1);
		stripper.getText(doc);
		return glyphs;
	}

	/** Counts the Do operators in the page's content: an image drawn, or a missing one named. */
	static long drawnXObjects(PDPage page) throws IOException {
		PDFStreamParser parser = new PDFStreamParser(page);
		parser.parse();
		return parser.getTokens().stream().filter(t -> t instanceof Operator && ((Operator) t).getName().equals("Do")).count();
	}

	/** The first and last x of red pixels on the rendered row 25 points above the bottom, or null. */
	static int[] redSpan(PDDocument doc, int page) throws IOException {
		BufferedImage image = new PDFRenderer(doc).renderImage(page);
		int y = image.getHeight() - 25, first = -1, last = -1;
		for (int x = 0; x < image.getWidth(); x++) {
			int rgb = image.getRGB(x, y);
			if ((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60 && (rgb & 0xff) < 60) {
				if (first < 0)
					first = x;
				last = x;
			}
		}
		return first < 0 ? null : new int[] { first, last };
	}
}
