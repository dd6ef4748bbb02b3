package Commodity;
import PaC.InterfacePub;
import PaC.ListFast;
import PaC.StringUtil;

/**商品信息
 */
public class GoodsCell {
	/**商品
	 */
	public static class ProductYifu extends ProductYifuClient implements InterfacePub.GetStateInterface, InterfacePub.SetStringInterface, InterfacePub.ListenListInterface{

		@Override
		protected void updateContent(int hashCode, StringBuilder u) {
		}
		
		/**高分辨率封面图
		 */
		public final  String getCoverImg800() {
			// Cached after the first lookup; setGoodsCoverImg replaces the cached file.
			if(previewMainFile==null) previewMainFile=getMainPreviewHighResolFile();
			return previewMainFile;
		}
	
		
		
		private long timeCreated;
		/**创建者*/
		private int createUser;
		/**更新者*/
		private int updateUser;
		/**访问及操作权限设置
		 */
		private int authority=0x85656000;
		/**解析后的归类信息
		 */
		private String classificationInfo;
		
		
		
		/**货物信息*/
		final ListFast.ArrayListFast<GoodsInfo> urlSrcList=new ListFast.ArrayListFast<GoodsInfo>(1);
		/**服务信息*/
		private String service;

		/**进价*/
		private int pricePurchase;
		
		/**最小交易量*/
		private int minOrderQuantity;
		/**商品信息集<br>
		 * 键值对以';'分隔, 键和值以'='分隔*/
		@Deprecated
		private String goodsSetStr;
		/**监听列表*/
		private ListFast.ArrayListFast<InterfacePub.ListenInterface> listenList;

		synchronized boolean set1(String set, InterfacePub.OperationStrSBooleanInterface opi) {

			super.set(set, new InterfacePub.OperationStrSBooleanInterface() {
	
				@Override
				public boolean process(String key, String value) {
					// "pSt", "dF" and "aN" are accepted without being stored here; unknown keys go
					// to opi, and without opi they are logged and return true.
					switch (key) {
					case "pSt":
					case "dF":
					case "aN":
						return false;
					case "uC":
						createUser=StringUtil.hexToInt(value);
						break;
					case "tc":
						timeCreated=StringUtil.getChar64ValueLong(value);
						break;
					case "aT":
						authority=StringUtil.hexToInt(value);
						break;
					case "uU":
						updateUser=StringUtil.hexToInt(value);
						break;
					case "mO":
						minOrderQuantity=StringUtil.hexToInt(value);
						break;
					case "p":
						pricePurchase = StringUtil.hexToInt(value);
						break;
					case "se":
						service=StringUtil.unicodeToChar(value);
						break;
					case "mF":
						initPreviewMainFileInfo(value);
						break;
					case "ur":
						GoodsInfo.newList(value,ProductYifu.this,urlSrcList);
						break;
					case "pF":
						initPreviewFileInfo(value);
						break;
					case "cI":
						classificationInfo=value;
						break;
					default:
						if(opi!=null) return opi.process(key, value);
						StringUtil.printStackTrace("无法识别的内容 "+key+" : " +value);
						return true;
					}
	
					return false;
				}
			});
			updateContentAll();
			// True only when parsing left a positive id in nP.
			if(super.nP>0) return true;
			return false;
		}
		
		/**备份 修改后的集*/
		synchronized void backupSet(String set){
			if(set!=null) {
				goodsSetStr=set;
				if(Config.jedis!=null) {
				}
			}
		}
		
		/**	readInfo 读取信息
		 * @return info string
		 */
		synchronized private final String readInfo() {
			// An empty set is rebuilt from getSet() when preview or detail data exists; the stack
			// trace marks where that happened.
			if ((goodsSetStr==null||goodsSetStr.isEmpty())&&(previewMainFile!=null||goodsDetailContent!=null)){
				StringUtil.printStackTrace();
				goodsSetStr = getSet();
			}
		
			return goodsSetStr;
		}
		
		/**readPreviewMainFileInfo 读取预览主要文件信息
		 * @return Info
		 */
		final private String readPreviewMainFileInfo() {
			return readInfo("mF");
		}
	

