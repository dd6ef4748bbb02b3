package Commodity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GoodsCellRecordTest {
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
}
