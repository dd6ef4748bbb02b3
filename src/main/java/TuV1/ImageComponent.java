/*
 * Image helpers used for storing and matching pictures. Static methods read a file into an image
 * tagged with its byte length, scale it proportionally and compare 64-bit dHash values.
 * ImageFileInfo is a stateful reader and writer: read() decodes a file or URL and computes the
 * dHash, narrow()/narrowWidth() pick the image to write, and a write or rename then builds the
 * output name from that hash and the encoded length. Every read resets the recorded write results,
 * so the getters always describe the last write after the last read. MyCanvas and ImageGridJPanel
 * display the images.
 */
package TuV1;

import Commodity.Config;
import Commodity.GoodsCell;

import PaC.InterfacePub;
import PaC.NetLink;
import PaC.StringUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 图片的读取, 缩放, 写入, 相似度(dHash: 64位, 8行每行相邻9格的灰度比较).
 */
public class ImageComponent {

	/** 读取图片, 不是绝对路径的在 {@link Config#savepath} 下. 图片的属性"fileSize"是文件的字节数. 无法识别返回null */
	public static Image readImage(String file) throws IOException {
		// Relative names are joined to Config.savepath by plain concatenation, so savepath must
		// end with a separator.
		final File f = new File(file).isAbsolute() ? new File(file) : new File(Config.savepath + file);
		final BufferedImage im = ImageIO.read(f);
		if (im == null)
			return null;
		final Hashtable<String, Object> p = new Hashtable<>();
		p.put("fileSize", f.length());
		// Wraps the decoded raster in a new BufferedImage only to attach the property table, so
		// that getFileSize can read the length later.
		return new BufferedImage(im.getColorModel(), im.getRaster(), im.isAlphaPremultiplied(), p);
	}

