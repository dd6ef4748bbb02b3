/*
 * Builds and searches a character trie of dictionary words, and separately a compact sorted store
 * of short strings. Each DictSegment2 node keeps up to three children in a small array and
 * switches to a HashMap when a fourth arrives. addSegment creates one node per char and marks the
 * node of the last char. match walks a char range down from a node and reports in a Hit whether
 * the range is a whole word, a prefix of longer words, or neither. DicStringList packs each string
 * into one char array as a length char followed by its chars, and keeps a sorted list of (key,
 * position) int pairs that add and the searches binary-search before comparing chars; a modCount
 * counter lets readers notice concurrent writes.
 */
package analyzer.solr;

import PaC.InterfacePub;
import PaC.ListFast;
import PaC.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;

/**
 * 词典树节点，逐个字符查找，子节点少时用数组存储，多时用HashMap存储
 */
public class DictSegment2 {
	
	// 当前节点上存储的字符
	private Character nodeChar;
	// 当前节点存储的Segment数目
	// storeSize <=ARRAY_LENGTH_LIMIT ，使用ArrayMap存储
	// storeSize >ARRAY_LENGTH_LIMIT ,则使用HashMap存储， ArrayMap退化为一个中间结果
	private int storeSize;

	// 当nodeState=1 ，该节点是个词的最后一个节点
	private int nodeState ;

	//当前节点的子节点map
	Map<Character, DictSegment2> childrenMap;

	//当前节点的子节点数组
	private DictSegment2[] childrenArray;

	//ArrayMap存储数组的长度
	private final static int ARRAY_LENGTH_LIMIT = 3;

	/**
	 * Only the char is set here; child containers are created lazily on the first insert, so a
	 * fresh node has storeSize 0 and neither an array nor a map.
	 */
	public DictSegment2(Character nodeChar) {
		storeSize=0;
		nodeState =0;
		if (nodeChar == null) {
			throw new IllegalArgumentException(	"参数为空异常，字符不能为空."	);
		}
		this.nodeChar = nodeChar;
	}


	/**
	 * 返回句段
	 * @return the nodeChar
	 */
	public Character getNodeChar() {
		return nodeChar;
	}

	/**
	 * 查找本节点下字符对应的子节点，不存在时返回null
	 * @param keyChar
	 * @return DictSegment
	 */
	public DictSegment2 getDictSegment(Character keyChar) {
		// Both containers are read into locals once, so a concurrent switch from array to map
		// cannot swap them in the middle of a search. While the array is non-null only the array
		// is searched, which is correct because lookforSegment fills the map before it drops the
		// array.
		DictSegment2[] segmentArray = childrenArray;
		Map<Character, DictSegment2> segmentMap = childrenMap;
		if (segmentArray != null) {
			//数组存储时只在数组中查找
			for (DictSegment2 segment : segmentArray) {
				if (segment != null && segment.nodeChar.equals(keyChar)) {
					return segment;
				}
			}
			return null;
		}
		if (segmentMap != null) {
			return segmentMap.get(keyChar);
		}
		return null;
	}
	
	/*
	 * 判断是否有下一个节点
	 */
	public boolean hasNextNode() {
		// storeSize counts the children in whichever container is active, so a non-zero value
		// means some word continues past this node.
		return storeSize != 0;
	}

	/**
	 * 匹配词段
	 * @param charArray
	 * @return Hit
	 */
	public Hit match(char[] charArray) {
		return match(charArray, 0, charArray.length, null);
	}
	
	/**
	 * 匹配词段
	 * @param charArray
	 * @param begin 后续修改，方便对数组进行遍历
	 * @param length 
	 * @return Hit
	 */
	public Hit match(char[] charArray, int begin, int length) {
		return match(charArray, begin, length, null);
	}
	
