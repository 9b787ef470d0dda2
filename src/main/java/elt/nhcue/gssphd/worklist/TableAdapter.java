/*
 * Renders a list as a table. Each TableRow holds an array of TableCells, and getView builds a new
 * horizontal TableRowView on each call, with one child view per cell. A cell's type picks its
 * look: type 0 is a bold white title on TITLE_COLOR, types 4 and 5 are image cells, type 3 is text
 * on ROW_COLOR_2, and any other type is text on ROW_COLOR_1.
 */
package elt.nhcue.gssphd.worklist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 工作清單的表格：每列是一排水平的格子
 */
public class TableAdapter extends BaseAdapter {
	private Context context;
	private List<TableRow> table;

	// 標題列與兩種交替的資料列底色
	private static final int TITLE_COLOR = 0xFF404040;
	private static final int ROW_COLOR_1 = 0xFFFFFFFF;
	private static final int ROW_COLOR_2 = 0xFFDDEEFF;

	public TableAdapter(Context context, List<TableRow> table) {
		this.context = context;
		this.table = table;
	}

	public int getCount() {
		return table.size();
	}

	public TableRow getItem(int position) {
		return table.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TableRow tableRow = table.get(position);
		return new TableRowView(context, tableRow);
	}

	/**
	 * 一列的畫面
	 */
	class TableRowView extends LinearLayout {
		public TableRowView(Context context, TableRow tableRow) {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < tableRow.getSize(); i++) {
				TableCell tableCell = tableRow.getCellValue(i);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						tableCell.width, tableCell.height);
				// A 1 px right and bottom margin on every cell leaves gaps through which the gray
				// row background, set below, shows as grid lines.
				layoutParams.setMargins(0, 0, 1, 1);
				if (tableCell.type == 4 || tableCell.type == 5) {
					// 圖片格，value為drawable id
					ImageView imgCell = new ImageView(context);
					// An image cell's value must be an Integer drawable id; any other value makes
					// this cast throw.
					imgCell.setImageResource((Integer) tableCell.value);
					// Type 4 gets ROW_COLOR_1 and type 5 gets ROW_COLOR_2, the same colors text
					// cells get for types other than 3 and for type 3.
					imgCell.setBackgroundColor(tableCell.type == 4 ? ROW_COLOR_1 : ROW_COLOR_2);
					addView(imgCell, layoutParams);
				} else {
					TextView textCell = new TextView(context);
					// String.valueOf turns any value into text, giving "null" for a null value,
					// and setLines(1) keeps every text cell one line high.
					textCell.setText(String.valueOf(tableCell.value));
					textCell.setGravity(Gravity.CENTER);
					textCell.setLines(1);
					if (tableCell.type == 0) {
						// 標題
						textCell.setTypeface(Typeface.DEFAULT_BOLD);
						textCell.setTextColor(Color.WHITE);
						textCell.setBackgroundColor(TITLE_COLOR);
					} else {
						textCell.setTextColor(Color.BLACK);
						textCell.setBackgroundColor(tableCell.type == 3 ? ROW_COLOR_2 : ROW_COLOR_1);
					}
					addView(textCell, layoutParams);
				}
			}
			this.setBackgroundColor(Color.GRAY);
		}
	}

	public static class TableRow {
		private TableCell[] cell;

		public TableRow(TableCell[] cell) {
			this.cell = cell;
		}

		public int getSize() {
			return cell.length;
		}

		public TableCell getCellValue(int index) {
			return cell[index];
		}
	}

	public static class TableCell {
		public Object value;
		public int width;
		public int height;
		public int type;

		public TableCell(Object value, int width, int height, int type) {
			this.value = value;
			this.width = width;
			this.height = height;
			this.type = type;
		}
	}
}
