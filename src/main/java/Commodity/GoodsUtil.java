/*
 * Holds a product catalogue in memory and serves searches over it. AdminYF packs an
 * administrator's permission levels into nibbles of one int, and PageQuery and PageResult carry
 * paging input and output. AllGoodsManager maps source URLs to products and shops and builds a
 * word index from segmented product names. It loads and saves both stores as line-per-record text
 * files that share a compression table. Its init method must run once before any search, because
 * it creates the search workers that searchGoods hands requests to; main runs init through Config,
 * then does two sample searches, saves and opens a close-handling window.
 */
package Commodity;

import PaC.FileUtil;
import PaC.InterfacePub;
import PaC.ListFast;
import PaC.StringUtil;
import PaC.ThreadUtil;
import PaC.WindowUtil;

import analyzer.solr.IKSegmentation;
import analyzer.solr.Lexeme;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.swing.JFrame;

public class GoodsUtil {
	/**
	 * 管理员. 编号用低12位表示,0~4095.
	 * 权限按每4位一组存储,数字越大权限越大.
	 * 
	 * 管理修改权限   permEditAddmin = 0xf0000000
	 * 上架权限      permSale       = 0x0f000000
	 * 下架权限      permSaleOff    = 0x00f00000
	 * 改名/图片/归类权限  permChangeName = 0x000f0000
	 * 改价格权限     permChangePrice = 0x0000f00f
	 */
	public static class AdminYF{
		/**
		 * Top nibble is the level for editing other admins; the setters below compare it, shifted
		 * down by 28, against 5, 6 or 8.
		 */
		static final int permEditAddmin =0xf0000000;
		static final int permSale       =0x0f000000;
		static final int permSaleOff	=0x00f00000;
		/**
		 * Low 12 bits hold an admin number; isAutSaleOff compares this field of a product's
		 * authority with iden.
		 */
		static final int permSaleAddmin =  0x00000fff;
		static final int permChangeName = 0x000f0000;
		static final int permChangePrice =0x0000f00f;
		
		private final int iden;
		private final String name;
		/**
		 * Starts with sale level 5 and every other nibble 0, so a new admin cannot change anyone's
		 * permissions until given a top nibble of at least 5.
		 */
		private int authority=0x05000000;
		
		/**
		 * 
		 * @param iden 编号, 数字 0~4095.
		 * @param name
		 */
		public AdminYF(int iden,String name) {
			// Any bit above the low 12 rejects the number, which covers negatives as well as
			// values over 4095; for example 4096 is 0x1000 and is rejected.
			if((iden&0xfffff000)!=0)
				throw new IndexOutOfBoundsException("管理员的编号"+iden+" 不能大于"+AdminYF.permSaleAddmin);
			this.iden = iden;
			this.name = name;
		}

		public final int getIden() {
			return iden;
		}

		public final String getName() {
			return name;
		}

		/** 获取权限. */
		public final int getAuthority() {
			return authority;
		}
		
		/**
		 * 
		 * @param adminSet   修改设置的管理员
		 * @param authority  设置  上架 权限.
		 * @return  错误信息. null表示成功.
		 */
		public final String setAutSale(AdminYF adminSet,int authority) {
			// The unsigned shift keeps the top nibble from reading as a negative number, so a
			// level such as 0xf gives 15 rather than a negative value.
			if((adminSet.authority&AdminYF.permEditAddmin)>>>28>=8) {
				// The old sale nibble is cleared first so the OR writes the new level exactly; for
				// example authority 7 becomes 0x07000000 in the field.
				this.authority&=0xf0ffffff;
				this.authority|=authority<<24&AdminYF.permSale;
				return null;
			}else return "设置上架权限不足,需权限8以上才能更改设置.你的权限 "+(adminSet.authority>>>28);
		}

		/**
		 * 
		 * @param adminSet   修改设置的管理员
		 * @param authority  设置  下架 权限.
		 * @return  错误信息
		 */
		public final String setAutSaleOff(AdminYF adminSet,int authority) {
			if((adminSet.authority&AdminYF.permEditAddmin)>>>28>=8) {
				this.authority&=0xff0fffff;
				this.authority|=authority<<20&AdminYF.permSaleOff;
				return null;
			}else return "设置下架权限不足,需权限8以上才能更改设置.你的权限 "+(adminSet.authority>>>28);
		}

		/**
		 * 
		 * @param adminSet   修改设置的管理员
		 * @param authority  设置  改名和图片权限.
		 * @return  错误信息
		 */
		public final String setAutChangeName(AdminYF adminSet,int authority) {
			if((adminSet.authority&AdminYF.permEditAddmin)>>>28>=5) {
				this.authority&=0xfff0ffff;
				this.authority|=authority<<16&AdminYF.permChangeName;
				return null;
			}else return "设置改名称 图片 归类的权限不足,需权限5以上才能更改设置.你的权限 "+(adminSet.authority>>>28);
		}

		/**
		 * 
		 * @param adminSet   修改设置的管理员
		 * @param authority  设置  改价格的权限.
		 * @return  错误信息
		 */
		public final String setAutChangePrice(AdminYF adminSet,int authority) {
			if((adminSet.authority&AdminYF.permEditAddmin)>>>28>=6) {
				// Clears both parts of the price mask, then writes the low 4 bits of authority
				// into bits 12 to 15; authority 7 gives 0x7000.
				this.authority&=0xffff0ff0;
				this.authority|=authority<<12&AdminYF.permChangePrice;
				return null;
			}else return "设置改售价的权限不足,需权限6以上才能更改设置.你的权限 "+(adminSet.authority>>>28);
		}
		
		/**
		 * 
		 * @param adminSet   修改设置的管理员
		 * @param authority  一次性设置  全部权限.
		 * @return 错误信息.
		 */
		public final String setAuthority(AdminYF adminSet,int authority) {
			if((adminSet.authority&AdminYF.permEditAddmin)>>>28>=8) {
				this.authority=authority;
				return null;
			}else return "权限不足,需权限8以上才能更改设置.你的权限 "+(adminSet.authority>>>28);
		}
		
		/**
		 * 
		 * @param authority
		 * @return  true 有权限. false 无权限.
		 */
		public final boolean isAutSale(int authority) {
			// Only the sale nibble of each side is compared, so with the default 0x05000000 any
			// required sale level from 0 to 5 passes.
			if((this.authority&AdminYF.permSale)>=(authority&AdminYF.permSale))return true;
			else return false;
		}
		