	/**
	 * 匹配词段
	 * @param charArray
	 * @param begin
	 * @param length
	 * @param searchHit 
	 * @return Hit
	 */
	public Hit match(char[] charArray, int begin, int length, Hit searchHit) {
		
		// A fresh Hit gets its begin set here. A reused Hit keeps its earlier begin and only has
		// its flags cleared, so it can describe a match continued from an earlier call.
		if (searchHit == null) {
			//如果hit为空，新建
			searchHit = new Hit();
			//设置hit的其实文本位置
			searchHit.setBegin(begin);
		}else {
			//否则要将HIT状态重置
			searchHit.setUnmatch();
		}
		//设置hit的当前处理位置
		searchHit.setEnd(begin);

		// A non-positive length is reported through StringUtil.excIndexO before any char beyond
		// begin is read.
		if (length <= 0) {
			StringUtil.excIndexO("(length<=0 "+length);
		}
		//逐个匹配字符
		DictSegment2 ds = getDictSegment(new Character(charArray[begin]));
		if (ds == null) {
			return searchHit;
		}
		// Each step consumes one more char, so end ends up at the last char looked up. Example:
		// with "abc" stored, match("ab") steps from node a to node b, leaving end 1. Node b is not
		// a word end but has a child, so the Hit is only PREFIX and keeps node b for a later call.
		while (--length != 0) {
			begin++;
			searchHit.setEnd(begin);
			ds = ds.getDictSegment(new Character(charArray[begin]));
			//move to next Node
			if (ds == null) {
				break;
			}
		}
		// ds is null when some char had no child, and the Hit then stays UNMATCH. Both flags can
		// be set at once, when the range is a word and also begins longer words.
		if (ds != null) {
			//设置hit状态为match
			if (ds.nodeState == 1) {
				searchHit.setMatch();
			}
			
			if (ds.hasNextNode()) {
				//设置hit状态为prefix
				searchHit.setPrefix();
				//记录当前位置的DictSegment
				searchHit.setMatchedDictSegment(ds);
			}
		}
		return searchHit;
	}

	/**
	 * 加载填充词典片段
	 * @param charArray
	 */
	public void  addSegment(char[] charArray ) {
		// The array must hold at least one char, because the first char is read before any length
		// check.
		addSegment(charArray , 0 , charArray.length );
	}
	
	/**
	 * 加载填充词典片段
	 * @param charArray
	 * @param begin
	 * @param length
	 */
	private synchronized  void addSegment(char[] charArray  , int begin, int length ) {
		//获取当前处理的字符
		Character keyChar = new Character(charArray[begin]);
		
		//搜索当前节点的存储，如果不存在，就创建一个新节点
		DictSegment2 ds = lookforSegment(keyChar );
		// Recursion goes down one trie level per char, and each level synchronizes on its own
		// node. Only the node of the last char gets nodeState 1, so inserting "ab" marks node b
		// and leaves node a as a prefix only.
		if (length > 1) {
			//处理下一个字符
			ds.addSegment(charArray,begin+1,length-1);
		} else if (length == 1) {
			//最后一个字符了，打上结束标记
			ds.nodeState =1;
		}
	}

	/**
	 * 查找本节点下对应的char对应的对应的DictSegment
	 * @param keyChar 
	 * @return DictSegment
	 */
	private DictSegment2 lookforSegment(final Character keyChar) {

		DictSegment2 ds = null;

		// storeSize 0 to 3 means the children live in the array. The fourth new child moves all of
		// them into the map, after which storeSize stays above the limit and this branch is never
		// taken again.
		if (storeSize <= ARRAY_LENGTH_LIMIT) {
			DictSegment2[] segmentArray = getChildrenArray();
			//遍历
			for (DictSegment2 segment : segmentArray) {
				if (segment != null && segment.nodeChar.equals(keyChar) ) {
					ds = segment;
					break;
				}
			}

			//未找到
			if (ds == null) {
				//建造新的节点
				ds = new DictSegment2(keyChar);
				// Slots fill in order 0, 1, 2, so storeSize is also the index of the next free
				// slot.
				if (storeSize < ARRAY_LENGTH_LIMIT) {
					//数组容量未满，使用数组存储
					segmentArray[storeSize] = ds;
					//segment数目+1
					storeSize++;

				} else {
					//数组容量已满，切换Map存储
					//获取Map容器，并将数组内的Segment移动到Map中
					Map<Character ,DictSegment2> segmentMap = getChildrenMap();
					// The map receives the three old children and the new one before the array is
					// dropped, so a reader that prefers a non-null array always finds one
					// populated container.
					migrate(segmentArray , segmentMap);
					
					//存储新的segment
					segmentMap.put(keyChar, ds);
					//segment数目+1， 必须在释放数组前执行storeSize++ ， 确保极端情况下，不会取到空的数组
					storeSize++;
					childrenArray = null;
				}

			}

		} else {
			Map<Character , DictSegment2> segmentMap = getChildrenMap();
			//搜索Map
			ds = segmentMap.get(keyChar);
			if (ds == null) {
				//构造新的segment
				ds = new DictSegment2(keyChar);
				segmentMap.put(keyChar, ds);
				//当前节点储存segment数目+1
				storeSize++;
			}

		}

		return ds;
	}
	
