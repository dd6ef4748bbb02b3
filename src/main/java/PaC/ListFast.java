/*
 * Array and list helpers: ranged copy and compare of int arrays, one growth rule shared by all
 * growable arrays, and a 7-bit variable-length encoding of int arrays into a ListByte. ListByte,
 * ListInt and LongList expose their backing arrays and sizes to this package; ListInt and LongList
 * can also keep sorted values or (key,value) pairs laid out flat, key at even and value at odd
 * slots. The other classes are synchronized collections: a list that parks removed tail items for
 * reuse, a map whose values are also kept sorted by an int, and maps that index values by an int
 * iden and optionally group them by state, with subclass hooks called as idens come and go.
 */
package PaC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import PaC.InterfacePub.GetIntEInterface;
import PaC.InterfacePub.GetIntInterface;
import PaC.InterfacePub.GetStateInterface;
import PaC.InterfacePub.OperationEBooleanInterface;

/** 数组工具, 可增长的基本类型列表, 升序列表和映射表 */
public class ListFast{
	//---------------- 数组 ----------------
	public static final byte[] copy(byte[] ba,int off,int len) {return Arrays.copyOfRange(ba,off,off+len);}
	public static final int[] copy(int[] ia,int off,int len) {return Arrays.copyOfRange(ia,off,off+len);}
	/** src[off..off+len)复制到dst[dOff], 返回dst */
	public static final int[] copy(int[] src,int off,int[] dst,int dOff,int len) {
		System.arraycopy(src,off,dst,dOff,len);
		return dst;
	}
	/** a[aOff..]与b[bOff..]的len个是否相同 */
	public static final boolean eq(int[] a,int aOff,int[] b,int bOff,int len) {
		return Arrays.equals(a,aOff,aOff+len,b,bOff,bOff+len);
	}
	/** 长度和内容都相同 */
	public static final boolean eqD(int[] a,int[] b) {return Arrays.equals(a,b);}
	/** 数组扩容后的长度: old+max(minGrowth,prefGrowth), 溢出时取最小需要的长度 */
	public static final int newLength(int oldLength,int minGrowth,int prefGrowth) {
		// Grows by the larger of the two amounts, keeping 8 below Integer.MAX_VALUE as headroom;
		// e.g. (10,1,5) gives 15.
		int n=oldLength+Math.max(minGrowth,prefGrowth);
		if(n>0&&n<=Integer.MAX_VALUE-8) return n;
		// On overflow the preferred growth is dropped; only if even the minimum overflows is the
		// array too large.
		if((n=oldLength+minGrowth)<0) throw new OutOfMemoryError("数组长度溢出 "+oldLength+"+"+minGrowth);
		// Returns MAX_VALUE-8, or the exact minimum when that is higher.
		return Math.max(n,Integer.MAX_VALUE-8);
	}
	//---------------- 压缩的int数组: 每个int按无符号32位, 低位在前每字节7位, 最高位1表示后面还有 ----------------
	public static final ListByte toByteArrayComp(int... ia) {return toByteArrayComp(ia,0,ia.length);}
	public static final ListByte toByteArrayComp(ListInt li) {return toByteArrayComp(li.a,0,li.size);}
	public static final ListByte toByteArrayComp(int[] ia,int off,int len) {
		final ListByte bl=new ListByte(len*2+8);
		// Each int is written low 7 bits first with the high bit set on every byte but its last;
		// e.g. 300 becomes 0xAC 0x02 and 5 becomes 0x05. len*2+8 is only a starting capacity.
		for(int v,e=off+len;off<e;bl.add((byte)v))
			for(v=ia[off++];(v&~0x7f)!=0;v>>>=7)
				bl.add((byte)(v|0x80));
		return bl;
	}
	/** toByteArrayComp的逆运算. 最后一个int不完整或超过32位时返回null */
	public static final int[] compByteToIntArray(byte[] ba,int off,int len) {
		final int e=off+len;
		// A last byte with its high bit set means the last int has no closing byte.
		if(len>0&&ba[e-1]<0) return null;
		int n=0;
		// Each int ends with exactly one byte whose high bit is clear, so counting those gives the
		// result length.
		for(int i=off;i<e;i++)
			if(ba[i]>=0) n++;
		final int[] ra=new int[n];
		for(int i=0,v,s;off<e;ra[i++]=v)
			for(v=0,s=0;;s+=7){
				final byte b=ba[off++];
				// The fifth byte (shift 28) may use only its low 4 bits; more would pass 32 bits,
				// and a set high bit would ask for a sixth byte.
				if(s==28&&(b&0xf0)!=0) return null;
				v|=(b&0x7f)<<s;
				if(b>=0) break;
			}
		return ra;
	}
	//---------------- 升序查找 ----------------
	/** l按f升序, 返回key的位置, 不存在时返回-(插入点)-1 */
	static final <E> int searchIndex(List<E> l,int key,GetIntEInterface<? super E> f) {
		// Plain binary search over f's values; the list must already be ascending by f.
		int lo=0,hi=l.size()-1;
		while(lo<=hi){
			final int m=(lo+hi)>>>1,v=f.getInt(l.get(m));
			if(v<key) lo=m+1;
			else if(v>key) hi=m-1;
			else return m;
		}
		// lo is the insertion point, so key 5 in values [3,7] returns -2.
		return -lo-1;
	}
	/** l按f升序, 返回key在相等元素之后的插入点 */
	static final <E> int indexAfter(List<E> l,int key,GetIntEInterface<? super E> f) {
		int lo=0,hi=l.size();
		while(lo<hi){
			final int m=(lo+hi)>>>1;
			// Using <= moves past equal keys, so a new item lands after existing ones with the
			// same key; key 3 in [3,3,7] gives 2.
			if(f.getInt(l.get(m))<=key) lo=m+1;
			else hi=m;
		}
		return lo;
	}