		/**
		 * 上架权限足够,或者是本管理员3天内上架的商品,才能下架.
		 * @param pyf
		 * @return  true 有权限. false 无权限.
		 */
		public final boolean isAutSaleOff(GoodsCell.ProductYifu pyf) {
			// A sale level at or above the product's own stored sale level is enough on its own.
			if((this.authority&AdminYF.permSale)>=(pyf.authority()&AdminYF.permSale))return true;
			// Otherwise the product must carry this admin's number in its low 12 bits and have
			// been put on sale less than 259,200,000 ms (three days) ago.
			if((pyf.authority()&AdminYF.permSaleAddmin)==this.iden
					&& pyf.getTimeSell()>System.currentTimeMillis()-1000*60*60*24*3) {
				return true;
			}
			return false; 
		}
		
		/**
		 * 
		 * @param authority
		 * @return  true 有权限. false 无权限.
		 */
		public final boolean isAutChangeName(int authority) {
			if((this.authority&AdminYF.permChangeName)>=(authority&AdminYF.permChangeName))return true;
			else return false;
		}
		
		/**
		 * 
		 * @param authority
		 * @return  true 有权限. false 无权限.
		 */	
		public final boolean isAutChangePrice(int authority) {
			if((this.authority&AdminYF.permChangePrice)>=(authority&AdminYF.permChangePrice))return true;
			else return false;
		}
	}

	
	/**
	 * 分页工具
	 */
	public static class PageQuery extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 5316834618337324668L;

		/** 当前页码 */
		private int page;
		/** 每页条数 */
		private int limit;

		/**
		 * 分页参数必传
		 *
		 * @param params 输入参数
		 */
		public PageQuery(Map<String, Object> params) {
			// 转存全部输入参数
			this.putAll(params);
			// 分页参数
			this.set(Integer.parseInt(params.get("page").toString()), Integer.parseInt(params.get("limit").toString()));
		}

		/**
		 * 页码从1开始
		 * 
		 * @param page  当前第几页
		 * @param limit 每页大小
		 */
		public PageQuery(int page, int limit) {
			this.set(page, limit);
		}

		/**
		 * 更新分页参数
		 *
		 * @param page  当前第几页
		 * @param limit 每页大小
		 */
		public void set(int page, int limit) {
			// The values are stored both in the fields and back into the map under "page" and
			// "limit", so the map and getters agree; the map constructor parses those same two
			// keys and needs both present with numeric text.
			if (page <= 0)
				ThreadUtil.ExceptionMall.fail("当前页码" + page + ",需>0.");
			if (limit <= 0)
				ThreadUtil.ExceptionMall.fail("每页条数" + limit + ",需>0.");
			this.page = page;
			this.limit = limit;
			this.put("page", page);
			this.put("limit", limit);
		}

		public int getPage() {
			return page;
		}

		public int getLimit() {
			return limit;
		}

		/** 起始索引，从0开始 */
		public int getStartIndex() {
			// Converts the 1-based page into a 0-based offset; page 3 with limit 20 gives 40.
			return limit * (page - 1);
		}

