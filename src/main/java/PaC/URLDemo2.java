/*
 * Crawls listing pages with five worker threads that share static state: a FIFO queue of waiting
 * URLs, a set of finished URLs and a set of detail URLs already read. main seeds the queue with
 * one listing page and starts the workers. Each worker takes URLs through the synchronized geturl,
 * scans the page line by line for product anchors, downloads each product image, reads the detail
 * page and creates a folder under savepath named after the title. Idle workers wait on obj; a
 * worker that finishes a page wakes one waiter if work remains, otherwise it stops them all.
 */
package PaC;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLDemo2 {
	 private static String savepath = "D:/d/";
	 
	 /**
	  * getAndIncrement gives each download a distinct number even when workers run at once,
	  * producing names such as 0t.jpg, 1t.jpg.
	  */
	 private static AtomicInteger fileIndex = new AtomicInteger(0);
	 private static List<String> allwaiturl = new ArrayList<String>();
	 private static Set<String> alloverurl = new HashSet<String>();
	 /**
	  * Depth recorded when a URL is first queued, one more than the depth passed to addurl.
	  */
	 private static Map<String,Integer> allurldepth = new HashMap<String,Integer>();
	 
	 private static int maxdepth = 2;
	 private static Set<String> allProductDetailsUrl = new HashSet<String>();
	 /**
	  * Monitor that idle workers wait on and that finishing workers notify.
	  */
	 private static Object obj = new Object();
	 private static int MAX_THREAD = 5;
	 /**
	  * Raised before a worker waits and lowered after it wakes.
	  */
	 private static int count = 0;
	 private static boolean isRun = false;
	 public static void main(String [] args){
		 // With no argument the page parameter is 6, giving URLDemo.mainUrl +
		 // "/mrxk.htm?ml=1&page=6".
		 String strurl = URLDemo.mainUrl+"/mrxk.htm?ml=1&page="+(args.length>0?args[0]:"6");// 参数是页号
		 addurl(strurl,0);
		 // Must be set before the workers start, since each worker loop exits at once while isRun
		 // is false.
		 isRun = true;
		 for (int i=0;i<MAX_THREAD;i++){
			 // MyThread is an inner class, so each worker needs an enclosing URLDemo2 instance;
			 // everything it uses is static and shared.
			 new URLDemo2().new MyThread().start();
		 }
    }
	 /**
	  * A repeated href is queued again but keeps its first depth; workurl skips it once it is in
	  * alloverurl.
	  */
	 public static synchronized void addurl(String href,int depth){
		 allwaiturl.add(href);
		 if (!allurldepth.containsKey(href))
			 allurldepth.put(href, depth+1);
	 }
	 public static synchronized String geturl(){
		 if (allwaiturl.size() == 0)
			 return null;
		 // Taking from the front crawls URLs in queue order; null tells the caller the queue is
		 // empty.
		 String nexturl = allwaiturl.get(0);
		 allwaiturl.remove(0);
		 return nexturl;
	 }
	 public class MyThread extends Thread{
			/**
			 * One buffer per worker, reused for every image download that worker makes.
			 */
			final byte [] ba = new byte[16384];
			public void run(){
				while (isRun){
					String url;
					// The size check can pass while another worker takes the last URL, so geturl's
					// null result is checked as well.
					if (allwaiturl.size() != 0 && (url = geturl()) != null){
						workurl(url,ba);
						continue;
					}
					// nothing to crawl right now: wait until another thread signals new work
					System.out.println("当前线程准备就绪，等待连接爬取："+getName());
					count++;
					synchronized(obj){
						try {
							// Rechecking isRun under the lock keeps a worker from waiting after
							// the crawl stopped, because the stopping thread clears isRun under
							// the same lock before notifyAll.
							if (isRun)
								obj.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					count--;
				}
			}
			public void workurl(String strurl,byte [] ba){
				// An already finished URL is not fetched again, but the notify step below still
				// runs.
				if (!alloverurl.contains(strurl)){
					System.out.println("当前执行："+Thread.currentThread().getName()+" 爬取线程处理爬取："+strurl);
					
					URL url = null;
			        HttpURLConnection httpConn = null;  
			        InputStream in = null;
			        try{
						url = new URL(strurl);
						httpConn = (HttpURLConnection) url.openConnection();
						// setFollowRedirects is a static setting, so it applies to connections
						// opened by every worker.
						HttpURLConnection.setFollowRedirects(true);
						httpConn.setRequestMethod("GET");  
						httpConn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
						in = httpConn.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
						String line = null;
						// Matches one anchor per product, from <a href=" through left-image">.
						Pattern p = Pattern.compile("<a href=\""+URLDemo.mainUrl+"/item/.+left-image\">");
						
						String title;
						String urlTu;
						String urlSP;
						int index1;
						int index0;
						while((line = br.readLine()) != null){
							Matcher m = p.matcher(line);
							if (m.find()){
								String href = m.group();
								
								// The match begins with <a href=" (9 characters), so index 9 is
								// the first character of the link and the next quote ends it.
								index1 = href.indexOf('\"', 9);
								// Any malformed product stops reading this page; products already
								// handled stay, and the page is still marked done.
								if(index1 < 0){
									System.err.println("0异常终止退出.");
									break;
								}
								urlSP = href.substring(9, index1);
								System.out.println(urlSP);
								
								// The next pair of quotes bounds the following attribute value;
								// the title is taken from seven characters past its opening quote.
								index0 = href.indexOf('\"', index1+1);
								if(index0 < 0){
									System.err.println("1异常终止退出.");
									break;
								}
								index1 = href.indexOf('\"', index0+1);
								if(index1 < 0){
									System.err.println("2异常终止退出.");
									break;
								}
								title = href.substring(index0+7, index1);
								System.out.println(title);
								
								// the product image sits on the line after the link
								href = br.readLine();
								if(href == null){
									System.err.println("3异常终止退出.");
									break;
								}
								index0 = href.indexOf("<img src=\"http");
								if(index0 < 0){
									System.err.println("4异常终止退出.");
									break;
								}
								// Adding 10, the length of <img src=", moves index0 to the h of
								// http, so the image URL runs from there to the next quote.
								index0 += 10;
								index1 = href.indexOf('\"', index0);
								if(index1 < 0){
									System.err.println("5异常终止退出.");
									break;
								}
								urlTu = href.substring(index0, index1);
								System.out.println(urlTu);
	 							// Passes the image URL, savepath, a numbered name such as 3t.jpg
	 							// and this worker's buffer.
	 							FileUtil.downloadFileByUrl(urlTu, savepath, fileIndex.getAndIncrement()+"t.jpg", ba);
								
								readDetails(urlSP);
								File saveDir = new File(savepath+title);
								// The title comes from page text, so the folder is made only when
								// its canonical path lies inside savepath.
								if (isInsideSavePath(saveDir) && !saveDir.exists())
									saveDir.mkdirs();
							}
						}
						br.close();
					}catch(MalformedURLException e){
						e.printStackTrace();
					}catch(IOException e){
						e.printStackTrace();
					}finally{
						try{
							if(in!=null) in.close();
							if(httpConn!=null) httpConn.disconnect();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					// Added after the finally block, so a page that failed with an exception is
					// still marked done and not fetched again.
					alloverurl.add(strurl);
					System.out.println("网页爬取完成，已爬取数量："+alloverurl.size()+"，剩余爬取数量："+allwaiturl.size()+". "+strurl);
				}
				// While work remains, one waiting thread is woken. An empty queue ends the crawl
				// by clearing isRun and waking every waiting worker, so all worker loops end.
				if (allwaiturl.size() != 0){
					synchronized(obj){
						obj.notify();
					}
				}
				else{
					System.out.println("爬取结束.......");
					synchronized(obj){
						isRun = false;
						obj.notifyAll();
					}
				}
			}
			/**
			 * Canonical paths resolve . and .. segments; appending the separator stops sibling
			 * names matching: with base /d, /d/x passes but /dx fails. An IOException here ends
			 * parsing of the current page.
			 */
			private boolean isInsideSavePath(File dir) throws IOException{
				String base = new File(savepath).getCanonicalPath();
				String target = dir.getCanonicalPath();
				if (target.equals(base))
					return true;
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return target.startsWith(prefix);
			}
			public void readDetails(String url){
				// The URL is recorded at the end even when reading fails, so failed detail pages
				// are not retried.
				if(allProductDetailsUrl.contains(url)){
					System.out.println("已经读取过:"+url);
					return;
				}
				// Only the first detail page read is also passed to FileUtil.print.
				if(allProductDetailsUrl.isEmpty()){
					System.err.println("爬取商品详情"+url);
					FileUtil.print(url);
				}
				
				try{
					URL urld = new URL(url);
					URLConnection conn = urld.openConnection();
					InputStream is =  conn.getInputStream();
					
					String fc =conn.getContentEncoding();
					System.out.println(fc);
					
					StringUtil.BufferedReaderFast br = new StringUtil.BufferedReaderFast(new InputStreamReader(is,"UTF-8"));
					String s = br.toString();
					int index0,index1;
					// the fixed offsets skip the search marker itself
					if((index0 = s.indexOf("，货号"))>=0){
						index0 = index0+3;
						index1 = s.indexOf('，', index0);
						if(index1>=0){
							String hh = s.substring(index0, index1);
							System.err.println(hh);
						}
					}
					if((index0 = s.indexOf("上架"))>=0){
						index0 = index0+2;
						index1 = s.indexOf(':', index0);
						if(index1>=0){
							// Prints the 13 characters before the first colon after the marker,
							// the colon and two more, 16 in all.
							String hh = s.substring(index1-13, index1+3);
							System.err.println(hh);
						}
					}
					
					if((index0 = s.indexOf("颜色</div>"))>=0){
						index0 = index0+5;
						index1 = s.indexOf("\" title=\"", index0);
						if(index1>=0){
							String hh = s.substring(index0, index1+1);
							System.err.println((index1-index0)+"," + hh);
						}
					}
					if((index0 = s.indexOf("尺码"))>=0){
						index0 = index0+6;
						index1 = s.indexOf("</div>", index0);
						if(index1>=0){
							// Only the two characters just before the closing </div> are printed.
							String hh = s.substring(index1-2, index1);
							System.err.println(hh);
						}
					}
					
					br.close();
					
				}catch(Exception e){
					e.printStackTrace();
				}
				allProductDetailsUrl.add(url);
			}
	     }
}
