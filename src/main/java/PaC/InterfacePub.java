/*
 * Collects small callback and capability interfaces, most with one abstract method so they can be
 * written as lambdas, plus a few whose default methods build behaviour from their abstract ones.
 * The time-series group adds checked access on top of a count and a raw getter, and lets a sink be
 * filled from a source by feeding period/value pairs through one add method. The listener group
 * pairs a list that notifies and prunes its listeners with an object holder that moves its
 * listener registration between holders. The mouse interfaces supply empty defaults so
 * implementers override only the events they need.
 */
package PaC;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.function.Consumer;

public class InterfacePub{
	public interface ArrayDoubleDefaultInterface extends GetCountInterface,ResetInterface
	{
		default int size()
		{
			return getCount();
		}
		/**
		 * getValue reads through getValueF only after checking 0 <= i < size(); getValueF is the
		 * unchecked form for callers that already know the index is in range. An out-of-range
		 * index is reported through StringUtil.excIndexO with both the index and the size.
		 */
		default double getValue(int i)
		{
			if(i<size() && i>=0) return getValueF(i);
			StringUtil.excIndexO("i "+i+", size "+size());
			return getValueF(i);
		}
		double getValueF(int index);
		double getLast0Value();
	}
	public interface ArrayTimeDefaultInterface extends ArrayDoubleDefaultInterface,GetTimePeriodDoubleInterface
	{
		/**
		 * All three period getters route to getTimePeriod, so an implementer supplies only that
		 * one method.
		 */
		default double getPeriod(int i){return getTimePeriod(i);}
		default double getPeriodF(int i){return getTimePeriod(i);}
		default double getTimePeriodF(int i){return getTimePeriod(i);}
	}
	public interface AddArrayTimeInterface extends GetCountInterface,ResetInterface
	{
		/**
		 * Copies one point: the value is read with the checked getValue, the period with
		 * getPeriodF, and both are passed to the abstract add(time, value).
		 */
		default void add(ArrayTimeDefaultInterface add,int i)
		{
			double d=add.getValue(i);
			add(add.getPeriodF(i),d);
		}
		/**
		 * Turns an inclusive range into a length: iStart 2 and iEnd 5 give set(addFrom, 2, 4),
		 * which copies indexes 2, 3, 4 and 5.
		 */
		default void setFrom(ArrayTimeDefaultInterface addFrom,int iStart,int iEnd)
		{
			set(addFrom,iStart,iEnd-iStart+1);
		}
		default void set(ArrayTimeDefaultInterface addFrom,int iStart,int len) {
			// reset runs before the length check, so a call with len <= 0 still empties this sink
			// before it prints a stack trace and returns.
			reset();
			if(len<=0) {StringUtil.printStackTrace("len "+len);return;}
			// The bounds check covers the whole window: with 10 source points, iStart 8 and len 3
			// would need index 10, so the call is reported.
			if(iStart+len>addFrom.getCount() || iStart<0)
				StringUtil.excIndexO("iStart "+iStart+", len "+len+", size "+addFrom.getCount());
			// ie is fixed as the exclusive end before iStart is advanced as the loop counter;
			// points are appended in source order through the unchecked getters, which relies on
			// the check above.
			for(int ie=iStart+len;iStart<ie;iStart++)
				add(addFrom.getPeriodF(iStart),addFrom.getValueF(iStart));
		}
		/** 带有getValue的接口的方法 */
		default void add(double time,GetValueInterface v)
		{
			add(time, v.getValue());
		}
		void add(double time,double d);
	}
	public interface ClearInterface extends ResetInterface
	{
		/**
		 * Makes reset and clear interchangeable, so a ClearInterface can be passed wherever a
		 * ResetInterface is expected.
		 */
		default void reset(){clear();}
		void clear();
	}
	public interface ContentListInterface
	{
		String getContent(int i);
	}
	public interface EnsureCapacityInterface<E>
	{
		void ensureCapacity(int minCapacity);
	}
	/** 实例可遍历的接口 */
	public interface ForEachInterface<E>
	{
		/**
		 * Both defaults delegate to the two-argument forEach; forEach drops its boolean result,
		 * while forEachR returns it.
		 */
		default void forEach(Consumer<? super E> action){forEach(false, action);}
		/** 逆序遍历 */
		default boolean forEachR(Consumer<? super E> action){return forEach(true, action); }
		/** 遍历.如果reverser=false正序遍历；否则逆序遍历 */
		boolean forEach(boolean reverser,Consumer<? super E> action);
	}
	/** 带有索引的实例可遍历的接口 */
	public interface ForEachIntOInterface<E>
	{
		void get(int i,E e);
	}
	public interface GetCountInterface
	{
		int getCount();
	}
	public interface GetDoubleInterface
	{
		double getDouble();
	}
	public interface GetIntDoubleInterface
	{
		double getDouble(int index);
	}
	public interface GetIntEInterface<E>
	{
		int getInt(E e);
	}
	public interface GetIntIntInterface{int getInt(int arg);}
	public interface GetIntInterface{int getInt();}
	public interface GetIntLongInterface
	{
		long getLong(int index);
	}
	public interface GetIntValueInterface
	{
		double getValue(int index);
	}
	public interface GetLongInterface{long getLong();}
	public interface GetObjectInterface
	{
		Object getObject();
		/**
		 * Only moves this object's listener registration from the object it currently holds to
		 * newObject. It does not store newObject, so the caller must still update what getObject
		 * returns, and must do so after this call because the old holder is read through
		 * getObject. The casts require this object to implement ListenInterface whenever either
		 * side is a ListenListInterface. Passing the object already held does nothing.
		 */
		default void changeObjectListen(Object newObject)
		{
			if(getObject()==newObject) return;
			if(getObject()!=null && getObject() instanceof ListenListInterface)
				((ListenListInterface)getObject()).removeListen(((ListenInterface)this));
			if(newObject!=null && newObject instanceof ListenListInterface)
				((ListenListInterface)newObject).addListen(((ListenInterface)this));
		}
	}
	public interface GetStateInterface{int getState();}
	public interface GetString2Interface
	{
		String getFirstString();
		String getLastString();
	}
	public interface GetTimePeriodDoubleInterface
	{
		/** 获得【间隔周期，真实数值】 */
		double getTimePeriod(int i);
	}
	public interface GetValueInterface
	{
		double getValue();
	}
	public interface InputDataPageInterface
	{
		int indexDataStart();
		int getDataSize();
		int getCountOnOnePage();
	}
	public interface InputStreamInterface
	{
		void read(InputStream in)throws IOException;
	}
	public interface ListenInterface
	{
		/** 接受通知。发送者名，返回是否让notifyList删除本监听元。 */
		boolean receiveNotify(String from,Object obj);
	}
	public interface ListenListInterface
	{
		void addListen(ListenInterface listen);
		boolean removeListen(ListenInterface listen);
		void notifyChanges(String from,Object obj);
		/**
		 * Helper for implementers that keep their listeners in a list. Each non-null listener is
		 * notified in index order, and a listener that returns true is removed by nulling its
		 * slot, which keeps indexes stable while the loop runs.
		 */
		default void notifyChanges(String from,Object obj,ListFast.ArrayListFast<ListenInterface> listenList)
		{
			if(listenList==null) return;
			int n=0,len=listenList.size();
			ListenInterface listen;
			// len is read once, so the list must not grow or shrink inside receiveNotify.
			for(int i=0;i!=len;i++)
			{
				if((listen=listenList.getF(i))==null)
				{n++;continue;}
				if(listen.receiveNotify(from, obj))
					listenList.setF(i,null);
			}
			// Compaction is deferred. n counts only the slots that were already null before this
			// pass, and trimNull runs only when there are at least 3 of them and more than a
			// quarter of len. With len 20, five nulls are kept and six trigger the trim.
			if(n<3 || n<=len/4) return;
			listenList.trimNull();
		}
	}
	public interface MouseClickedListenerInterface
	{
		void mouseClicked(MouseEvent e);
	}
	public interface MouseInputListenerInterface extends MouseListenerInterface,MouseMotionListenerInterface{}
	/**
	 * Empty defaults for every MouseListener method let an implementer override just the events it
	 * handles; the mouseClicked default also satisfies MouseClickedListenerInterface.
	 */
	public interface MouseListenerInterface extends MouseListener,MouseClickedListenerInterface{default void mouseClicked(MouseEvent arg0){} default void mousePressed(MouseEvent arg0){}default void mouseReleased(MouseEvent arg0){}
	default void mouseEntered(MouseEvent arg0){}default void mouseExited(MouseEvent arg0){}}
	public interface MouseMotionListenerInterface extends MouseMotionListener{
		default void mouseDragged(MouseEvent arg0){new MouseAdapter(){};}
		default void mouseMoved(MouseEvent arg0){}
	}
	public interface OperationBooleanInterface
	{
		void process(boolean arg);
	}
	public interface OperationComptInterface
	{
		void process(Component arg);
	}
	public interface OperationDoubleBooleanInterface
	{
		boolean process(double arg0);
	}
	public interface OperationDoubleInterface
	{
		void process(double arg0);
	}
	public interface OperationEBooleanInterface<E>
	{
		boolean process(E arg0);
	}
	public interface OperationFileInterface
	{
		void process(File file);
	}
	public interface OperationIntBooleanInterface
	{
		boolean process(int i);
	}
	public interface OperationInterface
	{
		void process();
	}
	public interface OperationIntInterface
	{
		void process(int i);
	}
	public interface OperationIntIInterface
	{
		void process(int i,int value);
	}
	public interface OperationIntEInterface<E>
	{
		E process(int i);
	}
	public interface OperationIntSBSInterface
	{
		boolean process(int index,StringUtil.StringBuilderSplit sbs);
	}
	public interface OperationIntSbsSbsBInterface
	{
		boolean process(int index,StringUtil.StringBuilderSplit sb,StringUtil.StringBuilderSplit book);
	}
	