	/** 可增长的byte数组 */
	public static class ListByte{
		/**
		 * Code in this package may read a and size directly; only a[0..size) is content.
		 */
		byte[] a;
		int size;
		public ListByte(int capacity) {a=new byte[capacity];}
		/**
		 * 长度为size, 内容是src, 不足的补0.
		 * @param share true且src.length>=size时直接使用src, 否则复制
		 */
		public ListByte(byte[] src,int size,boolean share) {
			// With share the caller's array becomes the backing array, so their later writes show
			// here until a growth copies it.
			a=share&&src.length>=size?src:Arrays.copyOf(src,size);
			this.size=size;
		}
		private final void grow(int n) {
			// Grows by at least what is missing, preferably by half the current length but never
			// less than 16.
			if(size+n>a.length) a=Arrays.copyOf(a,newLength(a.length,size+n-a.length,Math.max(a.length>>1,16)));
		}
		public void add(byte b) {grow(1);a[size++]=b;}
		/** 2字节, 高位在前 */
		public void add(char c) {grow(2);a[size++]=(byte)(c>>>8);a[size++]=(byte)c;}
		/** 4字节, 高位在前 */
		public void add(int v) {
			grow(4);
			a[size++]=(byte)(v>>>24);a[size++]=(byte)(v>>>16);a[size++]=(byte)(v>>>8);a[size++]=(byte)v;
		}
		public void add(byte[] ba) {add(ba,0,ba.length);}
		public void add(byte[] ba,int off,int len) {
			grow(len);
			// Bytes are copied, so the caller may reuse ba afterwards.
			System.arraycopy(ba,off,a,size,len);
			size+=len;
		}
		/** 每个字节按位取反, 再调用一次即还原 */
		public void neg() {
			// Walks down from size; bytes past size are left as they are.
			for(int i=size;i--!=0;)
				a[i]=(byte)~a[i];
		}
		/** 内部数组, 有效内容是0到size() */
		public byte[] getArray() {return a;}
		public byte[] toArrayCopy() {return Arrays.copyOf(a,size);}
		public int size() {return size;}
		public void clear() {size=0;}
	}