		/**readPreviewFileInfo 读预览文件信息
		 * @return Info
		 */
		final String readPreviewFileInfo() {
			return readInfo("pF");
		}
	
		/**readDetailPictureFileInfo 读详细图片文件信息
		 * @return Info
		 */
		final private String readDetailPictureFileInfo() {
			return readInfo("dF");
		}

		/**读取集中的最后更新时间, 没有则为0*/
		static final long readTimeLastUpdate(String set) {
			String v=readInfo(set,"tL");
			return v==null?0L:StringUtil.hexToLong(v);
		}

		private final String readInfo(String key) {
			String info=readInfo();
			if(info!=null&&!info.isEmpty()) return readInfo(info,key);
			// Logs only when preview data exists but the info set is empty.
			if(previewMainFile!=null||previewFileA!=null) StringUtil.printStackTrace(nP+"#  info是空. "+goodsSetStr);
			return null;
		}
		public final static String readInfo(String set, String key) {
			String r=StringUtil.getValue(set, ';', '=', key);
			return r;
		}
		
		/**保存预览主要文件信息
		 * @param info : info to goodsSetStr
		 */
		final private void savePreviewMainFileInfo(String info) {
			saveInfo("mF",info);
		}
	

		/**保存预览文件信息
		 * @param info : info to goodsSetStr
		 */
		final private void savePreviewFileInfo(String info) {
			saveInfo("pF",info);
		}
	
		/**保存详细图像文件信息
		 * @param info : info to goodsSetStr
		 */
		final private void saveDetailPictureFileInfo(String info) {
			saveInfo("dF",info);
		}
		
		/**保存信息
		 * @param key : key name
		 * @param value : info to goodsSetStr
		 */
		final synchronized  private void saveInfo(String key, String value) {
			// Fill the set before editing so putKeyValue does not replace the whole set with a
			// single pair.
			if(goodsSetStr==null||goodsSetStr.isEmpty())
				goodsSetStr=readInfo();
			goodsSetStr=StringUtil.putKeyValue(goodsSetStr, ';', '=', key, value);
			// Every save also stamps "tL" with the current millis in hex, which readTimeLastUpdate
			// reads back with hexToLong.
			goodsSetStr=StringUtil.putKeyValue(goodsSetStr, ';', '=', "tL",StringUtil.toHex(timeLastUpdate=System.currentTimeMillis()));
			// Marks the data as unsaved.
			Config.isSave=false;
			backupSet(goodsSetStr);
		}

		
		
		
		/**
		 * 	
		无initialization 新货物实例
		 */
		public ProductYifu() {
			this(-1, null, (GoodsInfo)null,-1);
		}
		public ProductYifu(int id, String name,String urlSrc,ShopInfor si,int createUser) {
			// The source URL is used only for a non-negative id; otherwise the product starts with
			// no goods info.
			this(id, name, (id>=0&&urlSrc!=null)?new GoodsInfo(urlSrc, si):null,createUser);
		}
		
		public ProductYifu(int id, String name,GoodsInfo gi,int createUser) {
			super(id);
			super.name=name;
			this.createUser=createUser;
			if(gi!=null&&gi.url!=null) {
				timeCreated=System.currentTimeMillis();
				urlSrcList.add(gi);
				if(gi.si!=null) {
					// The shop is linked to this product only when it has no product for that URL
					// yet.
					if(gi.si.getPy(gi.url)==null)
						gi.si.add(gi.url,this);
				}
			}
			backupSet(getSet());
		}
		
		/**货物封面轮播图*/
		public final String[] goodsCoverImgList() {
			// Filled lazily from the stored "pF" info; if that gives nothing, the cover image is
			// used when its file exists. A null result means the next call tries again.
			if(this.previewFileA==null) {
				if((goodsSetStr!=null)&&!goodsSetStr.isEmpty()) {
					initPreviewFileInfo(readPreviewFileInfo());
					StringUtil.printStackTrace();
				}
				if((previewFileA==null||previewFileA.length==0)) {
					if(getCoverImg800()!=null) {
						if(GoodsCell.isFileExists(this.previewMainFile))
							previewFileA=new String[]{previewMainFile};
					}
				}
			}
			return previewFileA;
		}
		/**货物封面轮播图组*/
		public final String goodsCoverImgListToString() {
			String[] imgListStr=goodsCoverImgList();
			if((imgListStr==null)||(imgListStr.length==0)) return null;
			// Every entry is followed by a comma, trailing one included: "a.jpg,b.jpg,".
			StringBuilder sb=new StringBuilder(imgListStr.length*40);for(String f:imgListStr) sb.append(f).append(',');
			return sb.toString();
		}
		
		
		/**商品id*/
		public final void setGoodsId(long goodsId) {
			// The cast keeps only the low 32 bits of the id.
			this.nP = (int) goodsId;
		}

