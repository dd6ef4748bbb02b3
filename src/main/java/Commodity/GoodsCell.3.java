package Commodity;
import PaC.InterfacePub.*;
import PaC.ListFast.ArrayListFast;
import PaC.StringUtil;
import PaC.StringUtil.StringBuilderSimple;

import static PaC.StringUtil.*;

import java.awt.Color;
import java.util.Date;

@SuppressWarnings("deprecation")
public class GoodsCell{
	//appendUnicode时需转义的字符
	public static final char speCA_Cell[]={
		'/','r','/','n',';',',','+','=',':','&'
	};
	public static final class StyleYifu implements SetStringInterface {
		String style;
		String[] colourA;
		String[][] sizeA;
		int[][] priceA;
		StyleYifu(){}
		StyleYifu(String style,int price,
				String[] sizeArray,String... colourA){
			this.style=style;
			this.colourA=colourA.clone();
			final int lenC=colourA.length;
			sizeA=new String[lenC][];
			priceA=new int[lenC][];
			// Each colour gets its own copy of the size list and a price row filled with the same
			// price.
			for(int i=0;i!=lenC;++i){
				sizeA[i]=sizeArray.clone();
				int lenSize=sizeArray.length;
				priceA[i]=new int[lenSize];
				while(lenSize--!=0)
					priceA[i][lenSize]=price;
			}
		}
		public void set(String[] colourA,int[] priceA){
			if(colourA.length!=priceA.length)
				excIndexO("colourA.length "+colourA.length+
					" != priceA.length "+priceA.length);
			style=null;
			this.colourA=colourA;
			final int lenC=colourA.length;
			// Size slots start as null; a price row block is kept only when its colour count still
			// matches.
			sizeA=new String[lenC][5];
			if(this.priceA==null||this.priceA.length!=lenC)
				this.priceA=new int[lenC][5];
			int i=lenC;
			// Only the first price of each colour is set; the rest keep old or zero values.
			while(i--!=0)
				this.priceA[i][0]=priceA[i];
		}
		public String getStyle(){return style;}
		public String[] getColourArray(){return colourA;}
		public String[] getSizeArray(int colourIndex){
			return sizeA[colourIndex];}
		public int[] getPriceArray(int colourIndex){
			return priceA[colourIndex];}
		@Override public String toString(){
			return getSet(null).toString();
		}
		@Override public StringBuilderSimple getSet(StringBuilderSimple sbs){
			final int lenColour=colourA.length;
			// Reserves 64 chars per colour, e.g. 3 colours reserve 192.
			if(sbs==null)sbs=new StringBuilderSimple(lenColour<<6);
			else sbs.ensureSpace(lenColour<<6);
			sbs.append("sty=").append(style).append('+');
			// Expects at least one colour; the '+' goes between colours, never after the last one.
			for(int i=0;;){
				sbs.append("color=c:").append(colourA[i]);
				String[] sa=sizeA[i];
				int[] pa=priceA[i];
				if(sa!=null&&pa!=null){
					int jn=sa.length;
					for(int j=0;j!=jn;++j)
						sbs.append("&s:").append(sa[j]).append("&p:").
							appendHex(pa[j]);
				}
				if(++i==lenColour)return sbs;
				sbs.append('+');
			}
		}
		public boolean set(String set,OperationStrSBooleanInterface opi){
			String[][] kva=getKeywordsValues(set,'+','=');
			colourA=new String[kva.length-1];
			sizeA=new String[kva.length-1][];
			priceA=new int[kva.length-1][];
			final int len=kva.length;
			for(int i=0;i!=len;++i){
				String[] kv=kva[i];
				if(kv[1].isEmpty())continue;
				switch(kv[0]){
				case "sty":style=kv[1];break;
				case "color":
					String[][] cspA=getKeywordsValues(
						kv[1],'&',':');//颜色:[尺码:价格]
					// Entry 0 of kva is the "sty" entry, so colour entry i fills slot i-1.
					final int index=i-1,jn=cspA.length;
					// Each colour holds "c" first, then s/p pairs, so jn=5 gives 2 sizes; j=1 and
					// j=2 both map to slot 0, and j=3 and j=4 to slot 1.
					String[] sizeArray=new String[jn>>1];
					int[] priceArray=new int[jn>>1];
					sizeA[index]=sizeArray;
					priceA[index]=priceArray;
					for(int j=0;j!=jn;++j){
					kv=cspA[j];
					switch(kv[0]){
					case "c":
						colourA[index]=kv[1];break;
					case "s":
						sizeArray[(j-1)/2]=kv[1];break;
					case "p":
						priceArray[(j-1)/2]=hexToInt(kv[1]);break;
					// The problem is printed only when there is no opi or opi returns true.
					default:if(opi==null||opi.process(kv[0],kv[1]))
						new java.lang.IndexOutOfBoundsException(
							"["+i+"]["+j+"]无法识别的内容:"+kv[0]+
							" "+kv[1]+" "+set).printStackTrace();
					}
					}
					break;
				default:StringUtil.printStackTrace(
					"["+i+"]无法识别的内容:"+kv[0]+" "+kv[1]+" "+set);
				}
			}
			return true;
		}
	}
	public static final ArrayListFast<ArrayListFast<String>>
		classificationList=new ArrayListFast<>(6);
	static{final String[] classif0={"女","中性偏女","中性偏男","男"};
	final String[] ss=new String[]{"青春16~26岁","花季24~38","中年36~55",
		"老年52~78","特老72~90","长老85~120","儿童0~3岁",
		"儿童3~5岁","儿童5~9岁","儿童10~14岁","少年12~17岁","青少年15~23岁"};
	}
	public static abstract class ProductYifuClient implements
		GetIntInterface,SetStringInterface,ContentListInterface{
	public static final Color colorSaleOff=new Color(0xEF214A);
	public static final Color colorSale=new Color(0x5DE6AF);
	public static final Color colorStars=new Color(0xFFA722);
	private int nP;//商品编号
	private String name;//商品名
	private String tag;//商品分类名称
	private String goodsIntro;//商品简介
	private int[] classifA;//商品目录A
	private StyleYifu[] styleArray;//商品样式列表
	private int priceSell;//售价
	private int priceOriginal;//原价
	private int minServiceFee=14;//最低代发服务费
	private int nStock;//库存
	private int nSelling;//在网询列表数量
	private int sellStatus;//状态
	private long timeSell;//上架时间
	private int nSell;//销售数量
	private int nShow=0;//展示数量
	private int nViews;//点击次数
	private int nFavorites;//收藏次数
	private int evaluate=5;//评分
	private long timeLastUpdate;//上次更新
	private String previewMainFile;//首页主图
	private String previewMain120File;//small小图
	private String previewMain240File;//Img主图
	private String[] previewFileA;//宣传图片
	private String[] preview120FileA;//small宣传图片
	private String goodsDetailContent;//详情内容
	public ProductYifuClient(int nP){this.nP=nP;}
	@Override public int getInt(){return nP;}
	public final int nP(){return nP;}
	@Deprecated public final long getGoodsId(){return nP;}
	@Deprecated public final long getGoodsId_incremShowCount(){
		incremShowCount();return nP;
	}
	public final String name(){return name;}
	@Deprecated public final String getGoodsName(){return name;}
	@Deprecated public final String getTag(){return tag;}
	public final String getGoodsIntro(){return goodsIntro;}
	public final long getGoodsCategoryId(){return classifA[0];}
	@Deprecated public final int priceSell(){return priceSell;}
	public final int getSellingPrice(){return priceSell;}
	@Deprecated public final int priceOriginal(){return priceOriginal;}
	public final int getOriginalPrice(){return priceOriginal;}
	public abstract boolean isSell();
	public final int getGoodsSellStatus(){return sellStatus;}
	public final int getStockNum(){return nStock;}
	public final int getSellingCount(){return nSelling;}
	public final long getTimeSell(){return timeSell;}
	@Deprecated public final Date getUpdateTime(){return new Date(timeSell);}
	public int getSellCount(){return nSell;}
	public int getShowCount(){return nShow;}
	public void incremShowCount(){++nShow;}
	public int getViewsCount(){return nViews;}
	public void incremViewsCount(){++nViews;}
	public int getClickRate(){
		// Percentage of shows that became views, rounded half up; e.g. 3 views over 8 shows gives
		// (300+4)/8 = 38, and no shows gives 0.
		return nShow==0?0:(nViews*100+nShow/2)/nShow;}
	public int getFavoritesCount(){return nFavorites;}
	public void incremFavoritesCount(){++nFavorites;}
	public final int getEvaluate(){return evaluate;}
	public int getMinServiceFee(){return minServiceFee;}
	public final String getPreviewMainFile(){return previewMainFile;}
	public final String getGoodsCoverImg(){return previewMain240File;}
	public final String getCoverImg120(){return previewMain120File;}
	public final String getCoverImg240(){return previewMain240File;}
	public final String[] previewFileA(){return previewFileA;}
	public final String[] preview120FileA(){return preview120FileA;}
	public final String getGoodsDetailContent(){return goodsDetailContent;}
	private final String[] contentList=new String[5];
	@Override public String getContent(int index){
		// An index out of range returns an error JSON string instead of throwing.
		if(index<0||index>=contentList.length){
			System.err.println("ProductYifuClient.getContent(int):输入错误的索引"+index);
			return "{Err:{m:\"读取商品信息,输入错误的索引.索引范围0~"+(contentList.length-1)+"\",code:0004}}";
		}
		// Slots are filled lazily on first read and stay cached until updateContent replaces them.
		if(contentList[index]==null)
			updateContent(index,Config.agm.getThreadStringBuilder());
		return contentList[index];
	}
	protected void updateContentMain(){
		updateContent(0,Config.agm.getThreadStringBuilder());}
	protected void updateContentPreview(){
		updateContent(1,Config.agm.getThreadStringBuilder());}
	protected void updateContentDetail(){
		updateContent(2,Config.agm.getThreadStringBuilder());}
	protected void updateContentAll(){
		// Refreshes only slots 0 to 2; slots 3 and 4 fill only when read.
		for(int i=0;i!=3;++i)
			updateContent(i,Config.agm.getThreadStringBuilder());}
	/**
	 * Subclasses must override this before any uncached slot is read.
	 */
	protected void updateContent(int index,StringBuilder sb){
		excIndexO("需实现.");
	}
	@Override public StringBuilderSimple getSet(StringBuilderSimple sbs){
		// A fresh buffer starts at 3200 chars to hold a full record.
		if(sbs==null)sbs=new StringBuilderSimple(3200);
		sbs.append("nP=").appendHex(nP)
			.append(";na=").appendUnicode(name,speCA_Cell)
			.append(";tg=").appendUnicode(tag,speCA_Cell)
			.append(";ir=").appendUnicode(goodsIntro,speCA_Cell)
			.append(";cA=").appendHex(classifA,'&');
		sbs.append(";sy=");
		if(styleArray!=null&&styleArray.length!=0){
			for(StyleYifu st:styleArray)
				st.getSet(sbs).append(',');}
		sbs.append(";pS=").appendHex(priceSell)
			.append(";pO=").appendHex(priceOriginal)
			.append(";mS=").appendHex(minServiceFee)//最低代发服务费
			.append(";iS=").appendHex(sellStatus)
			.append(";sT=").appendChar64(timeSell)
			.append(";dC=").appendUnicode(goodsDetailContent,speCA_Cell);
		// The counter fields go last and the record ends with ';', so a subclass can append its
		// keys right after it.
		return getSetActive(sbs).append(';');
	}
	StringBuilderSimple getSetActive(StringBuilderSimple sbs){
		sbs.append(";nT=").appendHex(nStock)
			.append(";nS=").appendHex(nSell)
			.append(";nH=").appendHex(nShow)
			.append(";nV=").appendHex(nViews)
			.append(";nF=").appendHex(nFavorites)
			.append(";ev=").appendHex(evaluate)
			.append(";tL=").appendChar64(System.currentTimeMillis());
		return sbs;
	}
	@Override public synchronized boolean set(String set,OperationStrSBooleanInterface opi){
		final String[] sa=split(set,';');
		final int len=sa.length;
		for(int i=0;i<len;++i){
			if(sa[i].isEmpty())
				Config.log.err("set: 无法识别的内容"+len+"["+i+"] "+sa[i]);
			else{
			final String[] kv=split2(sa[i],'=');
				switch(kv[0]){
				case "nP":
					nP=hexToInt(kv[1]);break;
				case "na":
					name=unicodeToChar(kv[1]);break;
				case "tg":
					tag=unicodeToChar(kv[1]);break;
				case "ir":
					goodsIntro=unicodeToChar(kv[1]);break;
				case "cA":
					classifA=hexToIntArray(kv[1],'&');break;
				case "sy":
					String[] sya=split(kv[1],',');
					int lenSty=sya.length;
					// Drops the empty piece left by the trailing ',' the writer adds.
					if(lenSty!=0&&sya[lenSty-1].length()==0)
						--lenSty;
					styleArray=new StyleYifu[lenSty];
					for(int j=0;j!=lenSty;++j){
						StyleYifu syf;
						styleArray[j]=syf=new StyleYifu();
						syf.set(sya[j]);
					}
					break;
				case "pS":
					priceSell=hexToInt(kv[1]);break;
				case "pO":
					priceOriginal=hexToInt(kv[1]);break;
				case "pSt":case "aN":case "aT":case "cI":case "uC":
				case "uU":case "se":
				case "p":
				case "ur":case "pF":case "mF":case "dF":case "tc":
				// Keys written by ProductYifu are passed to opi, because this class has no fields
				// for them.
				case "mO":
					//交给opi处理
					if(opi!=null)
						opi.process(kv[0],kv[1]);
					else StringUtil.printStackTrace(
						"无法识别的内容"+len+"["+i+"] "+kv[0]+" : "+kv[1]);
					break;
				case "mS":
					minServiceFee=hexToInt(kv[1]);break;
				case "iS":
					char c=kv[1].charAt(0);
					// A letter means a flag: 't' or 'T' gives 0 and any other letter gives 1;
					// otherwise the value is read as hex.
					sellStatus=isCharEn(c)?(c=='t'||c=='T'?0:1):
						hexToInt(kv[1]);
					break;
				case "sT":
					timeSell=getChar64ValueLong(kv[1]);break;
				case "nH":
					// Counters may be written empty and then read as 0.
					nShow=kv[1].isEmpty()?0:hexToInt(kv[1]);break;
				case "nT":
					nStock=hexToInt(kv[1]);break;
				case "nS":
					nSell=kv[1].isEmpty()?0:hexToInt(kv[1]);break;
				case "nF":
					nFavorites=kv[1].isEmpty()?0:hexToInt(kv[1]);break;
				case "nV":
					nViews=kv[1].isEmpty()?0:hexToInt(kv[1]);break;
				case "ev":
					evaluate=hexToInt(kv[1]);break;
				case "tL":
					timeLastUpdate=getChar64ValueLong(kv[1]);break;
				case "dC":
					goodsDetailContent=unicodeToChar(kv[1]);
					// Empty detail content is replaced with an empty paragraph.
					if(goodsDetailContent.isEmpty())
						goodsDetailContent="<p></p>";
					break;
				default:
					if(opi==null||opi.process(kv[0],kv[1]))
						StringUtil.printStackTrace(
							"无法识别的内容"+len+"["+i+"] "+kv[0]+" : "+kv[1]);
				}
			}
		}
		if(nP()<=0)excIndexO("nP "+nP()+" <=0.");
		// Keeps at least one entry so getGoodsCategoryId can read index 0.
		if(classifA==null||classifA.length==0)
			classifA=new int[1];
		// The original price is never left below the selling price; a zero original price is
		// raised without a warning.
		if(priceOriginal<priceSell){
			if(priceOriginal==0){}else StringUtil.printStackTrace(
				"原价"+priceOriginal+" <售价"+priceSell);
			priceOriginal=priceSell;
		}
		// With no opi, content slots 0 to 2 are rebuilt right after loading.
		if(opi==null)updateContentAll();
		if(nP>0)return true;
		else return false;
	}
	@Override public String toString(){
		StringUtil.printStackTrace();
		return null;
	}
}
	public static class ProductYifu
	extends ProductYifuClient implements GetStateInterface,
	SetStringInterface,ListenListInterface {
	private static final PreviewFileInfo[] previewFileArray=
		new PreviewFileInfo[120];
	private static final ArrayListFast<PreviewFileInfo> previewBufferList=
		new ArrayListFast<>(8);
	private long timeCreated;
	private int createUser;
	private int updateUser;
	private int authority=-2056953856;
	private String classificationInfo;
	private int pricePurchase;
	final ArrayListFast<GoodsInfo> urlSrcList=
		new ArrayListFast<>(1);
	private String service;
	private int minOrderQuantity;
	@Deprecated private String goodsSetStr;
	@Override public StringBuilderSimple getSet(StringBuilderSimple sbs){
	sbs=super.getSet(sbs);
	// There is no leading ';' because the super record already ends with one.
	sbs.append("tc=").appendChar64(timeCreated)
		.append(";uC=").appendHex(createUser)
		.append(";uU=").appendHex(updateUser)
		.append(";aT=").appendHex(authority)
		.append(";cI=").append(classificationInfo)
		.append(";p=").appendHex(pricePurchase)
		.append(";ur=");
	GoodsInfo.getSet(sbs,urlSrcList);
	sbs.append(";se=").appendUnicode(service,speCA_Cell)
		.append(";mO=").appendHex(minOrderQuantity)
		.append(";pF=").append(readPreviewFileInfo())
		.append(";dF=").append(readDetailPictureFileInfo())
		.append(";mF=").append(readPreviewMainFileInfo());
	return sbs;
	}
	@Override public synchronized boolean set(String set,OperationStrSBooleanInterface opi){
		// A record is loaded only once; when nP is already positive, a second set is refused.
		if(super.nP>0){
			printStackTrace("重复加载设置");
			return false;
		}
		// The raw string is kept before parsing.
		goodsSetStr=set;
		return set1(set,opi);
	}
	private ArrayListFast<ListenInterface> listenList;
	/**
	 * Bit flags, one bit each, meant to be OR-ed together.
	 */
	private static final int
		get_mainFile=1,get_smallFile=1<<1,get_url=1<<2,get_isUse=1<<3;
	private static final int
		get_smallSrc=1<<4;
	}
}
