/*
 * Adapts a list to a Swing table model in which each row is one list element. Subclasses supply
 * the column names, the column widths, whether a cell can be edited, and how each cell is read
 * from or written to an element. The JTable subclass applies the model's widths as preferred
 * column widths when it is built. The sorter subclass adds nothing to TableRowSorter.
 */
package PaC;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

public class TableUtil{
	/** 一行是list的一个元素的表格数据 */
	public abstract static class ListTableModel<E> extends AbstractTableModel{
		private static final long serialVersionUID=5150839466618519043L;
		private final ListFast.ArrayListFast<E> list;
		private String[] columnNames;
		public ListTableModel(ListFast.ArrayListFast<E> list) {this.list=list;}
		/** 列名, 个数就是列数 */
		protected abstract String[] getColumnNameArray();
		/** 列宽, 多出列数的不用 */
		protected abstract int[] tableColumnsWidth();
		public abstract boolean isEditable(int rowIndex,int columnIndex);
		public abstract Object getValue(E value,int col);
		public abstract void setValue(E value,int col,Object o);
		/**
		 * The names are fetched once and cached, so getColumnNameArray runs at most once per model
		 * and later changes to its result are never seen.
		 */
		private String[] columnNames() {
			if(columnNames==null)
				columnNames=getColumnNameArray();
			return columnNames;
		}
		public E get(int row) {return list.get(row);}
		/**
		 * The row count reads the list size on every call, so row indices are list indices.
		 */
		@Override public int getRowCount() {return list.size();}
		@Override public int getColumnCount() {return columnNames().length;}
		@Override public String getColumnName(int col) {return columnNames()[col];}
		@Override public boolean isCellEditable(int row,int col) {return isEditable(row,col);}
		@Override public Object getValueAt(int row,int col) {return getValue(list.get(row),col);}
		@Override public void setValueAt(Object o,int row,int col) {
			setValue(list.get(row),col,o);
			// After setValue writes into the element, listeners such as the view and any sorter
			// are told that this one cell changed.
			fireTableCellUpdated(row,col);
		}
	}
	/** 按model的tableColumnsWidth()设置列宽 */
	public static class ListTableJTable extends JTable{
		private static final long serialVersionUID=-2484305587263637467L;
		public ListTableJTable(ListTableModel<?> model) {
			super(model);
			final int[] wa=model.tableColumnsWidth();
			final TableColumnModel cm=getColumnModel();
			// The loop stops at the shorter of the width array and the column count. For example,
			// 5 widths with 3 columns set only the first three, and extra columns keep their
			// default width.
			for(int i=0, n=MathUtil.min(wa.length,cm.getColumnCount());i<n;i++)
				cm.getColumn(i).setPreferredWidth(wa[i]);
		}
	}
	/** 排序ListTableModel的行 */
	public static class ListTableSorter<E> extends TableRowSorter<ListTableModel<E>>{
	}
}
