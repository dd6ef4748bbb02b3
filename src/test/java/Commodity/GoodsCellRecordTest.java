/*
 * Checks how product records and their picture files survive round trips. Records are written by
 * getSet and read back by set. Pictures are real PNG files made by image, stored under
 * Config.savepath through ImageFileInfo, and passed around by their short names. The picture tests
 * use only product numbers 98001 and 98002, and clean removes their files once all tests have run,
 * so the tests do not depend on each other's order.
 */
package Commodity;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import PaC.StringUtil;
import TuV1.ImageComponent;

class GoodsCellRecordTest {
	/**
	 * NP and NP + 1 are the only product numbers the picture tests use, so the name pattern in
	 * clean matches exactly their files.
	 */
	static final int NP = 98001; // pictures under v0/280, s0/280, v1/816, s1/816 of Config.savepath

	@AfterAll
	static void clean() {
		for (String d : new String[] {"v0/280", "s0/280", "v1/816", "s1/816"}) {
			File dir = new File(Config.savepath, d);
			for (File f : dir.exists() ? dir.listFiles() : new File[0])
				if (f.getName().matches("t?9800[12][-_].*")) f.delete();
			dir.delete(); // these two only when empty
			dir.getParentFile().delete();
		}
	}

	/** A w*h picture written by the program's ImageFileInfo under Config.savepath; returns its short name. */
	static String image(String first, int w, int h) throws Exception {
		// The temporary PNG exists only to be read into ImageFileInfo; the stored copy is written
		// under Config.savepath, and the temporary one is then deleted.
		File f = File.createTempFile("pic", ".png");
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Fills the middle third of the width, so the picture is not one flat colour.
		im.getGraphics().fillRect(w / 3, 0, w / 3, h);
		ImageIO.write(im, "png", f);
		ImageComponent.ImageFileInfo ii = new ImageComponent.ImageFileInfo().read(f);
		ii.writeAppend_ValueName_FileLen(Config.savepath, first, ".jpg");
		f.delete();
		// The returned name is relative to Config.savepath, which callers prepend when they need a
		// full path.
		return ii.getLastPartName();
	}

	/** The product record that productInfor.txt holds reads back through set unchanged
	 *  (after its first read has filled the defaults; tL is the time of the last change). */
	@Test
	void productRecordReadsBack() {
		GoodsCell.ProductYifu p = new GoodsCell.ProductYifu(7, "2024新款女装韩版宽松连衣裙;a=b", "http://127.0.0.1:1/item/7", null, 1);
		p.setStylePrice("红色=128&蓝色=138.5");
		p.setPriceSell(15800);
		// The first read fills defaults that the fresh object lacked, so only the second round
		// trip has to be stable. tL is stripped from both because it records a time of change.
		String first = readBack(p.getSet(null).toString());
		String second = readBack(first);
		assertEquals(first.replaceAll(";tL=[^;]*", ""), second.replaceAll(";tL=[^;]*", ""));
		// pS=3db8 is the selling price 15800 written in hex.
		assertTrue(second.contains("2024新款女装韩版宽松连衣裙") && second.contains("红色") && second.contains(";pS=3db8;"), second);
	}
	static String readBack(String record) {
		GoodsCell.ProductYifu q = new GoodsCell.ProductYifu();
		assertTrue(q.set(record, null), record);
		return q.getSet(null).toString();
	}