		/**商品名称*/
		public final void setGoodsName(String goodsName) {
			this.name =StringUtil.trim(goodsName);
		}

		/**商品简介*/
		public final void setGoodsIntro(String goodsIntro) {
			this.goodsIntro = StringUtil.trim(goodsIntro);
		}

		/**商品类别*/
		public final void setGoodsCategoryId(long goodsCategoryId) {
			// Only the first category is replaced; any further entries stay.
			if(classifA==null) classifA=new int[]{(int)goodsCategoryId};
			else classifA[0]=(int)goodsCategoryId;
		}

		/**商品封面图片*/
		public final void setGoodsCoverImg(String goodsCoverImg) {
			this.previewMainFile = StringUtil.trim(goodsCoverImg);
		}
		/**商品轮播图*/
		public final String getGoodsCarousel() {
			return goodsSetStr;
		}

		/**商品轮播图*/
		public final void setGoodsCarousel(String goodsSet) {
			this.goodsSetStr = goodsSet;
		}

		/**商品详情*/
		public final void setGoodsDetailContent(String goodsDetailContent) {
			this.goodsDetailContent = StringUtil.trim(goodsDetailContent);
		}

		/**商品金额 原价*/
		public final void setOriginalPrice(int originalPrice) {
			// The original price is never below the current selling price, so set the selling
			// price first.
			this.priceOriginal = originalPrice>=this.priceSell?originalPrice:this.priceSell;
		}

		/**商品金额 售出价*/
		public final void setSellingPrice(int sellingPrice) {
			if(sellingPrice<=0) StringUtil.printStackTrace();
			// A non-positive price is logged and replaced by 1999.
			this.priceSell =sellingPrice<=0? 1999:sellingPrice; 
		}
		

		
		/**商品价格
		@param colourStr 类型名称和其售价,'&' 分割规格*/
		public final void setStylePrice(String colourStr) {
			// Fewer than 3 characters cannot hold "k=v", so all styles are cleared.
			if(colourStr==null||colourStr.length()<3) {
				this.styleArray =null;
				return ;
			}
			if(this.styleArray==null||this.styleArray.length!=1) this.styleArray = new StyleYifu[1];
			String[][] kva=StringUtil.getKeywordsValues(colourStr.trim(), '&', '=');
			int len=kva.length;
			if(len==0) return;
			if(this.styleArray[0]==null) this.styleArray[0]=new StyleYifu();
			
			String[] colourA=new String[len];
			int[] priceA=new int[len];
			// Fills from the last pair to the first. Prices are rounded half up, so "12.5" gives
			// 13; a non-numeric price throws NumberFormatException.
			while(len--!=0) {
				colourA[len]=kva[len][0];priceA[len]=(int)(Double.parseDouble(kva[len][1])+0.5);
			}
			this.styleArray[0].set(colourA,priceA);
		}



		/**是否在售*/
		@Override
		public final boolean isSell() {
			// On sale only when sellStatus is 0 and inspecSell finds no problem.
			if( this.sellStatus!=0||inspecSell()!=null) return false;
			else return true;
		}
		public String inspecSell() {
			String s;
			// Null means sellable: purchase 100 with fee 20 fails at a selling price of 119 and
			// passes at 120. A purchase price of 10 or less always fails.
			if(this.pricePurchase<=10) s = new StringBuilder(16).append("进价为").append(pricePurchase).toString();
			else if(this.priceSell<this.pricePurchase+minServiceFee) s = new StringBuilder(84).append("售价 ").append(this.priceSell).append(" <进价").append(pricePurchase).append(" +服务费").append(this.minServiceFee).toString();
			else return null;
			return s;
		}
		/**总库存*/
		public final void setStockNum(int nStock) {
			this.nStock = nStock;
		}