	public interface OperationLongInterface
	{
		void process(long arg);
	}
	
	public interface OperationLongLInterface
	{
		void process(long start,long end);
	}
	
	
	public interface OperationNullBooleanInterface
	{
		boolean process();
	}
	
	public interface OperationOInterface
	{
		void process(Object obj);
	}
	public interface OperationSocketInterface
	{
		void process(Socket arg);
	}
	public interface OperationSocketR_ExceInterface
	{
		void process(Socket socket,String readStr,BufferedReader bf)throws IOException;
	}
	public interface OperationStrBooleanInterface{boolean process(String str);}
	public interface OperationStrInterface
	{
		void process(String str);
	}
	public interface OperationStrSBooleanInterface{boolean process(String str,String str2);}
	public interface OperationStrStrInterface
	{
		String process(String str);
	}
	public interface OperationIStrBooleanInterface
	{
		boolean process(int i,String str);
	}
	public interface OperationIStrInterface
	{
		void process(int i,String str);
	}
	public interface OperationIStrIntInterface
	{
		int process(int i,String str);
	}
	public interface PageViewerInterface
	{
		int getIndexStartVisionData();
		int getCountViewerOnOnePage();
		int getDataCount();
		/** 设置下一页 */
		void setPreviewNextPage(int steep);
	}
	public interface ResetInterface
	{
		void reset();
	}
	public interface SelectInterface
	{
		boolean isSelected();
		void setSelected(boolean b);
		boolean isEnabled();
	}
	public interface SetStringInterface{
		/** 获得本对象的字符串。 */
		default String getSet(){return getSet(null).toString();}
		/** 将本对象的字符串放入bs */
		StringUtil.StringBuilderSimple getSet(StringUtil.StringBuilderSimple bs);
		/** 将str重设本对象 */
		boolean set(String str,OperationStrSBooleanInterface params);
		/**
		 * Shorthand for set with no parameter callback, passing null for params.
		 */
		default boolean set(String str){return set(str,null);}
	}
	public interface TableCellInterface
	{
		void set(Object obj,int index);
		Object get(int index);
	}
	public interface WindowBooleanInterface
	{
		boolean event(WindowEvent arg);
	}
	public interface WindowInterface
	{
		void event(WindowEvent arg);
	}
}
