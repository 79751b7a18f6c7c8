/*
 * Shows a modeless, paged and filterable table of stored parse-history records, and lets the user
 * re-run parsing, copy links or delete rows. Every reload goes through refreshTable. It builds a
 * query from the keyword field, the optional time range and the current page, then asks
 * ParseHistoryService for the match count and for one page of rows. It fills the table model and
 * the parallel tableRecords list in the same order. Row actions map selected view rows to model
 * rows and then to tableRecords, so both lists must stay aligned. The filter, paging and clear
 * actions update pageNo before calling refreshTable.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.ParseHistoryService;
import com.obdavex.client.service.ParseStatusLookup;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseHistoryDialog extends JDialog {

	private static final Logger log = LoggerFactory.getLogger(ParseHistoryDialog.class);

	/**
	 * The locale is picked by using the configured language index as a position in LocaleEnum's
	 * values; being static, it is resolved once, when the class loads.
	 */
	private static final ResourceBundle res = ResourceBundle.getBundle("client",
			LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());
	/**
	 * Rows per page, used for the query offset, the page count in refreshTable and the next-page
	 * check.
	 */
	private static final int PAGE_SIZE = 50;

	private final DefaultTableModel tableModel;
	private final JTable table;
	/**
	 * Entities of the current page, in the same order as the model rows; getSelectedRecords
	 * indexes it by model row, so it is cleared and refilled together with tableModel.
	 */
	private final List<ParseHistoryEntity> tableRecords = new ArrayList<>();

	private final JTextField keywordField = new JTextField(18);
	private final JSpinner startSpinner;
	private final JSpinner endSpinner;
	private final JCheckBox timeFilterCheckBox;
	private final JLabel pageLabel = new JLabel();

	/**
	 * Page number counted from 1.
	 */
	private int pageNo = 1;
	/**
	 * Match count from the last refresh, read by the next-page button to decide whether another
	 * page exists.
	 */
	private long total = 0;

	public ParseHistoryDialog(Window owner) {
		super(owner, res.getString("parseHistoryTitle"), ModalityType.MODELESS);
		ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.82, 0.7);
		setLayout(new BorderLayout(8, 8));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ComponentUtil.setESCKey(this);

		// The default range runs from seven days before now up to now; resetFilter repeats the
		// same calculation.
		Date end = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(end);
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		startSpinner = createDateSpinner(calendar.getTime());
		endSpinner = createDateSpinner(end);
		timeFilterCheckBox = new JCheckBox(res.getString("parseHistoryEnableTimeFilter"), true);

		String[] columns = {
				res.getString("parseHistoryColSite"),
				res.getString("parseHistoryColVid"),
				res.getString("parseHistoryColUrl"),
				res.getString("parseHistoryColTitle"),
				res.getString("parseHistoryColAuthor"),
				res.getString("parseHistoryColStartTime"),
				res.getString("parseHistoryColEndTime"),
				res.getString("parseHistoryColResult"),
				res.getString("parseHistoryColDownload"),
				res.getString("parseHistoryColDownloadQuality"),
				res.getString("parseHistoryColDownloadFinishTime")
		};
		// Every cell is read-only, so a double-click never opens an editor.
		tableModel = new DefaultTableModel(columns, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setRowSelectionAllowed(true);
		// With auto-resize off, the preferred widths below are kept and the scroll pane scrolls
		// horizontally instead of squeezing the columns.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setRowHeight(24);
		// The sorter reorders only the rows of the loaded page, and it makes view indexes differ
		// from model indexes.
		table.setRowSorter(new TableRowSorter<>(tableModel));
		table.getColumnModel().getColumn(0).setPreferredWidth(110);
		table.getColumnModel().getColumn(1).setPreferredWidth(120);
		table.getColumnModel().getColumn(2).setPreferredWidth(280);
		table.getColumnModel().getColumn(3).setPreferredWidth(200);
		table.getColumnModel().getColumn(4).setPreferredWidth(110);
		table.getColumnModel().getColumn(5).setPreferredWidth(150);
		table.getColumnModel().getColumn(6).setPreferredWidth(150);
		table.getColumnModel().getColumn(7).setPreferredWidth(140);
		table.getColumnModel().getColumn(8).setPreferredWidth(110);
		table.getColumnModel().getColumn(9).setPreferredWidth(140);
		table.getColumnModel().getColumn(10).setPreferredWidth(150);

		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem reparseItem = new JMenuItem(res.getString("retryExtract"));
		reparseItem.addActionListener(e -> reparseSelected());
		JMenuItem copyUrlItem = new JMenuItem(res.getString("copyLink"));
		copyUrlItem.addActionListener(e -> copySelectedUrl());
		JMenuItem deleteItem = new JMenuItem(res.getString("delete"));
		deleteItem.addActionListener(e -> deleteSelected());
		popupMenu.add(reparseItem);
		popupMenu.add(copyUrlItem);
		popupMenu.addSeparator();
		popupMenu.add(deleteItem);
		// Both press and release are handled because platforms raise the popup trigger on
		// different events.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				preparePopupSelection(e);
				maybeShowPopup(e, popupMenu);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				preparePopupSelection(e);
				maybeShowPopup(e, popupMenu);
			}
		});

		keywordField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter in the keyword field restarts at page 1, like the Query button.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					pageNo = 1;
					refreshTable();
				}
			}
		});

		add(buildFilterPanel(), BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(buildButtonPanel(), BorderLayout.SOUTH);

		// The first load runs synchronously while the dialog is being built.
		refreshTable();
	}

	private JPanel buildFilterPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 6));
		panel.add(timeFilterCheckBox);
		panel.add(startSpinner);
		panel.add(new JLabel("~"));
		panel.add(endSpinner);
		panel.add(new JLabel(res.getString("parseHistorySearch")));
		panel.add(keywordField);
		JButton queryButton = new JButton(res.getString("parseHistoryQuery"));
		queryButton.addActionListener(e -> {
			pageNo = 1;
			refreshTable();
		});
		JButton resetButton = new JButton(res.getString("reset"));
		resetButton.addActionListener(e -> resetFilter());
		panel.add(queryButton);
		panel.add(resetButton);
		return panel;
	}

	private JPanel buildButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton prevButton = new JButton(res.getString("previousStep"));
		prevButton.addActionListener(e -> {
			if (pageNo > 1) {
				pageNo--;
				refreshTable();
			}
		});
		JButton nextButton = new JButton(res.getString("nextStep"));
		nextButton.addActionListener(e -> {
			// For example, on page 2 with total 100: 100 < 100 is false, so nothing happens; with
			// total 101 it moves to page 3.
			if (pageNo * PAGE_SIZE < total) {
				pageNo++;
				refreshTable();
			}
		});
		JButton refreshButton = new JButton(res.getString("refresh"));
		refreshButton.addActionListener(e -> refreshTable());
		JButton reparseButton = new JButton(res.getString("retryExtract"));
		reparseButton.addActionListener(e -> reparseSelected());
		JButton copyUrlButton = new JButton(res.getString("copyLink"));
		copyUrlButton.addActionListener(e -> copySelectedUrl());
		JButton clearButton = new JButton(res.getString("clear"));
		clearButton.addActionListener(e -> {
			int confirm = JOptionPane.showConfirmDialog(this, res.getString("parseHistoryClearConfirm"),
					res.getString("message"), JOptionPane.YES_NO_OPTION);
			if (confirm == JOptionPane.YES_OPTION) {
				// This clears the whole history through the service, not only the rows that match
				// the filter.
				ParseHistoryService.getINSTANCE().clear();
				pageNo = 1;
				refreshTable();
			}
		});
		JButton closeButton = new JButton(res.getString("close"));
		closeButton.addActionListener(e -> dispose());

		panel.add(pageLabel);
		panel.add(prevButton);
		panel.add(nextButton);
		panel.add(refreshButton);
		panel.add(reparseButton);
		panel.add(copyUrlButton);
		panel.add(clearButton);
		panel.add(closeButton);
		return panel;
	}

	private void resetFilter() {
		keywordField.setText("");
		timeFilterCheckBox.setSelected(true);
		Date end = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(end);
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		startSpinner.setValue(calendar.getTime());
		endSpinner.setValue(end);
		pageNo = 1;
		refreshTable();
	}

	public void refreshTable() {
		ParseHistoryQuery query = buildQuery();
		total = ParseHistoryService.getINSTANCE().countByFilter(query);
		// The count comes first so the page can be clamped. For example, total 120 gives maxPage
		// 3; if pageNo was 5 after deletions, it drops to 3 and the offset becomes 100. A total of
		// 0 still yields maxPage 1.
		int maxPage = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
		if (pageNo > maxPage) {
			pageNo = maxPage;
			// The offset has to be recomputed because buildQuery used the old pageNo.
			query.setOffset((pageNo - 1) * PAGE_SIZE);
		}
		tableModel.setRowCount(0);
		tableRecords.clear();
		// One snapshot is loaded per refresh and shared by all rows. downloadStatus receives the
		// URL, the vid and the record's own status, with a fixed label substituted when that
		// status is blank.
		ParseStatusLookup.Snapshot snapshot = ParseStatusLookup.load();
		List<ParseHistoryEntity> records = ParseHistoryService.getINSTANCE().selectByFilter(query);
		tableRecords.addAll(records);
		for (ParseHistoryEntity record : records) {
			String downloadStatus = snapshot.downloadStatus(
					record.getVideoUrl(),
					record.getVid(),
					StrUtil.blankToDefault(record.getDownloadStatus(), "未下载"));
			// Blank values display as "-"; the value order must match the columns array.
			tableModel.addRow(new Object[]{
					StrUtil.blankToDefault(record.getSiteName(), "-"),
					StrUtil.blankToDefault(record.getVid(), "-"),
					StrUtil.blankToDefault(record.getVideoUrl(), "-"),
					StrUtil.blankToDefault(record.getTitle(), "-"),
					StrUtil.blankToDefault(record.getAuthor(), "-"),
					StrUtil.blankToDefault(record.getParseStartTime(), "-"),
					StrUtil.blankToDefault(record.getParseEndTime(), "-"),
					StrUtil.blankToDefault(record.getParseResult(), "-"),
					StrUtil.blankToDefault(downloadStatus, "-"),
					StrUtil.blankToDefault(record.getDownloadQuality(), "-"),
					StrUtil.blankToDefault(record.getDownloadFinishTime(), "-")
			});
		}
		// The bundle pattern receives the page, the page count and the total, in that order.
		pageLabel.setText(res.getString("parseHistoryPageInfo").formatted(pageNo, maxPage, total));
	}

	private ParseHistoryQuery buildQuery() {
		// The offset skips earlier pages, for example page 3 gives (3-1)*50 = 100.
		ParseHistoryQuery query = new ParseHistoryQuery()
				.setKeyword(StrUtil.trim(keywordField.getText()))
				.setOffset((pageNo - 1) * PAGE_SIZE)
				.setPageSize(PAGE_SIZE);
		// The time bounds are sent only while the checkbox is ticked, and they are formatted as
		// date-time strings.
		if (timeFilterCheckBox.isSelected()) {
			query.setStartTime(DateUtil.formatDateTime((Date) startSpinner.getValue()));
			query.setEndTime(DateUtil.formatDateTime((Date) endSpinner.getValue()));
		}
		return query;
	}

	/**
	 * Skips entries with no URL and tells the user how many were submitted before the work starts.
	 * Each URL is then parsed on a background thread in silent mode, carrying its history id. An
	 * exception is logged per entry, so the remaining entries still run. The table reloads on the
	 * event thread afterwards.
	 */
	private void reparseSelected() {
		List<ParseHistoryEntity> records = getSelectedRecords();
		List<ParseHistoryEntity> toReparse = new ArrayList<>();
		for (ParseHistoryEntity record : records) {
			if (record == null || StrUtil.isBlank(record.getVideoUrl())) {
				continue;
			}
			toReparse.add(record);
		}
		if (toReparse.isEmpty()) {
			JOptionPane.showMessageDialog(this, res.getString("parseHistoryReparseEmpty"),
					res.getString("message"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		JOptionPane.showMessageDialog(this,
				res.getString("parseHistoryReparseSubmit").formatted(toReparse.size()),
				res.getString("taskSubmit"),
				JOptionPane.INFORMATION_MESSAGE);
		BackGroundUtil.doBackground(() -> {
			for (ParseHistoryEntity entity : toReparse) {
				try {
					UrlParseParam urlParseParam = new UrlParseParam();
					urlParseParam.setUrl(entity.getVideoUrl().trim());
					urlParseParam.setSilent(true);
					urlParseParam.setParseHistoryId(entity.getId());
					MainWindow.getInstance().parseUrl(urlParseParam);
				} catch (Exception e) {
					log.error("reparse from history fail: {}", entity.getVideoUrl(), e);
				}
			}
			// Swing components must only be touched on the event dispatch thread, so the reload is
			// queued there.
			SwingUtilities.invokeLater(this::refreshTable);
		});
	}

	/**
	 * Joins the non-blank URLs of the selected rows with newlines; the clipboard is left untouched
	 * when none qualify.
	 */
	private void copySelectedUrl() {
		List<ParseHistoryEntity> records = getSelectedRecords();
		StringBuilder sb = new StringBuilder();
		for (ParseHistoryEntity record : records) {
			if (record == null || StrUtil.isBlank(record.getVideoUrl())) {
				continue;
			}
			if (!sb.isEmpty()) {
				sb.append('\n');
			}
			sb.append(record.getVideoUrl());
		}
		if (!sb.isEmpty()) {
			ClipboardUtil.setStr(sb.toString());
		}
	}

	/**
	 * Deletes each selected record by id after one confirmation. The reload then clamps pageNo if
	 * the last page became empty.
	 */
	private void deleteSelected() {
		List<ParseHistoryEntity> records = getSelectedRecords();
		if (records.isEmpty()) {
			return;
		}
		int confirm = JOptionPane.showConfirmDialog(this,
				res.getString("parseHistoryDeleteSelectedConfirm"),
				res.getString("message"),
				JOptionPane.YES_NO_OPTION);
		if (confirm != JOptionPane.YES_OPTION) {
			return;
		}
		for (ParseHistoryEntity record : records) {
			ParseHistoryService.getINSTANCE().deleteById(record.getId());
		}
		refreshTable();
	}

	/**
	 * convertRowIndexToModel is required because sorting changes the view order. The bounds check
	 * drops any index that tableRecords cannot supply.
	 */
	private List<ParseHistoryEntity> getSelectedRecords() {
		List<ParseHistoryEntity> selected = new ArrayList<>();
		int[] rows = table.getSelectedRows();
		for (int viewRow : rows) {
			int modelRow = table.convertRowIndexToModel(viewRow);
			if (modelRow >= 0 && modelRow < tableRecords.size()) {
				selected.add(tableRecords.get(modelRow));
			}
		}
		return selected;
	}

	/**
	 * On a right click or popup trigger over an unselected row, the selection is replaced by that
	 * row. Clicking on a row that is already selected keeps a multi-row selection intact. Clicking
	 * below the last row (index -1) leaves the selection unchanged.
	 */
	private void preparePopupSelection(MouseEvent e) {
		if (!e.isPopupTrigger() && !SwingUtilities.isRightMouseButton(e)) {
			return;
		}
		int row = table.rowAtPoint(e.getPoint());
		if (row >= 0 && !table.isRowSelected(row)) {
			table.setRowSelectionInterval(row, row);
		}
	}

	private void maybeShowPopup(MouseEvent e, JPopupMenu popupMenu) {
		if (e.isPopupTrigger()) {
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	private JSpinner createDateSpinner(Date value) {
		// Null bounds leave the date unbounded, and the arrows step by one minute.
		JSpinner spinner = new JSpinner(new SpinnerDateModel(value, null, null, Calendar.MINUTE));
		JSpinner.DateEditor editor = new JSpinner.DateEditor(spinner, "yyyy-MM-dd HH:mm:ss");
		editor.getTextField().setColumns(16);
		spinner.setEditor(editor);
		spinner.setPreferredSize(new Dimension(148, 24));
		return spinner;
	}
}