		/**商品已出售*/
		public final  int setSellingCount(int sellingCount) {
			// A decrement larger than the current count is clamped: with 3 selling, -5 becomes -3
			// and the result is 0.
			if(sellingCount<0&&-sellingCount>this.nSelling) {
				StringUtil.printStackTrace(new StringBuilder("正在销售量 减去").append(-sellingCount).append(">存在值").append(this.nSelling).toString());
				sellingCount=-this.nSelling;
			}
			
			this.nSelling =this.nSelling+ sellingCount;
			return this.nSelling;
		}

		/**商品标签*/
		public final void setTag(String tag) {
			this.tag = StringUtil.trim(tag);
		}


		/**获取 商品创建者*/
		public final int getCreateUser() {
			return createUser;
		}

		/**设置 商品创建者*/
		public final void setCreateUser(int createUser) {
			this.createUser = createUser;
		}

		/**创建时间*/
		public final java.util.Date getCreateTime() {
			return new java.util.Date(timeCreated);
		}

		/**创建时间*/
		public final void setCreateTime(java.util.Date createTime) {
			timeCreated = createTime.getTime();
		}
		
		public final void setCreateTime(long t) {
			timeCreated=t;
		}

		/**获取 商品更新者*/
		public final int getUpdateUser() {
			return updateUser;
		}

		/**设置 商品更新者*/
		public final void setUpdateUser(int updateUser) {
			this.updateUser = updateUser;
		}
		/**更新时间*/
		public final void setUpdateTime(java.util.Date updateTime) {
			this.timeSell = updateTime.getTime();
		}

		public final void setUpdateTime(long t) {
			this.timeSell=t;
		}
		public void setTimeSell(long t) {
			this.timeSell=t;
		}
		

		/**主参照预览图,如果没有就生成最高分辨率图*/
		final private void setPreviewMainFile(String file) {
			// An invalid file keeps an existing cover if its file exists; otherwise a
			// high-resolution cover is generated.
			if(file==null||file.isEmpty()||!GoodsCell.isFileExists(file)) {
				Config.log.err("#",nP," setPreviewMainFile : 文件是空,或不存在 ",file);
				if(this.previewMainFile!=null&&GoodsCell.isFileExists(this.previewMainFile))
					return ; //存在 不用改变
				else file=generateMainPreviewHighResol("setPreviewMainFile");
			}
			
			if(file!=null) {
				if((this.previewMainFile==null)||!file.equals(this.previewMainFile)) {
					this.previewMainFile = file;
				}
				
				
			}
			// Runs on every path that does not return early, so the small previews follow the main
			// file.
			setPreviewMainSmallFile(null);
		}

		/**设置_主要预览小文件
		 * @param fileSmall : 小预览文件
		 */
		final private void setPreviewMainSmallFile(String fileSmall) {
			if(fileSmall==null||fileSmall.isEmpty()||!GoodsCell.isFileExists(fileSmall)) {
				// sa[0] is updated info to store and sa[1] is the small file; both the 240 and 120
				// sizes get the same file.
				String[] sa=readSmallFile(readPreviewMainFileInfo(),this.previewMainFile);
				if(sa[0]!=null) savePreviewMainFileInfo(sa[0]);
				fileSmall=sa[1];
			}
				
			this.previewMain240File=fileSmall;
			this.previewMain120File=fileSmall;
		}
		final void setPreviewFileInfo(String s) {
			String info=checkFileInfoArray(s);
			if(info!=null) {
				savePreviewFileInfo(info);
				initPreviewFileInfo(info);
				
			}
		
		}
		final void setDetailPictureFileInfo(String s) {
			String info=checkFileInfoArray(s);
			if(info!=null) {
				saveDetailPictureFileInfo(info);
			}
		}
		
		

		/**设置 原进货价
		 * @param p : 进货价*/
		final void setPricePurchase(int p) {
			pricePurchase=p;
		}
		