	/**
	 * 获取DictSegment的数组容器，若为空，则新建数组
	 * @return
	 */
	private DictSegment2[] getChildrenArray() {
		// Creation is double-checked under the node's monitor, so two callers cannot each create a
		// container and lose the children put into the other one.
		if (childrenArray == null) {
			synchronized (this) {
				if (childrenArray == null) {
					childrenArray = new DictSegment2[ARRAY_LENGTH_LIMIT];
				}
			}
		}
		return childrenArray;
	}
	
	/**
	 * 获得DictSegment的Map容器， 若为空，则新建一个Map容器
	 * @return
	 */
	private Map<Character, DictSegment2> getChildrenMap() {
		if (childrenMap == null) {
			synchronized (this) {
				if(childrenMap == null) {
					// HashMap rounds capacity 6 up to a table of 8, and with load factor 0.8 its
					// threshold is 6. Migration starts it at 4 entries, and the 7th child triggers
					// the first resize.
					childrenMap = new HashMap<Character, DictSegment2>( 6 , 0.8f);
				}
			}
		}
		return childrenMap;
	}
	
	/**
	 * Copies every non-null array slot into the map, keyed by its char; the array itself is not
	 * changed.
	 */
	private void migrate(DictSegment2[] segmentArray ,Map<Character ,DictSegment2> segmentMap) {
		for (DictSegment2 segment : segmentArray) {
			if (segment != null) {
				segmentMap.put(segment.nodeChar, segment);
			}
		}
	}
	
	@Override
	public String toString() {
		// In the array case only the first storeSize slots are read, and these are exactly the
		// filled ones.
		StringBuilder sb = new StringBuilder(storeSize*6+6);
		sb.append(nodeChar).append("[").append(storeSize).append("] ");
		if (storeSize <= ARRAY_LENGTH_LIMIT) {
			for (int i = 0; i != storeSize; i++) {
				DictSegment2 ds = childrenArray[i];
				sb.append(ds.nodeChar).append("=").append(ds.storeSize).append(',');
			}
		}else {
			childrenMap.forEach((k,v)->{
				sb.append(v.nodeChar).append("=").append(v.storeSize).append(',');
			});
		}
		return sb.toString();
	}
	/**
	 * 词段的匹配表示结果类
	 *
	 */
	public static final class Hit {
		//不匹配
		private static final int UNMATCH = 0x00000000;
		//完全匹配
		private static final int MATCH = 0x00000001;
		//前缀匹配， 该词段为词典中的一个词的前缀，但是该词段是否就是一个完整的词呢？此状态表明要继续
		private static final int PREFIX = 0x00000010;
		
		/**
		 * hitState is a bit set: MATCH is bit 0 and PREFIX is bit 4, so both can be on together,
		 * and UNMATCH means neither bit is set.
		 */
		private int hitState = UNMATCH;

		//记录词典匹配匹配过程中，当前匹配到的词典分支，便于增量匹配
		private DictSegment2 matchedDictSegment;
		
		/**
		 * 词段开始位置
		 */
		private int begin;
		/**
		 * 词段结束位置
		 */
		private int end;
		
		/**
		 * 判断是否完全匹配
		 */
		public boolean isMatch() {
			return (this.hitState & MATCH) > 0;
		}

		public void setMatch() {
			this.hitState = this.hitState | MATCH;
		}
		
		/**
		 * 判断是否是词的前缀
		 */
		public boolean isPrefix() {
			return (this.hitState & PREFIX) > 0;
		}

		public void setPrefix() {
			this.hitState = this.hitState | PREFIX;
		}
		/**
		 * 判断不匹配
		 */
		public boolean isUnmatch() {
			return this.hitState == UNMATCH ;
		}

		public void setUnmatch() {
			this.hitState = UNMATCH;
		}
		
		public DictSegment2 getMatchedDictSegment() {
			return matchedDictSegment;
		}
		
		public void setMatchedDictSegment(DictSegment2 matchedDictSegment) {
			this.matchedDictSegment = matchedDictSegment;
		}

		public int getBegin() {
			return begin;
		}

		public void setBegin(int begin) {
			this.begin = begin;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}
		
		
	}

	/*
	********************************************
	** DicStringList压缩，安全测试版  **
	********************************************
	*/
	