	/** 同 readImage, 出错时返回null */
	public static Image readImageExc(String file) {
		if (file == null)
			return null;
		try {
			return readImage(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** readImage 读取时的文件字节数, 其他图片为0 */
	public static long getFileSize(Image im) {
		final Object o = im.getProperty("fileSize", null);
		// Images not made by readImage have no Long under this key, so they report 0.
		return o instanceof Long ? (Long) o : 0;
	}

	/** 按比例缩放(可放大)到 w*h 之内, 缩放后的宽高存入 whA. im是null时返回null, whA是0,0 */
	public static Image zoom(Image im, int w, int h, int[] whA) {
		if (im == null) {
			whA[0] = whA[1] = 0;
			return null;
		}
		final int wi = im.getWidth(null), hi = im.getHeight(null);
		// The smaller ratio keeps the whole image inside the box: 800x600 into 400x400 gives r =
		// 0.5 and 400x300.
		final double r = Math.min((double) w / wi, (double) h / hi);
		// Rounds to the nearest pixel and never goes below 1, so a very thin image still gives a
		// drawable size.
		whA[0] = Math.max(1, (int) (wi * r + .5));
		whA[1] = Math.max(1, (int) (hi * r + .5));
		// When the rounded size already equals the original, the same object is returned unscaled.
		return whA[0] == wi && whA[1] == hi ? im : scale(im, whA[0], whA[1]);
	}

	/** 画到 w*h 的RGB图上, 透明处为白色 */
	private static BufferedImage scale(Image im, int w, int h) {
		final BufferedImage r = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = r.createGraphics();
		// The white background fills transparent pixels, which lets this method also convert an
		// image to RGB at its own size without rescaling.
		g.drawImage(w == im.getWidth(null) && h == im.getHeight(null) ? im : im.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, Color.WHITE, null);
		g.dispose();
		return r;
	}

	/**
	 * 在 pfa[0..size) 可用(isUse)的文件中找与 dhashMainStr 最相似的, 相似度需 >= similarityMin.
	 * 文件名中没有dHash的, 读取 savepath+file 计算.
	 * @return 该文件 pfa[i].file, 没有时null
	 */
	public static String getAlike(String dhashMainStr, int similarityMin, GoodsCell.PreviewFileInfo[] pfa, int size, String savepath, GoodsCell.ProductYifu py) {
		// Matching uses the dHash encoded in file names where it is present and falls back to
		// decoding the file from disk.
		final long dhashMain = StringUtil.char64ToLong(dhashMainStr);
		String alike = null;
		// simMax starts at -1 so that with similarityMin 0 the first usable file is accepted; a
		// strict greater-than keeps the earlier file on ties.
		for (int i = 0, simMax = -1; i < size; ++i) {
			final GoodsCell.PreviewFileInfo pf = pfa[i];
			if (pf == null || !pf.isUse || pf.file == null)
				continue;
			final String s = ImageFileInfo.getDHashChar64_FromFileName(pf.file);
			long dhash;
			try {
				// A file that cannot be read is skipped rather than ending the search.
				dhash = s != null ? StringUtil.char64ToLong(s) : new ImageFileInfo().read(new File(savepath + pf.file)).getDHash();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			final int sim = ImageFileInfo.getSimilarity(dhashMain, dhash);
			if (sim >= similarityMin && sim > simMax) {
				simMax = sim;
				alike = pf.file;
			}
		}
		return alike;
	}

	/**
	 * 读取一张图片(文件或http网址), 可缩小, 再写为文件: 名字是 前部分+"-"+dHash(char64)+"_"+文件长度(16进制)+扩展名.
	 * 状态保存在对象里, 多线程使用时需同步.
	 */
	public static class ImageFileInfo {
		/**
		 * Fields describe the last read and the last write or rename; read() clears the write
		 * fields.
		 */
		private String srcFile, targetFile, resultFile, lastPartName;
		/** src 原图, image 要写入的图(原图或缩小的) */
		private BufferedImage src, image;
		private int srcWidth, srcHeight;
		private long dhash;

		/** 读取文件. 不是图片时 getSrcWidth()==0 */
		public ImageFileInfo read(File f) throws IOException {
			return read(f.toString(), ImageIO.read(f));
		}

		/** 读取文件或http开头的网址. 不是图片时 getSrcWidth()==0 */
		public ImageFileInfo read(String fileOrUrl) throws IOException {
			if (!fileOrUrl.startsWith("http"))
				return read(new File(fileOrUrl));
			final BufferedImage[] a = new BufferedImage[1];
			// The array gives the lambda a place to store the decoded image; any non-zero result
			// from urlGet is treated as a failure.
			if (NetLink.urlGet(fileOrUrl, in -> a[0] = ImageIO.read(in)) != 0)
				throw new IOException("读取网址失败 " + fileOrUrl);
			return read(fileOrUrl, a[0]);
		}

		/** 读取并 narrow(w, h) */
		public ImageFileInfo read(File f, int w, int h) throws IOException {
			read(f).narrow(w, h);
			return this;
		}

		/** 读取并 narrow(w, h) */
		public ImageFileInfo read(String fileOrUrl, int w, int h) throws IOException {
			read(fileOrUrl).narrow(w, h);
			return this;
		}

		private ImageFileInfo read(String file, BufferedImage im) {
			srcFile = file;
			src = image = im;
			// A source that is not a decodable image leaves width, height and dHash at 0 rather
			// than throwing.
			srcWidth = im == null ? 0 : im.getWidth();
			srcHeight = im == null ? 0 : im.getHeight();
			dhash = im == null ? 0 : dHash(im);
			// Clearing these means that a write from an earlier image is never reported for this
			// one.
			targetFile = resultFile = lastPartName = null;
			return this;
		}

		/** 原图大于 w*h 时, 按比例缩小到其内作为要写入的图. 返回是否缩小了 */
		public boolean narrow(int w, int h) {
			// Resetting to src first makes repeated narrow calls start from the original, not from
			// an earlier reduction.
			image = src;
			if (srcWidth <= w && srcHeight <= h)
				return false;
			image = (BufferedImage) zoom(src, w, h, new int[2]);
			return true;
		}

		/** 原图宽大于 w 时, 按比例缩小到宽w作为要写入的图 */
		public ImageFileInfo narrowWidth(int w) {
			// The height is computed in long before dividing: 1000x3000 narrowed to width 500
			// gives 500x1500.
			image = srcWidth <= w ? src : scale(src, w, Math.max(1, (int) ((long) srcHeight * w / srcWidth)));
			return this;
		}

		/** 写入 firstPath+lastPath+"-dHash_文件长度"+ext, ext如".jpg"决定格式. getLastPartName()是firstPath之后的部分 */
		public boolean writeAppend_ValueName_FileLen(String firstPath, String lastPath, String ext) throws IOException {
			// targetFile is set before the checks, so after a failure it still names the intended
			// path, without the hash part.
			targetFile = firstPath + lastPath + ext;
			resultFile = lastPartName = null;
			if (image == null)
				return false;
			final String format = ext.substring(ext.lastIndexOf('.') + 1);
			final ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 16);
			// jpg不能有透明通道, 写入前转为RGB
			if (!ImageIO.write("png".equalsIgnoreCase(format) || image.getType() == BufferedImage.TYPE_INT_RGB ? image : scale(image, image.getWidth(), image.getHeight()), format, out))
				return false;
			// The image is encoded in memory first because the name has to contain the encoded
			// byte count before anything is written to disk.
			final String name = lastPath + valueName(out.size()) + ext;
			final File f = new File(targetFile = firstPath + name);
			// Missing parent directories are created, so a new sub-path under firstPath works.
			f.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(f.toPath(), out.toByteArray());
			resultFile = targetFile;
			lastPartName = name;
			return true;
		}

		/** 写入 firstPath+"-dHash_文件长度"+ext. getLastPartName()是 {@link Config#savepathFast} 之后的部分 */
		public boolean writeAppend_ValueName_FileLen(String firstPath, String ext) throws IOException {
			if (!writeAppend_ValueName_FileLen("", firstPath, ext))
				return false;
			// With an empty firstPath the part name is the whole path, so the savepathFast prefix
			// is removed here when present.
			if (lastPartName.startsWith(Config.savepathFast))
				lastPartName = lastPartName.substring(Config.savepathFast.length());
			return true;
		}

		/** 把图片文件改名为 {@link Config#savepathFast}+firstName+"-dHash_文件长度"+原扩展名 */
		public void renameToAppend_ValueName_FileLen(File file, String firstName) throws IOException {
			// read() also sets dhash, which valueName below needs, and resets the earlier results.
			if (read(file).src == null)
				throw new IOException("不是图片 " + file);
			final String name = file.getName();
			// The original extension is kept from its last '.'; a name without a '.' is appended
			// whole.
			lastPartName = firstName + valueName(file.length()) + name.substring(Math.max(0, name.lastIndexOf('.')));
			targetFile = Config.savepathFast + lastPartName;
			// An existing file with the target name is overwritten.
			Files.move(file.toPath(), Paths.get(targetFile), StandardCopyOption.REPLACE_EXISTING);
			resultFile = targetFile;
		}

		private String valueName(long fileLen) {
			// Gives '-', the char64 form of dhash, '_' and the length in hex: a length of 300
			// appends "_12c".
			return new StringUtil.StringBuilderSimple(32).append('-').appendChar64(dhash).append('_').append(Long.toHexString(fileLen)).toString();
		}

		/** 文件名中第一个'-'之后到其后'.'之前最后一个'_'的dHash(char64里有'_'), 没有时null */
		public static String getDHashChar64_FromFileName(String file) {
			if (file == null)
				return null;
			// The search for '-' starts after the last '/' or '\', so dashes in directory names
			// are ignored.
			final int i = file.indexOf('-', Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1), k = file.indexOf('.', i + 1);
			// lastIndexOf picks the last '_' before the '.', because the hash itself may contain
			// '_'; for "a-X_Y_1f.jpg" it returns "X_Y".
			final int j = i < 0 ? -1 : file.lastIndexOf('_', k < 0 ? file.length() : k);
			return j <= i ? null : file.substring(i + 1, j);
		}

		/** 相似度0~100: 64位中相同位的百分比 */
		public static int getSimilarity(long dhash1, long dhash2) {
			// Integer arithmetic rounds down: 10 differing bits give 100 - 1000/64 = 100 - 15 =
			// 85; identical hashes give 100 and fully opposite ones 0.
			return 100 - Long.bitCount(dhash1 ^ dhash2) * 100 / 64;
		}

		/** 原图的dHash */
		public long getDHash() {
			return dhash;
		}

		public String getSrcFile() {
			return srcFile;
		}

		public int getSrcWidth() {
			return srcWidth;
		}

		public int getSrcHeight() {
			return srcHeight;
		}

		/** 最近一次要写入(或改名)的文件 */
		public String getTargetFile() {
			return targetFile;
		}

		/** 最近一次写入(或改名)成功的文件, 否则null */
		public String getResultFile() {
			return resultFile;
		}

		/** 最近一次写入(或改名)成功的文件去掉前部路径的部分 */
		public String getLastPartName() {
			return lastPartName;
		}
	}

	/** 9*8格的平均灰度, 每行相邻两格左边亮为1 */
	private static long dHash(BufferedImage im) {
		final int w = im.getWidth(), h = im.getHeight();
		final long[] sum = new long[72];
		final int[] n = new int[72];
		for (int y = 0; y < h; ++y)
			for (int x = 0; x < w; ++x) {
				// Maps each pixel to one cell of an 8-row by 9-column grid; row = y*8/h and column
				// = x*9/w, so every pixel falls in exactly one cell.
				final int rgb = im.getRGB(x, y), i = y * 8 / h * 9 + x * 9 / w;
				// Luminance with weights 0.299, 0.587 and 0.114 scaled by 1000, kept in long sums
				// to avoid overflow on large images.
				sum[i] += (rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114;
				++n[i];
			}
		long hash = 0;
		// Cells with i % 9 == 8 are the last column and have no right neighbour, leaving 8
		// comparisons per row, 64 bits in all; the first comparison ends up as the highest bit.
		for (int i = 0; i < 72; ++i)
			if (i % 9 != 8)
				hash = hash << 1 | (sum[i] * n[i + 1] > sum[i + 1] * n[i] ? 1 : 0);
		return hash;
	}

	/** 显示一张图片(按比例居中). 对象如商品, 其改变由 receiveNotify 通知 */
	@SuppressWarnings("serial")
	public static class MyCanvas extends JComponent implements InterfacePub.GetObjectInterface, InterfacePub.ListenInterface {
		private Object object;
		private Image image;

		/** 设置对象及图片, 并把监听从原对象移到新对象 */
		public void set(Object o, Image im) {
			// Called while object still holds the previous object, so the listener can be taken
			// off it before the field is replaced.
			changeObjectListen(o);
			object = o;
			image = im;
			repaint();
		}

		@Override
		public Object getObject() {
			return object;
		}

		/** obj是图片时改为显示它. 返回false: 不删除本监听 */
		@Override
		public boolean receiveNotify(String from, Object obj) {
			if (obj instanceof Image)
				image = (Image) obj;
			repaint();
			return false;
		}

		@Override
		protected void paintComponent(Graphics g) {
			// A local copy, since receiveNotify may replace the field while painting is under way.
			final Image im = image;
			if (im == null)
				return;
			final int w = getWidth(), h = getHeight(), wi = im.getWidth(this), hi = im.getHeight(this);
			// The same fit-inside ratio as zoom, centred by splitting the spare width and height
			// equally.
			final double r = Math.min((double) w / wi, (double) h / hi);
			g.drawImage(im, (int) (w - wi * r) / 2, (int) (h - hi * r) / 2, (int) (wi * r), (int) (hi * r), this);
		}
	}

	/** rows*cols 个 MyCanvas 的网格, 用 getComponent(i) 取得 */
	@SuppressWarnings("serial")
	public static class ImageGridJPanel extends JPanel {
		public ImageGridJPanel(int rows, int cols) {
			super(new GridLayout(rows, cols, 2, 2));
			// Fills the grid in order, with 2-pixel gaps between cells.
			for (int i = rows * cols; i-- > 0;)
				add(new MyCanvas());
		}
	}
}