		/**原进货价*/
		public int pricePurchase() {
			return pricePurchase;
		}


		
		/**设置价格*/
		public synchronized void setPriceSell(int p) {
			if(p<=0) {
				StringUtil.printStackTrace(new StringBuilder("p=").append(p).toString());
				return;
			}
			
			// Reached only with p > 0, so this throws whenever p is below pricePurchase +
			// minServiceFee; set the purchase price and service fee before the selling price.
			if(p!=0&&(p<0||p<(pricePurchase+minServiceFee))) throw new NullPointerException(new StringBuilder(  "设置售价'").append(p).append("'不能小于进价 ").append(pricePurchase).append( " +最小的服务费用").append(minServiceFee).toString());
			
			if(this.priceOriginal==0)  this.priceOriginal=p;
			else if(this.priceSell<=0) {
				if(this.priceOriginal<p) this.priceOriginal=p;
			}
			else {
				/*和原售价比率*/double rate=(this.priceOriginal-this.priceSell)*1.0/this.priceSell;
				// Keeps the old markup ratio: original 150 and sell 100 give rate 0.5, so a new
				// price of 200 makes the original 300.
				if(rate>0) priceOriginal=(int)(p*(1.0+rate));
			}
			
			if(this.priceOriginal<p) this.priceOriginal=p;
			if(this.priceSell!=p) {
				
				// The state must be read before priceSell changes so changeState gets the old
				// on-sale state; reordering would pass the new state twice.
				int stateOld=getState();	this.priceSell = p;		Config.agm.changeState(this, stateOld);
			}
		}
		
		/**设置服务*/
		public String setService(String s) {
			this.service=s;
			return this.service;
		}
		/**服务*/
		public final String service() {
			return service;
		}
		/**操作权限
		 */
		public final int authority() {
			return authority;
		}

		/**最小订单数量*/
		public int getMinOrderQuantity() {
			return minOrderQuantity;
		}
		/**最小订单数量*/
		public void setMinOrderQuantity(int n) {
			// Values of 0 or less are ignored.
			if(n>0) this.minOrderQuantity = n;
		}
		/**设最小服务费*/
		public void setMinServiceFee(int fee) {
			// Fees of 12 or less are ignored.
			if(fee>12) minServiceFee=fee;
		}

		/**是否是空的货物来源网址列表*/
		public final boolean isEmptyUrlSrcList() {
			// All access to urlSrcList locks the list itself, not the product.
			synchronized(urlSrcList){return urlSrcList.isEmpty();}
		}

		/**获取 货物来源网址*/
		public final String urlSrc() {
			synchronized(urlSrcList){return urlSrcList.isEmpty()?null:urlSrcList.get(0).url;}
		}

		public final void urlSrcListForEach(java.util.function.Consumer<GoodsInfo> action) {
			synchronized(urlSrcList){urlSrcList.forEach(true,action);}
		}

		public boolean isExists(String urlSrc) {
			synchronized(urlSrcList){
				// urlSrc must not be null, or equals throws NullPointerException.
				for(GoodsInfo gi:urlSrcList)
					if(urlSrc.equals(gi.url))
						return true;
			return false;
			}
		}
		public GoodsInfo getSrcGoodsInfo(String urlSrcGoods) {
			synchronized(urlSrcList){
				for(GoodsInfo gi:urlSrcList)
					if(urlSrcGoods.equals(gi.url))
						return gi;
			return null;
			}
		}
		public GoodsInfo getSrcGoodsInfo(int index) {
			synchronized(urlSrcList){
				return index<0 ||index>=urlSrcList.size()?null:urlSrcList.get(index) ;
			}
		}


		public ShopInfor getShopInfor(String shopUrl) {
			synchronized(urlSrcList){
				for(GoodsInfo gi:urlSrcList)
					if(gi.si!=null&&shopUrl.equals(gi.si.url())) return gi.si;
				return null;
			}
		}

		public GoodsInfo getSrcGoodsInfoByShopUrl(String shopUrl) {
			synchronized(urlSrcList){
				for(GoodsInfo gi:urlSrcList)
					if(gi.si!=null&&shopUrl.equals(gi.si.url())) return gi;
				return null;
			}
		}
		