	//字符串的长度范围为 1 --- 63
	public static class DicStringList implements InterfacePub.ForEachInterface<String>{
		//char[]空
		static final char[] iaNull= {};
		//不可以超过63个字符，不可以为0
		static final int lenStrMax  = 63;
		
		//存放字符
		char ia[] ;
		//记录ia实际使用的长度
		volatile int count;
		
		//字符 ,搜索条件长度pl , 首字符p , 首字指向的字符位置 ,所对应的字符串在ia中的位置pt 
		//k15 = (int)字符
		final ListFast.ListInt li;
		//记录操作的次数
		volatile int modCount;
		//对象锁
		final Object  lock;

		/**
		 * ia gets initialCapacity chars and li gets room for 2*initialCapacity ints, which is
		 * initialCapacity pairs. Capacity 0 shares the empty iaNull array until ensureCapacity
		 * replaces it.
		 */
		public DicStringList(final int initialCapacity){
			if (initialCapacity > 0) {
				ia = new char[initialCapacity];
			}else if (initialCapacity == 0) {
				ia = iaNull;
			}else {
				throw new IllegalArgumentException("Illegal Capacity: "+initialCapacity);
			}
			li = new ListFast.ListInt(initialCapacity<<1);
			lock = new Object(); 
		}
		
		/*
		 * 非锁内
		 * 
		 * non thread safe
		 */
		private final void ensureCapacity(int minCapacity) {
			// The size check happens outside the lock and growth happens inside it. Growth bumps
			// modCount so that containsIden retries. Existing storage grows by ListFast.newLength
			// with half the old size as the preferred step. Empty storage gets at least 8 chars,
			// and li is grown to match.
			int oldCapacity = ia.length;
			if (minCapacity > oldCapacity) {
				synchronized(lock) {
					this.modCount++;
					if (oldCapacity > 0) {
						minCapacity = ListFast.newLength(oldCapacity, minCapacity- oldCapacity, oldCapacity >> 1) ;
						ia = Arrays.copyOf(ia, minCapacity);
					}else {
						minCapacity = Math.max(8, minCapacity);
						ia = new char[minCapacity];
						li.ensureCapacity(minCapacity);
					}
				}
			}
		}
		
		final void grow(int len) {
			ensureCapacity(count + len);
		}
		
		
		/*
		 * ThreadSafe
		 * 与位修改表多线程不同步 
		 * 
		 */
		public final boolean containsIden(int iden) {
			// This is an optimistic read: it remembers modCount, searches li with searchBi20V, and
			// accepts the outcome only if no write bumped modCount in the meantime; otherwise it
			// loops and searches again.
			for (;;) {
				int modCountBegin = this.modCount;
				int i = li.searchBi20V(iden);
				if (i < 0) {
					if (modCountBegin == modCount) {
						//no thread change data ,contains is false
						return false;
					}
					//thread change data , test again
				}else {
					if (i >= count) {
						throw new NullPointerException("i "+i+", count "+count);
					}
					if (modCountBegin != modCount) {
						//thread change data , test again
						continue;
					}
					return true;
				}
			}
		}
		