	/** 可增长的int数组. 带有升序和键值对(键,值 按键升序)的方法 */
	public static class ListInt{
		/**
		 * Package code reads a and size directly, for instance to binary-search a[0..size).
		 */
		int[] a;
		int size;
		/** 列表的名称, 如搜索索引中的词 */
		public final String name;
		public ListInt(int capacity) {this(capacity,null);}
		public ListInt(int capacity,String name) {a=new int[capacity];this.name=name;}
		public void ensureCapacity(int minCapacity) {
			// Grows by half the current length, at least 8, unless minCapacity needs more.
			if(minCapacity>a.length) a=Arrays.copyOf(a,newLength(a.length,minCapacity-a.length,Math.max(a.length>>1,8)));
		}
		public void add(int v) {ensureCapacity(size+1);a[size++]=v;}
		public void addF(int v) {add(v);}
		/** 依次添加v0和v1 */
		public void add(int v0,int v1) {ensureCapacity(size+2);a[size++]=v0;a[size++]=v1;}
		public void add(int[] ia) {add(ia,0,ia.length);}
		public void add(int[] ia,int off,int len) {
			ensureCapacity(size+len);
			System.arraycopy(ia,off,a,size,len);
			size+=len;
		}
		/** 在index处插入va */
		public void insert(int index,int... va) {
			// Throws IndexOutOfBoundsException through excIndexO; index equal to size appends.
			if(index<0||index>size) StringUtil.excIndexO("index "+index+", size "+size);
			ensureCapacity(size+va.length);
			// The tail moves right first, then va fills the gap; arraycopy handles the overlapping
			// move.
			System.arraycopy(a,index,a,index+va.length,size-index);
			System.arraycopy(va,0,a,index,va.length);
			size+=va.length;
		}
		private final void remove(int index,int n) {
			System.arraycopy(a,index+n,a,index,size-index-n);
			size-=n;
		}
		public int get(int i) {
			if(i<0||i>=size) StringUtil.excIndexO("i "+i+", size "+size);
			return a[i];
		}
		/**
		 * Checked only against the array length, not size; slots past size hold stale values.
		 */
		public int getF(int i) {return a[i];}
		public void setF(int i,int v) {a[i]=v;}
		public int getLastF() {return a[size-1];}
		/** 内部数组, 有效内容是0到size() */
		public int[] getArray() {return a;}
		/** 从off起len个的副本 */
		public int[] getArray(int off,int len) {return Arrays.copyOfRange(a,off,off+len);}
		public int size() {return size;}
		public boolean isEmpty() {return size==0;}
		public void clear() {size=0;}
		/** 内容设成和src相同 */
		public void copy(ListInt src) {
			// Only this list's array changes; src is only read.
			ensureCapacity(src.size);
			System.arraycopy(src.a,0,a,0,src.size);
			size=src.size;
		}
		//-------- 升序 --------
		/** 升序插入v, 已有时不加 */
		public void putAscend(int v) {
			// Keeps the list ascending without duplicates; it must already be ascending for
			// binarySearch to find the right place.
			final int i=Arrays.binarySearch(a,0,size,v);
			if(i<0) insert(-i-1,v);
		}
		/** 从升序列表中移除v, 返回是否有v */
		public boolean removeAscendValue(int v) {
			final int i=Arrays.binarySearch(a,0,size,v);
			if(i<0) return false;
			remove(i,1);
			return true;
		}
		/** 两个升序列表的交集, 结果留在本列表 */
		public void intersectionAscend(ListInt li) {
			int n=0;
			// Merge walk over both sorted lists; matches are written from the front and n never
			// passes i, so a is reused in place. Duplicates pair one to one: [1,1,2] with [1,2]
			// leaves [1,2].
			for(int i=0,j=0,v;i<size&&j<li.size;){
				if((v=a[i])<li.a[j]) i++;
				else if(v>li.a[j]) j++;
				else{a[n++]=v;i++;j++;}
			}
			size=n;
		}
		//-------- 键值对, 按键升序 --------
		/** 键key所在的位置(偶数), 不存在时返回-(插入点)-1 */
		public int searchBi20Index(int key) {
			// The search runs over pair numbers m and reads the key at a[2m].
			int lo=0,hi=(size>>1)-1;
			while(lo<=hi){
				final int m=(lo+hi)>>>1,v=a[m<<1];
				if(v<key) lo=m+1;
				else if(v>key) hi=m-1;
				else return m<<1;
			}
			// Returns minus the array insertion point minus 1; with keys 3 and 7 at a[0] and a[2],
			// key 5 gives -3, i.e. insert at 2.
			return -(lo<<1)-1;
		}
		/** 键key的值, 不存在时返回-1 */
		public int searchBi20V(int key) {
			final int i=searchBi20Index(key);
			// -1 is returned both for a missing key and for a stored value of -1.
			return i<0?-1:a[i+1];
		}
		/** 加入键值对, 已有的键改为新值 */
		public void putAscendKeyvalueIndex(int key,int value) {
			final int i=searchBi20Index(key);
			// An existing key keeps its place and only its value changes; a new key is inserted as
			// a pair at the decoded point.
			if(i>=0) a[i+1]=value;
			else insert(-i-1,key,value);
		}
		/** 加入键值对, 相同的键放在已有的之后 */
		public void addAscendKeyvalueIndex(int key,int value) {
			// Upper-bound search over pair numbers, so equal keys keep their arrival order.
			int lo=0,hi=size>>1;
			while(lo<hi){
				final int m=(lo+hi)>>>1;
				if(a[m<<1]<=key) lo=m+1;
				else hi=m;
			}
			insert(lo<<1,key,value);
		}
	}

