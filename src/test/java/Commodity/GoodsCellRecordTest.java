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

	/** The product record that productInfor.txt holds reads back through set unchanged
	 *  (after its first read has filled the defaults; tL is the time of the last change). */
	@Test
	void productRecordReadsBack() {
		GoodsCell.ProductYifu p = new GoodsCell.ProductYifu(7, "2024新款女装韩版宽松连衣裙;a=b", "http://127.0.0.1:1/item/7", null, 1);
		p.setStylePrice("红色=128&蓝色=138.5");
		p.setPriceSell(15800);
		String first = readBack(p.getSet(null).toString());
		String second = readBack(first);
		assertEquals(first.replaceAll(";tL=[^;]*", ""), second.replaceAll(";tL=[^;]*", ""));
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
		assertEquals("s1/816/98001_1", GoodsCell.getSmallFileFirstPath("v1/816/98001_1-0_2f.jpg"));
		assertNull(GoodsCell.getInfo("v1/816/98001_0.jpg", 1));
		assertEquals("v1/816/98001_0.jpg", GoodsCell.putInfo("v1/816/98001_0.jpg", 1, "v1/816/98001_1.jpg"));
		Path a = Path.of(Config.savepath, "s1/816/98001_1-~~~~~~~~~~~_10.jpg"), b = Path.of(Config.savepath, "s1/816/98001_1-zzzzzzzzzzz_11.jpg");
		Files.createDirectories(a.getParent());
		Files.writeString(a, "a");
		Files.writeString(b, "b");
		assertNull(GoodsCell.searchSmallFile(Config.savepathFast, "v1/816/98001_1-0_2f.jpg"));
		assertFalse(Files.exists(a) || Files.exists(b));
	}
}