		/*
		 * 非线程安全  线程是安全的可以向原搜索列表的添加搜索的元素
		 * 
		 * ia
		 * 第 0..n	每个字符串的长度和首字符
		 *  n..len		字符列表
		 * 数据读取从第二次读取开始加不加锁没有影响
		 * 
		 * 数据加入第一次加入加不加锁也没有影响
		 * 第一次读取与第一次加入必须要加锁
		 * @param o
		 */
		public final int add(String o ){
			if (o == null || o.isEmpty()) {
				throw new NullPointerException("输入的搜索元素为null或空 "+o);
			}
			int len = o.length();
			// len & ~63 is non-zero exactly when len is 64 or more, so lengths 1 to 63 pass;
			// longer strings are reported and -1 is returned.
			if ((len & ~lenStrMax) != 0) {
				StringUtil.printStackTrace("添加字符串的长度不能超过  "+lenStrMax+" ,len "+len);
				return -1;
			}
			// searchAddIndex returns the li index of an equal stored string, or -(insertion
			// index)-1.
			int index = searchAddIndex(o);
			
			if (index >= 0) {
				//已经存在 不需要添加到集合中，也不能添加到集合中
				//返回已存在的ia index没有负数，可以只返回 index
				StringUtil.printStackTrace("已存在["+index+"] "+ia[index]+"  "+o);
				return index;
			}
			//需要添加到集合中 然后返回
			index = -index -1;
			// li holds (key, position) pairs, so a valid insertion point is always even.
			if ((index & 1) != 0) {
				StringUtil.excIndexO("算法有误 "+index);
				return index;
			}
			// The pair is inserted into li first, pointing at the current count, which is where
			// the length char goes. Example: adding "ab" to an empty list gives the pair (key, 0),
			// ia[0]=2, ia[1]='a', ia[2]='b' and count 3. The returned value is the li index of the
			// pair, which is twice its pair number.
			this.modCount ++;
			grow(len+1);
			li.insert(index, getIden(o) , count);
			//长度
			ia[count++] = (char)len;
			
			o.getChars(0, len, ia, count);
			
			count+=len;
			// Confirms that the length bits of the new key match the length char just written.
			checkLen(index);
			
			//未重排ia的顺序不影响提高查找的效率
			return index;
		}
		/*
		 * ThreadSafe
		 * @param index
		 * @return
		 */
		public final String get(int index) {
			// index is a pair number, and its pair sits at li index 2*index with the key first and
			// the ia position second. The length is taken from key bits 9-14 and checked against
			// the length char at that position before the chars after it are copied out.
			index<<=1;
			//被查找串 ia中的index
			int iCa = li.get(index+1) ;
			//长度
			int lenLi =  (li.getF(index) >>> 9)&lenStrMax;
			if (iCa + lenLi >= count || iCa < 0) {
				StringUtil.excIndexO("内容有错 li标识索引 "+iCa+" 溢出count"+count);
			}
			int lenCa = ia[iCa] & lenStrMax;
			if (lenLi != lenCa) {
				StringUtil.excIndexO("内容有错 li标识长度 "+lenLi+" 不同于char[]标识的长度" +lenCa );
			}
			return new String(ia,++iCa , lenLi);
		}
		 
		/*
		 * Safe
		 * 没有首字符的检查
		 * @param index
		 * @return
		 */
		public final String getF(int index) {
			// Works like get but does not compare the key's length with the stored length char.
			index<<=1;
			int iCa = li.get(index+1) ;
			int lenLi =  (li.getF(index) >>> 9)&lenStrMax;
			if (iCa + lenLi >= count || iCa < 0) {
				StringUtil.excIndexO("内容有错 li标识索引 "+iCa+" 溢出count"+count);
			}
			return new String(ia,++iCa , lenLi);
		}
		
		/*
		 * 非线程安全  线程是安全的可以向原搜索列表的添加搜索的元素
		 * 
		 * ia
		 * 第 0..n	每个字符串的长度和首字符
		 *  n..len		字符列表
		 * 数据读取从第二次读取开始加不加锁没有影响
		 * 数据加入第一次加入加不加锁也没有影响
		 * 第一次读取与第一次加入必须要加锁
		 * @param o
		 */
		public final boolean isContain(String o ){
			int index = searchAddIndex(o);
			return index>=0;
		}
		 