	/** Short picture names: the thumbnail path of a preview, entry 1 of a one-entry list,
	 *  and a thumbnail search whose candidates are all unlike the preview. */
	@Test
	void shortNamesOneEntryListsAndThumbnailSearch() throws Exception {
		// The thumbnail base drops everything from the '-' on and swaps the v of the folder for s.
		assertEquals("s1/816/98001_1", GoodsCell.getSmallFileFirstPath("v1/816/98001_1-0_2f.jpg"));
		// The list holds one entry, at index 0, so index 1 is past its end: getInfo gives null,
		// and putInfo returns the list unchanged.
		assertNull(GoodsCell.getInfo("v1/816/98001_0.jpg", 1));
		assertEquals("v1/816/98001_0.jpg", GoodsCell.putInfo("v1/816/98001_0.jpg", 1, "v1/816/98001_1.jpg"));
		Path a = Path.of(Config.savepath, "s1/816/98001_1-~~~~~~~~~~~_10.jpg"), b = Path.of(Config.savepath, "s1/816/98001_1-zzzzzzzzzzz_11.jpg");
		Files.createDirectories(a.getParent());
		Files.writeString(a, "a");
		Files.writeString(b, "b");
		// Neither candidate matches the preview, so the search returns null, and both candidate
		// files must be gone afterwards.
		assertNull(GoodsCell.searchSmallFile(Config.savepathFast, "v1/816/98001_1-0_2f.jpg"));
		assertFalse(Files.exists(a) || Files.exists(b));
	}

	/** The main preview set again with its own files, or from the same picture, keeps them; a backup that is
	 *  not a picture is not restored. */
	@Test
	void mainPreviewSetAgainAndUnreadableBackup() throws Exception {
		GoodsCell.ProductYifu p = new GoodsCell.ProductYifu(NP, "连衣裙", "98001.htm", null, 1);
		String main = image(Config.getMainPreviewFileFirst(NP), 300, 300), small = image("s0/280/t" + NP, 200, 200);
		p.setPreviewMainFileInfo(main, null, small, 0, 0, "test");
		// Passing null for the main file, and then for the small file, must keep the file already
		// stored.
		p.setPreviewMainFileInfo(null, null, small, 0, 0, "test");
		p.setPreviewMainFileInfo(main, null, null, 0, 0, "test");
		assertTrue(GoodsCell.isFileExists(main) && GoodsCell.isFileExists(small));
		// mF holds the main file followed by +s= and the small file.
		assertEquals(main + "+s=" + small, GoodsCell.ProductYifu.readInfo(p.getSet(), "mF"));
		// A backup next to the main file that cannot be read as a picture, so restoreMainPreview
		// must return false.
		Files.writeString(Path.of(Config.savepath + main + ".backUp-x.jpg"), "not a picture");
		assertFalse(p.restoreMainPreview());
		// the same preview chosen twice as the main picture
		String pv = Config.savepath + image(Config.getPreviewFileFirst(NP, 0), 400, 300);
		assertTrue(p.setMainPreview(pv) && p.setMainPreview(pv));
		String mF = GoodsCell.ProductYifu.readInfo(p.getSet(), "mF");
		assertTrue(GoodsCell.isFileExists(mF.split("\\+")[0]) && GoodsCell.isFileExists(StringUtil.getValue(mF, '+', '=', "s")), mF);
	}

	/** A record with more previews than the 120 shared slots loads, and a low-resolution main preview
	 *  is replaced by the closest preview. */
	@Test
	void moreThan120Previews() throws Exception {
		String main = image(Config.getMainPreviewFileFirst(NP + 1), 300, 300), small = image("s0/280/t" + (NP + 1), 200, 200);
		String hash = ImageComponent.ImageFileInfo.getDHashChar64_FromFileName(main);
		StringBuilder pF = new StringBuilder();
		// 121 entries, one more than the 120 slots, each carrying the main picture's own hash in
		// its name.
		for (int i = 0; i < 121; ++i)
			pF.append(Config.getPreviewFileFirst(NP + 1, i)).append('-').append(hash).append("_1.jpg,");
		String set = new GoodsCell.ProductYifu(NP + 1, "连衣裙", "98002.htm", null, 1).getSet(null).toString();
		set = StringUtil.putKeyValue(set, ';', '=', "mF", main + "+s=" + small);
		GoodsCell.ProductYifu p = new GoodsCell.ProductYifu();
		assertTrue(p.set(StringUtil.putKeyValue(set, ';', '=', "pF", pF.toString()), null));
		assertEquals(120, p.previewFileA().length);
		// The 300x300 main preview is replaced by the first preview entry.
		assertEquals(pF.substring(0, pF.indexOf(",")), p.getMainPreviewHighResolFile());
	}
}