	/** 可增长的long数组, 键值对(long键,int值)按键升序存放, 每对占2个. 多线程 */
	public static class LongList{
		/**
		 * Keys sit at even slots and values, widened to long, at odd slots; add(long) and getF
		 * allow plain use too.
		 */
		private long[] a;
		private int size;
		public LongList(int capacity) {a=new long[capacity];}
		private final void grow(int n) {
			if(size+n>a.length) a=Arrays.copyOf(a,newLength(a.length,size+n-a.length,Math.max(a.length>>1,8)));
		}
		public synchronized void add(long v) {grow(1);a[size++]=v;}
		public synchronized long getF(int i) {return a[i];}
		public synchronized int size() {return size;}
		public synchronized boolean isEmpty() {return size==0;}
		/** 加入键值对, 相同的键放在已有的之后 */
		public synchronized void addAscendKeyvalueIndex(long key,int value) {
			int lo=0,hi=size>>1;
			while(lo<hi){
				final int m=(lo+hi)>>>1;
				if(a[m<<1]<=key) lo=m+1;
				else hi=m;
			}
			grow(2);
			// lo becomes the array index here, then the tail moves two slots to open the pair's
			// gap.
			System.arraycopy(a,lo<<=1,a,lo+2,size-lo);
			a[lo]=key;
			a[lo+1]=value;
			size+=2;
		}
		/** 移除一个键为key的键值对, 返回是否有 */
		public synchronized boolean removeAscendKeyvalueIndex(long key) {
			// When several pairs share the key, any one of them may be the one removed.
			int lo=0,hi=(size>>1)-1;
			while(lo<=hi){
				final int m=(lo+hi)>>>1;
				final long v=a[m<<1];
				if(v<key) lo=m+1;
				else if(v>key) hi=m-1;
				else{
					// Shifts everything after the pair two slots left.
					System.arraycopy(a,(m<<1)+2,a,m<<1,size-(m<<1)-2);
					size-=2;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 线程安全的ArrayList. getF越界时返回null.<br>
	 * setSize缩短时移出的元素留作备用, next()加长1个时取回原位置的元素.
	 */
	public static class ArrayListFast<E> extends ArrayList<E> implements InterfacePub.ForEachInterface<E>{
		private static final long serialVersionUID=-3542761203390481837L;
		/** setSize移出的元素, 最后一个是下一个next()的位置 */
		private ArrayList<E> spare;
		public ArrayListFast(int capacity) {super(capacity);}
		@SafeVarargs
		public ArrayListFast(int capacity,E... init) {
			// Capacity is at least the number of initial items.
			super(Math.max(capacity,init.length));
			Collections.addAll(this,init);
		}
		@Override public synchronized boolean add(E e) {return super.add(e);}
		@Override public synchronized E get(int index) {return super.get(index);}
		@Override public synchronized E remove(int index) {return super.remove(index);}
		@Override public synchronized boolean remove(Object o) {return super.remove(o);}
		@Override public synchronized void clear() {super.clear();}
		@Override public synchronized void forEach(Consumer<? super E> action) {super.forEach(action);}
		public void addF(E e) {add(e);}
		/** 没有e时才加入 */
		public synchronized void addNotExist(E e) {
			// contains and add run under one lock, so two threads cannot both add the same e.
			if(!contains(e)) add(e);
		}
		public synchronized void insert(int index,E e) {super.add(index,e);}
		/**
		 * Out of range gives null instead of an exception.
		 */
		public synchronized E getF(int i) {return i>=0&&i<size()?get(i):null;}
		public synchronized void setF(int i,E e) {set(i,e);}
		public synchronized void setLast(E e) {set(size()-1,e);}
		public synchronized E first() {return isEmpty()?null:get(0);}
		/** 移除从index起的len个 */
		public synchronized void remove(int index,int len) {removeRange(index,Math.min(index+len,size()));}
		/**
		 * Removes every null entry.
		 */
		public synchronized void trimNull() {removeIf(Objects::isNull);}
		/** 移除op返回true的元素 */
		public synchronized void forEachRemove(OperationEBooleanInterface<E> op) {removeIf(op::process);}
		/** 带索引的遍历 */
		public synchronized void forEach(InterfacePub.ForEachIntOInterface<E> op) {
			for(int i=0,n=size();i<n;i++)
				op.get(i,get(i));
		}
		/** 遍历, reverse为true时逆序. 遍历中被修改则停止并返回false */
		@Override public synchronized boolean forEach(boolean reverse,Consumer<? super E> action) {
			// n is fixed at the start; any change to modCount during the walk, including one made
			// by action on this thread, stops it after that call.
			final int mc=modCount,n=size();
			for(int i=0;i<n;i++){
				action.accept(get(reverse?n-1-i:i));
				if(mc!=modCount) return false;
			}
			return true;
		}
		/** 加长1个, 返回该位置原有的元素(没有时null) */
		public synchronized E next() {
			// Pops from the end of spare, which setSize filled so the item that stood at the
			// current size comes off first.
			final E e=spare==null||spare.isEmpty()?null:spare.remove(spare.size()-1);
			super.add(e);
			return e;
		}
		/** 设置长度, 缩短时移出的元素留给next(), 加长时用next() */
		public synchronized void setSize(int n) {
			int s=size();
			if(n<s){
				if(spare==null) spare=new ArrayList<>(s-n);
				// Items are pushed from the last down to index n, so spare ends with the old item
				// at n; [A,B,C,D] cut to 2 stores D then C, and the next next() puts C back at
				// index 2.
				for(int i=s;i--!=n;)
					spare.add(get(i));
				removeRange(n,s);
			}
			else while(s++<n) next();
		}
		/** 元素是GetIntInterface, 按getInt()升序时查找key的位置, 不存在时返回-(插入点)-1 */
		public int searchIndex(int key) {return searchIndex(key,o->((GetIntInterface)o).getInt());}
		/** 按f升序时查找key的位置, 不存在时返回-(插入点)-1 */
		public synchronized int searchIndex(int key,GetIntEInterface<E> f) {return ListFast.searchIndex(this,key,f);}
		/** 按GetIntInterface.getInt()升序插入, 相同的放在之后 */
		public synchronized void addAscending(E e) {
			// indexAfter puts e after all items with the same getInt(), keeping insertion order
			// for equal keys; every item must implement GetIntInterface or the cast fails.
			super.add(indexAfter(this,((GetIntInterface)e).getInt(),o->((GetIntInterface)o).getInt()),e);
		}
	}

	/** K到V的映射, 同时V按f(V)升序排列, 相同的按加入的先后. 多线程 */
	public static class ArrayListMapAscend<K,V>{
		/**
		 * map serves key lookup and list holds the same values ordered by f; both change together
		 * under the lock.
		 */
		private final HashMap<K,V> map;
		private final ArrayList<V> list;
		private final GetIntEInterface<V> f;
		public ArrayListMapAscend(int capacity,GetIntEInterface<V> f) {
			map=new HashMap<>(capacity);
			list=new ArrayList<>(capacity);
			this.f=f;
		}
		/** 加入, 已有key时替换旧的并返回false */
		public synchronized boolean add(K key,V v) {
			final V old=map.put(key,v);
			// list.remove(Object) uses equals and drops the first equal entry.
			if(old!=null) list.remove(old);
			// Inserted after equal keys, so a replaced value moves to the end of its group.
			list.add(indexAfter(list,f.getInt(v),f),v);
			return old==null;
		}
		public synchronized boolean containsKey(K key) {return map.containsKey(key);}
		/** 升序中的第i个, 越界时null */
		public synchronized V getF(int i) {return i>=0&&i<list.size()?list.get(i):null;}
		/** 移除key, index是它在升序中的位置(不对时按值查找) */
		public synchronized V remove(K key,int index) {
			final V v=map.remove(key);
			if(v==null) return null;
			// The index is used only if the same object sits there; otherwise a search by equals
			// removes it.
			if(index>=0&&index<list.size()&&list.get(index)==v) list.remove(index);
			else list.remove(v);
			return v;
		}
		public synchronized int size() {return map.size();}
	}

	/**
	 * K到V的映射(多个K可以对应同一个V), 同时按V的编号iden(GetIntInterface.getInt())存放. 多线程.<br>
	 * size()是V的个数. 遍历按iden升序.
	 */
	public static class ConcurrentListHashMap<K,V extends GetIntInterface> implements InterfacePub.ForEachInterface<V>{
		/**
		 * Several keys may map to one V; idenMap keeps one V per getInt() and idenList the same
		 * idens in ascending order.
		 */
		final HashMap<K,V> map;
		final HashMap<Integer,V> idenMap;
		/** 升序的iden */
		final ListInt idenList;
		/**
		 * Bumped on every change so forEach can tell whether the map changed while it ran.
		 */
		int modCount;
		public ConcurrentListHashMap(int capacity) {
			map=new HashMap<>(capacity);
			idenMap=new HashMap<>(capacity);
			idenList=new ListInt(capacity);
		}
		/** 新的iden加入后 */
		void added(V v) {}
		/** iden移除后 */
		void removed(V v) {}
		public synchronized void put(K key,V v) {
			// v.getInt() must stay fixed while v is stored, since idenMap and idenList are keyed
			// by it.
			final V old=map.put(key,v), p;
			modCount++;
			// The replaced value loses its iden only if no other key still maps to it.
			if(old!=null&&old!=v) drop(old);
			// p is the previous V with this iden: if it is v nothing more happens; another V is
			// reported removed while idenList keeps the iden; with none the iden is inserted.
			if((p=idenMap.put(v.getInt(),v))!=v){
				if(p!=null) removed(p);
				else idenList.putAscend(v.getInt());
				added(v);
			}
		}
		/** 没有K对应v时移除v的iden */
		private final void drop(V v) {
			// containsValue scans all values, so the cost grows with the map; remove(iden,v)
			// succeeds only if that iden still belongs to v.
			if(!map.containsValue(v)&&idenMap.remove(v.getInt(),v)){
				idenList.removeAscendValue(v.getInt());
				removed(v);
			}
		}
		public synchronized V remove(K key) {
			final V v=map.remove(key);
			if(v!=null){modCount++;drop(v);}
			return v;
		}
		public synchronized boolean remove(K key,V v) {
			if(!map.remove(key,v)) return false;
			modCount++;
			drop(v);
			return true;
		}
		public synchronized V get(K key) {return map.get(key);}
		public synchronized V get(int iden) {return idenMap.get(iden);}
		public synchronized boolean containsKey(K key) {return map.containsKey(key);}
		public synchronized boolean containsIden(int iden) {return idenMap.containsKey(iden);}
		/**
		 * Counts distinct Vs by iden, not keys, while isEmpty checks keys.
		 */
		public synchronized int size() {return idenMap.size();}
		public synchronized boolean isEmpty() {return map.isEmpty();}
		public synchronized void clear() {
			modCount++;
			map.clear();
			idenMap.clear();
			idenList.clear();
		}
		/** idens中的iden对应的V, 逆序 */
		final synchronized Object[] getReverse(ListInt idens) {
			final Object[] va=new Object[idens.size()];
			int n=0;
			// Walks idens from the end, so the result is in reverse iden order; idens with no V
			// are skipped and the array trimmed to those found.
			for(int i=idens.size();i--!=0;)
				if((va[n]=idenMap.get(idens.getF(i)))!=null) n++;
			return Arrays.copyOf(va,n);
		}
		/** idens中的iden对应的V逆序加入result, op返回true的不加 */
		@SuppressWarnings("unchecked")
		public void getReverse(ListInt idens,ArrayListFast<V> result,OperationEBooleanInterface<V> op) {
			// The lock is held only while the array is built; op and result.add run outside it.
			for(Object o:getReverse(idens))
				if(!op.process((V)o)) result.add((V)o);
		}
		/** 从startIden起(含)最多len个iden按升序加入result, 返回加入的个数 */
		public synchronized int getUpwardlyIden(int startIden,int len,ListInt result) {
			// Searches the internal array directly; a start not present begins at the next higher
			// iden.
			int i=Arrays.binarySearch(idenList.a,0,idenList.size,startIden);
			if(i<0) i=-i-1;
			// Clamped so a start past the end or a negative len adds nothing.
			final int n=Math.max(0,Math.min(len,idenList.size-i));
			result.add(idenList.a,i,n);
			return n;
		}
		/** 按iden遍历, reverse为true时逆序. 遍历中被修改时返回false */
		@SuppressWarnings("unchecked")
		@Override public boolean forEach(boolean reverse,Consumer<? super V> action) {
			final Object[] va;
			final int mc;
			synchronized(this){
				mc=modCount;
				// The snapshot is taken under the lock in descending iden order; actions then run
				// without the lock.
				va=getReverse(idenList);
			}
			// i runs downward, so with reverse false the smallest iden comes first, and with
			// reverse true the index flips and the largest comes first.
			for(int i=va.length;i--!=0;)
				action.accept((V)va[reverse?va.length-1-i:i]);
			// false means something changed after the snapshot, so the walk may have seen stale
			// values.
			synchronized(this){return mc==modCount;}
		}
	}

	/**
	 * 按V的状态(GetStateInterface.getState(), 0起)分组的ConcurrentListHashMap.
	 * V的状态改变后要调用changeState.
	 */
	public static class ConcurrentListStateHashMap<K,V extends GetIntInterface&GetStateInterface> extends ConcurrentListHashMap<K,V>{
		/** 每个状态的升序iden */
		private ListInt[] stateArray;
		/** @param stateNames 各状态的名称, 个数是开始时的状态数 */
		public ConcurrentListStateHashMap(int capacity,String... stateNames) {
			super(capacity);
			// Grows later in state() when a V reports a state at or past this count.
			stateArray=new ListInt[stateNames.length];
		}
		private final ListInt state(int state) {
			// A state past the end widens the array just enough; a negative state throws.
			if(state>=stateArray.length) stateArray=Arrays.copyOf(stateArray,state+1);
			if(stateArray[state]==null) stateArray[state]=new ListInt(64);
			return stateArray[state];
		}
		@Override void added(V v) {state(v.getState()).putAscend(v.getInt());}
		@Override void removed(V v) {
			// The old state is not known here, so the iden is removed from every state list.
			for(ListInt li:stateArray)
				if(li!=null) li.removeAscendValue(v.getInt());
		}
		@Override public synchronized void clear() {
			super.clear();
			for(ListInt li:stateArray)
				if(li!=null) li.clear();
		}
		/** v的状态由stateOld改变后调用, 按v现在的状态归组. 返回状态是否不同于stateOld */
		public synchronized boolean changeState(int stateOld,V v) {
			// Only a V currently stored under its iden is regrouped; otherwise nothing changes and
			// false is returned.
			if(get(v.getInt())!=v) return false;
			removed(v);
			added(v);
			return stateOld!=v.getState();
		}
		/** 状态state的V的个数 */
		public synchronized int getSize(int state) {
			return state>=0&&state<stateArray.length&&stateArray[state]!=null?stateArray[state].size():0;
		}
		public int size(int state) {return getSize(state);}
		/**
		 * 状态state的V按iden逆序, 跳过startIndex个后最多len个加入result. op返回true的不算.
		 */
		@SuppressWarnings("unchecked")
		public void getReverse(int state,int startIndex,int len,ArrayListFast<V> result,OperationEBooleanInterface<V> op) {
			final Object[] va;
			synchronized(this){
				// Returns at once when the state is out of range or has no entries.
				if(getSize(state)==0) return;
				va=getReverse(stateArray[state]);
			}
			for(int i=0;i<va.length&&len>0;i++){
				final V v=(V)va[i];
				// Items op rejects count against neither startIndex nor len.
				if(op.process(v)) continue;
				if(startIndex>0) startIndex--;
				else{result.add(v);len--;}
			}
		}
	}

	/** 编号查询的结果 */
	public static class SearchResultList{
		public final ListInt idenList;
		/** 每页最多的个数 */
		public int countOnePage;
		/** 第一个结果的序号 */
		public int indexStart;
		/** 结果的个数 */
		public int size;
		public SearchResultList(int capacity) {idenList=new ListInt(capacity);}
		public void set(int countOnePage,int indexStart,int size) {
			this.countOnePage=countOnePage;
			this.indexStart=indexStart;
			this.size=size;
		}
		public void clear() {
			idenList.clear();
			set(0,0,0);
		}
	}

	/** 对象查询的结果: 对象E的编号存放在idenList */
	public static class SearchResultObjectList<E> extends SearchResultList{
		public SearchResultObjectList(int capacity) {super(capacity);}
	}

	/** 一组中只有一个被选中 */
	public static class GroupSelectOne{
		private final ArrayList<InterfacePub.SelectInterface> list;
		private int selectIndex=-1;
		public GroupSelectOne(int n) {list=new ArrayList<>(n);}
		public void add(InterfacePub.SelectInterface s) {list.add(s);}
		/** 选中o, 其它的取消选中 */
		public void select(Object o) {
			// Compares by identity; if o is not in the group nothing stays selected and the index
			// is -1.
			selectIndex=-1;
			for(int i=0;i<list.size();i++){
				final InterfacePub.SelectInterface s=list.get(i);
				if(s==o) selectIndex=i;
				s.setSelected(s==o);
			}
		}
		/** 选中的序号(按加入的先后), 没有时-1 */
		public int getSelectIndex() {return selectIndex;}
	}
}