		/*
		 * start==li size== end
		 * 
		 * 找到时返回li中的位置，否则返回 -插入位置-1
		 * @param o
		 * @return
		 */
		private final int searchAddIndex(String o ) {
			// An empty list has no candidates, and -1 encodes insertion at li index 0.
			assert o != null && !o.isEmpty();
			//长度
			if (count == 0) {
				//空列表
				return -1;
			}
			final int len = o.length();
			// The key depends only on the string, so equal strings share a key. Only the run of
			// pairs carrying o's key needs char-by-char comparison.
			final int p = getIden(o);
			// iStart is the first pair whose key is not below o's.
			final int iStart = searchIndexStart(p);
			if (iStart < 0) {
				StringUtil.excIndexO("算法有误 "+iStart);
			}
			
			int liSize = li.size();
			char c0 = o.charAt(0);
			int i = iStart;
			//有重复的相对应聚集状态
			int n ;
			int lenCompare  ;
			int v ;
			int sameC = 0 ;
			// The first candidate's first stored char must equal o's first char; otherwise o's
			// insertion point is iStart itself.
			if (i != liSize && //count没有统计在内可以减少次查询
					ia[li.getF(i+1)+1] == c0) {
				// Scans the pairs from iStart while their iden is o's. sameC is the
				// longest common prefix seen so far. A later entry sharing fewer chars, a
				// stored char greater than o's, or a greater iden ends the scan at the insertion point.
				p: for (;;) {
					//equals
					if (i != liSize && li.getF(i) == p) {
						checkLen(i) ; 
						int p1 = li.getF(i+1) ;
						int len1 = ia[p1]&0x7f;
						if (len1 == 0){
							throw new NullPointerException("数组的元素["+i+"]的首部字符串为null或空 "+len1);
						}
						if (ia[++p1] == c0) {
							//判断c1
							//压缩到只比较3个数可能速度更快
							//需要设计多个特征码
							//不压缩不用进行排序了 直接使用Set<String> 
							lenCompare  = Math.min(len , len1);
							for (n = 1 ; n != lenCompare ; n++ ) {
								if((v = o.charAt(n) - ia[++p1])!=0) {
									if (v < 0) {
										break p;
									}
									break;
								}
							}
							if (n < sameC) {
								break;
							}
							// n is the index of the first differing char, or lenCompare when the
							// strings agree up to the shorter length. n equal to both lengths is
							// an exact hit.
							if (n == len) {
								if (n == len1){
									return i;
								}
								break;
							}
							sameC = n;
						}else {
							// In a run sorted by first char, a stored first char below o's means
							// the order is broken, and this is reported. In either case o belongs
							// before this entry.
							if (c0 > ia[p1]) {
								StringUtil.excIndexO(
										"原排序有误 "+i+" '"+c0+"' > '"+ia[p1]+"' "+
										StringUtil.toHex(c0)+">"+StringUtil.toHex(ia[p1]));
							}
							break;
						}
					}else {
						break;
					}
					i+=2;
				}
			}
			// The stop point i is encoded as -i-1, so the result is negative even when i is 0.
			return -i-1;
		}
		/*
		 * start==li size== end
		 * 
		 * non thread safe
		 * 
		 * 查找包含
		 */
		public final int getContainIndex(String o ) {
			if (o == null || o.isEmpty()) {
				throw new NullPointerException("输入的搜索元素为null或空 "+o);
			}
			if (count == 0) {
				//空列表
				return -1;
			}
			final int len = o.length();
			final int p = getIden(o);
			final int iStart = searchIndexStart(p);
			if (iStart < 0) {
				StringUtil.excIndexO("算法有误 "+iStart);
			}
			
			final int liSize = li.size();
			char c0 = o.charAt(0);
			int i = iStart;
			//有重复的相对应聚集状态
			int n ;
			int lenCompare  ;
			int v ;
			int p1;
			int len1;
			int sameC = 0 ;
			// result stays -1 until an entry qualifies, and each later qualifying entry overwrites
			// it. Without any match, the scan's stop point is returned as the insertion position.
			int result = -1 ; 
			if (i != liSize && //count没有统计在内可以减少次查询
					ia[li.getF(i+1)+1] == c0) {
				// Unlike searchAddIndex, this scan is not limited to pairs with o's key. It
				// continues while stored first chars equal o's and ends early when a later entry
				// shares fewer leading chars than an earlier one.
				p: for (;;) {
					//equals
					if (i != liSize) {
						checkLen(i) ;
						p1 = li.getF(i+1);
						len1 = ia[p1]&0x7f;
						if (len1 == 0){
							throw new NullPointerException("数组的元素["+i+"]的首部字符串为null或空 "+len1);
						}
						if (ia[++p1] == c0) {
							// Only entries no longer than o can equal o's leading chars.
							if (len1 <= len) {
								//判断c1
								//压缩到只比较3个数可能速度更快
								//需要设计多个特征码
								//不压缩不用进行排序了 直接使用Set<String> 
								lenCompare  = StringUtil.min(len , len1);
								for (n = 1 ; n != lenCompare ; n++ ) {
									if((v = o.charAt(n) - ia[++p1])!=0) {
										if (v < 0) {
											break p;
										}
										break;
									}
								}
								if (n < sameC) {
									break;
								}
								sameC = n;
								// n == len1 means every char of the stored entry matched the first
								// len1 chars of o.
								if (n == len1) {
									result = i;
								}
							}
						}else {
							if (c0 > ia[p1]) {
								StringUtil.excIndexO(
										"原排序有误 "+i+" '"+c0+"' > '"+ia[p1]+"' "+
										StringUtil.toHex(c0)+">"+StringUtil.toHex(ia[p1]));
							}
							break;
						}
					}else {
						break;
					}
					i+=2;
				}
			}
			return result >= 0 ? result : -i-1;
		}
	