		public final synchronized String setSell(GoodsUtil.AdminYF admin, final int status ,String reason) {
			String r;
			// An unchanged status returns null, the same as a success, and nothing is logged or
			// saved.
			if(this.sellStatus==status) return null;
			
			
			boolean aut=status==0?admin.isAutSale(authority):admin.isAutSaleOff(this);
			if(aut) {
				if(status!=0) {
					Config.log.warn("下架商品 #",nP,", 管理员 ",admin.getIden()," 原因:",reason==null?"无":reason,". 上架商品总数:",Config.agm.sizeProduct(0));
				}
				else{Config.log.out("上架商品 #",nP,", 管理员 ",admin.getIden(),admin.getName()," 原因:",reason==null?"无":reason,". 上架商品总数:",Config.agm.sizeProduct(0));}
				// Same order as in setPriceSell: old state first, then the status change, then
				// changeState.
				int stateOld=getState();	this.sellStatus=status;		Config.agm.changeState(this, stateOld);
				
				saveInfo("iS",StringUtil.toHex(status));
				return null;
			}
			else {
				// Bits 24-27 of authority hold the level needed to put on sale, bits 20-23 the
				// level to take off sale; the default 0x85656000 gives 5 and 6.
				if(status==0)r="设置上架权限不足,需权限 "+((authority&0xf000000)>>24)+" 以上才能更改设置.你的权限 "+(admin.getAuthority()>>>24);
				else r="设置下架权限不足,需权限 "+((authority&0xf00000)>>20)+" 以上才能更改设置.你的权限 "+((admin.getAuthority()>>>20)&0xf);
			}
			Config.log.warn3(r);
			return r;
		}
		
		final void setSell(GoodsUtil.AdminYF admin) {
			
			String s=inspecSell();
			if(s==null) {
				if(getCoverImg800()==null) s="无高分辨率封面图";
				else if(getCoverImg240()==null) s="无封面缩略图240";
				else if(getCoverImg120()==null) s="无封面缩略图120";
			}
			
			// Status 0 only if every check passes; otherwise 1 if the current status is already
			// positive, else -1.
			setSell(admin,s==null?0:(this.sellStatus>0?1:-1),s==null?"自动上架":("自动下架 "+s));
		}
		public final void setGoodsSellStatus(int sellStatus) {
			if(sellStatus==this.sellStatus) return;
			
			// Putting on sale always goes through the automatic checks, so it may still leave the
			// product off sale.
			if(sellStatus==0) setSell(UrlYiffu.admin);
			else setSell(UrlYiffu.admin,sellStatus, "外部设置下架 ");
		}
		@Override
		public int getState() {
			// 0 means on sale, 1 means not; changeState receives this value as the old state.
			return isSell()?0:1;
		}


		public boolean isIncomplete() {
			return isIncomplete(false);
		}
		/**是否不完整, 没图片或无网址链接列表*/
		boolean isIncomplete(boolean isVisible) {
			synchronized(urlSrcList){
				String previewFileInfo=readPreviewFileInfo();
				String detailPictureFileInfo=readDetailPictureFileInfo();
				if(isVisible) Config.log.out(  ""+(previewFileInfo==null)+","+(previewFileInfo!=null&&previewFileInfo.isEmpty())+","+(detailPictureFileInfo==null)+"," + (","+ urlSrcList.isEmpty()));
				// Incomplete when preview or detail info is missing or empty, or there are no
				// source URLs.
				return (previewFileInfo==null||previewFileInfo.isEmpty()||detailPictureFileInfo==null||detailPictureFileInfo.isEmpty()||urlSrcList.isEmpty());
				}
		}
		

		@Override
		public final void addListen(InterfacePub.ListenInterface listen) {
			// The first listener is added directly; later ones are added only if not already
			// present.
			if(listenList==null) {
				listenList=new ListFast.ArrayListFast<InterfacePub.ListenInterface>(5);
				listenList.addF(listen);
			}
			else listenList.addNotExist(listen);
		}
		@Override
		public final  boolean removeListen(InterfacePub.ListenInterface listen) {
			if(listenList!=null) return listenList.remove(listen);
			return false;
		}
		@Override
		public void notifyChanges(String source, Object data) {
			if(listenList!=null)
				notifyChanges(source, data, listenList);
		}
	}

}
