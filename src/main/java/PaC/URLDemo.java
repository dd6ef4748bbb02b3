/*
 * Fetches one item page over HTTP, loads the body into a StringBuilderSplit, and pulls fields out
 * of the page's embedded initial-state script by searching between literal markers. main opens the
 * connection, reads and trims the text, hands it to readXQ to print the item details, and then
 * writes the lines to a local file. Both readers first locate the line holding the state
 * assignment and scope later searches to it. The marker searches return start/end index pairs that
 * later steps chain from.
 */
package PaC;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import PaC.StringUtil.BufferedReaderFast;
import PaC.StringUtil.StringBuilderSplit;

public class URLDemo {
	/** 设置 site.base=主站地址[,图片地址] 时用它的主站地址 */
	static final String mainUrl = System.getProperty("site.base", "https://gz.17zwd.com").split(",")[0];
	public static void main(String[] args) {
		// The first command-line argument, if present, replaces the default item number in the
		// path.
		String strurl = mainUrl+"/item/"+(args.length>0?args[0]:"127266309")+"?";// 定义网页, 参数是商品编号
		URL url = null;
		HttpURLConnection httpConn=null;
		InputStream in=null;
		try {
			url = new URL(strurl);
			httpConn = (HttpURLConnection)url.openConnection();			// 打开URL连接
			// This setter is static and changes the default for every HttpURLConnection in the
			// JVM, not only httpConn.
			HttpURLConnection.setFollowRedirects(true);     			// 使用此类的默认值自动跟随重定向
			httpConn.setRequestMethod("GET");                			// 设置 URL 方法
			httpConn.setRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");  //设置 USER-AGENT
			in = httpConn.getInputStream();     							// 获得输入流
			// Decodes the body as UTF-8 regardless of any charset the server declares.
			BufferedReaderFast brf=new BufferedReaderFast(new InputStreamReader(in,"UTF-8")); //定义编码，防止输出乱码
			String line = null;
			Pattern pNovelTypes=Pattern.compile("<a href=\"https://gz.17zwd.com/item/.+left-image\">");
			// The whole body is read into sb here, which is why the reader can be closed on the
			// next line before any parsing.
			StringBuilderSplit sb = new StringBuilderSplit(brf);
			brf.close();
			sb.trim();
			int i=0,n=0,ia[]=new int[6];
			readXQ(sb);
			sb.toLineFile("d:\\d2.txt");
		}catch (MalformedURLException e) {  
			e.printStackTrace();  }
		catch (IOException e) {  
			e.printStackTrace();
		} finally {                    	// 断开连接，释放资源
			try{
				if(in!=null) in.close();
				if(httpConn!=null) httpConn.disconnect();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads a listing page's state: it writes the extracted JSON to a file, prints the shop notice
	 * and shop card fields, and then walks the goods list.
	 */
	static void readPList_Json(StringBuilderSplit sb){
		int i=0,n=0;
		// The marker line index is kept in i and passed to every later search; the JSON taken
		// after the '=' on that line is also written out.
		if((i = sb.lineContain(i,0,-1000,"window.__INITIAL_STATE__"))<0)return;
		String s = sb.getJson(i, sb.indexOfLine(i,'='),-1);
		FileUtil.writeFile("d:\\Json.txt", s);
		int[] ia = sb.readBetweenIndex(i,"\"noticeDesc\":","\",\"shopId\":");
		if(ia != null) System.err.println("店铺通知："+sb.getString(ia[0]+1,ia[1]));// 没有店铺通知时从行首找
		ia = sb.readBetweenIndex(i, ia == null ? 0 : ia[1],new String[]{"\"shopCard\":{","\"itemType\"","},"});
		System.out.println(sb.getString(ia[0]-1,ia[1]+1));
		String[] va = sb.getValueF(ia[0]-1,ia[1]+1,new String[]{"created_time","main_cate_name","shop_name","address","detailAddress","phone"});
		ia = sb.readBetweenIndex(i, "\"goodsList\":[", "}],");
		ia = sb.readBetweenIndexAll(i, ia[0], ia[1]+1,new String[]{"{\"id\":","\"addTime\":","\"}"});
		System.out.println("所有商品的列表");
		// readBetweenIndexAll yields a flat array of start/end pairs, so each goods entry spans
		// ia[m] to ia[m+1] and the loop steps by 2.
		for(int m=0, size=ia.length;m<size;m+=2){
			int[] ia1 = sb.readBetweenIndex(i,ia[m]-6,ia[m+1]+2,"\"imgUrls\":[\"","\"]");
			System.out.println("缩略图："+sb.getString(ia1[0],ia1[1]));
			va = sb.getValueF(ia1[1],ia[m+1]+2,':',new String[]{"goodsUrl","title","addTime"});
			System.out.println("url："+va[0]);
			System.out.println("题头："+va[1]+",日期: "+va[2]);
		}
	}
	/**
	 * Prints one item's details in page order. Searches after the detail images start from the end
	 * of the previous match (ia[1]), so the sections are expected to appear in that order.
	 */
	static void readXQ(StringBuilderSplit sb){
		int i=0,n=0;
		if((i = sb.lineContain(700,0,-1000,"window.__INITIAL_STATE__"))<0)return;
		String s = sb.getJson(i, sb.indexOfLine(i,'='),-1);
		FileUtil.writeFile("d:\\Json.txt", s);
		int[] ia = sb.readBetweenIndex(i, "\"item_pic_url_list\":[", "],");
		if(ia == null){
			System.err.println("无预览图");return;}
		// unicodeToChar converts in place (ia[1] is then past the list), so both splits use its
		// one result.
		String[] sa = sb.split(ia[0],s = sb.unicodeToChar(ia[0],ia[1]), ',');
		String[] sa1 = sb.split(ia[0],s, ',',38,-1);
		System.out.println("预览图 数量"+sa.length);
		String urlPreview; 
		// Each entry of sa still carries its surrounding quote characters, which substring(1,
		// length-1) strips.
		for(int m=0, len=sa.length;m!=len;m++){
			urlPreview =sa[m].substring(1,sa[m].length()-1); 
			System.out.println(m+":"+urlPreview+"  "+sa[m].substring(37)+"  "+sa1[m]);
		}
		ia = sb.readBetweenIndex(i, "\"folderName\":\"详情图\",\"folderContent\":[", "]},");
		// 没有详情图时跳过, 接着读颜色
		if(ia != null){
			// Converting the region in place changes its length, so its end is recomputed from the
			// start plus the length of the converted text.
			ia[1] = ia[0]+sb.unicodeToChar(ia[0],ia[1]).length();
			System.err.println(sb.getString(ia[0], ia[1]));
			ia = sb.readBetweenIndexAll(i, ia[0], ia[1],"\"https://","\"}");
			System.out.println("详情图");
			for(int m=0, size=ia.length;m<size;m+=2){
				System.out.println(m/2+":["+ia[m]+"~"+ia[m+1]+"]"+(s = sb.getString(ia[m]-8, ia[m+1]))+"  "+s.substring(37));
			}
		}
		ia = sb.readBetweenIndex(i,"[{\"label\":\"货号\",\"value\":\"", "\"");
		ia = sb.readBetweenIndex(i, ia[1],ia[1]+100,"{\"label\":\"上架\",\"value\":\"", "\"");
		System.out.println("颜色");
		ia = sb.readBetweenIndex(i, ia[1], "\"colors\":[", "],");
		ia = sb.readBetweenIndexAll(i, ia[0],ia[1],new String[]{"{\"name\":\"",",\"priceRange\"", "\"}"});
		for(int m=0, size=ia.length;m<size;m+=2){
			System.out.println(m/2+":["+ia[m]+"~"+ia[m+1]+"]"+sb.getString(ia[m]-10, ia[m+1]+2));
			String[] va = sb.getValueF(ia[m]-10,ia[m+1]+2,new String[]{"name","priceRange"});
			// Only entries whose name is at most 5 characters are printed; longer ones are
			// skipped, and the SKU loop below applies the same filter to the colour field.
			if(va[0].length()>5) continue;
			System.out.println(va[0]+","+va[1]);
		}
		ia = sb.readBetweenIndex(i, ia[1],"\"skus\":[", "],");
		System.out.println();
		ia = sb.readBetweenIndexAll(i, ia[0],ia[1],new String[]{"{\"color\":\"","\"max\":","}"});
		for(int m=0, size=ia.length;m<size;m+=2){
			System.out.println(m/2+": "+sb.getString(ia[m]-10, ia[m+1]+1));
			String[] va = sb.getValueF(ia[m]-10,ia[m+1]+1,new String[]{"color","size","price","count","max"});
			if(va[0].length()>5) continue;
			System.out.println(va[0]+": "+"尺码 "+va[1]+",价格 "+va[2]+",最低起订量 "+va[3]+",最大订量"+va[4]);
		}
		ia = sb.readBetweenIndex(i,ia[1], "\"service\":[","],");
		System.out.println("支持的服务:"+sb.getString(ia[0], ia[1]));
			// The shop link is found apart from the state line: i is reassigned to the line
			// holding the shop-home label, and the href is searched from the line before it.
			if((i = sb.lineContain(270,100,100,"档口首页"))>0){
			ia = sb.readBetweenIndex(i-1,"\" href=\"/shop", "\"");
			// Builds the absolute shop address by putting mainUrl in front of the path found in
			// the href.
			s=mainUrl+sb.getString(ia[0]-5,  ia[1]);
			System.out.println("店铺:"+s);
			}
		}
}