		/*
		 * 长度为1 非规范
		 * 提取出关键字,识别符 7位长度（总长63 可变） 8位ascii字先掺杂着第一个字和随后加长度组成
		 * @param o
		 * @return
		 */
		final int getIden(String o) {
			// Packs the first char into bits 15-30, the length modulo 64 into bits 9-14, and the
			// top 9 bits of the second char into bits 0-8. Int order therefore sorts by first
			// char, then length, then the second char's high bits, and the value is never
			// negative. Example: "ab" gives 0x61<<15 | 2<<9 | 0x62>>>7 = 0x308000 | 0x400 | 0 =
			// 0x308400.
			int len = o.length();
			//压缩类型v 16 长度l 6	 ，首字符 c 16 ，接下来secMask	 去首个字符长度	 
			int iden = ((o.charAt(0)<<15)|((len&lenStrMax)<<9));
			return (len == 1 ? iden : iden| (( o.charAt(1)&0xffff)>>>7));
		}
		/*
		 * 长度为1 非规范
		 * 提取出关键字,识别符 7位长度（总长63 可变） 8位ascii字先掺杂着第一个字和随后加长度组成
		 * @param o
		 * @return
		 */
		final int getIden(char c, int len,char c1) {
			// Uses the same packing for callers that already hold the chars, but it always
			// includes c1's bits, whereas the String form leaves bits 0-8 zero for one-char
			// strings.
			return (c<<15)|((len&lenStrMax)<<9)|( (c1&0xffff)>>>7);
		}
		
		/*
		 * count >= k if li[iCa+l] >count then index error
		 * return String len
		 */
		int checkLen  (int indexLi) {
			//长度
			int lenLi = (li.get(indexLi) >>> 9)&lenStrMax;
			// Cross-checks one pair. Its position must lie inside the used part of ia, and its
			// key's length must equal the length char stored there; any mismatch goes to
			// StringUtil.excIndexO. Returns the key's length.
			int iCa = li.get(indexLi+1) ;
			if (iCa >= count || iCa < 0) {
				StringUtil.excIndexO(indexLi+"内容有错 li标识索引 "+StringUtil.toHex(iCa)+" 溢出count "+StringUtil.toHex(count));
			}
			//有效性
			int lenCa = ia[iCa] & lenStrMax;
			if (lenLi != lenCa) {
				StringUtil.excIndexO("内容有错 li标识长度 "+lenLi +" 不同于char[]标识的长度"+lenCa );
			}
			return lenLi;
		}
		/*
		 * [li] size >> 2 != 0 
		 * index Start [1,2,...,li.size()]  key key key
		 * 
		 * @return start return end;
		 * 
		 * 修改搜索到第一个匹配指针  那最大的值就取第一个的最大值
		 * 这样就可以排序并压缩空间了
		 */
		final int searchIndexStart(int p) {
			if (count == 0) {
				return 0;
			}
			// A hit or an insertion point may land inside a run of equal keys, so the loop steps
			// back two ints at a time to the run's first pair. Example: with keys 5, 7, 7 at li
			// indexes 0, 2, 4, a hit at 4 steps back to 2, because the key at 0 is below 7.
			int iStart = li.searchBi20Index(p); 
			if (iStart < 0) {
				//负值是插值
				iStart = -1 - iStart;
				if (iStart == li.size()) {
					//没有比现在更大的p
					return iStart;
				}
			}
			if (iStart >= li.size()) {
				StringUtil.excIndexO("算法有误 iStart "+iStart+", li.size()"+li.size());
			}
			for (;;) {
				if (iStart == 0) {
					//已经是最小值
					return iStart;
				}
				if (li.getF(iStart-2) < p) {
					return iStart;
				}
				iStart -=2 ;
			}
		}
		