		@Override
		public String toString() {
			return "PageUtil{" + "page=" + page + ", limit=" + limit + '}';
		}
	}
	

	public static class PageResult implements Serializable {
		private static final long serialVersionUID = -5559156196380664793L;

		/** 总记录数 */
		private int totalCount;
		/** 每页记录数 */
		private int pageSize;
		/** 总页数 */
		private int totalPage;
		/** 当前页数 */
		private int currPage;
		/** 列表数据 */
		private List<?> list;
		/** 搜索的耗时 */
		private int timeProcess;

		public PageResult() {
		}

		/** 分页，不包含耗时统计 */
		public PageResult(List<?> list, int totalCount, int pageSize, int currPage) {
			this.set(list, totalCount, pageSize, currPage, 0);
		}

		/** 分页，包含耗时统计 */
		public PageResult(List<?> list, int totalCount, int pageSize, int currPage, int timeProcess) {
			this.set(list, totalCount, pageSize, currPage, timeProcess);
		}

		public void set(List<?> list, int totalCount, int pageSize, int currPage, int timeProcess) {
			this.list = list;
			this.totalCount = totalCount;
			this.pageSize = pageSize;
			this.currPage = currPage;
			// 整除就是多少页, 不行就加1页,
			this.totalPage = (int) Math.ceil((double) totalCount / pageSize);
			this.timeProcess = timeProcess;
		}
		public void setTimeProcess(int timeProcess) {
			this.timeProcess=(timeProcess<0 ? 0 : timeProcess);
		}
		public int getTotalCount() {
			return totalCount;
		}

		public int getPageSize() {
			return pageSize;
		}
		public int getTotalPage() {
			return totalPage;
		}

		public int getCurrPage() {
			return currPage;
		}

		public List<?> getList() {
			return list;
		}

		public int getTimeProcess() {
			return timeProcess;
		}
		public boolean isEmpty() {
			if (list == null || list.isEmpty())
				return true;
			return false;
		}

		public int getListSize() {
			return list == null ? 0 : list.size();
		}

		/**
		 * Empties the held list in place, which is the same list object passed to set; timeProcess
		 * is left unchanged.
		 */
		public void clear() {
			totalCount = 0;
			pageSize = 0;
			currPage = 0;
			totalPage = 0;
			if (list != null)
				list.clear();
		}

	}
	/**
	 * 管理所有的商品和店铺信息,并提供按名称的搜索服务.
	 */
	public final static class AllGoodsManager implements InterfacePub.SetStringInterface{
		/** 
		 *	名称过滤规则列表,商品加入搜索索引前用于过滤商品名称.
		 */
		final ListFast.ArrayListFast<InterfacePub.OperationStrStrInterface> nameFilterRulesList=new ListFast.ArrayListFast<>(2);
		/** 按商品编号从小到大排序. */
        public static final Comparator<GoodsCell.ProductYifu> ProductYifu_np_COMPARATOR = (o1, o2) -> o1.nP()-o2.nP();
        /** 同步锁.*/
        private final Object lock ;
        /** 所有的商品信息,用<商品来源url,商品>映射表存储,按状态分组. */
        private final ListFast.ConcurrentListStateHashMap<String,GoodsCell.ProductYifu> allProduct=
        		new ListFast.ConcurrentListStateHashMap<String, GoodsCell.ProductYifu>(1000,"上架","待检验");

        /** 所有的商店信息. 多线程.
         * key = 网址URL0; value=商店.
         */
        private final ConcurrentHashMap<String, GoodsCell.ShopInfor> allShop=new ConcurrentHashMap<>(); 
        /** 商品编号最大值. */
        private final AtomicInteger productIndex=new AtomicInteger(0);
        /** 商店编号的最大值. */
        private final AtomicInteger shopIndex=new AtomicInteger(0);
        /** <来源网址的文件名部分, 本地图片文件名>. */ 
        private final ConcurrentHashMap<String, String> allPictureUrl=new ConcurrentHashMap<String, String>();  

        public final StringUtil.CompressString compressString=new StringUtil.CompressString();
        /** 加密/解密用的缓存.*/ 
        private final StringUtil.StringBuilderSimple strBuf=new StringUtil.StringBuilderSimple(200);
        /** 如果要多线程,要用synchronized 树立锁.*/
        private final StringBuilder sbThreadDefault=new StringBuilder(200);
        /** 搜索结果列表.*/
        private final ListFast.SearchResultList searchResultList=new ListFast.SearchResultList(150);
        
        /**
         * Accepts only 3 to 200 threads. The listener added next keeps map keys in step when the
         * compression table renames a key.
         */
        public AllGoodsManager(int threadsSize) {
        	if(threadsSize<3||threadsSize>200)StringUtil.excIndexO("设置响应访问的线程数"+threadsSize+",需在范围3~200.");
            this.lock = new Object();
            // 压缩字符串的键改变时,同步更新各映射表的键.
        	compressString.addListen((str,data)->{
        		// data is a pair of old key and new key; nothing is done when the new key is
        		// missing or equal to the old one.
        		String[] sa=(String[]) data;
        		if(sa[1]==null||sa[1].equals(sa[0]))return false;
        		// The old key is looked up in picture names, then products, then shops, and only
        		// the first map that holds it has its entry moved to the new key.
        		String v;
        		if((v=allPictureUrl.remove(sa[0]))!=null)allPictureUrl.put(sa[1], v);
        		else {
        			GoodsCell.ProductYifu d;
        			if((d=allProduct.remove(sa[0]))!=null)allProduct.put(sa[1], d);
        			else {
        				GoodsCell.ShopInfor si;
        				if((si=allShop.remove(sa[0]))!=null)allShop.put(sa[1], si);	
        			}
        		}
        		return false;
        	});
        	Executors.newFixedThreadPool(threadsSize);
        }
        final String cpr(String s) {
        	return compressString.compress(s);
        }
        private final String dcpr(String s) {
        	return compressString.decompress(s);
        }
		
		/**
		 * 解密.<br>
		 * 解密的字符串是空的 返回null, 调用时要警惕空指针.
		 * @param s
		 * @return  解密后的String字符串.
		 */
		public final String decrSrc(String s) {
			// strBuf is one shared buffer, so both decrSrc and encrSrc lock it for the whole
			// decompress or compress and crypt step.
			synchronized (strBuf) {
				strBuf.set(dcpr(s)).decrypt();
				return strBuf.isEmpty()?null:strBuf.toString();
			}
		}
		
		/**
		 * 用于保存产品内容. 压缩后加密.
		 * @param s 输入待加密的字符串.
		 * @return 加密后的字符串, 空的返回null.
		 */
		public final String encrSrc(String s) {
			synchronized (strBuf) {
				// Compresses first, then encrypts with GoodsCell.speCA_Cell; decrSrc undoes the
				// steps in reverse order.
				strBuf.clearR().appendEncrypt(cpr(s),GoodsCell.speCA_Cell).toString();
				return strBuf.isEmpty()?null:strBuf.toString();
			}
		}
		
		/**
		 * 得到本类默认的字符串工具类.{@link StringBuilder}.
		 * @return   返回一个读写工具.不是线程安全的.
		 */
		protected final StringBuilder getThreadStringBuilder() {
			return sbThreadDefault;
		}
		/**
		 * 得到本类默认的搜索结果列表.
		 * @return SearchResultList
		 */
		private ListFast.SearchResultList getThreadSearchResultList() {
			return searchResultList;
		}
		String getName(int np) {
			return get(np).name();
		}
		/** 按来源url获取商品. */
		protected GoodsCell.ProductYifu getPyf(String productUrl0) {
			GoodsCell.checkUrl(productUrl0);
			return allProduct.get(productUrl0);
		}
		/** 按商品编号获取商品. */
		public final GoodsCell.ProductYifu get(int np) {
			return allProduct.get(np);
		}
		/** 指定的商品编号是否存在. */
		public final boolean contains(int np) {
			return allProduct.containsIden(np);
		}
		/** 
		 * 改变商品状态.
		 * @param yf
		 * @param stateOld
		 * @return
		 */
		public final boolean changeState(GoodsCell.ProductYifu yf,int stateOld) {
			return allProduct.changeState(stateOld, yf);
		}
		
		/** 获取指定商品的文字信息. */
		public final void getInfo(StringBuilder sb,int np,int index) {
			// Writes an error object with code 0016 for a negative number, code 0012 for an
			// unknown one, or otherwise the product's content at the given index.
			if(np<0)sb.append("{Err:{").append("np:").append(np).append(",m:\"输入错误的商品索引<0.\",code:0016}}");
			else {
				GoodsCell.ProductYifu pyf=allProduct.get(np);
				if(pyf==null) 
					sb.append("{Err:{").append("np:").append(np).append(",m:\"商品编号不存在\",code:0012}}");
				else sb.append(pyf.getContent(index));
			}
		}
		/** 获取多个商品的文字信息. */
		public final void getInfoMain(StringBuilder sb,int... npA) {
			// Each entry, whether content or an error with code 0012, is followed by a comma
			// before the closing brace.
			sb.append("{mainArray:");
			GoodsCell.ProductYifu pyf;
			for(int np:npA) {
				pyf=allProduct.get(np);
				if(pyf==null) 
					sb.append('[').append("np:").append(np)
					.append(',').append("{Err:{m:\"商品编号不存在\",code:0012}}],");
				else sb.append(pyf.getContent(0)).append(',');
			} 
			sb.append('}');
		}
		/**
		 * 添加商品.
		 * @param yf 不允许重新添加. 
		 * @return 
		 */
		public final synchronized boolean add(String productUrl0,GoodsCell.ProductYifu yf) {
			// A product with several source URLs is added once per URL, so the same product may
			// sit under many keys, but a URL may appear only once.
			GoodsCell.checkUrl(productUrl0);
			if(allProduct.containsKey(productUrl0))
				throw new OutOfMemoryError("重复添加商品 #"+yf.nP()+" "+productUrl0);
			if(yf.nP()<=0||yf.isEmptyUrlSrcList())
				throw new OutOfMemoryError("待添加的商品信息不完整.");
	        // The same number may already be present only if it belongs to this very object, which
	        // lets the extra URLs of one product be added.
	        if (get(yf.nP()) != null && get(yf.nP()) != yf)
	            throw new OutOfMemoryError("待添加的商品已经存在! #"+yf.nP());
	        allProduct.put(productUrl0, yf);
	        addSearchService(yf);
	        return true;
		}
		/** 获取指定的商店. */
		protected GoodsCell.ShopInfor getShop(String shopUrl0) {
			GoodsCell.checkUrlShop(shopUrl0);
			return allShop.get(shopUrl0);
		}
		/**
		 * 添加商店.
		 * @param si 不允许重新添加. 
		 */
		public void add(String shopUrl0,GoodsCell.ShopInfor si) {
			// The duplicate test uses si.url() while the entry is stored under shopUrl0, so both
			// should be the same string.
			GoodsCell.checkUrlShop(shopUrl0);
			if(si==null)
				throw new OutOfMemoryError("待添加的商店是null.");
			if(si.nShop()<=0||si.url()==null||si.url().isEmpty())
				throw new OutOfMemoryError("待添加的商店信息不完整.");
	        // Rejects a shop whose URL is already a key or whose object is already stored under
	        // another key.
	        if (allShop.containsKey(si.url())||allShop.containsValue(si))
	            throw new OutOfMemoryError("重复添加商店 "+si.nShop()+" "+si.url());
	        allShop.put(shopUrl0,si);
		}
		
		/**
		 * 获取图片的本地文件名.
		 * @param url0 来源,网页地址. 取该文件名称. 来源是null返回null.
		 * @return 本地图片的名称. 如果不存在,返回null.
		 */
		protected String getImageFileName(String url0) {
			int i;
			// The key is the text from the last '/' onward, slash included; "img/p1.jpg" gives
			// "/p1.jpg", so two URLs with the same file name share one entry.
			if(url0==null||(i=url0.lastIndexOf('/'))<0) {
				StringUtil.printStackTrace("输入来源的路径是null,或没有文件夹"+url0);
				return null;
			}
			//根据名称定位
			String r=allPictureUrl.get(url0.substring(i));
			// An empty stored name counts as unknown, matching putImageFileName, which stores ""
			// in place of null.
			return r==null||r.isEmpty()?null:r;
		}
		
		/**
		 * 记录图片的本地文件名.
		 * @param url0 来源,网页地址.
		 * @param file0 本地图片的名称, null记为空字符串.
		 */
		protected void putImageFileName(String url0,String file0) {
			int i;
			if(url0==null||(i=url0.lastIndexOf('/'))<0) {
				StringUtil.printStackTrace("输入来源的路径是null,或没有文件夹"+url0);
				return;
			}
			//根据名称定位
			if(file0==null)file0="";
			allPictureUrl.put(url0.substring(i),file0);
		}
		
		/**
		 * 初始化添加商品.上/下架都行.<br>
		 * 读取文件时使用. 商品信息不完整或重复时抛出异常.
		 * @param yf 不允许重新添加. 
		 */
		private final synchronized void initAdd(GoodsCell.ProductYifu yf) {
			if(yf.nP()<=0||yf.isEmptyUrlSrcList())
				throw new OutOfMemoryError("待添加的商品信息不完整.");
	        if (get(yf.nP()) != null)
	            throw new OutOfMemoryError("待添加的商品已经存在!"+yf.nP());
	        // Raises the counter to the largest number read so that incrementProductIndex never
	        // hands out a number already used in the file.
	        if(yf.nP()>productIndex.get())productIndex.set(yf.nP());
	        //验证是否已经存在相同的url.
	        yf.urlSrcListForEach(gi->{
	        	// The first pass only checks every URL, so a bad or duplicate URL throws before
	        	// any key of this product has been added.
	        	if(gi.url()==null||gi.url().length()<5)
	        		throw new IndexOutOfBoundsException(yf.nP()+" 商品信息不完整. url是空 "+gi.url());
	        	if(allProduct.containsKey(gi.url()))
	        		throw new IndexOutOfBoundsException("重复添加商品的来源url "+gi.url());
	        });
	        // Second pass: adds the product under each URL, which also indexes its name each time.
	        yf.urlSrcListForEach(gi->{
	        	add(gi.url(),yf);
	        	// A source with no shop is logged, and while Config.yf is set its URL is passed to
	        	// UrlYiffu.addurl with -1.
	        	if(gi.si==null) {
	        		Config.log.err("读店铺信息[",yf.urlSrcList.size(),"]: ",gi.url());
	        		if(Config.yf!=null)UrlYiffu.addurl(gi.url(),-1,yf);
	        	}
	        });
		}
		/**
		 * 初始化添加商店信息.
		 */
		private final synchronized void initAdd(GoodsCell.ShopInfor si) {
			add(si.url(),si);
			// Keeps the shop counter at the largest shop number read, for the same reason as
			// productIndex.
			if(si.nShop()>shopIndex.get())shopIndex.set(si.nShop());
		}
		
		/**
		 * 给新的商品编号 增加1. 并返回增加后的值.
		 * @return
		 */
		protected int incrementProductIndex() {
			return productIndex.incrementAndGet();
		}
		
		/**
		 * 给新的商店编号 增加1. 并返回增加后的值.
		 * @return
		 */
		protected int incrementShopIndex() {
			return shopIndex.incrementAndGet();
		}
		/**
		 * 遍历所有的商品,action.
		 * @param action a non-interfering action to perform on the elements
		 */
		public final void forEachProduct(Consumer<? super GoodsCell.ProductYifu> action) {
			allProduct.forEach(action);
		}
		/**
		 * 遍历所有的商店,action.
		 * @param action a non-interfering action to perform on the elements
		 */
		public final void forEachShop(Consumer<? super GoodsCell.ShopInfor> action) {
			allShop.values().forEach(action);
		}

		/**
		 * 删除指定商品.
		 * @param iden 识别代号 商品ID.
		 * @return 错误信息. null正常,可以移除了.
		 * @exception IndexOutOfBoundsException  iden<=0了
		 */
		public final String removeProduct(int iden,String s) {
			if(iden<=0)StringUtil.excIndexO("iden="+iden);
			GoodsCell.ProductYifu pyf=allProduct.get(iden);
			if(pyf==null) {
				StringUtil.printStackTrace("商品不存在 #"+iden);
				return "商品不存在";
			}
			return removeProduct(pyf,s);
		}
		/**
		 * 删除指定商品.
		 * @param pyf 商品.
		 * @param s 移除的原因.
		 * @return 错误信息. null正常,已经移除了.
		 */
		public final String removeProduct(GoodsCell.ProductYifu pyf,String s) {
			if(pyf==null)StringUtil.excIndexO("pyf==null.");
			if(pyf.nP()<0)StringUtil.excIndexO("pyf.nP="+pyf.nP());
			// Checks by number rather than by URL so that a product with several keys is found
			// once.
			if(!allProduct.containsIden(pyf.nP())) {
				StringUtil.printStackTrace("商品不存在 #"+pyf.nP());
				return "商品不存在";
			}
			// A product that is favorited or has items selling is kept, and the count is returned
			// as the reason.
			if(pyf.getFavoritesCount()>0)
				return "商品被收藏"+pyf.getFavoritesCount();
			if(pyf.getSellingCount()>0)
				return "商品正在销售数"+pyf.getSellingCount();
			Config.log.err(pyf.nP()+"# 移除商品,原因 "+s);
			if(!pyf.isEmptyUrlSrcList()) {
				pyf.urlSrcListForEach(gi->{
					if(gi.url()==null||gi.url().length()<5)
						throw new IndexOutOfBoundsException(pyf.nP()+" 商品信息不完整.");
					// Two-argument remove deletes the key only if it still maps to this product; a
					// key held by another product throws and reports both numbers.
					if(!allProduct.remove(gi.url(),pyf)) {
						throw new OutOfMemoryError("移除的商品不一致: 移除 "+pyf.nP()+" 存在"+Config.agm.getPyf(gi.url()).nP()+" "+gi.url());
					}
					// The product is also dropped from the shop of each source that has one.
					if(gi.si!=null)gi.si.remove(gi.url(),pyf);
				});
			}
			// Removal from the index segments the current name, so it must match the name that was
			// indexed when the product was added.
			removeSearchService(pyf);
			return null;
		}
		
		/**
		 * 读取备份的商品信息.
		 * @param nP 商品编号.
		 * @return 备份的商品信息, 没有或出错返回null.
		 */
		public String readBackupSet(int nP) {
			// Config.jedis is a Redis client; the backup for a product is stored under its decimal
			// number as the key.
			if(Config.jedis!=null) {
				try {
					return Config.jedis.get(String.valueOf(nP));
				}catch(Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			return null;
		}
		
		/**
		 * 读取单个商品.
		 * @param set
		 * @return 商品, 解析失败返回null.
		 */
		public GoodsCell.ProductYifu createGoods(String set) {
			String s1=GoodsCell.ProductYifu.readInfo(set,"nP");
			if(s1!=null) {
				// The "nP" field is hexadecimal; "1f" gives 31. Only a positive number leads to a
				// backup lookup.
				int nP=StringUtil.hexToInt(s1);//十六进制字符串 转二进制对应值.
				if(nP>0) {
					s1=readBackupSet(nP);
					if(s1!=null) {
						//备份的更新时间较新时,使用备份.
						long t0=GoodsCell.ProductYifu.readTimeLastUpdate(set);
						long t1=GoodsCell.ProductYifu.readTimeLastUpdate(s1);
						// The backup replaces the file line only when its last-update time is
						// strictly later.
						if(t1>t0) {
							set=s1;
						}
					}
				}
			}
			GoodsCell.ProductYifu pyf=new GoodsCell.ProductYifu();
			// If parsing fails, the other text held in s1 is tried once, but only when it is a
			// different string object from the one just parsed.
			if(pyf.set(set)) return pyf;
			else {
				//解析数据错误,再试一次.
				if(s1!=null&&!s1.isEmpty()&&s1!=set) {
					pyf=new GoodsCell.ProductYifu();
					if(pyf.set(s1)) return pyf;
				}
			}
			return null;
		}
		/**
		 * 读取店铺文件.
		 * @return
		 */
		private final ConcurrentHashMap<String, GoodsCell.ShopInfor> readShopFile(){
			// Clears read-error flag 1 and the shop map, so a reload starts from an empty store.
			Config.clearReadFileExc(1);
			allShop.clear();
			String file=Config.savepath+Config.shopInforFile;
			final File f=new File(file);
			if(!f.exists())
				Config.log.err("所有店铺的信息文件不存在 "+file);
			else if(f.isDirectory())
				Config.log.err("所有店铺的信息文件是文件夹 "+file);
			else {
				// The callback returns true when a line does not parse or throws, and false after
				// a shop is added.
				FileUtil.readLineFile(file,(InterfacePub.OperationIStrBooleanInterface)(index,line)->{
					try {
						GoodsCell.ShopInfor si=new GoodsCell.ShopInfor(null,-1);
						// A shop is built empty, with null and -1, and then filled from the line.
						if(si.set(line, null)) {
							initAdd(si);
						}else return true;
					}catch(Exception e) {
						e.printStackTrace();
						Config.setReadFileExc(1);
						return true;
					}
					return false;
				});
			}
			Config.log.out("readShopFile: 店铺总数 ",allShop.size());
			return allShop;
		}
		/**
		 * 读取商品文件.
		 * @param len 最多读取前多少个商品. <=0读完所有的.
		 */
		private final void readProductFile(int len){
			// Clears read-error flag 2 and the product map before reading.
			Config.clearReadFileExc(2);
			allProduct.clear();
			// The limit is kept in an array so the lambda can count it down.
			final int[] lenA=new int[] {len};
			String file=Config.savepath+Config.productInforFile;
			final File f=new File(file);
			if(!f.exists())
				Config.log.err("所有商品的信息文件不存在 "+file);
			else if(f.isDirectory())
				Config.log.err("所有商品的信息文件是文件夹 "+file);
			else {
				FileUtil.readLineFile(file,(InterfacePub.OperationIStrIntInterface)(index,line)->{
					try {
						//第0行=压缩字符串表, 其余行=商品信息内容
						if(index==0) {
							return compressString.set(line,null)?0:1;
						}else {
							if(len>0)if(lenA[0]--==0)return -1;
							GoodsCell.ProductYifu pyf=createGoods(line);
							if(pyf==null) return 1;
							// Returns 0 for an added product, 1 for a failed line, and -1 once the
							// limit is reached.
							initAdd(pyf);
							return 0;
						}
					}catch(Exception e) {
						e.printStackTrace();
						System.err.println(line);
						Config.setReadFileExc(2);
						return 1;
					}
				});
			}
			Config.log.out("readProductFile: 商品总数",allProduct.size()
					," 上架",allProduct.getSize(0)
					," 下架",allProduct.getSize(1)
					," 待检验",allProduct.getSize(2)
					,".  压缩字符串总数 ",compressString.size());
			// 建立搜索索引.
			createSearchService(allProduct);
		}
		
		/** 直接读取文件.  没有商品信息才读取. */
		public void readStorageFile(){
			readStorageFile(0);
		}
		
		/**
		 * 读取所有存档. 没有 上架/下架 之分.
		 * @param len 最多读取前多少个商品. 0=读完所有的.
		 */
		public void readStorageFile(int len) {
			//所有商品和店铺的列表为空才读取.
			if(allProduct.isEmpty()&&allShop.isEmpty()) {
				// A partial load sets runPattern to 1, which makes save refuse to write, so a
				// short read never overwrites the full files.
				if(len>0)
					Config.runPattern=1;
				readShopFile();
				readProductFile(len);
				Config.log.out("已存在商品数量",allProduct.size(),"/最大序号",productIndex.get(),", 店铺",allShop.size(),"/",shopIndex.get());
			}else StringUtil.printStackTrace("已有商品信息. 不能从文件读取.");
		}

		/**
		 * 保存所有店铺和商品信息到文件. 运行模式不是0时不保存.
		 */
		public final synchronized void save() {
			// Once isSave is set, later calls return at once, so data is written only once.
			if(Config.isSave) return;
			if(Config.runPattern!=0) {
				Config.log.out("运行模式="+Config.runPattern+" 不是0,不能保存数据.......");
				StringUtil.printStackTrace();
				return;
			}
			// Set before writing so that a second call made during the save returns early.
			Config.isSave=true;
			try {
				Config.log.out("正在保存数据.......");
				StringUtil.StringBuilderSimple sbs=new StringUtil.StringBuilderSimple(200*allProduct.size()+200);
				WindowUtil.JProcessBarDialog jpbd=null;
				int[] ia=new int[] {1};
				int n=allShop.size()+allProduct.size();
				// Only shops with a URL and a positive number are written, one per line.
				for(GoodsCell.ShopInfor value:allShop.values()) {
						if(value.url()!=null&&!value.url().isEmpty()) {
							if(value.nShop()>0)value.getSet(sbs).append('\n');
						}
						if(jpbd!=null)jpbd.setValue(++n, value.name);
					}
				try {
					sbs.writeFile(Config.savepath+Config.shopInforFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				//保存压缩字符串表和商品信息, 遍历没有完成就重来.
				do{
					sbs.clear();
					ia[0]=0;
					compressString.getSet(sbs).append('\n');
				}while(!allProduct.forEachR(pyf->{
					// Products with no source URL or a non-positive number are not written.
					if(!pyf.isEmptyUrlSrcList()&&pyf.nP()>0)pyf.getSet(sbs).append('\n');
					if(jpbd!=null)jpbd.setValue(++ia[0], pyf.name());
				}));
				try {
					sbs.writeFile(Config.savepath+Config.productInforFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Resets the UrlYiffu add counter after a completed save.
				UrlYiffu.countAdd=0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public StringUtil.StringBuilderSimple getSet(StringUtil.StringBuilderSimple sbs) {
			return null;
		}

		@Override
		public boolean set(String set, InterfacePub.OperationStrSBooleanInterface opi) {
			return false;
		}
	
		public int sizeProduct() {
			return allProduct.size();
		}
		
		/**
		 * 获取指定状态的商品数量.
		 * @param type 商品状态:
		 * <br>0 上架
		 * <br>1 下架
		 * <br>2 待检验
		 * @return 对应的数量
		 */
		public int sizeProduct(int type) {
			return allProduct.size(type);
		}
		
		public int sizeShop() {
			return allShop.size();
		}
		public int getProductIndexMax() {
			return productIndex.get();
		}
		
		public int getShopIndexMax() {
			return shopIndex.get();
		}
		
		public Collection<GoodsCell.ShopInfor> allShopValues(){
			return allShop.values();
		}
		
		/**
		 * 获取指定商品编号起的 len个商品编号,向上递增.<br>
		 * 
		 * @param startNp 起始编号.
		 * @param len     最多获取多少个,最多150个.
		 * @return 结果列表
		 */
		private ListFast.SearchResultList getProduct(int startNp,int len,ListFast.SearchResultList result) {
			// len is capped at Config.MaxCountSearchResulOnOnePage, and startNp must be below the
			// largest number handed out; otherwise the list is left empty.
			if(result==null) StringUtil.excIndexO("result==null.");
			result.clear();
			int size=0;
			if(len>0&&startNp>=0&&startNp<productIndex.get()) {
				if(len>Config.MaxCountSearchResulOnOnePage)len=Config.MaxCountSearchResulOnOnePage;
				size=allProduct.getUpwardlyIden(startNp,len,result.idenList);
			}
			result.set(Config.MaxCountSearchResulOnOnePage, 0, size);
			return result;
		}
		/**
		 * 获取指定商品编号起的 len个商品,向上递增,不分上下架.<br>
		 * 
		 * @param startNp 起始编号.
		 * @param len     最多获取多少个.
		 * @param result  结果列表, 编号存入idenList.
		 * @return 结果的说明, 如 "商品#1~#35 共35个".
		 */
		public String getProductStr(int startNp,int len,ListFast.SearchResultObjectList<GoodsCell.ProductYifu> result) {
			result.clear();
			// Unlike getProduct, len is not capped here and startNp is not checked against the
			// largest number.
			final int size=len>0&&startNp>=0?allProduct.getUpwardlyIden(startNp,len,result.idenList):0;
			result.set(Config.MaxCountSearchResulOnOnePage, 0, size);
			// The range is taken from the first and last number found, for example "商品#1~#35
			// 共35个".
			return size==0?"没有商品":"商品#"+result.idenList.getF(0)+"~#"+result.idenList.getLastF()+" 共"+size+"个";
		}
		/**
		 * 按名称搜索所有商品,不分上下架. 名称分词后各词的商品编号求交集, 搜索索引中没有的词不参与.
		 * @param result 结果列表, 编号升序存入idenList.
		 * @param key    名称的关键字.
		 */
		public void search(ListFast.SearchResultObjectList<GoodsCell.ProductYifu> result,String key) {
			// With no indexed word in key, the list stays cleared and the count is 0.
			result.clear();
			boolean isFirst=true;
			// Uses the same lock as index updates, so the word lists are not changed while being
			// read.
			synchronized (ikSegEdit) {
				try {
					ikSegEdit.reset(key,false);
					for(Lexeme l;(l=ikSegEdit.next())!=null;) {
						// A key splitting into words A with ids {1,3,5} and B with {3,5,9} gives
						// {3,5}; the first list is copied so the index itself is not modified.
						final ListFast.ListInt list=wordsMap.get(l.getLexemeText());
						if(list==null)continue;
						if(isFirst)result.idenList.copy(list);
						else result.idenList.intersectionAscend(list);
						isFirst=false;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result.set(Config.MaxCountSearchResulOnOnePage, 0, result.idenList.size());
		}
	   
	    /** 词汇映射表,用于名称查询商品. */
	    private final Map<String, ListFast.ListInt> wordsMap=new HashMap<>(65535,0.95f);
	    /** 名称编辑时,用到的分词器.  */
	    private final IKSegmentation ikSegEdit=new IKSegmentation(null,true);
	    /** 搜索服务的线程. */
	    private final ThreadSearch[] threadSearchArray=new ThreadSearch[10];
	    
	    /** 本地搜索结果缓存.*/
		private final Map<String, ListFast.ListInt> searchResultBuff=new HashMap<>(65535,0.95f);
		
		/**
		 * One search worker with its own segmenter; isRun and lockThread together keep it to one
		 * request at a time.
		 */
		private class ThreadSearch{
			final Lock lockThread=new ReentrantLock();
		  	/** 中文分词器.*/
		    final IKSegmentation ikSeg=new IKSegmentation(null,true);
		    /** 搜索服务, true 忙碌. */
		    private boolean isRun;
			/**
			 * len must be above 0, because the page number below divides by it.
			 */
			public PageResult searchGoods(int sellStatus,int startIndex, int len, String key,int sortMode,PageResult result) {
				isRun=true;
		    	long t=System.nanoTime();
		    	int resultTotal=0;
		    	/** 结果.*/
				ListFast.ArrayListFast<GoodsCell.ProductYifu> resultList=new ListFast.ArrayListFast<GoodsCell.ProductYifu>(len);
				key=StringUtil.trimFirstAndLast(key);
				// An empty key lists products of the requested state from the end of that state's
				// list, and the total is the size of the state.
				if(key==null||key.isEmpty()) {
					//如果输入的是空,返回指定状态的全部商品.
					allProduct.getReverse(sellStatus, startIndex, len, resultList, o->{return o.getState()!=sellStatus;});
					resultTotal=allProduct.getSize(sellStatus);										
				}else if(StringUtil.isCharNum(key.charAt(0))&&key.length()<11&&StringUtil.isNumber(key)) {//如果输入的是全部数字
					int input=Integer.parseInt(key);
					GoodsCell.ProductYifu pyf=allProduct.get(input);
					if(pyf!=null) {
						resultList.add(pyf);
						resultTotal=1;
					}
				}else {//输入的是名称
					// The name branch is meant for products on sale; other states are only logged,
					// and the filter below still drops any product not on sale.
					if(sellStatus!=0)
						StringUtil.printStackTrace(sellStatus+" 不可用关键字 搜索非上架商品 "+key);
					try {
						// 与索引的增删用同一个锁, 读索引时不被修改
						synchronized (ikSegEdit) {
							ikSeg.reset(key,false);
					    	Lexeme l=null;
							ListFast.ListInt list=null;
							// The smallest list is kept apart and all others go to wordsList;
							// sizes 50, 8, 20 give 8 as the smallest with 50 and 20 to intersect.
							ListFast.ListInt minList=null;int sizeMin=-1;
							ListFast.ArrayListFast<ListFast.ListInt> wordsList=new ListFast.ArrayListFast<>(key.length()/2);
							while((l=ikSeg.next())!=null) {
								if((list=wordsMap.get(l.getLexemeText()))!=null&&list.size()!=0) {
									if(sizeMin<0||list.size()<sizeMin) {
										if(sizeMin>0)
											wordsList.add(minList);
										sizeMin=list.size();
										minList=list;
									}else//大等的情况
										wordsList.add(list);										
								}
							}
							// sizeMin stays -1 when no word is indexed, and then no products are
							// added.
							if(sizeMin>0) {
								// 最短的列表与其余各词的列表求交集
								if(!wordsList.isEmpty()) {
									// 在副本上求交集, 索引里的列表不变
									list=minList;
									(minList=new ListFast.ListInt(sizeMin)).copy(list);
									for(ListFast.ListInt li:wordsList)
										minList.intersectionAscend(li);
								}
								// When only one word matched, the index list is read directly; it
								// is copied only when intersections will change it.
								allProduct.getReverse(minList,resultList, o->{return !o.isSell();});
							}
						}
						//sortMode 0=点击量 1=上架时间 2=价格
						resultList.sort((sortMode==0?(o1,o2)->{return o1.getClickRate()-o2.getClickRate();
                  		}:(sortMode==1?(o1,o2)->{return Long.compare(o2.getTimeSell(),o1.getTimeSell());
                  		}
                  		:(o1,o2)->{return o1.getSellingPrice()-o2.getSellingPrice();})));
						// The total is taken before paging; then the first startIndex results are
						// removed and the rest is cut to len.
						resultTotal=resultList.size();
						resultList.remove(0, startIndex);
						if(resultList.size()>len)resultList.setSize(len);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Config.log.out("total ",resultTotal,",result ",resultList.size()," 搜索'",key==null?"":key,"' startIndex=",startIndex," len=",len+" 排序方式=",sortMode,". 用时 "+(System.nanoTime()-t)/1024);
			    if(result==null){
			    	// The nanosecond difference divided by 1024 gives roughly microseconds;
			    	// startIndex 20 with len 10 gives page 3.
			    	result=new PageResult(resultList,resultTotal,len,startIndex/len+1,(int) ((System.nanoTime()-t)/1024));
			    }else{
			    	result.clear();
			    	result.set(resultList,resultTotal,len,startIndex/len+1,(int) ((System.nanoTime()-t)/1024));
			    }
			    return result;
			}
		}
		/**
		 * 搜索服务. 返回的数据进行了分页.
		 * @param pageQuery
		 * <p>
		 * <br> 商品状态 goodsSellStatus 0上架 1下架 默认0上架.     可以 null
		 * <br> 排序方式  orderBy  new=时间 price=商品价格 其他=点击量.  可以 null
		 * <br> 页码 page, 每页条数 limit.
		 * <br> 搜索关键字 keyword.                             可以  null
		 * </p>
		 * @return
		 */
		public PageResult searchGoods(PageQuery pageQuery) {
			return searchGoods(pageQuery, null);
		}
		/**
		 * goodsSellStatus defaults to 0; orderBy "new" maps to mode 1, "price" to 2, and anything
		 * else or null to 0.
		 */
		public PageResult searchGoods(PageQuery pageQuery,PageResult result) {
			//商品状态
	    	Object o=pageQuery.get("goodsSellStatus");
	    	int sellStatus=o==null?0:Integer.parseInt(o.toString());
			o=pageQuery.get("orderBy");
			int sortMode=o==null?0:("new".equals(o)?1:("price".equals(o)?2:0));
			return searchGoods(sellStatus,pageQuery.getStartIndex(),pageQuery.limit,StringUtil.trimFirstAndLast(pageQuery.get("keyword")),sortMode,result);
		}
		/**
		 * Slots are filled by init, so calling this before init fails on a null worker.
		 */
		public final PageResult searchGoods(int sellStatus,int startIndex, int len, String key,int sortMode,PageResult result) {
			ThreadSearch ts;
			do {
				// Picks a worker by the current millisecond modulo 10 and keeps spinning until one
				// is idle and its lock is free.
				int i=(int) (System.currentTimeMillis()%threadSearchArray.length);
				ts=threadSearchArray[i];
			}while(ts.isRun||!ts.lockThread.tryLock());
			try {
				result=ts.searchGoods(sellStatus,startIndex, len, key, sortMode, result);
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				ts.lockThread.unlock();
			}
			// isRun is cleared after unlocking; on an exception the result passed in, possibly
			// null, is returned.
			ts.isRun=false;
			return result;
		}
		
	    /** 将所有商品加入搜索索引.*/
	    private final void createSearchService(final ListFast.ConcurrentListHashMap<String,GoodsCell.ProductYifu> allProduct) {
			// No buffer is passed, so the words are not collected as text.
			StringBuilder sbs=null;
			allProduct.forEach(value->{addSearchService(value,sbs);});
			System.out.println("词的数量 wordsMap.size()="+wordsMap.size());
		}
		private final void addSearchService(final GoodsCell.ProductYifu product) {
			addSearchService(product,null);
		}
		/** 将商品名称分词后加入搜索索引. */
		private final void addSearchService(final GoodsCell.ProductYifu product,StringBuilder sbs) {
        	// The name filter rules run before segmenting, so the index is built from the filtered
        	// name.
        	Config.filterProductName(product,nameFilterRulesList);
        	synchronized (ikSegEdit) {
				try {
					ikSegEdit.reset(product.name(),false);
					Lexeme l=null; 
					while((l=ikSegEdit.next())!=null) {
						String s=l.getLexemeText();
					    ListFast.ListInt list=wordsMap.get(s);
					    // A new word gets its own list, initial capacity 180.
					    if(list==null) 
					    	wordsMap.put(s, list=new ListFast.ListInt(180,s));
					    // Numbers are inserted in ascending order, which intersectionAscend and
					    // removeAscendValue rely on.
					    list.putAscend(product.nP()); 
					    if(sbs!=null)sbs.append(s).append(" ");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		/** 为移除服务,移除 字 在该word里面 的 索引. */
	    private final void removeSearchService(final GoodsCell.ProductYifu product) {
        	synchronized (ikSegEdit) {
				// A word missing from the index is logged and skipped instead of failing the
				// removal.
				ikSegEdit.reset(product.name(),false);
				Lexeme l=null; 
				try {
					while((l=ikSegEdit.next())!=null) {
						String s=l.getLexemeText();
					    ListFast.ListInt list=wordsMap.get(s);
					    if(list==null) { 
					    	StringUtil.printStackTrace("搜索服务里 不存在字符 '"+s+"'.");
					    	continue;
					    }
					    list.removeAscendValue(product.nP()); 
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
	    }

		/** 必须执行初始化, 只能执行一次. 创建搜索线程和存储文件夹,已有存储文件夹时读取存档.
		 */
		public final synchronized boolean init() {
			// Any number handed out or any stored product or shop counts as already initialized.
			if(productIndex.get()!=0||sizeProduct()!=0||sizeShop()!=0) {
				StringUtil.printStackTrace("已经初始化过.");
				return false;
			}
			// Creates the 10 search workers that searchGoods chooses among.
			for(int i=threadSearchArray.length;i-->0;)
				threadSearchArray[i]=new ThreadSearch();
			boolean isNew=false;
			File file=new File(Config.savepath);
			// A plain file at the save path is deleted and replaced by a folder, and is treated as
			// a new store with nothing read.
			if(file.exists()&&file.isFile() ) {
				file.delete();isNew=true;
			}
			if(!file.exists()) {
				file.mkdirs();isNew=true;
			}
			// Creates subfolders v0, v1 and v2 under the save path.
			file=new File(Config.savepath+"//v0//");
			if(FileUtil.isMkdirs(file)) {}
			file=new File(Config.savepath+"//v1//");
			if(FileUtil.isMkdirs(file)) {}
			file=new File(Config.savepath+"//v2//");
			if(FileUtil.isMkdirs(file)) {}
			
			if(isNew) {
				Config.log.err("新创建存储文件夹 "+Config.savepath);
			}else {
				// Only an existing folder leads to reading the files; each product then has
				// setSell called by a temporary admin number 1 with default rights.
				readStorageFile();
				AdminYF admin=new AdminYF(1,"初始化");
				// Products on sale get stock 9999, and any missing 800, 240 or 120 cover image is
				// logged.
				forEachProduct(pyf->{
					pyf.setSell(admin);
					if(pyf.isSell()) {
						pyf.setStockNum(9999);
						if(pyf.getCoverImg800()==null)
							Config.log.err('#',pyf.nP()," 800=null.");
						if(pyf.getCoverImg240()==null)
							Config.log.err('#',pyf.nP()," 240=null.");
						if(pyf.getCoverImg120()==null)
							Config.log.err('#',pyf.nP()," 120=null.");
					}
				});
			}
			return true;
		}
	}
	public static void main(String[] args) {
		Config.init();
		if(Config.runPattern<0) return; // 初始化中止(缺数据文件)
		System.out.println("商品的总数= "+Config.agm.sizeProduct());
		// Two empty-key searches fetch page 1 and page 2 of 10 products on sale.
		Config.agm.searchGoods(0,0, 10, "", 0, null);
		Config.agm.searchGoods(0,10, 10, "", 0, null);
        if(!Config.isSave) Config.agm.save();
		// On close, an open Config.yf() is closed and false is returned; otherwise the data is
		// saved if not yet saved and true is returned.
		Config.jframe=new WindowUtil.JFrameClosing(()->{
			if(Config.yf()!=null) {
				Config.yf().close(); 
				return false;
			}			
			if(!Config.isSave) Config.agm.save();
			return true;
		});
		Config.jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Config.jframe.setBounds(400, 300, 300, 300);
		Config.jframe.setVisible(true);
	}
}
