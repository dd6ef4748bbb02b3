/*
 * Holds one fetch routine and two parsers over StringUtil.StringBuilderSplit text. main requires
 * one argument, connects with a 500 ms connect timeout and closes the reader once the builder is
 * made. readPList_Json and readXQ each find the line holding the state marker, save the JSON after
 * its '=' to a file, then walk the text section by section, most searches starting at the end
 * index of the one before, printing what they find.
 */
package PaC;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the page given as the first argument, trims it and writes it out line by line to
 * ./d2.txt. The static readers below parse such a page from the JSON assigned to
 * window.__INITIAL_STATE__.
 */
public class URLDemo3 {
   	
   	 public static void main(String [] args) {
   	     // args[0] is read before the try, so running without an argument throws before any
   	     // connection is made.
   	     String strurl = args[0];// 网页地址
	 	 URL url = null;
        HttpURLConnection httpConn = null;  
        InputStream in = null;
        try{
			url = new URL(strurl);
			httpConn = (HttpURLConnection) url.openConnection();
			HttpURLConnection.setFollowRedirects(true);
			httpConn.setRequestMethod("GET");  
			httpConn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
			// Only connecting is limited to 500 ms; no read timeout is set, so reading the
			// response can wait indefinitely.
			httpConn.setConnectTimeout(500);
			in = httpConn.getInputStream();
			
	     	StringUtil.BufferedReaderFast brf =new StringUtil.BufferedReaderFast(new InputStreamReader(in,"UTF-8"));
	     	StringUtil.StringBuilderSplit sb = new StringUtil.StringBuilderSplit(brf);
	     	brf.close();
	     	
	     	sb.trim();
	     	
	     	int i=0;
	     	int n=0;
	     	int[] indexA = new int[6];
	     	
	     	sb.toLineFile("./d2.txt");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if(in!=null) in.close();
				if(httpConn!=null) httpConn.disconnect();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
   	 }
   	 static void readPList_Json(StringUtil.StringBuilderSplit sb){
   	     int i=0;
 	     int n=0;
	     // A negative result means the marker line was not found, and the method prints nothing.
	     if((i = sb.lineContain(i, 0, -1000, "window.__INITIAL_STATE__"))>=0){
	    	String s =sb.getJson(i, sb.indexOfLine(i,'='), -1);
	    	FileUtil.writeFile("d:\\Json.txt", s);
	    	int[] ia = sb.readBetweenIndex(i, "\"noticeDesc\":", "\",\"shopId\":");
	    	if(ia != null) System.err.println("店铺通知："+sb.getString(ia[0]+1, ia[1]));// 没有店铺通知时从行首找
	    	// Without a shop notice, the shop card search starts at index 0 instead of after the
	    	// notice.
	    	ia = sb.readBetweenIndex(i, ia == null ? 0 : ia[1], new String[]{"\"shopCard\":{","\"itemType\"","},"});
	    	System.out.println(sb.getString(ia[0]-1, ia[1]+1));
	    	// The card span is widened by one character on each side before the six named values
	    	// are read.
	    	String[] va =sb.getValueF(ia[0]-1, ia[1]+1, new String[]{"created_time","main_cate_name","shop_name","address","detailAddress","phone"});
	    	ia = sb.readBetweenIndex(i, "\"goodsList\":[", "}],");
	    	// The result is used as a flat array of start and end pairs, so the loop below takes
	    	// one product per two entries.
	    	ia = sb.readBetweenIndexAll(i, ia[0], ia[1]+1, new String[]{"{\"id\":","\"addTime\":","\"}"});
	    	System.out.println("所有商品的列表");
	    	for(int m=0,size = ia.length; m<size; m+=2){
	    		// Six is the length of {"id":, so the window reaches back over that marker when a
	    		// pair starts after it, and two past the pair end.
	    		int[] ia1 = sb.readBetweenIndex(i, ia[m]-6, ia[m+1]+2, "\"imgUrls\":[\"", "\"]");
	    		System.out.println("缩略图："+sb.getString(ia1[0], ia1[1]));
	    		// From the end of the image list to the product end, values are read with ':' as
	    		// separator.
	    		va =sb.getValueF(ia1[1], ia[m+1]+2, ':', new String[]{"goodsUrl","title","addTime"});
	    		System.out.println("url："+va[0]);
	    		System.out.println("题头："+va[1]+",日期: "+va[2]);
	    	}
		}
      }
	static void readXQ(StringUtil.StringBuilderSplit sb){
		int i=0;
		int n=0;
		// Unlike readPList_Json, the marker search begins at 700 rather than 0.
		if((i = sb.lineContain(700, 0, -1000, "window.__INITIAL_STATE__"))>=0){
			String s =sb.getJson(i, sb.indexOfLine(i,'='), -1);
			FileUtil.writeFile("d:\\Json.txt", s);
			int[] ia = sb.readBetweenIndex(i, "\"item_pic_url_list\":[", "],");
			// Without a preview list the method returns before reading details, colours, SKUs or
			// services.
			if(ia == null) {System.err.println("无预览图");return;}
			// unicodeToChar converts in place (ia[1] is then past the list), so both splits use its
			// one result.
			String[] sa = sb.split(ia[0], s = sb.unicodeToChar(ia[0],ia[1]) , ',');
			// The same converted text is split again with 38 and -1; sa and sa1 are printed side
			// by side under the same m.
			String[] sa1 = sb.split(ia[0], s , ',', 38, -1);
			System.out.println("预览图"+" 数量"+sa.length);
			for(int m=0,len=sa.length; m!=len; m++)
				System.out.println(m+":"+sa[m].substring(1, sa[m].length()-1)+"  "+sa[m].substring(37)+"  "+sa1[m]);
			
			ia = sb.readBetweenIndex(i, "\"folderName\":\"详情图\",\"folderContent\":[", "]},");
			// 没有详情图时跳过, 接着读颜色
			if(ia != null){
				// The end index becomes the start plus the converted text's length, since
				// converting in place can shorten the span.
				ia[1] = ia[0]+sb.unicodeToChar(ia[0], ia[1]).length();
				System.err.println(sb.getString(ia[0], ia[1]));
				ia = sb.readBetweenIndexAll(i, ia[0], ia[1], "\"https://", "\"}");
				System.out.println("详情图");
				for(int m=0,size = ia.length; m<size; m+=2)
					System.out.println(m/2+":["+ia[m]+"~"+ia[m+1]+"]"+(s=sb.getString(ia[m]-8, ia[m+1]))+"  "+s.substring(37));
			}
			
			// Each following search starts from the previous end index, so sections are expected
			// in this order: labelled values, colours, SKUs, services.
			ia = sb.readBetweenIndex(i, "[{\"label\":\"货号\",\"value\":\"", "\"");
			// The second label is looked for only within 100 characters after the first value.
			ia = sb.readBetweenIndex(i, ia[1], ia[1]+100, "{\"label\":\"上架\",\"value\":\"", "\"");
			
			System.out.println("颜色");
			ia = sb.readBetweenIndex(i, ia[1], "\"colors\":[", "],");
			ia = sb.readBetweenIndexAll(i, ia[0], ia[1], new String[]{"{\"name\":\"",",\"priceRange\"","\"}"});
			for(int m=0,size = ia.length; m<size; m+=2){
				System.out.println(m/2+":["+ia[m]+"~"+ia[m+1]+"]"+sb.getString(ia[m]-10, ia[m+1]+2));
				String[] va =sb.getValueF(ia[m]-10, ia[m+1]+2, new String[]{"name","priceRange"});
				// Colours whose name is longer than five characters are skipped.
				if(va[0].length()>5)continue;System.out.println(va[0]+","+va[1]);
				
			}
			
			ia = sb.readBetweenIndex(i, ia[1], "\"skus\":[", "],");
			System.out.println();
			// Ten is the length of {"color":", so ia[m]-10 reaches back to the opening brace when
			// a pair starts after that marker.
			ia = sb.readBetweenIndexAll(i, ia[0], ia[1], new String[]{"{\"color\":\"","\"max\":","}"});
			for(int m=0,size = ia.length; m<size; m+=2){
				System.out.println(m/2+": "+sb.getString(ia[m]-10, ia[m+1]+1));
				String[] va =sb.getValueF(ia[m]-10, ia[m+1]+1, new String[]{"color","size","price","count","max"});
				// As with colours, SKUs with a colour longer than five characters are skipped.
				if(va[0].length()>5)continue;
				System.out.println(va[0]+": 尺码 "+va[1]+",价格 "+va[2]+",最低起订量 "+va[3]+",最大订量"+va[4]);
				
			}
			
			ia = sb.readBetweenIndex(i, ia[1], "\"service\":[", "],");
			System.out.println("支持的服务:"+sb.getString(ia[0], ia[1]));
			
			// Only a positive line index counts here, and the shop link is read from the line
			// before it.
			if((i = sb.lineContain(270,100,100,"档口首页"))>0){
				ia = sb.readBetweenIndex(i-1, "\" href=\"/shop","\"");
				// Backing up five characters, the length of /shop, keeps that segment in the path
				// appended to the fixed host.
				s="https://gz.17zwd.com"+sb.getString(ia[0]-5, ia[1]);
				System.out.println("店铺:"+s);
			}
		}
	}
}