		/*
		 * 遍历所有字符串
		 * isIgnoreChanges 为false时遍历中数据被修改则停止并返回false
		 */
		@Override
		public final boolean forEach( boolean isIgnoreChanges, Consumer<? super String> action) {
			// Builds each string from its key's length and its position. With isIgnoreChanges
			// false it stops once modCount moves. It returns false whenever a change happened
			// during the walk, even if that change was ignored.
			Objects.requireNonNull(action);
			int size = li.size();
			if (size == 0) {
				return true;
			}
			int expectedModCount = modCount;
			int i = 0,iden,p,len;
			while ((isIgnoreChanges || modCount == expectedModCount) &&  i != size)  {
				iden = li.get(i);
				p = li.get(i+1);
				len = (iden >>> 9)&lenStrMax;
				checkLen(i) ; 
				action.accept(new String(ia,++p, len));
				i+=2;
			}
			if (modCount != expectedModCount) {
				StringUtil.printStackTrace("历遍时数据被修改.");
				return false;
			}
			
			return true;
		}

		
		//非线程安全
		public DicStringList copy() {
			// The copy's ia is sized to exactly count chars, so its next add grows it. li is
			// copied through ListFast.ListInt.copy, and the new modCount starts at 0.
			DicStringList list = new DicStringList(count);
			System.arraycopy(ia, 0, list.ia, 0, count);
			//修改数组时文本表肯定也会修改所以没必须要获取两个modCount 的startMark 
			//为0即可为当前查找操作的开始
			list.li.copy(li);
			list.count = count;
			return list;
		}
		
		/**
		 * Resets only li and count. ia keeps its capacity and old chars, and later adds overwrite
		 * them from position 0.
		 */
		public final void clear() {
			this.modCount++;
			li.clear();
			count = 0;
		}
		//获取数量
		public final int size() {
			// li holds two ints per stored string.
			return li.size()>>>1;
		}
		
		//判断是否空
		public final boolean isEmpty() {
			// count is the number of chars used in ia. It is zero exactly when nothing is stored,
			// because every add writes at least two chars.
			return this.count == 0;
		}
		
		@Override
		public final String toString() {
			// Each line shows the pair number, the ia position in hex, the first char taken from
			// key bits 15 and up, the length and the string.
			StringUtil.StringBuilderSimple sb = new StringUtil.StringBuilderSimple(count+(li.size()<<4)) ;
			sb.append("size=").append(size()).append('\n');
			int size = li.size();
			int i = 0,iden , p,len ; 
			while ( i < size)  {
				iden = li.get(i);
				p =	li.get(i+1);
				len = (iden >>> 9)&lenStrMax;
				checkLen(i) ;
				sb.append(i>>1).append(':').appendHex(p).
				append(" [").append((char)(iden>>>15)).append(',').append(len).append(',').
				append("] ").append(ia,++p, len).append('\n');
				i+=2;
			}
			return sb.toString();
		}
	}

	/**
	 * Demo and rough timing: adds three fixed strings and prints the list after each, then adds
	 * 60,000 random strings and times getContainIndex over strings read back from a copy.
	 */
	public static void main(String[] args) throws Exception {
		String s ="D:\\Yifu\\555--3SkNU0001cG-qSWABjpcPOm-TX8.jpg";
		String s1 ="D:\\Yifu\\7700efe6-bd7e-42e8-8218-6efc06230852.jpg";
		
		String s2 ="D:\\Yifu\\7700efe6-4775540852.jpg";
		String s3 ="D:\\Yifu\\7700efe6-4775540a52.jpg";
		DicStringList  ss = new DicStringList(244);
		
		ss.add(s1);
		System.out.println(ss);
		ss.add(s2);
		System.out.println(ss);
		ss.add(s3);
		System.out.println(ss);
		
		Random r = new Random();
		StringBuilder sbs = new StringBuilder(DicStringList.lenStrMax+5);
		long t = 0l ;
		long startT ;
		int p = 0;
		int c = 60_000;
		startT = System.nanoTime();
		int j = c;
		for (;j!=0;j--) {
			sbs.setLength(0);
			// The length is max(nextInt(63), 6), so 6 to 62 chars, and each char is an arbitrary
			// 16-bit value. A duplicate only returns the existing index.
			for (int n = StringUtil.max(r.nextInt(DicStringList.lenStrMax ),6) ; n != 0; n--) {
				sbs.append((char)r.nextInt());
			}
			ss.add(sbs.toString());
			p++;
		}
		t += System.nanoTime()-startT;
		System.out.println("\n耗时 : "+t/c +"ns "+ p+", "+ss.size()+", "+ss.count);
		
		DicStringList  ss1 = ss.copy();
		t = 0l ;
		startT = System.nanoTime();
		// Each lookup takes a random stored string from the copy, so it searches ss for a string
		// that ss holds.
		for (j=ss1.size(); j-- != 0;) {
			ss.getContainIndex(ss1.getF(r.nextInt( ss1.size())));
		}
		t += System.nanoTime()-startT;
		System.out.println("\n耗时 : "+t/c +"ns "+ ss1.size()+", "+ss1.count);
	}

}
